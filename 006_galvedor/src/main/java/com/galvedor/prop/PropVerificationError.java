package com.galvedor.prop;

/**
 * An error found by the verification of a property tree.
 */
public final class PropVerificationError {
	/** Prefix of the identifiers of the error items that verification sets on properties. */
	static final String ID_PREFIX = "com.galvedor.prop.verify.";

	/**
	 * The ordinal is the severity number of the error item (INFO 0, WARNING 1, ERROR 2), so
	 * reordering these constants changes what is set on properties.
	 */
	public enum Severity {
		INFO, WARNING, ERROR
	}

	private final String id;
	public final Severity severity;
	/** What is verified, in English. */
	public final String location;
	final GProp<?> prop;
	public final String errorText;
	private final String[] quickFixes;

	/**
	 * @param id identifier of the error, unique within the property
	 * @param severity the severity
	 * @param location what is verified, in English
	 * @param prop the property in error
	 * @param errorText the error text
	 * @param quickFixes names of quick fixes that an editor may offer
	 */
	public PropVerificationError(String id, Severity severity, String location, GProp<?> prop, String errorText, String... quickFixes) {
		this.id = id;
		this.severity = severity;
		this.location = location;
		this.prop = prop;
		this.errorText = errorText;
		// The array is stored as passed, without a copy.
		this.quickFixes = quickFixes;
	}

	/**
	 * Returns the error item to set on the property; its identifier is the error identifier prefixed with {@link #ID_PREFIX}.
	 * @return the error item
	 */
	public PropErrorItem getPropErrorItem() {
		// With a location the text reads "location: errorText", for example "Selector expression:
		// Syntax error at position 3: ..."; without one, the error text stands alone.
		return new PropErrorItem(ID_PREFIX + this.id, this.location != null ? this.location + ": " + this.errorText : this.errorText,
				this.severity.ordinal(), this.quickFixes);
	}

	@Override
	public String toString() {
		return this.severity + " " + this.location + ": " + this.errorText + " (" + this.id + ')';
	}
}
