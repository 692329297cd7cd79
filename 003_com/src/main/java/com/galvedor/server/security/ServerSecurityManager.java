package com.galvedor.server.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Security functions of the server: the digest that identifies {@link ServerKey}s by their fingerprint.
 */
public final class ServerSecurityManager {

	private ServerSecurityManager() {
	}

	/**
	 * Returns the SHA-256 digest of the data.
	 */
	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("SHA-256 is missing", e);
		}
	}
}
