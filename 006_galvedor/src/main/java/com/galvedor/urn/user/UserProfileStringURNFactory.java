package com.galvedor.urn.user;

import com.galvedor.urn.URNFactory;

/**
 * Makes the "user-profile-string" URNs (texts of user profiles) resolvable through the given provider.
 */
public final class UserProfileStringURNFactory {
	private static final String NID = "user-profile-string";

	private UserProfileStringURNFactory() {
	}

	public static void initialize(URNFactory factory, URNFactory.IURNResolver provider) {
		// Registering again replaces the earlier provider for this NID.
		factory.register(NID, provider);
	}
}
