/*
 * Holds the settings of one web server port range and derives what its listener needs from them.
 * Settings are read from the inherited property container under the key constants, and the getters
 * normalize them: missing numbers become -1, an empty bind address becomes null, and domain lists
 * are trimmed, lower-cased and de-duplicated in their original order. getKeyStore merges an
 * optional PKCS12 identity with the key stores of Let's Encrypt domains found in the parent
 * container. A separate synchronized map holds runtime properties, and the PortConfig passed to
 * setConfig provides connector restart and the controller.
 */
package com.galvedor.server.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/******************************************************************************
 Configuration of Web server ports and bindings.
 ******************************************************************************/
public class WebServerPortConfig extends PropCnr implements IWebServerPortConfig
	{

	/**
	 * Keys under which the settings are stored; DEFAULT_PASSWORD protects the key store when no
	 * identity password is configured.
	 */
	public static final String PORT_START = "port.start", PORT_END = "port.end",
			PROTOCOL = "protocol", BIND_ADDRESS = "bindAddress",
			FRONT_END_SECURED = "frontEndSecured", ID_PKCS12 = "idPKCS12",
			ID_PASSWORD = "idPassword", DOMAIN_NAMES = "domainNames",
			LETS_ENCRYPT_DOMAINS = "letsEncryptDomain",
			DEFAULT_PASSWORD = "changeit",
			EXCLUDE_TLS_VERSION = "excludeTLSVersion";


	// Indexed by the excludeTLSVersion setting (0 to 2).
	//
	private static final Object[] excludedProtocolSets =
	{
		new String[0],
		new String[] { "TLSv1" },
		new String[] { "TLSv1", "TLSv1.1" }
	};

	/**
	 * Runtime properties, created on first use; clone resets it so a copy never shares the
	 * original's map.
	 */
	private HashMap<String, Object> properties;
	/**
	 * Until setConfig is called, restartConnector does nothing and getController returns null.
	 */
	private PortConfig portConfig;

	/**
	 * Create new empty configuration.
	 */
	@SuppressWarnings("unused")
	public WebServerPortConfig()
		{
		}

	/**
	 * Create configuration from an atom.
	 *
	 * @param atom The atom.
	 */
	public WebServerPortConfig(final Atom atom)
		{
		super(atom);
		}

	@Override
	public String getType()
		{
		// Protocol code 0 is HTTP and 1 is HTTPS; an unset protocol reads as -1 and so gives
		// "Undefined".
		switch (getProtocol())
			{
			case 0: return "HTTP";
			case 1: return "HTTPS";
			default: return "Undefined";
			}
		}

	public boolean isHTTPS()
		{
		return getProtocol() == 1;
		}

	public boolean isHTTP()
		{
		return getProtocol() == 0;
		}

	@Override
	public boolean isFrontEndSecured()
		{
		return getBool(FRONT_END_SECURED);
		}

	@Override
	public String getDescription()
		{
		return getString(Atom.DESCR);
		}

	@Override
	public String getPortDescription()
		{
		String s;
		final int startPort = getPortStart(), endPort = getPortEnd();
		// Both ports unset (-1) gives the generic text.
		if (startPort < 0 && endPort < 0)
			s = "Port configuration";
		else
			{
			// With start unset and end 8080 this gives "Port 8080"; with start 8080 and end unset,
			// getPortEnd returns 8080 and the text is "Port 8080 to 8080".
			final int a = Math.min(startPort, endPort);
			final int b = Math.max(startPort, endPort);
			if (a < 0)
				s = "Port " + b;
			else
				s = "Port " + a + " to " + b;
			}

		// Any other protocol code adds nothing.
		switch (getProtocol())
			{
			case 0:
				s += ", HTTP";
				break;
			case 1:
				s += ", HTTPS";
				break;
			}

		String bindAdr = getBindAddress();
		if (bindAdr != null)
			s += ", bound to " + bindAdr;

		// The variable is reused to collect domains, each with a leading space, so "a.com,b.com"
		// yields ", domains a.com b.com".
		bindAdr = "";
		for (final String x : getDomainNamesSet())
			bindAdr += ' ' + x;
		if (!bindAdr.isEmpty())
			s += ", domains" + bindAdr;
		return s;
		}

	@Override
	public WebServerPortConfig clone()
		{
		try
			{
			final WebServerPortConfig cnf =
					(WebServerPortConfig) super.clone();

			cnf.properties = null;
			return cnf;
			}
		catch (CloneNotSupportedException ex)
			{
			throw new InternalError("Shouldn't be", ex);
			}
		}

	@Override
	public int getPortStart()
		{
		return getInt(PORT_START, -1);
		}

	@Override
	public int getPortEnd()
		{
		final int a = getInt(PORT_END, -1);
		// never below the start port
		final int start = getPortStart();
		// An unset or smaller end port is raised to the start port, e.g. start 80 with end unset
		// gives 80.
		return a < start? start: a;
		}

	@Override
	public int getProtocol()
		{
		return getInt(PROTOCOL, -1);
		}

	@Override
	public String getBindAddress()
		{
		String bindAdr = getString(BIND_ADDRESS);
		// An empty setting is treated the same as an unset one.
		if (bindAdr == null || bindAdr.isEmpty()) bindAdr = null;
		return bindAdr;
		}

	@Override
	public String getKeyStorePassword()
		{
		final PasswordProp pp = getProp(ID_PASSWORD, PasswordProp.class);
		return pp == null? null: pp.getPropValue();
		}

	@Override
	public KeyStore getKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableEntryException
		{
		return getKeyStore(null);
		}

	@Override
	public KeyStore getKeyStore(final StringBuilder dsBuffer)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableEntryException
		{
		// customDomains keeps only the names that Let's Encrypt does not cover.
		final HashSet<String> cloudDomains =
				new HashSet<String>(getLetsEncryptDomainNamesSet());
		final HashSet<String> customDomains =
				new HashSet<String>(getDomainNamesSet());
		customDomains.removeAll(cloudDomains);
		// When exactly one Let's Encrypt domain covers every name, its own key store is returned
		// and the buffer goes straight to its getKeyStore.
		if (cloudDomains.size() == 1 && customDomains.isEmpty())
			{
			final LetsEncryptDomain cloudDomain =
					getLetsEncryptDomain(cloudDomains.iterator().next());
			return cloudDomain == null? null: cloudDomain.getKeyStore(dsBuffer);
			}
		final PKCS12IdentityProp prop =
				getProp(ID_PKCS12, PKCS12IdentityProp.class);
		final String password = getKeyStorePassword();
		// Without a password no identity store is loaded.
		KeyStore keyStore =
				password == null? null: prop.getKeyStore(password.toCharArray());
		// This password is reported to the caller and protects every merged entry.
		String returnedPassword = password == null? DEFAULT_PASSWORD: password;

		if (!cloudDomains.isEmpty())
			{
			final HashSet<String> aliases = new HashSet<String>();
			if (keyStore != null)
				aliases.addAll(Collections.list(keyStore.aliases()));
			else
				{
				// With no identity store, an empty PKCS12 store is created to receive the domain
				// entries; load(null, null) initializes it, and it cannot be used before that.
				keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(null, null);
				}
			final KeyStore.PasswordProtection passPro =
					new KeyStore.PasswordProtection(returnedPassword.toCharArray());
			for (final LetsEncryptDomain cloudDomain: getLetsEncryptDomains())
				{
				// b receives the password of the domain's store, which is needed to read its
				// entries.
				final StringBuilder b = new StringBuilder();
				final KeyStore cloudKeyStore = cloudDomain.getKeyStore(b);
				if (cloudKeyStore != null)
					{
					final KeyStore.PasswordProtection cloudPP =
							new KeyStore.PasswordProtection(b.toString().toCharArray());
					for (final String alias: Collections.list(cloudKeyStore.aliases()))
						{
						final KeyStore.Entry entry =
								cloudKeyStore.getEntry(alias, cloudPP);
						String s = cloudDomain.getDomain();
						// Aliases derive from the domain, with '*' replaced by 'X', and a counter
						// is appended on collision: "*.ex.com" gives "X.ex.com", then
						// "X.ex.com-2", "X.ex.com-3".
						s = s.replace('*', 'X');
						String newAlias = s;
						int counter = 2;
						while (!aliases.add(newAlias))
							newAlias = s + '-' + counter++;
						// Entries are re-protected with the common password, so the whole store
						// opens with one password.
						keyStore.setEntry(newAlias, entry, passPro);
						}
					}
				}
			}
		// The buffer's old contents are replaced with the password for the returned store.
		if (dsBuffer != null)
			{
			dsBuffer.setLength(0);
			dsBuffer.append(returnedPassword);
			}
		return keyStore;
		}

	@Override
	public synchronized <T> T setProperty(final String key, final T value,
			final Class<T> clazz) throws ClassCastException
		{
		// Removing a key before any map exists needs no map, so none is allocated.
		if (properties == null)
			{
			if (value == null) return null;
			properties = new HashMap<String, Object>();
			}
		@SuppressWarnings("unchecked")
		final T previous = (T) (value == null?
								properties.remove(key): properties.put(key, value));
		return clazz.cast(previous);
		}

	@Override
	public synchronized <T> T getProperty(final String key, final Class<T> clazz)
			throws ClassCastException
		{
		if (properties == null)
			properties = new HashMap<String, Object>();
		@SuppressWarnings("unchecked")
		final T property = (T) properties.get(key);
		return clazz.cast(property);
		}

	public String getDomainNames()
		{
		final String s = getString(DOMAIN_NAMES);
		return s == null? null: s.trim().toLowerCase();
		}

	/**
	 * For example, " A.com, ,b.com,a.com" yields {a.com, b.com}; blank entries and repeats are
	 * dropped.
	 */
	public Set<String> getDomainNamesSet()
		{
		final LinkedHashSet<String> set = new LinkedHashSet<String>();
		final String s = getDomainNames();
		if (s != null)
			{
			final StringTokenizer t = new StringTokenizer(s, ",");
			while (t.hasMoreTokens())
				{
				final String t2 = t.nextToken().trim();
				if (!t2.isEmpty())
					set.add(t2);
				}
			}
		return set;
		}

	@Override
	public String getLetsEncryptDomainNames()
		{
		final String s = getString(LETS_ENCRYPT_DOMAINS);
		return s == null? null: s.trim().toLowerCase();
		}

	@Override
	public Set<String> getLetsEncryptDomainNamesSet()
		{
		final LinkedHashSet<String> set = new LinkedHashSet<String>();
		final String s = getLetsEncryptDomainNames();
		if (s != null)
			{
			final StringTokenizer t = new StringTokenizer(s, ",");
			while (t.hasMoreTokens())
				{
				final String t2 = t.nextToken().trim();
				if (!t2.isEmpty())
					set.add(t2);
				}
			}
		return set;
		}

	public LetsEncryptDomain[] getLetsEncryptDomains()
		{
		final ArrayList<LetsEncryptDomain> list =
				new ArrayList<LetsEncryptDomain>();
		// With no parent the array is empty, and names that have no LetsEncryptDomain in the
		// parent are skipped.
		final PropCnr parent = getParent();
		if (parent != null)
			{
			for (final String domainName: getLetsEncryptDomainNamesSet())
				{
				final LetsEncryptDomain cd =
						parent.getProp(domainName, LetsEncryptDomain.class);
				if (cd != null)
					list.add(cd);
				}
			}
		return list.toArray(new LetsEncryptDomain[list.size()]);
		}

	public LetsEncryptDomain getLetsEncryptDomain(final String domainName)
		{
		final PropCnr parent = getParent();
		return parent == null? null:
			   parent.getProp(domainName, LetsEncryptDomain.class);
		}

	@Override
	public void setConfig(final PortConfig portConfig)
		{
		this.portConfig = portConfig;
		}

	public void restartConnector()
		{
		// A local copy means the field is checked and used as one value even if setConfig runs
		// concurrently.
		final PortConfig portConfig = this.portConfig;
		if (portConfig != null)
			portConfig.restartConnector();
		}

	public IPortController getController()
		{
		final PortConfig portConfig = this.portConfig;
		return portConfig != null? portConfig.controller: null;
		}

	@Override
	public String[] getExcludedSecureProtocols()
		{
		// An unset value defaults to 2, and values are clamped to 0..2, so 5 gives 2 and -3 gives
		// 0; the shared array is returned, not a copy.
		int value = getInt(EXCLUDE_TLS_VERSION, 2);
		value = Math.min(2, Math.max(0, value));
		return (String[]) excludedProtocolSets[value];
		}

	}
