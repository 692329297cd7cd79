/*
 * Holds one 256-bit AES key with a creation timestamp and a fingerprint, which is a base64 digest
 * of the key material. The key either comes from fresh secure random bytes or is rebuilt from
 * stored material and a timestamp. encrypt and decrypt use AES-GCM and share one wire form:
 * URL-safe base64 without padding of a 12-byte nonce, then the ciphertext, then a 16-byte tag.
 * Equality and hash depend on the key material alone. A key rebuilt with a different timestamp
 * therefore equals the original and decrypts its blobs.
 */
package com.galvedor.server.security;

import com.galvedor.Utilities;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerKey {

	/**
	 * Without padding, blobs contain only A-Z, a-z, 0-9, '-' and '_'. The matching decoder also
	 * accepts unpadded input.
	 */
	private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();

	private final SecretKeySpec secretKey;
	private long timeStamp;
	private byte[] keyMaterial;
	private String fingerPrint;

	ServerKey() {
		timeStamp = System.currentTimeMillis();
		keyMaterial = new byte[32]; // 256-bit key for AES-256
		Utilities.getSecureRandom().nextBytes(keyMaterial);
		fingerPrint = Utilities.encodeBase64(ServerSecurityManager.digest(keyMaterial));
		secretKey = new SecretKeySpec(keyMaterial, "AES");
	}

	/**
	 * Keeps the given array itself rather than a copy, so later changes by the caller affect
	 * equals and hashCode.
	 */
	ServerKey(byte[] keyMaterial, long timeStamp) {
		this.keyMaterial = keyMaterial;
		this.timeStamp = timeStamp;
		fingerPrint = Utilities.encodeBase64(ServerSecurityManager.digest(keyMaterial));
		secretKey = new SecretKeySpec(keyMaterial, "AES");
	}

	public String getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * Returns the live array that equals and hashCode read, not a copy.
	 */
	byte[] getKeyMaterial() {
		return keyMaterial;
	}

	long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Decrypts a wire-encoded blob.
	 *
	 * @param encrypted URL-safe base64 (no padding) of nonce[12] | ciphertext |
	 *                  tag[16]
	 * @return the decrypted string
	 * @throws javax.crypto.AEADBadTagException if the blob was tampered with or
	 *                                          encrypted with a different key
	 */
	String decrypt(String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] blob = URL_DECODER.decode(encrypted);

		// Nonce plus tag. An empty plaintext encrypts to exactly 28 bytes, so anything shorter,
		// such as 27 zero bytes, fails here with IllegalArgumentException instead of a cipher
		// exception.
		int minimumBlobLength = 12 + 16;
		if (blob.length < minimumBlobLength)
			throw new IllegalArgumentException(
					"Parameter \"" + encrypted + "\" is too short to be a valid AES-GCM blob");

		byte[] nonce = Arrays.copyOfRange(blob, 0, 12);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The tag length of 128 bits equals the 16 bytes that encrypt appends.
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, nonce));

		// doFinal authenticates and decrypts in one step; it throws
		// AEADBadTagException on any corruption and never returns
		// unverified plaintext.
		byte[] plaintext = cipher.doFinal(blob, 12, blob.length - 12);
		// UTF-8 mirrors the encoding used in encrypt, so any string round-trips, including empty
		// strings and characters outside the BMP.
		return new String(plaintext, StandardCharsets.UTF_8);
	}

	/**
	 * Encrypts a string into a wire-encoded blob.
	 *
	 * @param plaintext the string to encrypt
	 * @return URL-safe base64 (no padding) of nonce[12] | ciphertext | tag[16]
	 */
	String encrypt(String plaintext) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] nonce = new byte[12];
		// A fresh random nonce on every call is what GCM relies on, since reusing a nonce under
		// the same key breaks both secrecy and the tag. It also makes two encryptions of the same
		// text differ.
		Utilities.getSecureRandom().nextBytes(nonce);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, nonce));
		// The result is the ciphertext with the 16-byte tag appended. For "abc" that is 3 + 16 =
		// 19 bytes, giving a 31-byte blob and 42 base64 characters.
		byte[] ciphertextAndTag = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

		byte[] blob = new byte[12 + ciphertextAndTag.length];
		System.arraycopy(nonce, 0, blob, 0, 12);
		System.arraycopy(ciphertextAndTag, 0, blob, 12, ciphertextAndTag.length);

		return URL_ENCODER.encodeToString(blob);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (other instanceof ServerKey) {
			ServerKey otherKey = (ServerKey) other;
			// The timestamp and fingerprint are ignored here. The fingerprint follows from the
			// material anyway.
			return Arrays.equals(keyMaterial, otherKey.keyMaterial);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(keyMaterial);
	}

	@Override
	public String toString() {
		// Shows the fingerprint and timestamp only, never the key material.
		return getClass().getName() + "[fingerPrint=" + fingerPrint + ",timeStamp=" + Utilities.formatDate(timeStamp)
				+ "]";
	}
}
