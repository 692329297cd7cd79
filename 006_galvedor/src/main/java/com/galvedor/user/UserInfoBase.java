package com.galvedor.user;

/**
 * The identifying data of a user registered in the server database.
 */
public class UserInfoBase {

	public final long id;
	public final String userName;
	public final String email;

	public UserInfoBase(long id, String userName, String email) {
		this.id = id;
		this.userName = userName;
		this.email = email;
	}

	@Override
	public String toString() {
		// Shows the user name followed by the database ID, as in "user1 (42)".
		return userName + " (" + id + ')';
	}
}
