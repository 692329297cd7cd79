/*
 * Tests MFAUser's TOTP secret, its QR code URN and its check of codes, with the time taken from a
 * local NTP responder. NtpServer binds UDP port 123 on a random 127.x.y.z address and answers each
 * request on a virtual thread with this machine's clock. The iizi.mfa.ntpHost property points at
 * it only while the user is built, then is cleared. Codes made by the same TOTP library from the
 * local clock must then validate, and once the responder is closed the check must fail with
 * TimeProviderException.
 */
package com.galvedor.server.user.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.exceptions.TimeProviderException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.jupiter.api.Test;

/**
 * Job 28: a user's TOTP secret, its QR code URN and the check of a code, with the time from an NTP server: the property
 * "iizi.mfa.ntpHost" points MFAUser at a stand-in that answers NTP on port 123 of a loopback address of its own.
 */
class MFAUserTest {

	/** Answers NTP requests with this machine's clock; closed to stop. */
	private static final class NtpServer implements AutoCloseable {
		final DatagramSocket socket;

		NtpServer() throws SocketException {
			DatagramSocket bound = null;
			// Tries random loopback addresses until one binds. The eleventh failure, at i == 10,
			// rethrows its SocketException.
			for (int i = 0; bound == null; i++) {
				ThreadLocalRandom r = ThreadLocalRandom.current();
				try {
					// Each of the last three octets is drawn from 1 to 254, since nextInt's upper
					// bound is exclusive.
					bound = new DatagramSocket(new InetSocketAddress("127." + r.nextInt(1, 255) + '.' + r.nextInt(1, 255) + '.' + r.nextInt(1, 255), 123));
				} catch (SocketException e) {
					if (i == 10)
						throw e;
				}
			}
			socket = bound;
			Thread.ofVirtual().start(this::serve);
		}

		private void serve() {
			try {
				while (true) {
					// A 48-byte buffer holds one NTP request without its optional extension
					// fields.
					DatagramPacket request = new DatagramPacket(new byte[48], 48);
					socket.receive(request);
					NtpV3Packet in = new NtpV3Impl(), out = new NtpV3Impl();
					in.setDatagramPacket(request);
					out.setMode(NtpV3Packet.MODE_SERVER);
					out.setVersion(NtpV3Packet.VERSION_3);
					out.setStratum(1);
					// Copying the client's transmit time into the originate field lets the client
					// match the reply to its request and work out the round trip.
					out.setOriginateTimeStamp(in.getTransmitTimeStamp());
					out.setReceiveTimeStamp(TimeStamp.getCurrentTime());
					out.setTransmitTime(TimeStamp.getCurrentTime());
					DatagramPacket reply = out.getDatagramPacket();
					reply.setSocketAddress(request.getSocketAddress());
					socket.send(reply);
				}
			} catch (Exception e) {
				// closed
			}
		}

		String host() {
			// The host is the bound loopback address as a dotted string, for the property.
			return socket.getLocalAddress().getHostAddress();
		}

		@Override
		public void close() {
			socket.close();
		}
	}

	@Test
	void theCodeOfTheSecretAtTheNtpTimeIsValidAndAnotherIsNot() throws Exception {
		try (NtpServer ntp = new NtpServer()) {
			System.setProperty("iizi.mfa.ntpHost", ntp.host());
			MFAUser user;
			try {
				// The property is read while the user is built, so it is cleared right after, even
				// if building fails.
				user = new MFAUser("example.com", "alice@example.com").setDigits(8).setAlgorithm(MFAUser.Hashing.SHA1).generateSecret();
			} finally {
				System.clearProperty("iizi.mfa.ntpHost");
			}
			String secret = user.getSecret();
			assertEquals(MFAUser.SECRET_LENGTH, secret.length());
			// A second generateSecret leaves the existing secret unchanged.
			assertEquals(secret, user.generateSecret().getSecret(), "the secret is made once");
			String urn = user.generateQRCodeData(null).toString();
			assertEquals("urn:barcode:qr_code:0:0::otpauth%3A%2F%2Ftotp%2Falice%2540example.com%3Fsecret%3D" + secret
					+ "%26issuer%3Dexample.com%26algorithm%3DSHA1%26digits%3D8%26period%3D30", urn);

			// The expected code is for the current 30-second step of the local clock, which the
			// responder also reports.
			String code = new DefaultCodeGenerator(HashingAlgorithm.SHA1, 8).generate(secret, System.currentTimeMillis() / 1000 / 30);
			assertTrue(user.validateCode(code), "the code of the current period");
			// The wrong code is one more than the right code, modulo 10^8, padded to 8 digits,
			// e.g. "99999999" gives "00000000".
			String wrong = String.format("%08d", (Integer.parseInt(code) + 1) % 100_000_000);
			assertFalse(user.validateCode(wrong), "another code");
			assertFalse(user.validateCode(null));

			// No NTP answer: the code cannot be checked
			ntp.close();
			// With the responder closed no time can be fetched, so the check throws instead of
			// returning false.
			assertThrows(TimeProviderException.class, () -> user.validateCode(code));
		}
	}

	@Test
	void noSecretNoQRCode() {
		// A QR code needs a generated secret, and a period of 5 is rejected by setPeriod.
		assertThrows(IllegalStateException.class, () -> new MFAUser("example.com", "bob").generateQRCodeData(null));
		assertThrows(IllegalArgumentException.class, () -> new MFAUser("example.com", "bob").setPeriod(5));
	}
}
