/*
 * Runs one domain's certificate renewal against a local ACME server. The test first creates a
 * self-signed TLS certificate for pebble and a PKCS#12 trust store that holds it. It then starts
 * pebble-challtestsrv, whose DNS answers with a random 127.x.y.z address, and starts pebble
 * against that DNS. Next it writes the server settings and a hosts file and runs main in a child
 * JVM through OutsideServer.run. The child starts the renewal, accepts the Terms of Service and
 * waits until the keystore, the web root and the HTTPS port show the issued certificate. Each
 * stage is printed as an "@key=value" line that the test asserts on.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.RunMode;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 26: the Let's Encrypt renewal of a domain as the server's start runs it, against Debian's pebble (a real ACME test
 * server, which "$acme.url" names) and pebble-challtestsrv (its DNS, which resolves the domain to a loopback address of the
 * test's own). The web server answers on port 80 of that address, where pebble reads the HTTP-01 challenge from the web
 * root; the certificate goes into the domain's PKCS#12 keystore and the HTTPS connector serves it. A Terms of Service not
 * yet accepted and a domain the server can't reach are refused.
 */
class LetsEncryptTest {
	@TempDir
	Path dir;

	/**
	 * UNREACHABLE is set up as a domain but has no entry in the hosts file the child JVM resolves
	 * names with, so the server's own check of its URL fails.
	 */
	private static final String DOMAIN = "www.acme.test", UNREACHABLE = "unreachable.acme.test";

