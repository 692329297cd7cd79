package com.galvedor.server.acme;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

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
 * Implementation of a Let's Encrypt client.
 * <p>
 * This implementation supports the HTTP-01 challenge, which requires a web server root directory
 * where the {@link #httpChallenge} generated challenge file is written, and the DNS-01 challenge,
 * for which the TXT record to create is logged.
 * <p>
 * Before an account is created, the terms of service of the ACME server must have been accepted.
 * If they have not, the reply contains the URI at which they must be accepted.
 * <p>
 * The following files are kept in the support directory, named after the domain:
 * {@code
 *   .acmeCertificates  [Certificates support directory]
 *   domain-user.key   [User key]
 *   domain-domain.key [Domain key]
 *   domain-domainCertificate.pem [Domain certificate (public)]
 *   domain-domain.csr [CSR - certificate signing request]
 *   domain-identity.p12 [PKCS#12 identity with the private key and certificate chain]
 *  }
 * <p>
 * The HTTP-01 challenge file generated is stored under "webRoot/.well-known/acme-challenge" and needs
 * to be accessible via standard HTTP protocol.
 * <p>
 * The {@link #createCertificate_HTTPChallenge} call will create a new HTTP-01 challenge. The challenge file
 * is removed by the {@code fetchCertificate} call.
 */
public class LetsEncrypt
{
    /**
     * The challenge type.
     */
    public enum Type
    {
	/** {@code Http01Challenge}. */
	HTTP,
	
	/** {@code Dns01Challenge}. */
	DNS;
    }
    
    private final String domain;
    private final Type challengeType;
    private final File webRoot;
    private final File supportDir;
    private final File challengeDir;
    private final File userKeyFile;
    private final File domainKeyFile;
    private final File certificateFile;
    private final File csrFile;
    private final File identityFile;
    /**
     * This is the only mutable field. It names the challenge file currently written under
     * challengeDir, or null if none is pending.
     */
    private File challengeFile;
    private final String alias;
    private final String password;

    /**
     * Return status codes.
     */
    public enum Code
    {
	/** An identity exists, is created, or re-created/renewed. */
	OK,
	
	/** No identity file data has changed. */
	NO_CHANGE,
	
	/** New ACME terms of service must be accepted before creating an identity. */
	TOS_NEEDS_ACCEPTANCE,
	
	/** A DNS record must be created for completing the certificate request. */
	CREATE_DNS_RECORD,
    }
    
    /**
     * Reply for certificate fetch.
     */
    public static class Reply
    {
	private final String domain;
	private final Code returnCode;
	private URI tosUri;
	private String dnsRecord;
	private X509Certificate certificate;
	
	/**
	 * tosUri is set only by the ToS constructor; this one leaves it null.
	 */
	private Reply(final String domain, final Code code)
	{
	    this.domain = domain;
	    this.returnCode = code;
	}
	
	private Reply(final String domain, final URI tosUri)
	{
	    this.domain = domain;
	    this.tosUri = tosUri;
	    this.returnCode = Code.TOS_NEEDS_ACCEPTANCE;
	}
	
	/**
	 * The terms of service URI.
	 * @return the terms of service intended for acceptance
	 */
	public URI getToS()
	{
	    return tosUri;
	}
	
	/**
	 * Get the DNS records that must be created for the ACME challenge for this domain.
	 * @return the DNS records to be created for this domain 
	 */
	public String getDNSRecord()
	{
	    return dnsRecord;
	}
	
	/**
	 * The execution result.
	 * @return the execution of the fetch for this reply
	 */
	public Code getReturnCode()
	{
	    return returnCode;
	}
	
	/**
	 * The domain for this reply/fetch.
	 * @return the domain for this certificate
	 */
	public String getDomain()
	{
	    return domain;
	}
    }
    
    /**
     * 
     * @param webRootPath	the directory where the ACME challenge can be stored
     * @param domain		the {@code serverName} domain name
     * @param challengeType	{@link Type} 
     * @param alias		alias used in PKCS#12 identity file
     * @param password		password protecting PKCS#12 identity file
     * @throws IOException
     */
    private LetsEncrypt(final String webRootPath,
			final String domain,
			final Type challengeType,
			String alias,
			String password)
	    throws IOException
    {
	// A null alias or password falls back to the LetsEncryptDomain defaults.
	if (alias == null) {
	    alias = LetsEncryptDomain.ALIAS;
	}
	if (password == null) {
	    password = LetsEncryptDomain.DEFAULT_PASSWORD; 
	}
	// The canonical form resolves relative paths and links before the directory check and logging.
	webRoot = new File(webRootPath).getCanonicalFile();
	if (!webRoot.isDirectory()) {
	    throw new FileNotFoundException("WebRoot " + webRoot.getPath() + " directory is not found");
	}
	this.domain = domain;
	this.challengeType = challengeType;
	this.alias = alias;
	this.password = password;
	ILog.INFO(getClass(), "Let's Encrypt: requesting certificate for domain " + domain + " using web server directory root " + webRoot.getPath());
	// Create/check directory for support directory and files. Making sure that we have a storage directory and that's it's a directory
	// and not a regular file.
	this.supportDir = new File(".acmeCertificates").getCanonicalFile();
	if (!supportDir.exists()) {
	    if (!supportDir.mkdir()) {
		throw new IOException("Failed creating Let's Encrypt certificate support directory " + supportDir.getPath());
	    }
	} else if (!supportDir.isDirectory()) {
	    throw new IOException("Let's Encrypt certificate support directory " + supportDir.getPath() + " is not a directory");	
	}
	this.challengeDir = new File(webRoot, ".well-known/acme-challenge");
	if (!challengeDir.isDirectory()) {
	    // Create the (hidden) directory for the HTTP challenge file response.
	    if (!challengeDir.mkdirs() || !challengeDir.isDirectory()) {
		throw new IOException("Failed creating the Let's Encrypt challenge support directory " + challengeDir.getPath());
	    }
	}
	// Wildcard domains "*.name" are stored with the file name prefix "@.name".
	String f = domain.startsWith("*.") ? ("@" + domain.substring(1)) : domain;
	this.userKeyFile = new File(supportDir, f + "-user.key");
	this.domainKeyFile = new File(supportDir, f + "-domain.key");
	this.certificateFile = new File(supportDir, f + "-domainCertificate.pem");
	this.csrFile = new File(supportDir, f + "-domain.csr");
	this.identityFile = new File(supportDir, f + "-identity.p12");
    }

    /**
     * Cleanup both the files from challenging but also the one for the certificate if any. 
     */
    private void cleanup()
    {
	if (userKeyFile.exists()) {
	    if (!userKeyFile.delete()) {
		ILog.WARNING(getClass(), "Failed deleting file " + userKeyFile.getPath());
	    }
	}
	if (domainKeyFile.exists()) {
	    if (!domainKeyFile.delete()) {
		ILog.WARNING(getClass(), "Failed deleting file " + domainKeyFile.getPath()); 
	    }
	}
	if (certificateFile.exists()) {
	    if (!certificateFile.delete()) {
		ILog.WARNING(getClass(), "Failed deleting file " + certificateFile.getPath()); 
	    }
	}
	if (csrFile.exists()) {
	    if (!csrFile.delete()) {
		ILog.WARNING(getClass(), "Failed deleting file " + csrFile.getPath()); 
	    }
	}
	try {
	    deleteChallengeFile();
	} catch (IOException e) {
	    // The exception is only thrown while challengeFile is still set, so getPath does not see
	    // null here.
	    ILog.WARNING(getClass(), "Failed deleting Let's Encrypt domain " + domain + " challenge file " + challengeFile.getPath());
	}
    }
    
    /**
     * Delete the last created challenge file.
     * @throws IOException
     */
    private void deleteChallengeFile()
	    throws IOException
    {
	// This is a no-op when no file is pending. The reference is cleared only after a successful
	// delete, so a failed delete can be retried.
	if (challengeFile != null) {
	    if (!challengeFile.delete()) {
		throw new IOException("Failed deleting challenge file " + challengeFile.getPath());
	    }
	    challengeFile = null;
	}
    }
    
    /**
     * Connect the ACME web site, request a certificate and start the callback for Authorization.
     * @param domain	The domain name
     * @param acceptedToSUri	If terms of service has already been accepted for this account 
     * @return Reply
     * @throws IOException
     * @throws AcmeException 
     */
    public Reply fetchCertificate(final String domain, final URI acceptedToSUri)
	    throws IOException, AcmeException
    {
	// Create a session for Let's Encrypt
	final Session session = new Session("acme://letsencrypt.org");
	URL url = session.provider().resolve(session.getServerUri());
	
	// Use the server's proxy for the Let's Encrypt connection, if one is configured.
	try {
	    Proxy proxy = ServerShell.getInstance().getProxy(url);
	    if (!Proxy.NO_PROXY.equals(proxy)) {
		session.networkSettings().setProxy(proxy);
	    }
	} catch (Throwable e) {
	    // Any failure to get the proxy, not only a missing server, ends the request here. The
	    // reply carries no certificate, so the caller's certificate slot receives null.
	    ILog.WARNING(getClass(), "Server is not started, ignoring Let's Encrypt certificate request");
	    return new Reply(domain, Code.NO_CHANGE);
	}
	// Get the user key pair for the account.
	KeyPair userKeyPair = loadUserKeyPair();
	URI currentToS = session.getMetadata().getTermsOfService();
	if (currentToS != null) {
	    // A null acceptedToSUri never equals a published ToS, so the first call always stops here.
	    // The caller stores the returned URI, and passing it back on the next call lets the
	    // request continue.
	    if (!currentToS.equals(acceptedToSUri)) {
		ILog.INFO(getClass(),
			acceptedToSUri != null ?
				"Let's Encrypt domain " + domain + " has new Terms of Service to be accepted at " + currentToS :
				"Let's Encrypt domain " + domain + " has Terms of Service that needs to be accepted at " + currentToS
		);
		return new Reply(domain, currentToS);
	    } else {
		ILog.INFO(getClass(), "Let's Encrypt domain " + domain + " Terms of Service at " + currentToS);
	    }
	}
	// Agreement is sent unconditionally. It is only reached when the server publishes no ToS or
	// the caller passed back exactly the current one.
	Account acct = new AccountBuilder().agreeToTermsOfService().useKeyPair(userKeyPair).create(session);
	ILog.INFO(getClass(), "User registered account for Let's Encrypt domain " + domain + " at URL " + acct.getLocation());
	// Load or create the domain key pair.
	KeyPair domainKeyPair = loadDomainKeyPair();
	// Order the certificate
	Order order = acct.newOrder().domain(domain).create();
	try {
	    // Perform all challenges. Needs at least one but can in many cases have multiple (example
	    // a domain with two different hosts). So just query the the challenges at once and
	    // verify each one good.
	    // The program is waiting for the connection to be verified.
	    // A wait is issued if an authorization isn't already verified.
	    for (Authorization auth : order.getAuthorizations()) {
		authorize(auth);
	    }
	    // Generate a CSR for the domain.
	    CSRBuilder csrb = new CSRBuilder();
	    csrb.addDomain(domain);
	    csrb.sign(domainKeyPair);
	    // Write the CSR to a file, for later use
	    try (FileWriter fw = new FileWriter(csrFile)) {
		csrb.write(fw);
	    }
	    // Order the certificate which will be validated and signed. The program waits until processing is finished.
	    order.execute(csrb.getEncoded());
	    long start = System.currentTimeMillis();
	    // This is an arbitrary value, which catches the various cases when the server fails and the status isn't reported to INVALID,
	    // but instead sits at READY and is never updated to VALID.
	    // If the Status of the order is VALID, we are done. If that isn't the case wait 3 seconds between status polls.
	    try {
		int limit = 10;
		// The short-circuit means limit is decremented only while the order is not VALID. That
		// allows at most 10 polls of 3 seconds each, about 30 seconds, before the check below
		// gives up.
		while (order.getStatus() != Status.VALID && --limit >= 0) {
		    if (order.getStatus() == Status.INVALID) {
			Problem error = order.getError();
			String err = error != null ? ": " + error.toString() : "";
			throw new AcmeException("Let's Encrypt order for domain " + domain + " failed after " + Utilities.formatEnglishDuration(System.currentTimeMillis() - start) + ")" + err);
		    } else {
			Thread.sleep(3000L); // Wait 3 seconds between polls
			// Update the order status
			order.update();
		    }
		}
	    } catch (InterruptedException e) {
		ILog.SEVERE(getClass(), "Let's Encrypt order for domain " + domain + " got interrupted", e);
		// Restores the interrupt flag so callers can still see it; the status check below then
		// decides the outcome.
		Thread.currentThread().interrupt();
	    }
	    // Get the certificate. After waiting it should be OK, if not some error has happened.  
	    if (order.getStatus() != Status.VALID) {
		Problem error = order.getError();
		String err = error != null ? ": " + error.toString() : "";
		throw new AcmeException("Let's Encrypt order for domain " + domain + " failed, giving up after " + Utilities.formatEnglishDuration(System.currentTimeMillis() - start) + ")" + err);
	    }
	} finally {
	    // Always clean up challenge files even on errors.
	    deleteChallengeFile();
	}
	ILog.INFO("Let's Encrypt certificate for domain " + domain + " has been generated successfully, certificate is found at URL = " + order.getCertificate().getLocation());
	String errorMessage = "Create PKCS#12 identity KeyStore failed for Let's Encrypt domain " + domain;
	char[] charPassword = password.toCharArray();
	try
	{
	    // First make a memory based KeyStore so that if an error occurs in between, the existing
	    // identities are not overwritten if the new generation fails eventually. 
	    KeyStore ks = KeyStore.getInstance("PKCS12");
	    // A KeyStore must be loaded before entries can be set; null input creates an empty
	    // in-memory store.
	    ks.load(null, null);
	    // The new certificates along the chain to the root.
	    List<X509Certificate> certificates = order.getCertificate().getCertificateChain();
	    ks.setKeyEntry(alias, domainKeyPair.getPrivate(), charPassword, certificates.toArray(new X509Certificate[certificates.size()]));
	    errorMessage = "Create PKCS#12 identity KeyStore failed";
	    // The existing identity file is opened, and so truncated, only after the complete KeyStore
	    // is built in memory.
	    try (FileOutputStream fos = new FileOutputStream(identityFile)) {
		ks.store(fos, charPassword);
		fos.close();
	    }
	    String s = password.equals(LetsEncryptDomain.DEFAULT_PASSWORD) ? "and password \"changeit\"" : "with configured password";
	    ILog.INFO(getClass(), "Created Let's Encrypt domain {} PKCS#12 identity file \"{}\", certificate chain alias \"{}\" {}", domain, identityFile, alias, s);
	} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
	    ILog.SEVERE(getClass(), errorMessage, e);
	}
	Reply reply = new Reply(domain, Code.OK);
	// Only the OK reply carries a certificate; every other reply leaves it null.
	reply.certificate = order.getCertificate().getCertificate();
	return reply;
    }

    /**
     * Load or create the user key pair.
     *
     * @return Loaded key pair.
     */
    private KeyPair loadUserKeyPair()
	    throws IOException
    {
	KeyPair pair;
	// An existing key is reused, so the same account key identifies the account across calls.
	// Deleting the file makes a new 2048-bit key on the next request.
	if (userKeyFile.exists()) {
	    try (FileReader fr = new FileReader(userKeyFile)) {
		pair = KeyPairUtils.readKeyPair(fr);
	    }
	    ILog.INFO(getClass(), "Loaded existing Let's Encrypt domain " + domain + " key pair from file: " + Utilities.getCanonicalFile(userKeyFile));
	} else {
	    pair = KeyPairUtils.createKeyPair(2048); // 2048 bits
	    try (FileWriter fw = new FileWriter(userKeyFile)) {
		KeyPairUtils.writeKeyPair(pair, fw);
	    }
	    ILog.INFO(getClass(), "Created a new Let's Encrypt domain " + domain + " key pair from file: " + Utilities.getCanonicalFile(userKeyFile));
	}
	return pair;
    }

    /**
     * Load or create the domain key pair.
     *
     * @return Domain {@link KeyPair}.
     */
    private KeyPair loadDomainKeyPair()
	    throws IOException
    {
	// Loaded or created the same way as the user key. It signs the CSR and becomes the private key
	// of the PKCS#12 entry.
	if (domainKeyFile.exists()) {
	    try (FileReader fr = new FileReader(domainKeyFile)) {
		return KeyPairUtils.readKeyPair(fr);
	    }
	} else {
	    KeyPair domainKeyPair = KeyPairUtils.createKeyPair(2048);
	    try (FileWriter fw = new FileWriter(domainKeyFile)) {
		KeyPairUtils.writeKeyPair(domainKeyPair, fw);
	    }
	    return domainKeyPair;
	}
    }

    /**
     * Performs the configured challenge for the authorization, triggers it and polls its status
     * up to 10 times, waiting 3 seconds between the polls.
     *
     * @param auth {@link Authorization} to perform
     */
    private void authorize(Authorization auth)
	    throws AcmeException, IOException
    {
	// An already valid authorization writes no challenge file and sends no trigger.
	if (auth.getStatus() == Status.VALID) {
	    ILog.INFO(getClass(), "The Let's Encrypt domain " + domain + " is already authorized");
	    return;
	}

	ILog.INFO(getClass(), "Authorizing Let's Encrypt domain " + domain);

	// Challenge
	Challenge ch = null;
	switch (challengeType) {
	    case DNS:
		ch = dnsChallenge(auth);
		break;
	    default:
		ch = httpChallenge(auth);
		break;
	}
	if (ch == null) {
	    throw new AcmeException("No challenge specified");
	}

	// Check it the challenge is already verified. Otherwise trigger the challenge. 
	if (ch.getStatus() == Status.VALID) {
	    ILog.INFO(getClass(), "The Let's Encrypt domain " + domain + " challenge is already verified");
	    return;
	}

	// Notify the server that the challenge is ready for validation.
	ch.trigger();
	
	// Poll for the challenge to complete.
	// We are using an arbitrary error check limit of 10 attempts, waiting for 3 seconds between the attempts.
	long start = System.currentTimeMillis();
	try {
	    int limit = 10;
	    // Same bound as the order poll: at most 10 sleeps of 3 seconds, about 30 seconds, after
	    // the trigger.
	    while (ch.getStatus() != Status.VALID && --limit >= 0) {
		if (ch.getStatus() == Status.INVALID) {
		    Problem error = ch.getError();
		    String err = error != null ? ": " + error.toString() : "";
		    // Each failed check lowers limit by one, so 10 - limit is the number of checks made.
		    // For example, an INVALID status seen on the third check leaves limit at 7 and reports
		    // 3 attempts.
		    throw new AcmeException("Let's Encrypt challenge failed for domain " + domain + " after " + Utilities.formatEnglishDuration(System.currentTimeMillis() - start) + " and " + (10 - limit) + " attempts each 3 seconds)" + err);
		} else {
		    // Wait 3 seconds between the status polls.
		    Thread.sleep(3000L);
		    // Update the Challenge status
		    ch.update();
		}
	    }
	} catch (InterruptedException e) {
	    ILog.SEVERE(getClass(), "Let's Encrypt challenge for domain " + domain + " got interrupted", e);
	    Thread.currentThread().interrupt();
	}

	// All reattempts are completed. If the challenge is valid we have done it.
	// If not valid something's wrong. 
	if (ch.getStatus() != Status.VALID) {
	    Problem error = ch.getError();
	    String err = error != null ? ": " + error.toString() : "";
	    throw new AcmeException("Challenge failed to pass for Let's Encrypt domain " + domain + ", giving up after " + Utilities.formatEnglishDuration(System.currentTimeMillis() - start) + ")" + err);
	}
	// Challenge successfully completed.
	ILog.INFO(getClass(), "Let's Encrypt challenge completed successfully for domain " + domain);
    }

    /**
     * Create the {@code http-01} challenge to validate the domain, return a {@link Challenge} object. The response file is stored
     * in the directory ".well-known/acme-challenge" which must be reachable by a HTTP GET request.
     *
     * @param auth The {@link Authorization} to use.
     * @return {@link Challenge} to verify
     */
    public Challenge httpChallenge(Authorization auth)
	    throws AcmeException, IOException
    {
	// Find a single http-01 challenge
	deleteChallengeFile();
	Http01Challenge challenge = auth.findChallenge(Http01Challenge.class);
	if (challenge == null) {
	    throw new AcmeException("Challenge type http-01 not found");
	}
	// Write the file challenge file
	File cf = new File(challengeDir, challenge.getToken());
	try (FileWriter fw = new FileWriter(cf)) {
	    fw.write(challenge.getAuthorization());
	}
	challengeFile = cf;
	// Return the challenge instance (challenge file path with message stored above)
	return challenge;
    }

    /**
     * Create the {@code dns-01} challenge to validate the domain, return a {@link Challenge} object. The DNS record must be created as
     * <code>_acme-challenge.&lt;domain&gt;. IN TXT "&lt;digest&gt;"</code>, which is logged.
     *
     * @param auth The {@link Authorization} to use.
     * @return {@link Challenge} to verify
     */
    public Challenge dnsChallenge(Authorization auth)
	    throws AcmeException
    {
	Dns01Challenge ch = auth.findChallenge("dns-01");
	if (ch == null) {
	    throw new AcmeException("Challenge type dns-01 not found");
	}
	// The record is only logged, and authorize triggers the challenge right after this returns.
	// The TXT record must therefore be resolvable within the polling window.
	String dnsRecord = "For the Let's Encrypt \"dns-01\" challenge for domain " + domain + ", please create a TXT record as \"_acme-challenge." + domain + ". IN TXT\" with the text \"" + ch.getDigest() + "\"";
       	ILog.INFO(dnsRecord);
	return ch;
    }
    
    // Requests a certificate using the HTTP-01 challenge; returns the PKCS#12 identity file, or null if none was created.
    public static File createCertificate_HTTPChallenge(final String webRootPath,
			    		    		       final String domain,
			    		    		       /* The accepted terms of service URI, if any */
			    		    		       StringBuilder acceptedToSUri,
							       final String alias,
							       final String password,
							       final X509Certificate[] certificate)
					throws IOException, Exception
    {
	// Let's Encrypt issues wildcard certificates only through DNS-01, so they are rejected before
	// any file or network work.
	if (domain.startsWith("*")) {
	    throw new IOException("Wildcard domains are not allowed for Let's Encrypt HTTP-01 challenges");
	}
	URI uri = null;
	try {
	    // An empty builder means no terms have been accepted yet.
	    uri = (acceptedToSUri.length() > 0) ? new URI(acceptedToSUri.toString()) : null;
	} catch (Exception e) {
	    throw new InternalError("Shouldn't be", e);
	}
	LetsEncrypt le = new LetsEncrypt(webRootPath, domain, Type.HTTP, alias, password);
	Reply reply = le.fetchCertificate(domain, uri);
	switch (reply.returnCode) {
	    case OK:
		// Fall through
	    case NO_CHANGE:
		// On OK or NO_CHANGE, the key, CSR and certificate files are deleted, so the next request
		// creates new key pairs. Only the identity file is kept.
		le.cleanup();
		if (certificate != null) {
		    certificate[0] = reply.certificate;
		}
		if (reply.tosUri != null) {
		    acceptedToSUri.setLength(0);
		    acceptedToSUri.append(reply.tosUri.toString());
		}
		// The path is returned whether or not the file was written during this call.
		return le.identityFile;
	    default:
		// TOS + DNS record generation
		le.deleteChallengeFile(); // Just in case
		// On TOS_NEEDS_ACCEPTANCE the builder is replaced with the URI to accept and null is
		// returned. Calling again with the same builder counts as acceptance.
		if (reply.tosUri != null) {
		    acceptedToSUri.setLength(0);
		    acceptedToSUri.append(reply.tosUri.toString());
		}
		return null;
	}
    }
}
