package com.galvedor.server.user.mfa;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeType;
import com.galvedor.barcode.BarcodeURN;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.time.NtpTimeProvider;

import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Multi-factor authentication data of a user, based on time-based one-time passwords.
 */
public class MFAUser {

	
  /**
   * Secret length in characters
   */
  public static final int SECRET_LENGTH = 32;
  /**
   * Default code length; setDigits accepts 4 to 8.
   */
  public static final int DIGITS = 6;
  public final int PERIOD = 30;
  public static String DEFAULT_TIME_PROVIDER_HOST = "pool.ntp.org";
  public static int DEFAULT_TIMEOUT_MILLISECONDS = 3000;
  
  public static enum Hashing {
	    /**
	     * SHA-256.
	     */
	    DEFAULT(HashingAlgorithm.SHA256),

	    /**
	     * SHA-1.
	     */
	    SHA1(HashingAlgorithm.SHA1),

	    /**
	     * SHA-256.
	     */
	    SHA256(HashingAlgorithm.SHA256),

	    /**
	     * SHA-512.
	     */
	    SHA512(HashingAlgorithm.SHA512);

	    private final HashingAlgorithm algorithm;

	    Hashing(final HashingAlgorithm algorithm) {
	      this.algorithm = algorithm;
	    }
  }
    
  private final String accountName;
  private final String issuer;
  /**
   * A system property can replace the default NTP host when the object is built; setTimeProvider
   * overrides both.
   */
  private String timeProviderHost = System.getProperty("iizi.mfa.ntpHost", DEFAULT_TIME_PROVIDER_HOST);
  private int timeoutMilliseconds = DEFAULT_TIMEOUT_MILLISECONDS;
  // QrData and generator settings
  private int digits = DIGITS;
  private int period = PERIOD;
  private int secretLength = SECRET_LENGTH;
  private HashingAlgorithm algorithm = Hashing.DEFAULT.algorithm;
  /**
   * Volatile so that the double-checked creation in generateSecret publishes a fully built QrData
   * to other threads.
   */
  private volatile QrData qrData;
  
  /**
   * Constructor method. The user data is later used for generate the QR Code.
   * <b>Example:</b> issuer 'example.com' for website, accountName 'user@example.com' for username
   * Both are not digested for the Hash.
   * 
   * @param issuer
   * @param accountName
   */
  public MFAUser(String issuer, String accountName) {
	  this.issuer = issuer;
	  this.accountName = accountName;
  }

  /**
   * Set the number of digits in the generated code (default 6)
   * @param digits Length of the OTP token
   */
  public MFAUser setDigits(int digits) {
    if (digits < 4 || digits > 8) {
      throw new IllegalArgumentException("Invalid digits (range 4-8): " + digits);
    }
    this.digits = digits;
    return this;
  }
  
  /**
   * Set the time period (default 30)
   * @param period Time provider cycle in seconds
   */
  public MFAUser setPeriod(int period) {
    if (period < 10 || period > 60) {
      throw new IllegalArgumentException("Invalid period (range 10-60): " + period);
    }
    this.period = period;
    return this;
  }

  /**
   * Set the hashing/signing algorithm to use.
   *
   * @param algorithm Signing algorithm to use
   *
   */
  public MFAUser setAlgorithm(Hashing algorithm) {
    this.algorithm = algorithm.algorithm;
    return this;
  }
  
  /**
   * Generate the secret and QR code data for the given user, only once.
   */
  public MFAUser generateSecret() {
	  // If qr code generated then avoid to generate again
	  if (qrData==null) {
		  // The second null check inside the lock makes concurrent callers share one secret. A
		  // second secret would stop codes from an already scanned QR code from validating.
		  synchronized (this) {
			  if (qrData==null) {
				  // Digits, period and algorithm are fixed into the QR data here, while
				  // validateCode reads the current fields. Change them only before this call.
				  this.qrData = new QrData.Builder()
		    			  .label(this.accountName)
		    			  .secret(new DefaultSecretGenerator(this.secretLength).generate())
		    			  .issuer(this.issuer)
		    			  .algorithm(this.algorithm)
		    			  .digits(this.digits)
		    			  .period(this.period)
		    			  .build();
			  }
		  }
	  }
	  return this;
  }
  
  
  public String getSecret() {
	  // Read the volatile field once so the null check and the use see the same object.
	  QrData localData = qrData;
	  if (localData==null) {
		  generateSecret();
		  localData = qrData;
	  }
	  return localData.getSecret();
  }
  
  /**
   * Get the QR code data as URN format. May throw IllegalStateException if the
   * "generateSecret" is not executed previously 
   * 
   * @return Barcode information
   */
  public BarcodeURN generateQRCodeData(ErrorCorrectionLevel ecLevel) throws BarcodeException {
	  QrData localData = qrData;
	  // Unlike getSecret, this never generates the secret itself.
	  if (localData==null) throw new IllegalStateException("Missing secret");
	  return BarcodeURN.from(BarcodeType.QR_CODE, localData.getUri(), 0, 0, ecLevel);
  }

  /**
   * Set the time provider ntp server.
   *
   * @param timeProviderHost Name or IP address of the public NTP time server. Default is 'pool.ntp.org'
   * @param timeoutMilliseconds Timeout to wait for the NTP server response.
   */
  public MFAUser setTimeProvider(String timeProviderHost, int timeoutMilliseconds) {
	    this.timeProviderHost = Objects.requireNonNull(timeProviderHost, "timeProviderHost is null");
	    if (timeoutMilliseconds < 500 || timeoutMilliseconds > 60_000) {
	      throw new IllegalArgumentException("timeoutMilliseconds out of range (500 to 60_0000): " + timeoutMilliseconds);
	    }
	    this.timeoutMilliseconds = timeoutMilliseconds;
	    return this;
  }
  
  /**
   * Creates the NTP time provider and verifies the given code against the secret.
   * @throws UnknownHostException 
   */
  public boolean validateCode(String code) throws UnknownHostException {
	// Created on every call and before the null checks, so an unresolvable host throws even when
	// the code is null.
	NtpTimeProvider timeProvider = new NtpTimeProvider(timeProviderHost, timeoutMilliseconds);
	QrData localData = qrData;
	if (localData==null || code==null) return false;
	DefaultCodeVerifier verifier = new DefaultCodeVerifier(new DefaultCodeGenerator(this.algorithm, this.digits), timeProvider);
	// Must match the period encoded in the QR data, or valid codes from the authenticator app are
	// rejected.
	verifier.setTimePeriod(this.period);
	return verifier.isValidCode(localData.getSecret(), code);
  }
    
}
