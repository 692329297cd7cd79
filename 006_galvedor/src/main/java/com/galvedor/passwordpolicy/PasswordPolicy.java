package com.galvedor.passwordpolicy;

import java.util.ArrayList;

/**
 * Rules a new password must follow: a minimum length, the kinds of characters it must contain, and that it
 * differs from the old password.
 */
public final class PasswordPolicy {
	private final int minimumLength;
	private final boolean mixedCase;
	private final boolean digit;
	private final boolean special;

	public PasswordPolicy(int minimumLength, boolean mixedCase, boolean digit, boolean special) {
		this.minimumLength = minimumLength;
		this.mixedCase = mixedCase;
		this.digit = digit;
		this.special = special;
	}

	/**
	 * Checks a new password.
	 *
	 * @param password The new password.
	 * @param oldPassword The current password, or null when there is none.
	 */
	public PasswordPolicyResult validate(String password, String oldPassword) {
		ArrayList<String> violations = new ArrayList<>();
		// A null password is checked as an empty one and fails every rule that needs a character.
		if (password == null)
			password = "";
		// Counts code points, so a surrogate pair counts as one character.
		if (password.codePointCount(0, password.length()) < minimumLength)
			violations.add("The password must have at least " + minimumLength + " characters");
		if (mixedCase && (password.chars().noneMatch(Character::isUpperCase) || password.chars().noneMatch(Character::isLowerCase)))
			violations.add("The password must have both upper and lower case letters");
		if (digit && password.chars().noneMatch(Character::isDigit))
			violations.add("The password must have a digit");
		// allMatch is true on an empty password, so an empty password also breaks this rule.
		if (special && password.chars().allMatch(Character::isLetterOrDigit))
			violations.add("The password must have a character that is neither a letter nor a digit");
		// Case sensitive: "Secret" and "secret" count as different.
		if (oldPassword != null && oldPassword.equals(password))
			violations.add("The new password must differ from the old one");
		return new PasswordPolicyResult(violations);
	}
}
