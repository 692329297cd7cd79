package com.galvedor.server.user;

import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;

/**
 * The outcome of authenticating a user against the server database.
 */
public class UserAuthenticationInfo implements IUserAuthenticationInfo {

	public final SigninResult result;

	/**
	 * The signed-in user, null when the sign-in failed.
	 */
	public final AuthenticatedUser user;

	public UserAuthenticationInfo(SigninResult result, AuthenticatedUser user) {
		// A successful result must come with its user.
		if (result.isSuccessful() && user == null)
			throw new IllegalArgumentException("A successful sign-in needs its user");
		this.result = result;
		// A failed result never carries a user, even if one was passed.
		this.user = result.isSuccessful() ? user : null;
	}
}
