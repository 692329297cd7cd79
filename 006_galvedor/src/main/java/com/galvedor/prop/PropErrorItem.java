/*
 * Holds one property error as an immutable value: an id that may not be null, a message (null
 * becomes ""), a severity, and the quick fix names an editor may offer. Equality compares all
 * four, while the hash uses only the id and message.
 */
package com.galvedor.prop;

import java.util.Arrays;

/**
 * An error of a property, with the names of the quick fixes that an editor may offer.
 */
public class PropErrorItem implements IPropErrorItem {
	/**
	 * Used when no quick fixes are given; getQuickFixes hands out copies, so callers never receive
	 * this shared array.
	 */
	private static final String[] NO_QUICK_FIXES = new String[0];

	private final String id;
	private final String message;
	private final int severity;
	private final String[] quickFixes;

	public PropErrorItem(String id, String message, int severity) {
		this(id, message, severity, null);
	}

	public PropErrorItem(String id, String message, int severity, String[] quickFixes) {
		if (id == null) throw new NullPointerException("id is null");
		this.id = id;
		this.message = message != null ? message : "";
		this.severity = severity;
		// Cloned so later changes to the caller's array cannot alter this item.
		this.quickFixes = quickFixes != null ? quickFixes.clone() : NO_QUICK_FIXES;
	}

	@Override
	public String getID() {
		return this.id;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public int getSeverity() {
		return this.severity;
	}

	String[] getQuickFixes() {
		return this.quickFixes.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof PropErrorItem)) return false;
		PropErrorItem o = (PropErrorItem)obj;
		return this.id.equals(o.id) && this.message.equals(o.message) && this.severity == o.severity && Arrays.equals(this.quickFixes, o.quickFixes);
	}

	@Override
	public int hashCode() {
		// Severity and quick fixes are left out, which still agrees with equals because equal
		// items share id and message.
		return this.id.hashCode() * 31 + this.message.hashCode();
	}

	@Override
	public String toString() {
		return "PropErrorItem[id=" + this.id + ",severity=" + this.severity + ",message=" + this.message
				+ (this.quickFixes.length > 0 ? ",quickFixes=" + Arrays.toString(this.quickFixes) : "") + ']';
	}
}
