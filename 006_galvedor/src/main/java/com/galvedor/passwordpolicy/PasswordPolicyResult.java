package com.galvedor.passwordpolicy;

import java.util.List;

/**
 * Outcome of checking a password against a PasswordPolicy: the rules it breaks, none if it is accepted.
 */
public final class PasswordPolicyResult {
	private final List<String> violations;

	PasswordPolicyResult(List<String> violations) {
		// Unmodifiable copy, so later changes to the caller's list don't show here. A null element
		// throws.
		this.violations = List.copyOf(violations);
	}

	public boolean isValid() {
		return violations.isEmpty();
	}

	@Override
	public String toString() {
		return isValid() ? "Password accepted" : String.join("; ", violations);
	}
}
