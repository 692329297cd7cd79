/*
 * Container that lists its direct ScreenActionProp children and caches that array.
 * updateCachedValues clears the cache and also tells each action to refresh. Screen lookups walk
 * up to the nearest ScreenProp ancestor.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

public class ScreenActionsProp extends PropCnr {

	/**
	 * Read without a lock; null means the array must be rebuilt.
	 */
	private volatile ScreenActionProp[] cachedActions;

	public ScreenActionsProp() {
	}

	public ScreenActionsProp(Atom n) {
		super(n);
	}

	public ScreenProp getScreen() {
		for (PropCnr parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ScreenProp) {
				return (ScreenProp) parent;
			}
		}
		return null;
	}
	
	protected void updateCachedValues() {
		this.cachedActions = null;
		// Calling getActions right after clearing rebuilds the cache, so the refresh reaches the
		// current children.
		for (ScreenActionProp action : getActions()) {
			action.updateCachedValues();
		}
	}

	public ScreenActionProp[] getActions() {
		ScreenActionProp[] actions = this.cachedActions;
		if (actions == null) {
			// Two threads that both see null each rebuild the array in turn, which only repeats
			// work. Only direct children are collected; nested groups are not searched.
			synchronized (this) {
				ArrayList<ScreenActionProp> array = new ArrayList<ScreenActionProp>(getPropCount());
				for (GProp<?> prop : getProps()) {
					if (prop instanceof ScreenActionProp) {
						array.add((ScreenActionProp) prop);
					}
				}
				actions = (ScreenActionProp[]) array.toArray(new ScreenActionProp[array.size()]);
				this.cachedActions = actions;
			}
		}
		return actions;
	}
	
	public PropCnr getPropBaseReference() {
		ScreenProp screen = getScreen();
		// Falls back to this container itself when it is not under a screen.
		return (screen != null ? screen.getFields() : (PropCnr) this);
	}

}
