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
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * The LetsEncryptDomain property is the container for the configuration of a
 * Let's Encrypt domain (CommonName), its PKCS#12 identity ("idPKCS12" and
 * "idPassword"), Terms of Service URIs and challenge type.
 */
public class LetsEncryptDomain extends PropCnr {

    /**
     * The property containing the domain special PKCS #12 identity file generated
     * by this object.
     */
    public static final String ID_PKCS12 = "idPKCS12";
    public static final String ID_PASSWORD = "idPassword";
    /**
     * The name of the Let's Encrypt certificate expiration in days; integer
     */
    public static final String EXPIRE_DAYS = "expireDays";
    /**
     * The Terms of Service URL to accept prior to requesting a certificate
     */
    public static final String TOS_URI = "tosURI";
    /**
     * The Terms of Service URI sent by Let's Encrypt that needs to be
     * accepted.
     */
    public static final String TOS_ACCEPT_URI = "acceptTosURI";
    public static final String AUTO_ACCEPT = "autoAccept";
    /**
     * The alias used to define a new PKCS#12 file
     */
    public static final String ALIAS = "iizi";
    /**
     * The default PKCS#12 file passwords
     */
    public static final String DEFAULT_PASSWORD = "changeit";
    /**
     * The numerical ordinal type of {@link LetsEncrypt.Type} defining the
     * ACME challenge
     */
    public static final String CHALLENGE_TYPE = "challenge";

    // ===========================================================================

    private KeyStore keyStore;
    private LetsEncryptRenewal renewal;
    private ArrayList<PortConfig> connectorReferences;

    public LetsEncryptDomain() {
    }

    public LetsEncryptDomain(Atom domainName) {
        super(domainName);
    }

