package com.galvedor.prop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * A PKCS #12 identity (private key and certificate chain): the value is the name of the PKCS #12 file.
 */
public class PKCS12IdentityProp extends StringProp {

	public PKCS12IdentityProp() {
	}

	public PKCS12IdentityProp(Atom atom) {
		super(atom);
	}

	/**
	 * Sets the identity file, after checking that it is a PKCS #12 file that opens with the password.
	 *
	 * @param fileName the PKCS #12 file name
	 * @param password its password
	 * @throws IOException if the file can't be read, or the password is wrong
	 * @throws PropException if the value can't be set
	 */
	public void setIdentity(String fileName, char[] password)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, PropException {
		// The file is opened before the name is stored. An unreadable file or a wrong password
		// throws and leaves the value unchanged.
		load(new File(fileName), password);
		setPropValue(fileName);
	}

	/**
	 * Loads the identity.
	 *
	 * @param password the password of the file
	 * @return the key store, or null if no file is set
	 * @throws IOException if the file can't be read, or the password is wrong
	 */
	public KeyStore getKeyStore(char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		String fileName = getString();
		// A blank name counts as no identity, the same as no value.
		if (fileName == null || fileName.trim().isEmpty())
			return null;
		// The stored name is trimmed before the file is opened.
		return load(new File(fileName.trim()), password);
	}

	private static KeyStore load(File file, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// try-with-resources closes the stream even when load throws.
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}
}
