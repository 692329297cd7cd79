package com.galvedor.passwordpolicy;

/**
 * A password was refused by the password policy.
 */
public class PasswordPolicyException extends Exception {
	private static final long serialVersionUID = 1L;

	public PasswordPolicyException(PasswordPolicyResult result) {
		// The message lists every violation, joined by "; ".
		super(result.toString());
	}
}
