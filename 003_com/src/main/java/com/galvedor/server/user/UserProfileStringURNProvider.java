/*
 * Resolves profile-string URNs by splitting at the first colon into a numeric user ID and a field
 * name, loading the user from the database, and returning its name, its e-mail or one of its
 * details.
 */
package com.galvedor.server.user;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.urn.URNFactory;

import java.io.IOException;
import java.util.Map;

/**
 * Resolves "user-profile-string" URNs, <code>urn:user-profile-string:UID:NAME</code>, to a text of the user's
 * profile: NAME is "userName", "email" or the name of a user detail (null if the user has no such detail).
 */
public final class UserProfileStringURNProvider implements URNFactory.IURNResolver {

	private static final UserProfileStringURNProvider instance = new UserProfileStringURNProvider();

	public static UserProfileStringURNProvider getInstance() {
		return instance;
	}

	private UserProfileStringURNProvider() {
	}

	@Override
	public Object resolve(String nss) throws IOException {
		int index = nss.indexOf(':');
		// The colon needs at least one character on each side, so ":email" and "42:" are rejected,
		// while "42:a:b" asks for the detail "a:b".
		if (index <= 0 || index == nss.length() - 1)
			throw new IOException("Invalid user profile string URN: urn:user-profile-string:" + nss);
		long uid;
		try {
			uid = Long.parseLong(nss.substring(0, index));
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid user profile string URN: urn:user-profile-string:" + nss, e);
		}
		// getUser returns null both when no row exists and when the database read fails, so both
		// cases end in the not-found error.
		AuthenticatedUser user = UserAuthentication.getInstance().getUser(uid);
		if (user == null)
			throw new IOException("User ID " + uid + " not found");
		BasicUserInfo info = user.getBasicUserInfo();
		String name = nss.substring(index + 1);
		switch (name) {
			case "userName":
				return info.userName;
			case "email":
				return info.email;
			default:
				Map<String, String> details = info.getDetails();
				if (details == null)
					throw new IOException("Failed reading the details of user \"" + info.userName + '"');
				return details.get(name);
		}
	}
}
