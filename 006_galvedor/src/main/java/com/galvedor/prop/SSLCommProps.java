/*
 * Builds a client-mode TLS engine from these settings. The peer host and port come from the
 * WEBSOCKET child socket settings, or else from the parent socket settings. When "strongCipher" is
 * set, the engine's protocols and cipher suites are narrowed.
 */
package com.galvedor.prop;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * TLS settings of a client connection:
 * <ul>
 * <li>"strongCipher": only TLS 1.2 and 1.3 with forward secret AEAD cipher suites.</li>
 * </ul>
 * The peer's host and port are those of the {@link SocketCommProps} child {@link Atom#WEBSOCKET}, else of the parent
 * {@link SocketCommProps}.
 */
public class SSLCommProps extends PropCnr {

	/**
	 * Key of the boolean setting read in createClientSSLEngine; when true, the engine is limited
	 * to TLS 1.2/1.3 and GCM or ChaCha20 suites.
	 */
	private static final String STRONG_CIPHER = "strongCipher";

	public SSLCommProps() {
		super();
	}

	public SSLCommProps(Atom name) {
		super(name);
	}

	@Override
	public SSLCommProps clone() {
		try {
			return (SSLCommProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	public void setStrongCipher(boolean strongCipher) {
		setBool(STRONG_CIPHER, strongCipher);
	}

	/**
	 * Creates a client mode TLS engine.
	 *
	 * @param peerDescription the peer, for messages
	 * @return the engine
	 */
	public SSLEngine createClientSSLEngine(String peerDescription) throws UnrecoverableKeyException, KeyManagementException,
			NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source let the installed providers supply
		// their defaults.
		context.init(null, null, null);

		SocketCommProps peer = getProp(Atom.WEBSOCKET, SocketCommProps.class);
		if (peer == null && getParent() instanceof SocketCommProps)
			peer = (SocketCommProps) getParent();
		String host = peer != null ? peer.getHost() : null;
		// Giving the peer's host and port lets the engine check the host name and reuse sessions;
		// without a host, the engine has no peer information.
		SSLEngine engine = host != null ? context.createSSLEngine(host, peer.getPort()) : context.createSSLEngine();
		engine.setUseClientMode(true);

		SSLParameters params = engine.getSSLParameters();
		// The server certificate is checked against the host name only when a host is known.
		if (host != null)
			params.setEndpointIdentificationAlgorithm("HTTPS");
		if (getBool(STRONG_CIPHER)) {
			ArrayList<String> protocols = new ArrayList<>();
			for (String p : engine.getSupportedProtocols())
				if (p.equals("TLSv1.2") || p.equals("TLSv1.3"))
					protocols.add(p);
			ArrayList<String> suites = new ArrayList<>();
			// For example, TLS_AES_128_GCM_SHA256 and TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 are
			// kept; TLS_RSA_WITH_AES_128_GCM_SHA256 is dropped because it has no accepted prefix.
			for (String s : engine.getSupportedCipherSuites())
				if ((s.contains("_GCM_") || s.contains("_CHACHA20_"))
						&& (s.startsWith("TLS_AES_") || s.startsWith("TLS_CHACHA20_") || s.startsWith("TLS_ECDHE_")))
					suites.add(s);
			// Throws rather than keep the engine's defaults when the runtime offers no matching
			// protocol or suite.
			if (protocols.isEmpty() || suites.isEmpty())
				throw new NoSuchAlgorithmException("No strong TLS protocol or cipher suite available for " + peerDescription);
			params.setProtocols(protocols.toArray(new String[protocols.size()]));
			params.setCipherSuites(suites.toArray(new String[suites.size()]));
		}
		// getSSLParameters returns a copy, so the changes take effect only once set back on the
		// engine.
		engine.setSSLParameters(params);
		return engine;
	}
}
