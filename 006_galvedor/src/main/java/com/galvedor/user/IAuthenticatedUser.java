package com.galvedor.user;

/**
 * A user known to the server, as given to the user interface after a sign-in.
 */
public interface IAuthenticatedUser {

	/**
	 * The user's ID in the server database.
	 */
	public long getID();

	/**
	 * The user's sign-in name.
	 */
	public String getUserName();
}
