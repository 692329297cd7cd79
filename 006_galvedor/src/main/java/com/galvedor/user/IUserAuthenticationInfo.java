package com.galvedor.user;

/**
 * The outcome of authenticating a user: the result and, when it succeeded, the user.
 */
public interface IUserAuthenticationInfo {
}
