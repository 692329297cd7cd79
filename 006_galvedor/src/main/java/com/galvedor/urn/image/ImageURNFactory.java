package com.galvedor.urn.image;

import com.galvedor.urn.URNFactory;

/**
 * Makes the "image" URNs (server images) resolvable through the given provider.
 */
public final class ImageURNFactory {
	private static final String NID = "image";

	private ImageURNFactory() {
	}

	public static void initialize(URNFactory factory, URNFactory.IURNResolver provider) {
		// Registering again replaces the provider for this NID.
		factory.register(NID, provider);
	}
}
