/*
 * Replaces the LinkedIn login flow with a fixed pool of three mock user profiles. Authentication
 * reports success at once. The profile lookup returns the pool entry whose e-mail equals the
 * constructor argument, otherwise one chosen at random. The static initializer builds the pool
 * once, and all instances share it.
 */
package com.landelix.networkin.mock;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.server.oauth.services.LinkedIn;
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Extends LinkedIn and returns one of the dummy users during the login process.
 *
 */
public class LinkedInPoolUser extends LinkedIn {

	private static final UserProfileInfo[] users;
	private final String email;

	static {
		UserProfileInfo[] dummyUsers = null;
		try {
			dummyUsers = new UserProfileInfo[] {
					new UserProfileInfo("mockup-1", "Mr.", null, "Julien", null, "Moreau", "julien.moreau@mail.example", null, "fr", "fr", 
							new ProfilePictureInfo[] { new ProfilePictureInfo("https://randomuser.me/api/portraits/men/71.jpg", "image/jpeg", 128, 128)}),

					new UserProfileInfo("mockup-2", "Mrs.", null, "Anna", null, "Lindqvist", "anna.lindqvist@mail.example", null, "SE", "sv", 
							new ProfilePictureInfo[] { new ProfilePictureInfo("https://randomuser.me/api/portraits/women/0.jpg", "image/jpeg", 128, 128)}),

					new UserProfileInfo("mockup-3", "Mrs.", null, "Mark", null, "Carter", "mark.carter@mail.example", null, "US", "en", 
							new ProfilePictureInfo[] { new ProfilePictureInfo("https://randomuser.me/api/portraits/men/40.jpg", "image/jpeg", 128, 128)})
			};
		} catch (MalformedURLException e) {
			ILog.SEVERE(LinkedInPoolUser.class, "Failed initializing the dummy users", e);
		}
		// If building the pool failed, the field stays null and every profile lookup throws
		// IOException.
		users = dummyUsers;
	}
	
	/**
	 * @param email the e-mail address of the dummy user to return, null for a random one
	 */
	public LinkedInPoolUser(String email) {
		// The credentials are fixed literals and the scope list is empty; the overridden
		// doAuthenticate never uses them.
		super(null, "clientID", "clientSecret", new String[] {});
		this.email = email;
	}

	@Override
	public void doAuthenticate(IOAuthListener listener) {
		listener.onAuthenticationComplete(IOAuthListener.Code.SUCCESS);
	}

	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException {
		if (users == null) { throw new IOException("Failed initializing the dummy users array"); }
		// A null or unknown email matches no entry and falls through to the random pick.
		for (UserProfileInfo user : users)
			if (user.email.equals(email))
				return user;
		// nextInt(3) yields an index from 0 to 2, so any of the three profiles can be returned.
		return users[Utilities.getSecureRandom().nextInt(users.length)];
	}
}
