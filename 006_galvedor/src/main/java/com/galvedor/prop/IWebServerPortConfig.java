package com.galvedor.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Set;

/**
 * The configuration of a web server port: port range, protocol (0 = HTTP, 1 = HTTPS), bind address, TLS identity, and
 * whether a front end (e.g. a proxy terminating TLS) secures it.
 */
public interface IWebServerPortConfig {

	String getType();

	String getDescription();

	String getPortDescription();

	int getPortStart();

	int getPortEnd();

	/**
	 * 0 is HTTP and 1 is HTTPS; any other value makes both isLocalHTTP() and isLocalHTTPS() false.
	 */
	int getProtocol();

	boolean isFrontEndSecured();

	String getBindAddress();

	String getKeyStorePassword();

	KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableEntryException;

	/**
	 * @param dsBuffer receives the key store password, if not null
	 */
	KeyStore getKeyStore(StringBuilder dsBuffer) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, UnrecoverableEntryException;

	String getLetsEncryptDomainNames();

	Set<String> getLetsEncryptDomainNamesSet();

	String[] getExcludedSecureProtocols();

	<T> T setProperty(String key, T value, Class<T> clazz) throws ClassCastException;

	<T> T getProperty(String key, Class<T> clazz) throws ClassCastException;

	/**
	 * Keeps the port configuration created for this configuration.
	 */
	void setConfig(PortConfig portConfig);

	/**
	 * Reads an integer setting of the configuration.
	 */
	int getInt(String propName, int defaultValue);

	/**
	 * @return true if the port itself serves HTTP
	 */
	default boolean isLocalHTTP() {
		return getProtocol() == 0;
	}

	/**
	 * @return true if the port itself serves HTTPS
	 */
	default boolean isLocalHTTPS() {
		return getProtocol() == 1;
	}

	/**
	 * Returns the port to listen on: the start of the range, else its end, else the protocol's standard port.
	 */
	default int getPort() {
		// A negative value means unset. For example, start -1 and end 8080 give 8080. Both -1 give
		// 443 for protocol 1, and 80 for any other protocol.
		int port = getPortStart();
		if (port < 0)
			port = getPortEnd();
		if (port < 0)
			port = isLocalHTTPS() ? 443 : 80;
		return port;
	}

	/**
	 * Returns the port at which the front end of a front end secured port is reached (setting "externalPort").
	 * @return the port, -1 if not set
	 */
	default int getExternalPort() {
		// The value -1 is the unset result, the same marker getPort() treats as unset.
		return getInt("externalPort", -1);
	}

	/**
	 * Creates the port configuration of a connector, and keeps it with {@link #setConfig(PortConfig)}.
	 *
	 * @param controller the controller of the connector
	 * @return the port configuration
	 */
	default PortConfig newPortConfig(IPortController controller) {
		// The HTTPS flag is the local protocol only. A front end secured port can still serve
		// plain HTTP itself.
		PortConfig portConfig = new PortConfig(getPort(), isLocalHTTPS(), isFrontEndSecured(), getBindAddress(), controller);
		// Each call creates a new PortConfig and hands it to setConfig(), which receives the
		// latest one.
		setConfig(portConfig);
		return portConfig;
	}
}
