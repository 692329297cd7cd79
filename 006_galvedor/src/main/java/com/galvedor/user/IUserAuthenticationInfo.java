package com.galvedor.user;

/**
 * The outcome of authenticating a user: the result and, when it succeeded, the user.
 */
public interface IUserAuthenticationInfo {

	public SigninResult getResult();

	/**
	 * The signed-in user, null when the sign-in failed.
	 */
	public IAuthenticatedUser getAuthenticatedUser();
}
