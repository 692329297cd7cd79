/*
 * Container of screen fields that flattens its tree. getFields gathers ScreenFieldProp children in
 * order, descends into nested field containers, and caches the result. updateCachedValues clears
 * this cache and the caches of all nested containers, then refreshes every field. Screen, virtual
 * space and participant lookups go through the nearest ScreenProp ancestor.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;

public class ScreenFieldsProp extends PropCnr {

	private volatile ScreenFieldProp[] cachedFields;

	public ScreenFieldsProp() {
	}

	public ScreenFieldsProp(Atom n) {
		super(n);
	}
	
	protected void updateCachedValues() {
		clearCachedFields();
		for (ScreenFieldProp field : getFields()) {
			field.updateCachedValues();
		}
	}

	/**
	 * Nested containers are cleared too, because each caches its own flattened list, which would
	 * otherwise go stale.
	 */
	private void clearCachedFields() {
		this.cachedFields = null;
		for (GProp<?> prop : getProps()) {
			if (prop instanceof ScreenFieldsProp) {
				((ScreenFieldsProp) prop).clearCachedFields();
			}
		}
	}

	public ScreenFieldProp[] getFields() {
		ScreenFieldProp[] fields = this.cachedFields;
		if (fields == null) {
			synchronized (this) {
				ArrayList<ScreenFieldProp> array = new ArrayList<ScreenFieldProp>(getPropCount());
				collectFields(array);
				fields = (ScreenFieldProp[]) array.toArray(new ScreenFieldProp[array.size()]);
				this.cachedFields = fields;
			}
		}
		return fields;
	}
	
	/**
	 * Depth-first in child order. For example, children A, group{B,C}, D yield A, B, C, D.
	 */
	private void collectFields(ArrayList<ScreenFieldProp> list) {
		for (GProp<?> prop : getProps()) {
			if (prop instanceof ScreenFieldProp) {
				list.add((ScreenFieldProp) prop);
			} else if (prop instanceof ScreenFieldsProp) {
				((ScreenFieldsProp) prop).collectFields(list);
			}
		}
	}
	
	public ScreenFieldProp getField(String identifier) {
		return getProp(identifier, ScreenFieldProp.class);
	}

	public ScreenProp getScreen() {
		for (PropCnr parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ScreenProp) {
				return (ScreenProp) parent;
			}
		}
		return null;
	}

	public VirtualSpace getVirtualSpace() {
		ScreenProp screen = getScreen();
		return (screen != null ? screen.getVirtualSpace() : null);
	}

	@Override
	public VSParticipant getVSReference(Atom names) {
		ScreenProp screen = getScreen();
		return (screen != null ? screen.getVSParticipant() : null);
	}

}
