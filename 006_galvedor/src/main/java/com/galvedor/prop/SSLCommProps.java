package com.galvedor.prop;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of a client connection:
 * <ul>
 * <li>"strongCipher": only TLS 1.2 and 1.3 with forward secret AEAD cipher suites;</li>
 * <li>"trustAll": accept any server certificate and host name (e.g. a self-signed test server);</li>
 * <li>"idPKCS12" and "idPassword": an optional client identity.</li>
 * </ul>
 * The peer's host and port are those of the {@link SocketCommProps} child {@link Atom#WEBSOCKET}, else of the parent
 * {@link SocketCommProps}.
 */
public class SSLCommProps extends PropCnr {

	private static final String STRONG_CIPHER = "strongCipher", TRUST_ALL = "trustAll",
			ID_PKCS12 = "idPKCS12", ID_PASSWORD = "idPassword";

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
	 * @throws IOException if the client identity can't be read
	 */
	public SSLEngine createClientSSLEngine(String peerDescription) throws UnrecoverableKeyException, KeyManagementException,
			NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		boolean trustAll = getBool(TRUST_ALL);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(getKeyManagers(peerDescription), trustAll ? new TrustManager[] { new TrustAllManager() } : null, null);

		SocketCommProps peer = getProp(Atom.WEBSOCKET, SocketCommProps.class);
		if (peer == null && getParent() instanceof SocketCommProps)
			peer = (SocketCommProps) getParent();
		String host = peer != null ? peer.getHost() : null;
		SSLEngine engine = host != null ? context.createSSLEngine(host, peer.getPort()) : context.createSSLEngine();
		engine.setUseClientMode(true);

		SSLParameters params = engine.getSSLParameters();
		if (host != null && !trustAll)
			params.setEndpointIdentificationAlgorithm("HTTPS");
		if (getBool(STRONG_CIPHER)) {
			ArrayList<String> protocols = new ArrayList<>();
			for (String p : engine.getSupportedProtocols())
				if (p.equals("TLSv1.2") || p.equals("TLSv1.3"))
					protocols.add(p);
			ArrayList<String> suites = new ArrayList<>();
			for (String s : engine.getSupportedCipherSuites())
				if ((s.contains("_GCM_") || s.contains("_CHACHA20_"))
						&& (s.startsWith("TLS_AES_") || s.startsWith("TLS_CHACHA20_") || s.startsWith("TLS_ECDHE_")))
					suites.add(s);
			if (protocols.isEmpty() || suites.isEmpty())
				throw new NoSuchAlgorithmException("No strong TLS protocol or cipher suite available for " + peerDescription);
			params.setProtocols(protocols.toArray(new String[protocols.size()]));
			params.setCipherSuites(suites.toArray(new String[suites.size()]));
		}
		engine.setSSLParameters(params);
		return engine;
	}

	private KeyManager[] getKeyManagers(String peerDescription) throws UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException, IOException {
		PKCS12IdentityProp identity = getProp(ID_PKCS12, PKCS12IdentityProp.class);
		if (identity == null)
			return null;
		char[] password = getString(ID_PASSWORD, "").toCharArray();
		KeyStore keyStore = identity.getKeyStore(password);
		if (keyStore == null)
			throw new KeyStoreException("Client identity for " + peerDescription + " has no PKCS #12 file");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		return kmf.getKeyManagers();
	}

	private static final class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
