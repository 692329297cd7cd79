package com.galvedor.server.security;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

/**
 * Self-contained verification of the AES-GCM encryption in {@link ServerKey}.
 * <p>
 * Every finding is printed; exit code 0 is a pass, anything else is not.
 */
public class ServerKeyTest {

	private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();
	private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();

	private static int checkCount;
	private static int failureCount;

	public static void main(String[] args) {
		System.out.println("ServerKey AES-GCM verification");
		System.out.println("==============================");
		printEnvironment();

		testRoundTrip();
		testCharacterCoverage();
		testUrlAndCookieSafety();
		testNonceFreshness();
		testTamperDetection();
		testKeySeparation();
		testMalformedInput();
		testKeyIdentity();

		System.out.println();
		System.out.println("==============================");
		System.out.println(checkCount + " checks, " + failureCount + " failure(s)");
		if (failureCount == 0)
			System.out.println("RESULT: PASS");
		else
			System.err.println("RESULT: FAIL");

		System.exit(failureCount == 0 ? 0 : 1);
	}

	// ---------------------------------------------------------------------

	private static void printEnvironment() {
		int digestLength = ServerSecurityManager.digest(new byte[0]).length;
		String digestName;
		switch (digestLength) {
		case 16:
			digestName = "MD5";
			break;
		case 20:
			digestName = "SHA-1";
			break;
		case 32:
			digestName = "SHA-256";
			break;
		case 48:
			digestName = "SHA-384";
			break;
		case 64:
			digestName = "SHA-512";
			break;
		default:
			digestName = "unknown";
			break;
		}
		System.out.println("Java runtime      : " + System.getProperty("java.version"));
		System.out.println("Digest selected   : " + digestName + " (" + digestLength + " bytes)");
		if (digestLength != 32)
			System.out.println("                    NOTE: getFingerPrint() JavaDoc claims SHA-256 - it is "
					+ digestName + ".");
		System.out.println();
	}

	// ---------------------------------------------------------------------

	private static void testRoundTrip() {
		section("Round-trip fidelity");
		ServerKey key = new ServerKey();

		assertRoundTrip(key, "", "empty string");
		assertRoundTrip(key, "a", "single character");
		assertRoundTrip(key, "Hello world!", "plain ASCII");
		assertRoundTrip(key, "Hello world! ÅÄÖ åäö", "Latin-1 accents");
		assertRoundTrip(key, "分享基督耶穌的愛給他們，開拓雙贏!", "CJK");
		assertRoundTrip(key, "\uD83D\uDE00\uD83D\uDD11\uD83C\uDF10", "surrogate pairs (emoji)");
		assertRoundTrip(key, "line1\nline2\ttab\r\ncrlf", "control characters");
		assertRoundTrip(key, "a.b-c_d=e+f/g;h,i j\"k\\l", "characters that are hostile to cookies and URLs");
		assertRoundTrip(key, "   ", "blanks only");
		assertRoundTrip(key, "\u0000\u0001\u0002", "NUL and low control characters");

		// Every length from 0 to 200.
		boolean allLengthsOk = true;
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index <= 200; index++) {
			String value = builder.toString();
			try {
				if (!value.equals(key.decrypt(key.encrypt(value))))
					allLengthsOk = false;
			} catch (Exception exception) {
				allLengthsOk = false;
			}
			builder.append((char) ('a' + (index % 26)));
		}
		check(allLengthsOk, "every length from 0 to 200 round-trips");

