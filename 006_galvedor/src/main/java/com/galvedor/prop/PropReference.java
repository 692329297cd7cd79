package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;

/**
 * A reference by name from a property (the owner) to another property (the target).
 * <p>
 * {@link #resolve(boolean, GEvent)} looks the name up from the owner. A found target that is valid (an instance of one
 * of the possible classes, if given, and accepted by the listener) is watched: when it is renamed or moved the reference
 * name follows it, when it is disposed the reference is broken, and the listener is told each time.
 */
public final class PropReference implements EventListener {
	/**
	 * State is compared only to decide which change event to fire.
	 */
	private static final int UNRESOLVED = 0, RESOLVED = 1, NOT_FOUND = 2, WRONG_CLASS = 3;

	private final GProp<?> owner;
	private final Class<?>[] possibleClasses;
	private final IPropReference listener;
	private String name;
	private GProp<?> property;
	private int state = UNRESOLVED;
	private boolean disposed;

	/**
	 * @param owner the referencing property, from which the name is looked up
	 * @param name the reference name ("/path", "module:/path" or "*alias:/path")
	 * @param possibleClasses the classes a target may have, or null for any class
	 * @param listener told about the state of the reference, may be null
	 */
	public PropReference(GProp<?> owner, String name, Class<?>[] possibleClasses, IPropReference listener) {
		this.owner = owner;
		// An empty name is never looked up, so it resolves to NOT_FOUND.
		this.name = name != null ? name : "";
		this.possibleClasses = possibleClasses;
		this.listener = listener;
	}

	/**
	 * Returns the reference name; it follows renames and moves of the target.
	 * @return the name
	 */
	public synchronized String getName() {
		return this.name;
	}

	/**
	 * Returns the valid target found by the last resolve.
	 * @return the target, or null
	 */
	public synchronized GProp<?> getProperty() {
		return this.property;
	}

	public synchronized boolean isResolved() {
		return this.property != null && !this.property.isDisposed();
	}

	public synchronized boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * Resolves the reference from its owner.
	 * @param doReCheck true to look the name up again even if a target is known
	 * @param event the event that causes the resolve, or null
	 * @return 1 if a valid target is found, 0 if not found or not valid, -1 if the owner is not in a tree where references resolve
	 */
	public int resolve(boolean doReCheck, GEvent event) {
		return resolveFrom(this.owner, doReCheck, event);
	}

	/**
	 * Resolves the reference from a given container.
	 * @param base the container the name is looked up from
	 * @param doReCheck true to look the name up again even if a target is known
	 * @param event the event that causes the resolve, or null
	 * @return 1 if a valid target is found, 0 if not found or not valid, -1 if the container is not in a tree where references resolve
	 * @see #resolve(boolean, GEvent)
	 */
	public int resolve(PropCnr base, boolean doReCheck, GEvent event) {
		return resolveFrom(base != null ? base : this.owner, doReCheck, event);
	}

	private int resolveFrom(GProp<?> base, boolean doReCheck, GEvent event) {
		String lookupName;
		synchronized (this) {
			if (this.disposed) return 0;
			// A known, live target is reused unless doReCheck is set.
			if (!doReCheck && this.state == RESOLVED && this.property != null && !this.property.isDisposed()) return 1;
			lookupName = this.name;
		}
		// The lookup runs outside the lock, as do the listener's isReferenceValid and tree walks.
		// The state is left unchanged when -1 is returned.
		if (!base.isPropReferenceTreeValid()) return -1;
		GProp<?> found = null;
		if (!lookupName.isEmpty()) {
			// Names starting with "*" are aliases and are mapped before the lookup.
			found = base.getPropFromReference(lookupName.startsWith("*") ? base.mapAliasToReference(lookupName) : lookupName);
		}
		final boolean valid = found != null && !found.isDisposed() && isValidTarget(found);
		ReferenceChangeEvent change;
		synchronized (this) {
			// If the reference was disposed during the lookup, the result is dropped and no event
			// fires.
			if (this.disposed) return 0;
			final int oldState = this.state;
			if (valid) {
				setTarget(found);
				this.state = RESOLVED;
				// Events fire only on a change of state. Resolving to a different valid target
				// while already RESOLVED fires nothing.
				change = oldState != RESOLVED ? ReferenceChangeEvent.FOUND : null;
			} else if (found != null && !found.isDisposed()) {
				setTarget(null);
				this.state = WRONG_CLASS;
				change = oldState != WRONG_CLASS ? ReferenceChangeEvent.FOUND_WRONG_CLASS : null;
			} else {
				setTarget(null);
				this.state = NOT_FOUND;
				// BROKEN only follows RESOLVED; going from WRONG_CLASS to NOT_FOUND fires nothing.
				change = oldState == RESOLVED ? ReferenceChangeEvent.BROKEN : null;
			}
		}
		if (change != null) {
			// The listener is called outside the lock.
			fire(change, event);
		}
		return valid ? 1 : 0;
	}

