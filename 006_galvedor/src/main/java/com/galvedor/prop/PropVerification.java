package com.galvedor.prop;

import com.galvedor.text.IKStringInfoProvider;

import java.util.ArrayList;

/**
 * Collects the errors found by the verification of a property tree.
 */
public final class PropVerification {
	/**
	 * A shared empty array. toArray(NONE) returns NONE itself when there are no errors and a new
	 * array otherwise.
	 */
	private static final PropVerificationError[] NONE = new PropVerificationError[0];

	private final IKStringInfoProvider kstringInfoProvider;
	private final ArrayList<PropVerificationError> errors = new ArrayList<PropVerificationError>();

	/**
	 * @param kstringInfoProvider provider used to check the text references of KStrings, or null
	 */
	public PropVerification(IKStringInfoProvider kstringInfoProvider) {
		this.kstringInfoProvider = kstringInfoProvider;
	}

	public IKStringInfoProvider getKStringInfoProvider() {
		return this.kstringInfoProvider;
	}

	public synchronized void add(PropVerificationError error) {
		this.errors.add(error);
	}

	public synchronized boolean hasErrors() {
		return !this.errors.isEmpty();
	}

	public synchronized PropVerificationError[] getErrors() {
		// A copy; errors added later are not in it.
		return this.errors.toArray(NONE);
	}

	/**
	 * Returns the errors of one property.
	 * @param prop the property
	 * @return the errors, empty if none
	 */
	public synchronized PropVerificationError[] getErrors(GProp<?> prop) {
		ArrayList<PropVerificationError> list = null;
		for (PropVerificationError error: this.errors) {
			// Errors are matched by identity, not by equals.
			if (error.prop == prop) {
				// The list is allocated only on the first match.
				if (list == null) list = new ArrayList<PropVerificationError>(2);
				list.add(error);
			}
		}
		return list != null ? list.toArray(NONE) : NONE;
	}
}
