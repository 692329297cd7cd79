package com.galvedor.prop;

import java.util.Objects;

/**
 * Value of a reference property: the reference name, with an object that a reference may cache for it.
 */
public final class ReferenceString {
	private final String reference;
	/**
	 * Only the cached object changes after construction; access to it goes through the instance
	 * lock.
	 */
	private Object object;

	public ReferenceString(String reference) {
		if (reference == null) throw new NullPointerException("reference is null");
		this.reference = reference;
	}

	/**
	 * Returns the cached object.
	 * @return the object, or null
	 */
	public synchronized Object getObject() {
		return this.object;
	}

	/**
	 * Caches an object with the reference.
	 * @param object the object, or null to clear
	 */
	public synchronized void setObject(Object object) {
		this.object = object;
	}

	/**
	 * Compares the reference names only, ignoring the cached objects.
	 * @param other the other reference string, or null
	 * @return true if equal
	 */
	public boolean equalsOnlyReferenceString(ReferenceString other) {
		return other != null && this.reference.equals(other.reference);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ReferenceString)) return false;
		ReferenceString other = (ReferenceString)obj;
		// The cached objects take part in equality; equalsOnlyReferenceString ignores them.
		return this.reference.equals(other.reference) && Objects.equals(getObject(), other.getObject());
	}

	@Override
	public int hashCode() {
		// The hash uses the name only, so it stays stable when the cached object changes and
		// agrees with equals.
		return this.reference.hashCode();
	}

	@Override
	public String toString() {
		return this.reference;
	}
}
