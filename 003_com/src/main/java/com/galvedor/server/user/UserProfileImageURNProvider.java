/*
 * Resolves profile-image URNs by splitting the part after the scheme into a user ID, width,
 * height, quality and placeholder flag, finding the user, and returning that user's JPEG bytes
 * from AuthenticatedUser, which checks the size and quality ranges and caches each encoding. toURN
 * builds the same five-field form that resolve takes apart, so the two must change together.
 */
package com.galvedor.server.user;

import com.galvedor.urn.URNFactory;

import java.io.IOException;

/**
 * Resolves "user-profile-image" URNs, <code>urn:user-profile-image:UID:WIDTH:HEIGHT:QUALITY:PLACEHOLDER</code>,
 * to the JPEG bytes of the user's profile picture (UID 0 is the undefined user).
 */
public final class UserProfileImageURNProvider implements URNFactory.IURNResolver {

	private static final UserProfileImageURNProvider instance = new UserProfileImageURNProvider();

	public static UserProfileImageURNProvider getInstance() {
		return instance;
	}

	static String toURN(long uid, int width, int height, int quality, boolean placeholder) {
		return "urn:user-profile-image:" + uid + ':' + width + ':' + height + ':' + quality + ':' + (placeholder ? '1' : '0');
	}

	private UserProfileImageURNProvider() {
	}

	@Override
	public Object resolve(String nss) throws IOException {
		String[] parts = nss.split(":");
		// Example: "42:64:64:80:1" gives five fields; a missing or extra field is rejected here,
		// before any number is parsed.
		if (parts.length != 5)
			throw new IOException("Invalid user profile image URN: urn:user-profile-image:" + nss);
		long uid;
		int width;
		int height;
		int quality;
		try {
			uid = Long.parseLong(parts[0]);
			width = Integer.parseInt(parts[1]);
			height = Integer.parseInt(parts[2]);
			quality = Integer.parseInt(parts[3]);
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid user profile image URN: urn:user-profile-image:" + nss, e);
		}
		// UID 0 is the undefined user, which has no picture URL, so it yields bytes only with flag
		// "1"; with any other flag it ends in the no-picture error below.
		AuthenticatedUser user = uid == 0 ? AuthenticatedUser.getUndefinedUser() : UserAuthentication.getInstance().getUser(uid);
		if (user == null)
			throw new IOException("User ID " + uid + " not found");
		byte[] bytes = user.getProfileImageBytes(width, height, quality, "1".equals(parts[4]));
		if (bytes == null)
			throw new IOException("User \"" + user.userName + "\" has no profile picture");
		return bytes;
	}
}
