package com.galvedor.server.acme;

import com.galvedor.comm.PortConfig;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.WebServerPortConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class LetsEncryptDomain extends PropCnr
{
    public static final String ID_PKCS12 = "idPKCS12";
    public static final String ID_PASSWORD = "idPassword";
    public static final String EXPIRE_DAYS = "expireDays";
    public static final String TOS_URI = "tosURI";
    public static final String TOS_ACCEPT_URI = "acceptTosURI";
    public static final String AUTO_ACCEPT = "autoAccept";
    
    public static final String ALIAS = "iizi";
    public static final String DEFAULT_PASSWORD = "changeit";
    private KeyStore keyStore;
    private LetsEncryptRenewal renewal;
    private ArrayList<PortConfig> connectorReferences;
    
    public LetsEncryptDomain()
    {
	super();
    }

    public LetsEncryptDomain(final Atom atom)
    {
	super(atom);
    }

    @Override
    public LetsEncryptDomain clone()
    {
	try {
	    // Clearing these keeps the copy from sharing the renewal task or the connector list; a
	    // later startRenewal or addConnectorReference on the copy starts fresh.
	    LetsEncryptDomain clone = (LetsEncryptDomain)super.clone();
	    clone.renewal = null; // Not cloned
	    clone.connectorReferences = null;
	    return clone;
	} catch (CloneNotSupportedException e) {
	    throw new InternalError("Shouldn't be", e);
	}
    }

    @Override
    public void onEventSelf(GEvent e)
    {
	super.onEventSelf(e);
	switch (e.getEventID()) {
	    case 1:
		// Fall through
	    case 2:
		// Fall through
	    case 3:
		// Only a change to the identity or the password drops the cached keystore; other property
		// changes keep it.
		switch (e.getEventTarget().getPropName()) {
		    case ID_PKCS12:
			// Fall through
		    case ID_PASSWORD:
			// Reset the keystore so it is loaded again with the new identity or password.
			this.keyStore = null;
			break;
		}
		break;
	}
    }
    
    public String getKeyStorePassword()
    {
	PasswordProp ps = getProp(ID_PASSWORD, PasswordProp.class);
	// With no password property the default is used, which matches updateIdentity dropping the
	// property when given the default.
	return ps != null ? ps.getPropValue() : DEFAULT_PASSWORD;
    }
    
    public KeyStore getKeyStore()
	    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
	KeyStore ks = keyStore;
	// A cached keystore is returned as is; otherwise it is loaded, and null means no identity is
	// set.
	return ks != null ? ks : getKeyStore(null); 
    }
    
    public KeyStore getKeyStore(final StringBuilder password)
	    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
	PKCS12IdentityProp pci = getProp(ID_PKCS12, PKCS12IdentityProp.class);
	String p = getKeyStorePassword();
	// Without an identity property nothing is loaded and the builder is left untouched.
	if (pci != null && p != null) {
	    KeyStore ks = keyStore;
	    if (ks == null) {
		// The keystore is loaded once with the password current at that time and cached until an
		// identity or password change clears it.
		keyStore = ks = pci.getKeyStore(p.toCharArray());	    
	    }
	    if (password != null) {
		// The builder is emptied first so it holds only the password afterwards.
		password.setLength(0);
		password.append(p);
	    }
	    return ks;
	}
	return null;
    }
    
    /**
     * Updates the PKCS#12 identity and password of this Let's Encrypt domain.
     * 
     * @param identityFile	The PKCS#12 file
     * @param identityPassword	If null or "changeit" the password property is removed.
     * @return the property changed value
     * @throws UnrecoverableKeyException
     * @throws FileNotFoundException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public boolean updateIdentity(final File identityFile, final String identityPassword)
	    throws UnrecoverableKeyException,
		   FileNotFoundException,
		   KeyStoreException,
		   NoSuchAlgorithmException,
		   CertificateException,
		   IOException,
		   PropException
    {
	PasswordProp ps = null;
	String p;
	if (identityPassword == null) {
	    p = DEFAULT_PASSWORD;
	} else if (!(p = identityPassword).equals(DEFAULT_PASSWORD)) {
	    ps = new PasswordProp(Atom.get(ID_PASSWORD), identityPassword);
	}
	// Cleared before the properties change so the next getKeyStore loads the new identity.
	keyStore = null;
	// The identity is new, so the terms of service acceptance URI is reset.
	boolean changed =	    
		removeProp(TOS_ACCEPT_URI) |
		(ps != null ? setProp(ps) :
		    	      removeProp(ID_PASSWORD));
	PKCS12IdentityProp pci = new PKCS12IdentityProp(Atom.get(ID_PKCS12));
	// A null password opens the file with the default password.
	pci.setIdentity(identityFile.getAbsolutePath(), p.toCharArray());
	changed |= setProp(pci);
	if (changed) {
	    // Restart the connector that uses this domain.
	    resetAfterClone();
	}
	return changed;
    }

    /**
     * The configured expiration day count, default 7, limited to 1 to 60 days.
     * @return the number of days to check for expired certificates
     */
    public int getExpirationDayCount()
    {
	// Clamped to 1..60, e.g. a missing value gives 7, 0 gives 1 and 90 gives 60.
	return Math.min(Math.max(getInt(EXPIRE_DAYS, 7), 1), 60);
    }
    
    /**
     * The expiration date of the certificate.
     * @return The expiration date of the certificate or {@code null} if no certificate exists
     */
    public Date getExpirationDate()
    {
	try {
	    KeyStore ks = getKeyStore();
	    // Only the first alias is read; the others are ignored.
	    Enumeration<String> enu = ks.aliases();
	    if (!enu.hasMoreElements()) {
		return null;
	    }
	    X509Certificate cert = (X509Certificate)ks.getCertificate(enu.nextElement());
	    return cert.getNotAfter();
	} catch (Exception e) {
	    return null;
	}
    }
    
    public String getDomain()
    {
	return getPropName();
    }
    
    public String getDescription()
    {
	return getString(Atom.DESCR);
    }
    
    public String getTermsOfServiceURI()
    {
	return getString(TOS_URI);
    }
    
    public boolean isAutoAcceptTermsOfServiceEnabled()
    {
	return getBool(AUTO_ACCEPT);
    }

    /**
     * Accept the terms of service at the given URI.
     * @param serviceTermsOfServiceURI	a URI containing the terms of service (ToS) from the Let's Encrypt server
     * @return the result of setting the terms of service property
     * @throws NullPointerException	if {@code serviceTermsOfServiceURI} is {@code null}
     */
    public boolean acceptTermsOfService(final String serviceTermsOfServiceURI)
    {
	if (serviceTermsOfServiceURI == null) {
	    throw new NullPointerException("uri is null");
	}
	return setString(TOS_URI, serviceTermsOfServiceURI);
    }
    
    public String getNeedToAcceptTermsOfServiceURI()
    {
	return getString(TOS_ACCEPT_URI); 
    }

    /**
     * Set/update the URI of the terms of service that need to be accepted for the domain.
     * @param uri	the terms of service URI
     * @return the result of setting the property
     * @throws NullPointerException	if {@code uri} is {@code null}
     */
    public boolean setNeedToAcceptTermsOfServiceURI(final String uri)
    {
	if (uri == null) {
	    throw new NullPointerException("uri is null");
	}
	return setString(TOS_ACCEPT_URI, uri);
    }

    public void startRenewal(final ServerShell server)
    {
	// Only the first call creates the renewal; the server passed in later calls is ignored.
	if (renewal == null) {
	    renewal = new LetsEncryptRenewal(server, this);
	}
    }
    
    public LetsEncryptRenewal getRenewalInstance()
    {
	return renewal;
    }
    
    /**
     * Adds a reference to a server connection that has certificate(s) of this domain assigned.
     * @param portConfig	the listener configuration
     */
    public synchronized void addConnectorReference(PortConfig portConfig)
    {
	if (connectorReferences == null) {
	    connectorReferences = new ArrayList<>();
	}
	// Duplicates are not checked, so one config added twice is listed twice.
	connectorReferences.add(portConfig);
    }
    
    /**
     * Restarts the first web server connector of the parent that uses this domain.
     */
    private void resetAfterClone()
    {
	PropCnr server = getParent();
	if (server != null) {
	    String domain = getDomain();
	    // Only the first port naming this domain is restarted; with no parent nothing happens.
	    for (WebServerPortConfig port : server.getProps(WebServerPortConfig.class)) {
		for (String dn : port.getLetsEncryptDomainNamesSet()) {
		    if (domain.equals(dn)) {
			port.restartConnector();
			return;
		    }
		}
	    }
	}	
    }
}
