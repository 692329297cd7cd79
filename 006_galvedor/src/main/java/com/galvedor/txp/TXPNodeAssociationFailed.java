package com.galvedor.txp;

/**
 * A node could not begin its work as a part of a process.
 */
public class TXPNodeAssociationFailed extends TXPException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by associate(); callers may catch this or TXPException.
	 */
	public TXPNodeAssociationFailed(String message) {
		super(message);
	}
}