	private boolean isValidTarget(GProp<?> found) {
		if (this.possibleClasses != null) {
			boolean ok = false;
			for (Class<?> c: this.possibleClasses) {
				if (c.isInstance(found)) {
					ok = true;
					break;
				}
			}
			if (!ok) return false;
		}
		// The listener is asked only after the class check passes.
		return this.listener == null || this.listener.isReferenceValid(found);
	}

	// Called with the lock held
	private void setTarget(GProp<?> target) {
		GProp<?> old = this.property;
		// Returning for the same target stops the listener from being added twice to that target.
		if (old == target) return;
		this.property = target;
		if (old != null) old.removePropListener(this);
		if (target != null) target.addPropListener(this);
	}

	/**
	 * Watches the target: renamed (4), moved to a new container (7), disposed (5).
	 */
	@Override
	public void onEvent(GEvent event) {
		final int id = event.getEventID();
		if (id != 4 && id != 5 && id != 7) return;
		ReferenceChangeEvent change = null;
		synchronized (this) {
			final GProp<?> target = this.property;
			// Events from an earlier target, still in flight after a switch, are ignored.
			if (this.disposed || target == null || event.getSource() != target) return;
			if (id == 5) {
				setTarget(null);
				this.state = NOT_FOUND;
				change = ReferenceChangeEvent.DISPOSED;
			} else {
				String newName = nameOf(target);
				// The name is kept if the target now has no reference name.
				if (newName != null && !newName.equals(this.name)) {
					this.name = newName;
					change = id == 4 ? ReferenceChangeEvent.RENAMED : ReferenceChangeEvent.MOVED;
				}
			}
		}
		if (change != null) {
			fire(change, event);
		}
	}

	/**
	 * The name of the target in the form of the current name: alias, module relative or absolute.
	 */
	private String nameOf(GProp<?> target) {
		String abs = target.getReferencePropNameNoAssert();
		if (abs == null) return null;
		if (this.name.startsWith("*")) {
			return this.owner.mapReferenceToAlias(abs);
		}
		if (this.name.startsWith("/")) {
			int colon = abs.indexOf(':');
			// A "/" name stays module relative only when the target is in the owner's root tree;
			// otherwise the full name is kept so it still reaches the target. For example
			// "mod:/a/b" becomes "/a/b".
			if (colon >= 0 && target.getRootParentNoAssert() == this.owner.getRootParentNoAssert()) {
				return abs.substring(colon + 1);
			}
		}
		return abs;
	}

	private void fire(ReferenceChangeEvent change, GEvent event) {
		// With no listener the state is still tracked; only the notification is skipped.
		if (this.listener == null) return;
		try {
			this.listener.onReferenceEvent(this, change, event);
		} catch (Throwable t) {
			ILog.SEVERE(PropReference.class, "onReferenceEvent failed: " + change, this, t);
		}
	}

	/**
	 * Stops watching the target. The reference cannot be resolved any more.
	 */
	public void dispose() {
		synchronized (this) {
			if (this.disposed) return;
			// Disposing fires no event.
			this.disposed = true;
			setTarget(null);
		}
	}

	public static String toString(PropReference reference) {
		return reference != null ? reference.toString() : "<null>";
	}

	@Override
	public synchronized String toString() {
		final GProp<?> target = this.property;
		return "PropReference[name=" + this.name + ",state=" + this.state + (this.disposed ? ",disposed" : "")
				+ (target != null ? ",target=" + target.getFullPropNameDebug() : "") + ']';
	}
}
