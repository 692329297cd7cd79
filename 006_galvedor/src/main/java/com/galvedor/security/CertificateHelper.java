package com.galvedor.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Code-signing certificates of classes and loading of X.509 certificates.
 */
public final class CertificateHelper
{
	/**
	 * Shared empty array passed to toArray, which then allocates one of the right size.
	 */
	public static final X509Certificate[] EMPTY_ARRAY = new X509Certificate[0];

	/**
	 * Gives the certificates of the classes loaded from an unsigned bundle (an Eclipse plug-in project directory or jar) in a
	 * development environment.
	 */
	private static volatile Function<File, X509Certificate[]> bundleCertificates;

	private CertificateHelper()
	{
	}

	/**
	 * Returns the certificate chain of the signer of the code of a class: the signer's certificate first.
	 *
	 * @param clazz The class.
	 * @return The certificate chain, or null if the code of the class is not signed.
	 */
	public static X509Certificate[] getCodeSigningCertificates(Class<?> clazz)
	{
		final ProtectionDomain domain = clazz.getProtectionDomain();
		final CodeSource source = domain != null ? domain.getCodeSource() : null;
		if (source == null)
			return null;
		final CodeSigner[] signers = source.getCodeSigners();
		if (signers != null && signers.length > 0)
		{
			// Only the first signer's chain is used; certificates in it that are not X.509 are
			// dropped.
			final List<? extends Certificate> chain = signers[0].getSignerCertPath().getCertificates();
			final ArrayList<X509Certificate> list = new ArrayList<>(chain.size());
			for (Certificate certificate : chain)
				if (certificate instanceof X509Certificate)
					list.add((X509Certificate) certificate);
			// Null rather than an empty array when no certificate is X.509.
			return list.isEmpty() ? null : list.toArray(EMPTY_ARRAY);
		}
		// Read once, so a concurrent reassignment can't turn it null between the check and apply.
		final Function<File, X509Certificate[]> provider = bundleCertificates;
		// Unsigned code uses the provider only if one is assigned and the code location is a local
		// file.
		final File bundle = provider != null ? getBundle(source.getLocation()) : null;
		if (bundle == null)
			return null;
		final X509Certificate[] certificates = provider.apply(bundle);
		// An empty result counts as unsigned; the clone gives the caller an array of its own.
		return certificates == null || certificates.length == 0 ? null : certificates.clone();
	}

	/**
	 * The bundle of a code location: the jar file or class directory, or for the output directory "bin" of an Eclipse project the
	 * project directory.
	 */
	private static File getBundle(URL location)
	{
		// Only "file" URLs map to a bundle; any other protocol gives null.
		if (location == null || !"file".equals(location.getProtocol()))
			return null;
		File file;
		try
		{
			// The URL-to-URI conversion fails for URLs that aren't valid URIs, and then there is
			// no bundle.
			file = new File(location.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException ex)
		{
			return null;
		}
		// e.g. /ws/proj/bin gives /ws/proj; a "bin" without a parent stays as is.
		if (file.isDirectory() && file.getName().equals("bin") && file.getParentFile() != null)
			file = file.getParentFile();
		return file;
	}

	/**
	 * Assigns the certificates of the classes that are loaded from unsigned bundles, as in an unpacked Eclipse development
	 * environment.
	 *
	 * @param provider Gives the certificate chain of a bundle, an empty array or null if the bundle has none.
	 */
	public static void assignCertificateFromEclipseBundle(Function<File, X509Certificate[]> provider)
	{
		bundleCertificates = provider;
	}

	/**
	 * Loads an X.509 certificate (DER or PEM encoded).
	 */
	public static X509Certificate loadCertificate(InputStream inputStream) throws CertificateException
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
	}

	/**
	 * Loads the X.509 certificates of a file (DER, PEM or PKCS#7), or of all the files ".cer", ".crt" and ".pem" of a directory in
	 * the order of their names.
	 *
	 * @return The certificates in the order they are found.
	 * @throws CertificateException If a certificate cannot be parsed or none is found.
	 */
	public static X509Certificate[] loadCertificates(File file) throws CertificateException, FileNotFoundException, IOException
	{
		File[] files;
		if (file.isDirectory())
		{
			files = file.listFiles((dir, name) -> {
				final String lower = name.toLowerCase();
				// Extensions match in any case, e.g. CERT.PEM.
				return lower.endsWith(".cer") || lower.endsWith(".crt") || lower.endsWith(".pem");
			});
			if (files == null)
				throw new IOException("Cannot list directory " + file);
			// Sorted by path, so the order doesn't depend on how the file system lists them.
			Arrays.sort(files);
		}
		else if (file.isFile())
			files = new File[] { file };
		else
			throw new FileNotFoundException("Certificate file or directory " + file + " is not found");
		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
		final ArrayList<X509Certificate> list = new ArrayList<>();
		for (File f : files)
		{
			try (InputStream inputStream = new FileInputStream(f))
			{
				// One file may hold several certificates; all are kept, in file order.
				for (Certificate certificate : factory.generateCertificates(inputStream))
					list.add((X509Certificate) certificate);
			}
		}
		// Also thrown for a directory without any matching file.
		if (list.isEmpty())
			throw new CertificateException("No certificate found in " + file);
		return list.toArray(EMPTY_ARRAY);
	}
}
