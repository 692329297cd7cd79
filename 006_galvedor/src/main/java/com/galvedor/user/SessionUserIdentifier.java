package com.galvedor.user;

import java.util.Objects;

/**
 * Identifies the user that a client names when it opens a session (the "user" of the session request);
 * "*" stands for no user.
 */
public final class SessionUserIdentifier {

	public static final String NO_USER = "*";

	private final String userID;

	public SessionUserIdentifier(String userID) {
		// A null or empty ID becomes NO_USER, so userID is never null and equals and hashCode can
		// use it without a check.
		this.userID = userID == null || userID.isEmpty() ? NO_USER : userID;
	}

	public String getUserID() {
		return userID;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SessionUserIdentifier && ((SessionUserIdentifier) obj).userID.equals(userID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(userID);
	}

	@Override
	public String toString() {
		return userID;
	}
}
