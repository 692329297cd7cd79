package com.galvedor.prop;

/**
 * Reference whose value is a path relative to a base container, the one given by {@link GProp#getPropBaseReference()}.
 * An absolute reference ("module:/path" or "/path") is used as it is.
 *
 * @param <TARGET> the type of the referenced container
 */
public abstract class AbstractBaseRelativeReference<TARGET extends IPropCnr> extends AbstractReference<TARGET> {

	protected AbstractBaseRelativeReference() {
	}

	protected AbstractBaseRelativeReference(Atom atom) {
		super(atom);
	}

	protected AbstractBaseRelativeReference(Atom atom, String value) {
		super(atom, value);
	}

	/**
	 * Returns the reference string of a container, to which the relative path is appended.
	 * @param cnr the base or target container
	 * @return the reference string, or null
	 */
	protected abstract String getReferenceString(IPropCnr cnr);

	/**
	 * Returns the error message for a target outside the base container.
	 */
	protected abstract String getScopeErrorMessage(TARGET target, PropCnr base);

	@Override
	protected String getLookupPropReference(ReferenceString reference) {
		String ref = reference.toString();
		// An absolute reference ignores the base.
		if (isAbsolute(ref)) return ref;
		String baseRef = getBaseReferenceString();
		// Example: base "m:/a" and ref "b/c" give "m:/a/b/c". An empty ref gives the base itself;
		// without a base the ref is kept as it is.
		return baseRef != null ? (ref.isEmpty() ? baseRef : baseRef + '/' + ref) : ref;
	}

	@Override
	protected String setLookedUpReference(String reference) {
		String baseRef = getBaseReferenceString();
		// Reverses getLookupPropReference: "m:/a/b" under base "m:/a" becomes "b". The base
		// itself, with no slash after it, stays absolute.
		if (baseRef != null && reference.startsWith(baseRef + '/')) {
			return reference.substring(baseRef.length() + 1);
		}
		return reference;
	}

	@Override
	protected String validateReferenceScope(TARGET target) {
		PropCnr base = getPropBaseReference();
		// Without a base any target is accepted. Otherwise it must be a GProp below the base.
		if (base == null || (target instanceof GProp && ((GProp<?>) target).isPropChildOf(base))) {
			return null;
		}
		return getScopeErrorMessage(target, base);
	}

	private String getBaseReferenceString() {
		PropCnr base = getPropBaseReference();
		return base != null ? getReferenceString(base) : null;
	}

	private static boolean isAbsolute(String ref) {
		// Any colon makes a reference absolute, even one that is not at the start.
		return ref.startsWith("/") || ref.indexOf(':') >= 0;
	}
}
