package com.galvedor.urn.user;

import com.galvedor.urn.URNFactory;

/**
 * Makes the "user-profile-image" URNs (pictures of user profiles) resolvable through the given provider.
 */
public final class UserProfileImageURNFactory {
	private static final String NID = "user-profile-image";

	private UserProfileImageURNFactory() {
	}

	public static void initialize(URNFactory factory, URNFactory.IURNResolver provider) {
		// Registering again replaces the earlier provider for this NID.
		factory.register(NID, provider);
	}
}
