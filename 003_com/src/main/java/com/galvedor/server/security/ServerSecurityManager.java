package com.galvedor.server.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Security functions of the server: the digest that identifies {@link ServerKey}s by their fingerprint, and the
 * encryption of the values that clients keep for the server (the sensitive device parameters) with the key of the
 * running server.
 */
public final class ServerSecurityManager {

	/**
	 * All encryption and decryption here go through this one key, so decrypt only reads back what
	 * encrypt of this class produced.
	 */
	private static final ServerKey KEY = new ServerKey();

	private ServerSecurityManager() {
	}

	/**
	 * Returns the SHA-256 digest of the data.
	 */
	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this case is treated as a broken
			// runtime and not as a checked failure.
			throw new InternalError("SHA-256 is missing", e);
		}
	}

	/**
	 * Encrypts a value for a client to keep; only this server reads it back ({@link #decrypt}).
	 */
	public static String encrypt(String value) {
		try {
			return KEY.encrypt(value);
		} catch (GeneralSecurityException e) {
			throw new InternalError("AES-GCM is missing", e);
		}
	}

	/**
	 * @return the value that {@link #encrypt} encrypted, null if the text is not such a value (altered, made by
	 *         another key or no encrypted value)
	 */
	public static String decrypt(String encrypted) {
		try {
			return KEY.decrypt(encrypted);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
