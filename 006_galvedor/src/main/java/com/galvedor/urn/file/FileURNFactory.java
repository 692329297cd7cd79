package com.galvedor.urn.file;

import com.galvedor.urn.URNFactory;

/**
 * Makes the "file" URNs (server files) resolvable through the given provider.
 */
public final class FileURNFactory {
	private static final String NID = "file";

	private FileURNFactory() {
	}

	public static void initialize(URNFactory factory, URNFactory.IURNResolver provider) {
		// Registering again replaces the provider for this NID.
		factory.register(NID, provider);
	}
}