		// A large value.
		StringBuilder large = new StringBuilder();
		while (large.length() < 1 << 16)
			large.append("The quick brown fox jumps over the lazy dog. ");
		assertRoundTrip(key, large.toString(), "64 KiB string");
	}

	private static void testCharacterCoverage() {
		section("Character coverage");
		ServerKey key = new ServerKey();

		// Every code point from 1 to 255 in one value.
		StringBuilder builder = new StringBuilder();
		for (int index = 1; index < 256; index++)
			builder.append((char) index);
		assertRoundTrip(key, builder.toString(), "all code points 1 to 255");
	}

	private static void testUrlAndCookieSafety() {
		section("URL and cookie safety");
		ServerKey key = new ServerKey();

		boolean allSafe = true;
		String offendingBlob = null;
		for (int index = 0; index < 500; index++) {
			String blob;
			try {
				blob = key.encrypt("value number " + index + " åäö");
			} catch (Exception exception) {
				allSafe = false;
				offendingBlob = "exception: " + exception;
				break;
			}
			for (int position = 0; position < blob.length(); position++) {
				char symbol = blob.charAt(position);
				boolean urlSafe = (symbol >= 'A' && symbol <= 'Z') || (symbol >= 'a' && symbol <= 'z')
						|| (symbol >= '0' && symbol <= '9') || symbol == '-' || symbol == '_';
				if (!urlSafe) {
					allSafe = false;
					offendingBlob = "illegal character '" + symbol + "' in " + blob;
					break;
				}
			}
			if (!allSafe)
				break;
		}
		check(allSafe, "500 blobs contain only base64url characters and no padding"
				+ (offendingBlob != null ? " - " + offendingBlob : ""));
	}

	private static void testNonceFreshness() {
		section("Nonce freshness");
		try {
			ServerKey key = new ServerKey();
			String value = "the same value every time";

			String first = key.encrypt(value);
			boolean allDifferent = true;
			for (int index = 0; index < 200; index++) {
				if (first.equals(key.encrypt(value))) {
					allDifferent = false;
					break;
				}
			}
			check(allDifferent, "200 encryptions of one plaintext are all different");

			// The nonce itself must differ - this is the property GCM's safety
			// depends on.
			byte[] blobA = URL_DECODER.decode(key.encrypt(value));
			byte[] blobB = URL_DECODER.decode(key.encrypt(value));
			byte[] nonceA = Arrays.copyOfRange(blobA, 0, 12);
			byte[] nonceB = Arrays.copyOfRange(blobB, 0, 12);
			check(!Arrays.equals(nonceA, nonceB), "the 12-byte nonce differs between encryptions");
		} catch (Exception exception) {
			fail("nonce freshness threw " + exception);
		}
	}

	private static void testTamperDetection() {
		section("Tamper detection - the reason GCM was chosen");
		try {
			ServerKey key = new ServerKey();
			byte[] blob = URL_DECODER.decode(key.encrypt("sensitive device parameter value"));

			// Flip every single bit of the blob - nonce, ciphertext, and tag -
			// and require that every one is rejected.
			int flipsAccepted = 0;
			int flipsRejectedWrongException = 0;
			for (int position = 0; position < blob.length; position++) {
				for (int bit = 0; bit < 8; bit++) {
					byte[] tampered = blob.clone();
					tampered[position] ^= (byte) (1 << bit);
					String wire = URL_ENCODER.encodeToString(tampered);
					try {
						key.decrypt(wire);
						flipsAccepted++;
					} catch (AEADBadTagException expected) {
						// Rejection with the expected exception.
					} catch (Exception otherException) {
						flipsRejectedWrongException++;
					}
				}
			}
			check(flipsAccepted == 0, "no bit-flip anywhere in the blob is accepted ("
					+ blob.length * 8 + " flips tested)");
			check(flipsRejectedWrongException == 0, "every rejection is an AEADBadTagException, not some other failure");

			// Truncation at every length.
			int truncationsAccepted = 0;
			for (int length = 0; length < blob.length; length++) {
				String wire = URL_ENCODER.encodeToString(Arrays.copyOfRange(blob, 0, length));
				try {
					key.decrypt(wire);
					truncationsAccepted++;
				} catch (Exception expected) {
					// Any failure is a rejection.
				}
			}
			check(truncationsAccepted == 0, "no truncation of the blob is accepted");

			// Appended zero byte.
			byte[] extended = Arrays.copyOf(blob, blob.length + 1);
			assertRejected(key, URL_ENCODER.encodeToString(extended), "a blob with an extra trailing byte");

			// Swapped nonce keeps everything else valid except the IV.
			byte[] swappedNonce = blob.clone();
			for (int index = 0; index < 12; index++)
				swappedNonce[index] ^= 0xFF;
			assertRejected(key, URL_ENCODER.encodeToString(swappedNonce), "a blob whose nonce was replaced");
		} catch (Exception exception) {
			fail("tamper detection threw unexpectedly: " + exception);
		}
	}

	private static void testKeySeparation() {
		section("Key separation");
		try {
			ServerKey keyA = new ServerKey();
			ServerKey keyB = new ServerKey();

			check(!keyA.getFingerPrint().equals(keyB.getFingerPrint()),
					"two generated keys have different fingerprints");

			String blobFromA = keyA.encrypt("value belonging to key one");
			assertRejected(keyB, blobFromA, "a blob from another key");
		} catch (Exception exception) {
			fail("key separation threw " + exception);
		}
	}

	private static void testMalformedInput() {
		section("Malformed input");
		ServerKey key = new ServerKey();

		assertRejected(key, "", "an empty blob");
		assertRejected(key, "AAAA", "a blob far shorter than nonce plus tag");
		assertRejected(key, URL_ENCODER.encodeToString(new byte[27]),
				"a blob one byte short of the minimum");
		assertRejected(key, "not valid base64url!!", "a string that is not base64url");

		// A composite "fingerPrint.blob" wire form is not a valid ServerKey
		// blob and must be rejected.
		assertRejected(key, "a.b", "a manager-level wire form passed to ServerKey directly");

		// A blob that is exactly nonce plus tag with an empty ciphertext is
		// structurally valid, but its all-zero tag does not verify.
		byte[] emptyBlob = new byte[12 + 16];
		assertRejected(key, URL_ENCODER.encodeToString(emptyBlob), "a structurally valid all-zero blob");
	}

	private static void testKeyIdentity() {
		section("Key identity");
		ServerKey key = new ServerKey();

		byte[] keyMaterial = key.getKeyMaterial();
		long differentTimeStamp = key.getTimeStamp() + 123456L;
		ServerKey reconstructed = new ServerKey(keyMaterial.clone(), differentTimeStamp);

		check(key.equals(reconstructed), "keys with the same material are equal despite different timestamps");
		check(key.hashCode() == reconstructed.hashCode(), "equal keys have equal hash codes");
		check(key.getFingerPrint().equals(reconstructed.getFingerPrint()), "equal keys have the same fingerprint");
		check(!key.equals(null), "a key does not equal null");
		check(!key.equals("not a key"), "a key does not equal an unrelated object");
		check(key.equals(key), "a key equals itself");

		check(keyMaterial.length == 32, "the generated key is 32 bytes (256 bits)");

		// A blob encrypted under the original instance must be readable under
		// the reconstructed one.
		try {
			String encrypted = key.encrypt("restart survival");
			String decrypted = reconstructed.decrypt(encrypted);
			check("restart survival".equals(decrypted), "a blob survives key reconstruction from stored material");
		} catch (Exception exception) {
			fail("reconstructed key failed to decode: " + exception);
		}

		// Standard (non URL-safe) base64 can contain '+', '/' and '='.
		String fingerPrint = key.getFingerPrint();
		boolean fingerPrintIsStandardBase64 = fingerPrint.indexOf('+') >= 0 || fingerPrint.indexOf('/') >= 0
				|| fingerPrint.indexOf('=') >= 0;
		System.out.println("    note: getFingerPrint() is standard base64 and is "
				+ (fingerPrintIsStandardBase64 ? "NOT url-safe" : "url-safe for this key by chance")
				+ " - the wire translation lives in ServerSecurityManager");
	}

	// ---------------------------------------------------------------------

	private static void assertRoundTrip(ServerKey key, String value, String description) {
		try {
			boolean ok = value.equals(key.decrypt(key.encrypt(value)));
			check(ok, description);
		} catch (Exception exception) {
			fail(description + " threw " + exception);
		}
	}

	private static void assertRejected(ServerKey key, String wire, String description) {
		try {
			String decrypted = key.decrypt(wire);
			fail(description + " was ACCEPTED and returned \"" + decrypted + "\"");
		} catch (Exception exception) {
			check(true, description + " is rejected (" + exception.getClass().getSimpleName() + ")");
		}
	}

	private static void check(boolean condition, String description) {
		checkCount++;
		if (condition)
			System.out.println("  ok   " + description);
		else {
			failureCount++;
			System.err.println("  FAIL " + description);
		}
	}

	private static void fail(String message) {
		check(false, message);
	}

	private static void section(String title) {
		System.out.println();
		System.out.println(title);
	}
}
