package com.galvedor.server.acme;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Problem;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Challenge;
import org.shredzone.acme4j.challenge.Dns01Challenge;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * This class wraps and hides the ACME4J complexities around the Let's Encrypt
 * Authority and generates a PKCS#12 KeyStore containing the private key and
 * public certificate for a single specified domain (CommonName).
 * <p>
 * Wildcard (*, dynamic subdomain) domains are supported using the Let's
 * Encrypt DNS-01 challenge, but not the HTTP-01 challenge.
 * <p>
 * The return value of the {@linkplain #createCertificateChallenge}() method is
 * either:
 * <ul>
 * <li>null: The generation of the certificate failed and the reason can
 * be found in the log of errors, or in the Terms of Service StringBuilder
 * parameter</li>
 * <li>The PKCS#12 KeyStore file: The generation was successful
 * and the resulting certificate can be obtained from the generated KeyStore
 * file.</li>
 * </ul>
 * After a successful request, the temporary ACME files (such as account key
 * pair, domain key file, Certificate Signing Request and challenge file) are
 * deleted, the PKCS#12 identity file is kept.
 */
public class LetsEncrypt {

    /**
     * Defines the type of ACME challenge to be used.
     */
    public enum Type {
        /**
         * ACME HTTP-01 challenge type: a challenge file is written in the web
         * server directory root.
         */
        HTTP,
        /**
         * The DNS-01 challenge requires the requester to create a DNS TXT
         * record in the domain's zone with the specified parameters.
         */
        DNS
    };

    public enum Code {
        /**
         * The new certificate was returned successfully.
         */
        OK,
        /**
         * No replacement certificate was created.
         */
        NO_CHANGE,
        /**
         * A Terms of Service (ToS) was returned that needs to be accepted by
         * the Let's Encrypt account for the domain.
         */
        TOS_NEEDS_ACCEPTANCE,
        /**
         * A DNS TXT record must be created in the domain's zone file in order
         * to be verified by Let's Encrypt.
         */
        CREATE_DNS_RECORD
    };

    // ===========================================================================

    private final String domainName;
    private final Type challengeType;
    private final File webRoot, acmeDirectory, challengeDirectory;
    private final File userKeyFile, domainKeyFile, domainCertificateFile, csrFile, identityFile;
    private File challengeFile;
    private final String alias, keyStorePassword;
    private final KeyPair presetKeyPair;

    private LetsEncrypt(String webRoot, String domainName, Type challengeType, String alias, String kspw,
            KeyPair preSetKeyPair)
            throws IOException {
        // Null alias and password fall back to the defaults LetsEncryptDomain uses when it reads
        // the identity back.
        if (alias == null) {
            alias = LetsEncryptDomain.ALIAS;
        }
        if (kspw == null) {
            kspw = LetsEncryptDomain.DEFAULT_PASSWORD;
        }

        this.webRoot = new File(webRoot).getCanonicalFile();
        if (!this.webRoot.isDirectory()) {
            throw new FileNotFoundException("WebRoot " + this.webRoot.getPath() + " directory is not found");
        }
        this.domainName = domainName;
        this.challengeType = challengeType;
        this.alias = alias;
        this.keyStorePassword = kspw;
        this.presetKeyPair = preSetKeyPair;
        ILog.INFO(getClass(), "Let's Encrypt: requesting certificate for domain " + domainName
                + " using web server directory root " + this.webRoot.getPath());

        // Relative to the process working directory, so key and identity files from earlier runs
        // are found only when started from the same directory.
        acmeDirectory = new File(".acmeCertificates").getCanonicalFile();
        if (!acmeDirectory.exists()) {
            if (!acmeDirectory.mkdir()) {
                throw new IOException("Failed creating Let's Encrypt certificate support directory "
                        + acmeDirectory.getPath());
            }
        } else if (!acmeDirectory.isDirectory()) {
            throw new IOException("Let's Encrypt certificate support directory " + acmeDirectory.getPath()
                    + " is not a directory");
        }
        // Created under the web root so the HTTP-01 token file is reachable over HTTP at the
        // well-known path.
        challengeDirectory = new File(this.webRoot, ".well-known/acme-challenge");
        if (!challengeDirectory.isDirectory()) {
            if (!challengeDirectory.mkdirs() || !challengeDirectory.isDirectory()) {
                throw new IOException("Failed creating the Let's Encrypt challenge support directory "
                        + challengeDirectory.getPath());
            }
        }

        // Wildcard domains "*.x" are stored with the file name prefix "@.x"
        String tempStem = domainName;
        // For example "*.example.com" gives the stem "@.example.com" and the account key file
        // "@.example.com-user.key".
        if (domainName.startsWith("*.")) {
            tempStem = "@" + domainName.substring(1);
        }
        userKeyFile = new File(acmeDirectory, tempStem + "-user.key");
        domainKeyFile = new File(acmeDirectory, tempStem + "-domain.key");
        domainCertificateFile = new File(acmeDirectory, tempStem + "-domainCertificate.pem");
        csrFile = new File(acmeDirectory, tempStem + "-domain.csr");
        identityFile = new File(acmeDirectory, tempStem + "-identity.p12");
    }

    /**
     * Removes every working file except the PKCS#12 identity, including the account key, so a
     * later request creates a new account key pair. A failed challenge-file delete is only logged.
     */
    private void cleanUp() {
        if (userKeyFile.exists() && !userKeyFile.delete()) {
            ILog.WARNING(getClass(), "Failed deleting file " + userKeyFile.getPath());
        }
        if (domainKeyFile.exists() && !domainKeyFile.delete()) {
            ILog.WARNING(getClass(), "Failed deleting file " + domainKeyFile.getPath());
        }
        if (domainCertificateFile.exists() && !domainCertificateFile.delete()) {
            ILog.WARNING(getClass(), "Failed deleting file " + domainCertificateFile.getPath());
        }
        if (csrFile.exists() && !csrFile.delete()) {
            ILog.WARNING(getClass(), "Failed deleting file " + csrFile.getPath());
        }
        try {
            deleteChallengeFile();
        } catch (IOException e) {
            ILog.WARNING(getClass(),
                    "Failed deleting Let's Encrypt domain " + domainName + " challenge file " + challengeFile.getPath());
        }
    }

    /**
     * Does nothing once challengeFile is null. The reference is kept when deletion fails, so a
     * later call tries again.
     */
    private void deleteChallengeFile() throws IOException {
        if (challengeFile != null) {
            if (!challengeFile.delete()) {
                throw new IOException("Failed deleting challenge file " + challengeFile.getPath());
            }
            challengeFile = null;
        }
    }

    private Reply requestCertificate(String domain, URI tosAcceptUri)
            throws IOException, AcmeException {
        Session session = new Session(getServerURI());

        URL url = session.provider().resolve(session.getServerUri());
        Proxy proxy;
        // Any failure here, including no running ServerShell, gives NO_CHANGE without contacting
        // the ACME server. The caller handles NO_CHANGE like OK.
        try {
            proxy = ServerShell.getInstance().getProxy(url);
        } catch (Throwable e) {
            ILog.WARNING(getClass(), "Server is not started, ignoring Let's Encrypt certificate request",
                    url, e);
            return new Reply(domain, Code.NO_CHANGE);
        }
        ProxySelector proxySelector = null;
        // A selector is installed only when the ACME server URL itself goes through a proxy. It
        // then asks ServerShell again for every URI the session opens, and uses a direct
        // connection for URIs that cannot become URLs.
        if (!Proxy.NO_PROXY.equals(proxy)) {
            proxySelector = new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    try {
                        return List.of(ServerShell.getInstance().getProxy(uri.toURL()));
                    } catch (MalformedURLException e) {
                        ILog.WARNING(LetsEncrypt.class, "The URI failed conversion to URL: " + uri
                                + ", using Direct Connection (no proxy)", e);
                        return List.of(Proxy.NO_PROXY);
                    }
                }

                @SuppressWarnings({ "null", "unused" })
                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException failure) {
                    ILog.WARNING(LetsEncrypt.class,
                            "Failed connection to " + uri + " using socket address " + address, failure);
                }
            };

            session.networkSettings().setProxySelector(proxySelector);
        }
        KeyPair accountKeyPair = loadOrCreateUserKeyPair();
        Optional<URI> termsOfService = session.getMetadata().getTermsOfService();
        if (termsOfService.isPresent()) {
            URI tos = termsOfService.get();
            // A published Terms of Service must equal the accepted URI exactly. A null accepted
            // URI, or a changed document, returns a TOS_NEEDS_ACCEPTANCE reply before any account
            // is created. So agreeToTermsOfService below is only reached for the URI the caller
            // already accepted.
            if (!tos.equals(tosAcceptUri)) {
                ILog.WARNING(getClass(), "ACTION REQUIRED:\n\nLet's Encrypt domain " + domain
                        + ": Accept " + (tosAcceptUri != null ? "newly updated " : "")
                        + "Terms of Service to be accepted at " + tos + "\n");
                return new Reply(domain, tos);
            } else {
                ILog.INFO(getClass(), "Let's Encrypt domain " + domain + " Terms of Service at " + tos);
            }
        }

        Account account = new AccountBuilder().agreeToTermsOfService().useKeyPair(accountKeyPair).create(session);
        ILog.INFO(getClass(), "User registered account for Let's Encrypt domain " + domain + " at URL "
                + account.getLocation());
        KeyPair domainKeyPair = loadOrCreateDomainKeyPair();
        Order order = account.newOrder().domain(domain).create();

        try {
            for (Authorization authorization : order.getAuthorizations()) {
                authorizeDomain(authorization);
            }

            CSRBuilder csrb = new CSRBuilder();
            csrb.addDomain(domain);
            csrb.sign(domainKeyPair);
            // The CSR is also written to csrFile, which cleanUp deletes; the encoded form is what
            // is sent with the order.
            try (FileWriter fw = new FileWriter(csrFile)) {
                csrb.write(fw);
            }
            order.execute(csrb.getEncoded());
            long start = System.currentTimeMillis();
            try {
                int tries = 10;
                // Polls at most ten times, three seconds apart. Tries goes from 10 down to 0 over
                // ten sleeps, and the eleventh check breaks out, so a pending order is given up
                // after about 30 seconds plus fetch time. VALID is tested before INVALID, so a
                // final VALID status always ends the loop normally.
                while (true) {
                    if (order.getStatus() == Status.VALID) {
                        break;
                    }
                    if (--tries < 0) {
                        break;
                    }
                    if (order.getStatus() == Status.INVALID) {
                        Optional<Problem> error = order.getError();
                        String time = error.isPresent() ? ": " + error.get() : "";
                        throw new AcmeException("Let's Encrypt order for domain " + domain + " failed after "
                                + Utilities.formatEnglishDuration(System.currentTimeMillis() - start) + ")" + time);
                    }
                    Thread.sleep(3000L);
                    order.fetch();
                }
            } catch (InterruptedException e1) {
                ILog.SEVERE(getClass(), "Let's Encrypt order for domain " + domain + " got interrupted", e1);
                Thread.currentThread().interrupt();
            }
            // Reached both after a timeout and after an interrupt; either way a non-VALID order
            // ends in AcmeException. The finally block still removes the challenge file.
            if (order.getStatus() != Status.VALID) {
                Optional<Problem> error = order.getError();
                String time = error.isPresent() ? ": " + error.get() : "";
                throw new AcmeException("Let's Encrypt order for domain " + domain + " failed, giving up after "
                        + Utilities.formatEnglishDuration(System.currentTimeMillis() - start) + ")" + time);
            }
        } finally {
            // Runs on success and on failure, so the HTTP-01 token file never outlives the order.
            deleteChallengeFile();
        }
        ILog.INFO("Let's Encrypt certificate for domain " + domain
                + " has been generated successfully, certificate is found at URL = "
                + order.getCertificate().getLocation());

        String logMsg = "Create PKCS#12 identity KeyStore failed for Let's Encrypt domain " + domain;
        char[] pw = keyStorePassword.toCharArray();
        Reply reply = new Reply(domain, Code.OK);

        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty KeyStore, which must happen before any entry can
            // be set.
            ks.load(null, null);
            List<X509Certificate> certs = order.getCertificate().getCertificateChain();
            // The first certificate of the chain is the issued one and goes back in the reply; the
            // whole chain is stored with the private key under the alias.
            reply.certificate = certs.get(0);
            ks.setKeyEntry(alias, domainKeyPair.getPrivate(), pw, certs.toArray(new X509Certificate[certs.size()]));
            // Once the entry is set, only storing the file can fail, so the message no longer
            // names the domain.
            logMsg = "Create PKCS#12 identity KeyStore failed";
            // An IOException while writing the file is not caught below and reaches the caller.
            try (FileOutputStream kfos = new FileOutputStream(identityFile)) {
                ks.store(kfos, pw);
                kfos.close();
            }
            // The password appears in the log only when it is the default.
            String type = keyStorePassword.equals(LetsEncryptDomain.DEFAULT_PASSWORD) ? "and password \""
                    + LetsEncryptDomain.DEFAULT_PASSWORD + "\"" : "with configured password";
            ILog.INFO(getClass(), "Created Let's Encrypt domain {} PKCS#12 identity file \"{}\", certificate chain alias \"{}\" {}",
                    domain, identityFile, alias, type);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            ILog.SEVERE(getClass(), logMsg, e);
        }
        return reply;
    }

    /**
     * @return the ACME server: the server setting "$acme.url", else the system property "iizi.acme.url", else Let's Encrypt
     */
    private static String getServerURI() {
        String uri = null;
        try {
            uri = ServerShell.getInstance().getServerSettings().getString("$acme.url");
        } catch (Throwable e) {
            // no server: the property or Let's Encrypt
        }
        // Blank values count as unset; the chosen value is trimmed.
        if (uri == null || uri.isBlank()) {
            uri = System.getProperty("iizi.acme.url");
        }
        return uri != null && !uri.isBlank() ? uri.trim() : "acme://letsencrypt.org";
    }

    /**
     * Loads the user key pair from user.key file. If the file does not exist, a
     * new key pair is generated and saved.
     */
    private KeyPair loadOrCreateUserKeyPair() throws IOException {
        KeyPair userKeyPair;
        if (userKeyFile.exists()) {
            try (FileReader fr = new FileReader(userKeyFile)) {
                userKeyPair = KeyPairUtils.readKeyPair(fr);
            }
            ILog.INFO(getClass(), "Loaded existing Let's Encrypt domain " + domainName
                    + " key pair from file: " + Utilities.getCanonicalFile(userKeyFile));
        } else {
            // A new 2048-bit account key is stored so later requests from the same directory reuse
            // the account until cleanUp removes it.
            userKeyPair = KeyPairUtils.createKeyPair(2048);
            try (FileWriter fw = new FileWriter(userKeyFile)) {
                KeyPairUtils.writeKeyPair(userKeyPair, fw);
            }
            ILog.INFO(getClass(), "Created a new Let's Encrypt domain " + domainName
                    + " key pair from file: " + Utilities.getCanonicalFile(userKeyFile));
        }
        return userKeyPair;
    }

    /**
     * Returns the preset domain key pair if any, otherwise loads it from the
     * PKCS#12 identity file, otherwise loads or creates the key file
     * domain.key.
     *
     * @return Domain {@link KeyPair}.
     */
    private KeyPair loadOrCreateDomainKeyPair() throws IOException {
        if (presetKeyPair != null) {
            ILog.INFO(getClass(), "Reusing existing Let's Encrypt domain " + domainName
                    + " key pair from the domain configuration");
            return presetKeyPair;
        }
        // A missing or empty identity file, a wrong password or alias, or any read error falls
        // through to the domain key file. So a renewal keeps the same domain key whenever the
        // previous identity can still be opened.
        if (identityFile.exists() && identityFile.length() > 0) {
            try {
                KeyPair domainKeyPair;
                try (FileInputStream kfis = new FileInputStream(identityFile)) {
                    char[] pw = keyStorePassword.toCharArray();
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    ks.load(kfis, pw);
                    PrivateKey key = (PrivateKey) ks.getKey(alias, pw);
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    if (key != null && cert != null) {
                        domainKeyPair = new KeyPair(cert.getPublicKey(), key);
                        ILog.INFO(getClass(), "Reusing existing Let's Encrypt domain " + domainName
                                + " key pair from PKCS#12 identity file: " + identityFile);
                        return domainKeyPair;
                    }
                }
            } catch (Exception e) {
                ILog.WARNING(getClass(), "Failed reusing Let's Encrypt domain " + domainName
                        + " key pair from PKCS#12 identity file " + identityFile + ": " + e.getMessage());
            }
        }
        KeyPair domainKeyPair;
        // With no usable identity, the domain key file is reused, and only if it is missing is a
        // new 2048-bit pair created and saved.
        if (domainKeyFile.exists()) {
            try (FileReader fr = new FileReader(domainKeyFile)) {
                return KeyPairUtils.readKeyPair(fr);
            }
        }
        domainKeyPair = KeyPairUtils.createKeyPair(2048);
        try (FileWriter fw = new FileWriter(domainKeyFile)) {
            KeyPairUtils.writeKeyPair(domainKeyPair, fw);
        }
        return domainKeyPair;
    }

    private void authorizeDomain(Authorization auth) throws AcmeException, IOException {
        // An authorization that is already valid needs no challenge at all.
        if (auth.getStatus() == Status.VALID) {
            ILog.INFO(getClass(), "The Let's Encrypt domain " + domainName + " is already authorized");
            return;
        }
        ILog.INFO(getClass(), "Authorizing Let's Encrypt domain " + domainName);
        Challenge challenge = null;
        switch (challengeType) {
            case HTTP:
                challenge = httpChallenge(auth);
                break;
            case DNS:
                challenge = dnsChallenge(auth);
                break;
            default:
                throw new InternalError("Unknown challenge type " + challengeType);
        }
        // Guards the switch result, so a challenge method that returns nothing fails as an ACME
        // error.
        if (challenge == null) {
            throw new AcmeException("No challenge specified");
        }
        if (challenge.getStatus() == Status.VALID) {
            ILog.INFO(getClass(), "The Let's Encrypt domain " + domainName + " challenge is already verified");
            return;
        }
        challenge.trigger();
        long start = System.nanoTime();
        try {
            int nTries = 10;
            // Same limit as the order polling: up to ten fetches three seconds apart, about 30
            // seconds in all. For DNS-01 the challenge is triggered right after dnsChallenge logs
            // the TXT record, so that record must be visible to Let's Encrypt within this window.
            while (true) {
                if (challenge.getStatus() == Status.VALID) {
                    break;
                }
                if (--nTries < 0) {
                    break;
                }
                if (challenge.getStatus() == Status.INVALID) {
                    Optional<Problem> error = challenge.getError();
                    String time = error.isPresent() ? ": " + error.get() : "";
                    throw new AcmeException("Let's Encrypt challenge failed for domain " + domainName + " after "
                            + Utilities.formatEnglishNanoDuration(System.nanoTime() - start) + " and "
                            + (10 - nTries) + " attempts each 3 seconds)" + time);
                }
                Thread.sleep(3000L);
                challenge.fetch();
            }
        } catch (InterruptedException e1) {
            ILog.SEVERE(getClass(), "Let's Encrypt challenge for domain " + domainName + " got interrupted", e1);
            Thread.currentThread().interrupt();
        }
        if (challenge.getStatus() != Status.VALID) {
            Optional<Problem> error = challenge.getError();
            String time = error.isPresent() ? ": " + error.get() : "";
            throw new AcmeException("Challenge failed to pass for Let's Encrypt domain " + domainName
                    + ", giving up after " + Utilities.formatEnglishNanoDuration(System.nanoTime() - start) + ")" + time);
        }
        ILog.INFO(getClass(), "Let's Encrypt challenge completed successfully for domain " + domainName);
    }

    /**
     * Writes the HTTP-01 challenge file in the challenge directory of the
     * web-root path.
     * @throws IOException 
     * @throws AcmeException 
     */
    private Challenge httpChallenge(Authorization auth) throws AcmeException, IOException {
        // Only one challenge file is tracked per instance, so any file left by a previous
        // authorization is removed first.
        deleteChallengeFile();
        Optional<Http01Challenge> challengeHTTP = auth.findChallenge(Http01Challenge.class);
        if (!challengeHTTP.isPresent()) {
            throw new AcmeException("Challenge type http-01 not found");
        }
        Http01Challenge challenge = challengeHTTP.get();
        // The token is the file name and the key authorization is its content. It is served from
        // the web root as /.well-known/acme-challenge/<token>.
        try (FileWriter fw = new FileWriter(challengeFile = new File(challengeDirectory, challenge.getToken()))) {
            fw.write(challenge.getAuthorization());
        }
        return challenge;
    }

    private Challenge dnsChallenge(Authorization auth) throws AcmeException {
        Optional<Dns01Challenge> challengeDNS = auth.findChallenge("dns-01");
        if (!challengeDNS.isPresent()) {
            throw new AcmeException("Challenge type \"dns-01\" not found");
        }
        Dns01Challenge challenge = challengeDNS.get();
        ILog.WARNING("ACTION REQUIRED IN DNS DOMAIN \"" + domainName
                + "\":\n\nFor the Let's Encrypt \"dns-01\""
                + " challenge for domain " + domainName + ", please create a DNS TXT record as: \""
                + challenge.getRRName(auth.getIdentifier())
                + " IN TXT " + challenge.getDigest() + "\"\n");
        return challenge;
    }

    /**
     * Obtains a signed identity PKCS#12 KeyStore file for a specified CommonName (domain) from the Let's Encrypt authority.
     * Equivalent to calling with a null domain key-pair.
     * 
     * @param webRoot the acme-challenge and .well-known webserver directories are
     *                created in this directory
     * @param domain  the domain to verity / generate certificates for
     * @param type    the challenge type for certificate verification
     * @param tosUri  the Terms of Service Uri to accept, receives the Terms of
     *                Service Uri to be accepted
     * @param alias   the alias to which the generated PKCS #12 KeyStore will be
     *                given
     * @param kspw    the KeyStore password
     * @param cArray  the issued certificate is returned here
     * @return the generated PKCS#12 KeyStore file on success, null on failure
     * @throws IOException  for underlying File I/O failures
     * @throws Exception    for ACME request failures
     */
    public static File createCertificateChallenge(String webRoot, String domain, Type type, StringBuilder tosUri,
            String alias, String kspw, X509Certificate[] cArray) throws IOException, Exception {
        return createCertificateChallenge(webRoot, domain, type, tosUri, alias, kspw, cArray, null);
    }

    /**
     * Obtains a signed identity PKCS#12 KeyStore file for a specified CommonName (domain) from the Let's Encrypt authority.
     * 
     * @param webRoot the acme-challenge and .well-known webserver directories are
     *                created in this directory
     * @param domain  the domain to verity / generate certificates for
     * @param type    the challenge type for certificate verification
     * @param tosUri  the Terms of Service Uri to accept, receives the Terms of
     *                Service Uri to be accepted
     * @param alias   the alias to which the generated PKCS #12 KeyStore will be
     *                given
     * @param kspw    the KeyStore password
     * @param cArray  the issued certificate is returned here
     * @param kp      the domain key-pair to reuse, if not null
     * @return the generated PKCS#12 KeyStore file on success, null on failure
     * @throws IOException  for underlying File I/O failures
     * @throws Exception    for ACME request failures
     */
    public static File createCertificateChallenge(String webRoot, String domain, Type type, StringBuilder tosUri,
            String alias, String kspw, X509Certificate[] cArray, KeyPair kp)
            throws IOException, Exception {
        // Checked before the constructor runs, so a rejected wildcard creates no directories or
        // files.
        if (type.equals(Type.HTTP) && domain.startsWith("*")) {
            throw new IOException("Wildcard domains are not allowed for Let's Encrypt HTTP-01 challenges");
        }
        URI acceptURI = null;
        try {
            // An empty builder means no Terms of Service has been accepted yet.
            if (tosUri.length() > 0) {
                acceptURI = new URI(tosUri.toString());
            }
        } catch (Throwable e) {
            throw new InternalError("Shouldn't be", e);
        }
        LetsEncrypt le = new LetsEncrypt(webRoot, domain, type, alias, kspw, kp);
        Reply ret = le.requestCertificate(domain, acceptURI);
        // cArray needs at least one slot. It receives the issued certificate, which is null for
        // NO_CHANGE because only requestCertificate sets it after issuance.
        switch (ret.code) {
            case OK:
            case NO_CHANGE:
                le.cleanUp();
                if (cArray != null) {
                    cArray[0] = ret.certificate;
                }
                if (ret.tosUri != null) {
                    tosUri.setLength(0);
                    tosUri.append(ret.tosUri.toString());
                }
                return le.identityFile;
            // A Terms of Service reply skips cleanUp and keeps the account and domain key files,
            // so the request after acceptance reuses them. Only the challenge file is removed, and
            // tosUri is overwritten with the URI that needs accepting.
            default:
                le.deleteChallengeFile();
                if (ret.tosUri != null) {
                    tosUri.setLength(0);
                    tosUri.append(ret.tosUri.toString());
                }
                break;
        }
        return null;
    }

    /**
     * The result of a Let's Encrypt certificate request.
     */
    public static class Reply {

        private final String domain;
        private final Code code;
        private URI tosUri;
        private String dnsRecord;
        private X509Certificate certificate;

        /**
         * The certificate stays null; only requestCertificate sets it after issuance.
         */
        @SuppressWarnings("null")
        private Reply(String domain, Code code) {
            this.domain = domain;
            this.code = code;
        }

        @SuppressWarnings("null")
        private Reply(String domain, URI tosUri) {
            this.domain = domain;
            this.tosUri = tosUri;
            this.code = Code.TOS_NEEDS_ACCEPTANCE;
        }

        /**
         * @return the Terms of Service URI that must be accepted, or null
         */
        public URI getToS() {
            return tosUri;
        }

        /**
         * @return the DNS TXT record to be created in the domain's zone file
         */
        public String getDNSRecord() {
            return dnsRecord;
        }

        /**
         * @return a code describing the potential status of the ACME request.
         */
        public Code getReturnCode() {
            return code;
        }

        /**
         * @return the certificate domain CommonName LetsEncrypt is working on.
         */
        public String getDomain() {
            return domain;
        }
    }
}