	/** Child JVM: args = work directory, loopback address, HTTPS port. */
	public static void main(String[] args) {
		OutsideServer.main(() -> {
			RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT);
			// A Derby port of 0 starts the server without a database.
			OutsideServer server = OutsideServer.start(new File(args[0]), 0);
			// OutsideServer.start does not run startServer, so its end is replayed here: the state
			// is set first, then the renewal is started.
			Field state = ServerShell.class.getDeclaredField("state"); // set by startServer once the start has passed the licence check
			state.setAccessible(true);
			state.set(server, IServer.State.STARTED);
			Method start = ServerShell.class.getDeclaredMethod("startLetsEncryptRenewal"); // the end of startServer
			start.setAccessible(true);
			start.invoke(server);

			LetsEncryptDomain domain = server.getServerSettings().getProp(DOMAIN, LetsEncryptDomain.class);
			// The first renewal halts until the Terms of Service are accepted, so no identity
			// exists yet and the test expects "identity null".
			await(() -> domain.getNeedToAcceptTermsOfServiceURI() != null, "the Terms of Service to accept");
			OutsideServer.print("tos", domain.getNeedToAcceptTermsOfServiceURI() + " identity " + domain.getProp(LetsEncryptDomain.ID_PKCS12));

			// Once that renewal has ended, accepted as ServerAdmin's Domains accepts it: the renewal runs again
			Field renewing = domain.getRenewalInstance().getClass().getDeclaredField("renewing");
			renewing.setAccessible(true);
			// Polls the renewal's private flag until it is false, so that accepting the terms does
			// not overlap the first renewal. The checked exception is wrapped because a
			// BooleanSupplier cannot throw it.
			await(() -> {
				try {
					return !((AtomicBoolean)renewing.get(domain.getRenewalInstance())).get();
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}, "the end of the first renewal");
			domain.acceptTermsOfService(domain.getNeedToAcceptTermsOfServiceURI());
			domain.getRenewalInstance().processSettingsChanges();
			// The ID_PKCS12 property is set once the second renewal has stored the certificate.
			await(() -> domain.getProp(LetsEncryptDomain.ID_PKCS12) != null, "the certificate");
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(new File(args[0], ".acmeCertificates/" + DOMAIN + "-identity.p12"))) {
				keyStore.load(in, LetsEncryptDomain.DEFAULT_PASSWORD.toCharArray());
			}
			X509Certificate issued = (X509Certificate)keyStore.getCertificate(LetsEncryptDomain.ALIAS);
			// The regex strips a trailing hex word from the issuer name, so "CN=Pebble
			// Intermediate CA 1f2e" prints as "CN=Pebble Intermediate CA", which the test's
			// pattern expects.
			OutsideServer.print("issued", issued.getSubjectX500Principal().getName() + " by " + issued.getIssuerX500Principal().getName().replaceAll(" [0-9a-f]+$", "")
					+ " " + domain.getProp(LetsEncryptDomain.ID_PKCS12, PKCS12IdentityProp.class).getClass().getSimpleName());
			// list() gives null when the directory does not exist, which prints -1. The test
			// expects 0: the directory exists and the challenge file has been removed.
			String[] challenges = new File(args[0], "root/.well-known/acme-challenge").list();
			OutsideServer.print("challenges", challenges != null ? challenges.length : -1);
			String[] served = { null };
			// The connector may still present the old certificate for a while, so the check is
			// repeated until the served serial number equals the issued one. An error string from
			// servedCertificate just makes the comparison false.
			await(() -> (served[0] = servedCertificate(args[1], Integer.parseInt(args[2]))).equals(issued.getSerialNumber().toString()),
					"the HTTPS connector serves the new certificate");
			OutsideServer.print("https", "new certificate");

			try {
				server.getServerSettings().getProp(UNREACHABLE, LetsEncryptDomain.class).getRenewalInstance().performRenew();
			} catch (IOException e) {
				OutsideServer.print("unreachable", e.getMessage());
			}
			server.stop();
		});
	}

	/** @return the serial number of the certificate the HTTPS port shows */
	private static String servedCertificate(String address, int port) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// The trust checks are empty so the handshake completes with pebble's chain. Only the
			// leaf certificate's serial number is read.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, new SecureRandom());
			try (SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(address, port)) {
				socket.startHandshake();
				return ((X509Certificate)socket.getSession().getPeerCertificates()[0]).getSerialNumber().toString();
			}
		} catch (Exception e) {
			// Returning the exception text lets a caller that polls keep trying.
			return e.toString();
		}
	}

	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// The condition is tested before each 100 ms sleep, for up to 120 s; after that an
		// AssertionError names what was awaited.
		for (long end = System.currentTimeMillis() + 120_000; !condition.getAsBoolean(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
	}

	@Test
	void theDomainGetsItsCertificateOnceTheTermsAreAccepted() throws Exception {
		assertTrue(new File("/usr/bin/pebble").canExecute(), "Debian's pebble is needed (.ci/run installs it)");
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// Each of the last three octets is 1 to 254, e.g. 127.17.200.3. Any 127/8 address is
		// loopback, so port 80 on it rarely collides with other runs.
		String address = "127." + random.nextInt(1, 255) + '.' + random.nextInt(1, 255) + '.' + random.nextInt(1, 255);
		int acmePort = OutsideServer.freePort(), httpsPort = OutsideServer.freePort(), dnsPort = OutsideServer.freePort();

		// pebble's own TLS certificate, trusted by the server's JVM
		Path pebbleDir = Files.createDirectories(dir.resolve("pebble"));
		Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
				"-addext", "subjectAltName=IP:127.0.0.1", "-keyout", "key.pem", "-out", "cert.pem").directory(pebbleDir.toFile())
				.redirectErrorStream(true).redirectOutput(pebbleDir.resolve("openssl.log").toFile()).start();
		assertEquals(0, openssl.waitFor(), Files.readString(pebbleDir.resolve("openssl.log")));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		try (FileInputStream in = new FileInputStream(pebbleDir.resolve("cert.pem").toFile())) {
			trust.setCertificateEntry("pebble", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		try (var out = Files.newOutputStream(pebbleDir.resolve("trust.p12"))) {
			// The password must match the -Djavax.net.ssl.trustStorePassword given to the child
			// JVM.
			trust.store(out, "changeit".toCharArray());
		}
		// httpPort 80 is where pebble fetches HTTP-01 challenges, which is the port the web server
		// is moved to below.
		Files.writeString(pebbleDir.resolve("pebble.json"), "{\"pebble\": {\"listenAddress\": \"127.0.0.1:" + acmePort + "\", \"managementListenAddress\": \"127.0.0.1:"
				+ OutsideServer.freePort() + "\", \"certificate\": \"cert.pem\", \"privateKey\": \"key.pem\", \"httpPort\": 80, \"tlsPort\": "
				+ OutsideServer.freePort() + ", \"ocspResponderURL\": \"\", \"externalAccountBindingRequired\": false}}");

		List<Process> hosts = new ArrayList<>();
		try {
			// Every name resolves to the test's address and IPv6 gets no answer. The challenge
			// servers of challtestsrv are turned off by empty addresses, so it does not take port
			// 80.
			hosts.add(new ProcessBuilder("pebble-challtestsrv", "-defaultIPv4", address, "-defaultIPv6", "", "-dns01", "127.0.0.1:" + dnsPort, "-http01", "",
					"-https01", "", "-tlsalpn01", "", "-management", "127.0.0.1:" + OutsideServer.freePort()).directory(pebbleDir.toFile())
					.redirectErrorStream(true).redirectOutput(pebbleDir.resolve("challtestsrv.log").toFile()).start());
			ProcessBuilder pebble = new ProcessBuilder("pebble", "-config", "pebble.json", "-dnsserver", "127.0.0.1:" + dnsPort).directory(pebbleDir.toFile())
					.redirectErrorStream(true).redirectOutput(pebbleDir.resolve("pebble.log").toFile());
			// These settings turn off pebble's validation delay, its random nonce rejection and
			// its reuse of authorizations.
			pebble.environment().putAll(Map.of("PEBBLE_VA_NOSLEEP", "1", "PEBBLE_WFE_NONCEREJECT", "0", "PEBBLE_AUTHZREUSE", "0"));
			hosts.add(pebble.start());
			// Waits up to 30 s for the ACME port to accept connections. The supplier reads
			// pebble's log only when the assertion fails.
			for (long end = System.currentTimeMillis() + 30_000; !listens(acmePort); Thread.sleep(100))
				assertTrue(System.currentTimeMillis() < end, () -> "pebble does not start: " + read(pebbleDir.resolve("pebble.log")));

			// Protocol 1 makes the second connector HTTPS on httpsPort, bound to the test's
			// address and tied to DOMAIN.
			OutsideServer.configure(dir, "<StringProp name=\"$acme.url\" value=\"https://127.0.0.1:" + acmePort + "/dir\"/>\n"
					+ "<WebServerPortConfig name=\"https\"><IntProp name=\"protocol\" value=\"1\"/><IntProp name=\"port.start\" value=\"" + httpsPort + "\"/>"
					+ "<StringProp name=\"bindAddress\" value=\"" + address + "\"/><StringProp name=\"letsEncryptDomain\" value=\"" + DOMAIN + "\"/></WebServerPortConfig>\n"
					+ "<LetsEncryptDomain name=\"" + DOMAIN + "\"/>\n<LetsEncryptDomain name=\"" + UNREACHABLE + "\"/>");
			// The web server's HTTP port is port 80 of the test's address, which the domain names
			Path config = dir.resolve("config.iiziServer");
			// replaceFirst hits the HTTP connector written by configure, because it comes before
			// the HTTPS one in the file.
			Files.writeString(config, Files.readString(config).replaceFirst("name=\"port.start\" value=\"[0-9]+\"", "name=\"port.start\" value=\"80\"")
					.replaceFirst("name=\"bindAddress\" value=\"127.0.0.1\"", "name=\"bindAddress\" value=\"" + address + "\""));
			// The child JVM runs in dir, so the relative jdk.net.hosts.file path and trust store
			// path resolve here.
			Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost\n" + address + " " + DOMAIN + "\n");
			Map<String, String> v = OutsideServer.run(dir, List.of("-Djdk.net.hosts.file=hosts", "-Djavax.net.ssl.trustStore=pebble/trust.p12",
					"-Djavax.net.ssl.trustStorePassword=changeit"), LetsEncryptTest.class, dir.toString(), address, Integer.toString(httpsPort));
			String out = v.get("output") + "\npebble:\n" + read(pebbleDir.resolve("pebble.log"));
			assertEquals("data:text/plain,Do%20what%20thou%20wilt identity null", v.get("tos"), out);
			assertTrue(v.get("issued").matches("CN=" + DOMAIN + " by CN=Pebble Intermediate CA PKCS12IdentityProp"), out);
			assertEquals("0", v.get("challenges"), "the challenge file is removed: " + out);
			assertEquals("new certificate", v.get("https"), out);
			assertTrue(v.get("unreachable").startsWith("The URL http://" + UNREACHABLE + "/ is not accessible"), out);
		} finally {
			// Each process is destroyed and given up to 10 s to end, even when an assertion
			// failed.
			for (Process host : hosts) {
				host.destroy();
				host.waitFor(10, TimeUnit.SECONDS);
			}
		}
	}

	private static boolean listens(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			return e.toString();
		}
	}
}