    @Override
    public LetsEncryptDomain clone() {
        try {
            // The copy starts without a renewal or connector list of its own instead of sharing
            // the original's.
            LetsEncryptDomain clone = (LetsEncryptDomain) super.clone();
            clone.renewal = null;
            clone.connectorReferences = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    public void onEventSelf(GEvent evt) {
        super.onEventSelf(evt);
        switch (evt.getEventID()) {
            case 1:
            case 2:
            case 3:
                // A change to the identity or the password drops the cached KeyStore, so it is
                // reloaded with the current values.
                switch (evt.getEventTarget().getPropName()) {
                    case ID_PKCS12:
                    case ID_PASSWORD:
                        keyStore = null;
                        break;
                }
                break;
        }
    }

    public String getKeyStorePassword() {
        PasswordProp pp = (PasswordProp) getProp(ID_PASSWORD, PasswordProp.class);
        // A missing password property means the default password.
        return pp != null ? pp.getPropValue() : DEFAULT_PASSWORD;
    }

    /**
     * Fetches and caches the KeyStore, if PKCS12 property is found with the correct
     * password.
     * @return the KeyStore, possibly <code>null</code> if the property does not exist.
     * @exception KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
     */
    public KeyStore getKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore ks = keyStore;
        return ks != null ? ks : getKeyStore(null);
    }

    /**
     * Returns, and caches locally, the PKCS #12 KeyStore of the identity
     * property, if found; returns <code>null</code> otherwise.
     * @param password receives the KeyStore password, if not null
     * @return the KeyStore, possibly <code>null</code>
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public KeyStore getKeyStore(StringBuilder password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        PKCS12IdentityProp pp = (PKCS12IdentityProp) getProp(ID_PKCS12, PKCS12IdentityProp.class);
        String pw = getKeyStorePassword();
        // Both the identity property and a password are needed. The KeyStore is loaded once and
        // reused until onEventSelf or updateIdentity clears it.
        if (pp != null && pw != null) {
            KeyStore ks = keyStore;
            if (ks == null) {
                keyStore = ks = pp.getKeyStore(pw.toCharArray());
            }
            if (password != null) {
                password.setLength(0);
                password.append(pw);
            }
            return ks;
        }
        return null;
    }

    /**
     * Updates the PKCS#12 Identity property, adds or removes the keyStore password
     * parameter (only if non-default "changeit") and removes the Accept Terms of
     * Service URI parameter, and restarts the connectors using this domain when
     * anything changed.
     * @param p12IdFile the PKCS #12 Identity file location
     * @param password the password
     * @return true if property set
     * @throws UnrecoverableKeyException
     * @throws FileNotFoundException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws PropException
     */
    public boolean updateIdentity(File p12IdFile, String password)
            throws UnrecoverableKeyException, FileNotFoundException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, PropException {
        PasswordProp pw = null;
        if (password == null) {
            password = DEFAULT_PASSWORD;
        } else if (!password.equals(DEFAULT_PASSWORD)) {
            pw = new PasswordProp(Atom.get(ID_PASSWORD), password);
        }
        // The cached KeyStore is dropped before the properties change, so the next getKeyStore
        // call loads the new file with the new password.
        keyStore = null;
        boolean store = removeProp(TOS_ACCEPT_URI);
        // The |= operator runs every step even after an earlier one reports a change. Using ||
        // would skip removing or setting the password once the accept URI had been removed.
        store |= pw == null ? removeProp(ID_PASSWORD) : setProp(pw);
        PKCS12IdentityProp ip = new PKCS12IdentityProp(Atom.get(ID_PKCS12));
        ip.setIdentity(p12IdFile.getAbsolutePath(), password.toCharArray());
        store |= setProp(ip);
        if (store) {
            restartMatchingConnectors();
        }
        return store;
    }

    /**
     * If the identity PKCS#12 KeyStore exists for this domain with a key and
     * certificate matching the {@link #ALIAS}, return the domain key-pair;
     * otherwise returns null.
     * @return the CommonName key-pair or null
     */
    public KeyPair getDomainKeyPair() {
        try {
            KeyStore ks = getKeyStore();
            if (ks != null) {
                // Always reads under ALIAS with the current password; any failure, including no
                // identity, returns null.
                PrivateKey key = (PrivateKey) ks.getKey(ALIAS, getKeyStorePassword().toCharArray());
                X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
                if (key != null && cert != null) {
                    return new KeyPair(cert.getPublicKey(), key);
                }
            }
        } catch (Exception e) {
            ;
        }
        return null;
    }

    /**
     * @return the number of days available before renewing certificate, between 1 and 60.
     */
    public int getExpirationDayCount() {
        // Clamped to 1..60 with 7 as the default: 0 gives 1, 90 gives 60, and an unset value gives
        // 7.
        return Math.min(Math.max(getInt(EXPIRE_DAYS, 7), 1), 60);
    }

    /**
     * @return the expiration Date of the first certificate in the KeyStore, null if cannot be read
     */
    public Date getExpirationDate() {
        try {
            KeyStore ks = getKeyStore();
            // Uses the first alias only. A missing KeyStore ends in the catch below and returns
            // null.
            Enumeration e = ks.aliases();
            if (!e.hasMoreElements()) {
                return null;
            }
            X509Certificate cert = (X509Certificate) ks.getCertificate((String) e.nextElement());
            return cert.getNotAfter();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return a String containing the CommonName  
     */
    public String getDomain() {
        return getPropName();
    }

    public String getDescription() {
        return getString(Atom.DESCR);
    }

    /**
     * @return the enumerated type of Let's Encrypt challenge
     */
    public LetsEncrypt.Type getChallengeType() {
        int idx = getInt(CHALLENGE_TYPE);
        LetsEncrypt.Type[] types = LetsEncrypt.Type.values();
        // The stored value is the ordinal of LetsEncrypt.Type, so 0 is HTTP and 1 is DNS. Anything
        // out of range, such as 5, falls back to HTTP. Reordering the enum changes what stored
        // configurations mean.
        return idx >= 0 && idx < types.length ? types[idx] : LetsEncrypt.Type.HTTP;
    }

    /**
     * @return the URI containing a Let's Encrypt Terms of Service (ToS)
     */
    public String getTermsOfServiceURI() {
        return getString(TOS_URI);
    }

    public boolean isAutoAcceptTermsOfServiceEnabled() {
        return getBool(AUTO_ACCEPT);
    }

    /**
     * Sets the accepted Terms of Service URI.
     * 
     * @param tosUri
     * @return true if the parameter value changed
     */
    public boolean acceptTermsOfService(String tosUri) {
        // Null is rejected rather than clearing the accepted URI.
        if (tosUri == null) {
            throw new NullPointerException("uri is null");
        }
        return setString(TOS_URI, tosUri);
    }

    /**
     * @return the required accepted Terms of Service (ToS) URI
     */
    public String getNeedToAcceptTermsOfServiceURI() {
        return getString(TOS_ACCEPT_URI);
    }

    /**
     * Sets the Terms of Service URI, as sent by Let's Encrypt, that needs to be
     * accepted.
     * 
     * @param tosUri
     * @return true if the value has been modified
     */
    public boolean setNeedToAcceptTermsOfServiceURI(String tosUri) {
        // Null is rejected rather than clearing the pending URI.
        if (tosUri == null) {
            throw new NullPointerException("uri is null");
        }
        return setString(TOS_ACCEPT_URI, tosUri);
    }

    public void startRenewal(ServerShell shell) {
        // Only the first call creates a renewal; later calls keep the existing one.
        if (renewal == null) {
            renewal = new LetsEncryptRenewal(shell, this);
        }
    }

    public LetsEncryptRenewal getRenewalInstance() {
        return renewal;
    }

    /**
     * The list is created on first use.
     */
    public synchronized void addConnectorReference(PortConfig pc) {
        if (connectorReferences == null) {
            connectorReferences = new ArrayList<>();
        }
        connectorReferences.add(pc);
    }

    @SuppressWarnings("null")
    private void restartMatchingConnectors() {
        // Without a parent nothing is restarted. Otherwise every WebServerPortConfig in the parent
        // that names this domain is restarted.
        PropCnr cnr = getParent();
        if (cnr != null) {
            String domainName = getDomain();
            for (WebServerPortConfig pc : cnr.getProps(WebServerPortConfig.class)) {
                for (String d : pc.getLetsEncryptDomainNamesSet()) {
                    if (domainName.equals(d)) {
                        pc.restartConnector();
                    }
                }
            }
        }
    }
}
