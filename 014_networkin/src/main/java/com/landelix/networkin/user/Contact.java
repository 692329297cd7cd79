/*
 * Represents one contact as a row in a VS table plus a fixed state and direction. The is-methods
 * answer from those enum values, and remove deletes the backing row from the table.
 */
package com.landelix.networkin.user;

import com.galvedor.prop.vs.VSTable;

/**
 * A contact backed by a row in a VS table.
 */
public class Contact  {

	
	public enum Type {
		PENDING,
		CONFIRMED,
		POSTPONED
	}
	
	
	public enum Direction {
		SENT,
		RECEIVED
	}
	
	
	private final VSTable 		vsTable;
	private final int			vsRowIndex;
	private final Type			type;
	private final Direction		direction;
	
	
	public Contact( VSTable vsTable, int vsRowIndex, Type type, Direction direction ) {
		this.vsTable		= vsTable;
		this.vsRowIndex		= vsRowIndex;
		this.type			= type;
		this.direction		= direction;
	}
	
	
	public boolean isPending() {
		return type==Type.PENDING;
	}
	
	
	public boolean isConfirmed() {
		return type==Type.CONFIRMED;
	}
	
	
	public boolean isPostponed() {
		return type==Type.POSTPONED;
	}
	
	
	public boolean isSent() {
		return direction==Direction.SENT;
	}
	
	
	public boolean isReceived() {
		return direction==Direction.RECEIVED;
	}
	
	
	/**
	 * Deletes the row at the index fixed when this contact was built, while this object keeps its
	 * Type and Direction.
	 */
	public void remove() {
		vsTable.removeRow( vsRowIndex );
	}

	
}
