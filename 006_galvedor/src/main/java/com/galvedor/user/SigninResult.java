package com.galvedor.user;

/**
 * Outcome of a user sign-in, with the message to show in English.
 */
public enum SigninResult {

	SUCCESS("Signed in"),
	/**
	 * UNKNOWN_USER and WRONG_PASSWORD share one message, so the shown text does not tell which of
	 * the two failed.
	 */
	UNKNOWN_USER("User name or password is incorrect"),
	WRONG_PASSWORD("User name or password is incorrect"),
	USER_DISABLED("The user account is disabled"),
	LOGIN_NOT_PERMITTED("Signing in is not allowed now"),
	DATABASE_ERROR("Sign-in failed: the user database is not available");

	public final String englishMessage;

	private SigninResult(String englishMessage) {
		this.englishMessage = englishMessage;
	}

	public boolean isSuccessful() {
		return this == SUCCESS;
	}
}
