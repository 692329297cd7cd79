/*
 * Loads the license implementation classes from an encrypted, signed package and hands out their
 * instances, and also packs and unpacks profile pictures as Base64 text. A caller first gets the
 * single LicenseSystem through getInstance, then calls prepare with a lock object; prepare checks
 * the code-signing certificate, derives an AES key from it, checks digests and decrypts the
 * package into an in-memory jar served by a class loader. getInstanceImplementation then creates
 * implementation objects through that class loader, synchronizing on the same lock object. The
 * certificate comes from the signed jars, from the URL set by assignWebServerRoot, or, in test
 * mode, from the lock object itself.
 */
package com.galvedor.license;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.nio.DataPacket;
import com.galvedor.security.CertificateHelper;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.MemoryJarFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LicenseSystem
{
    /**
     * Taken from SystemConfig once, when the class is initialized; prepare tests it together with
     * the live SystemConfig flag.
     */
    private static final boolean developmentMode = SystemConfig.isDevelopmentMode;
    
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile LicenseSystem instance;
    
    /**
     * Indexed by product number in formatProduct; index 0 is the catch-all entry.
     */
    public static final String[ ] PRODUCTS = new String [ ]
        {
            "<other>",
            "iiziGo",
            "iiziServer - Development",
            "iiziServer - Standard",
            "iiziServer - Container",
            "iiziCluster"
        };
    /**
     * Static and set at most once, by assignWebServerRoot; prepare reads it only when
     * SystemConfig.WEB_COMPRESS is off.
     */
    private static URL codeSigningCertificateUrl;
    
    /**
     * Null until prepare succeeds; getInstanceImplementation refuses to run while it is null.
     */
    private ClassLoader licenseClassLoader;
    /**
     * The object prepare synchronizes on, kept so getInstanceImplementation creates instances
     * under the same lock.
     */
    private Object lockObject;
    /**
     * Read and cleared only by cleanUp.
     */
    private File tempDirectory;
    private File tempFile;

    /**
     * Set from the first getInstance argument; when true, prepare takes its URL and certificate
     * from the lock object instead of from resources.
     */
    private final boolean testMode;
    
    /**
     * Default logger handed out by getInstanceImplementation; it maps message types to ILog
     * levels: CRITICAL 1, WARNING 2, INFORMATIONAL 3, any other type 5.
     */
    private ILicenseLogger logger = new ILicenseLogger()
    {
        public void onLicenseSystemMessage(MessageType type, String message)
        {
            int iiziLogLevel = 5;
            switch (type)
            {
                case CRITICAL:
                    iiziLogLevel = 1;
                    break;
                case WARNING:
                    iiziLogLevel = 2;
                    break;
                case INFORMATIONAL:
                    iiziLogLevel = 3;
                    break;
            }
            ILog.log(iiziLogLevel, "LicenseSystem", message);
        }

        @Override
        public void onLicenseSystemMessage(MessageType type, String message, Throwable thrown)
        {
            int iiziLogLevel = 5;
            switch (type)
            {
                case CRITICAL:
                    iiziLogLevel = 1;
                    break;
                case WARNING:
                    iiziLogLevel = 2;
                    break;
                case INFORMATIONAL:
                    iiziLogLevel = 3;
                    break;
            }
            ILog.log(iiziLogLevel, "LicenseSystem", message, thrown);
        }        
    };
    
    
    /**
     * Returns the PRODUCTS entry for a valid index, so 1 gives the second entry; a negative or too
     * large number gives a fixed placeholder text.
     */
    public static String formatProduct(int product)
        {
        return product >= 0 && product < PRODUCTS.length ? PRODUCTS[product] : "<unknown [+product+]>";
        }

    public static LicenseSystem getInstance()
        {
        return getInstance(null);
        }
    
    /**
     * Double-checked locking: the first call builds the instance and its argument alone decides
     * test mode, which is on only when the argument equals the string decoded from the Base64
     * constant; later arguments are ignored.
     */
    public static LicenseSystem getInstance(Object object)
        {
        LicenseSystem localInstance = instance;
        if (localInstance == null)
            {
            synchronized (LicenseSystem.class)
                {
                localInstance = instance;
                if (localInstance == null)
                    instance = localInstance = new LicenseSystem(new String(Utilities.decodeBase64("YnVpbGQuQnVpbGRNYW5nbGVkTGljZW5zZUphcg=="), Utilities.UTF8).equals(object));
                }
            }
        return localInstance;
        }

     /**
      * Acts only in development mode and only while no certificate URL is set; the certificate
      * file is looked for two directories above the given root. A missing file is logged, and a
      * bad URL is dropped without a message, leaving the URL null.
      */
     public static void assignWebServerRoot(File webServerRoot)
        {
        if (codeSigningCertificateUrl == null && SystemConfig.isDevelopmentMode)
            {
            try
                {
                File file = new File((webServerRoot.getParentFile().getParentFile()), new String(Utilities.decodeBase64("Y3VycmVudENlcnQuY2Vy"), StandardCharsets.US_ASCII));
                if (file.isFile())
                    codeSigningCertificateUrl = file.toURI().toURL();
                else
                    ILog.SEVERE(LicenseSystem.class, "Failed looking up the Code Signing certificate for the Web Server root");
                }
            catch (MalformedURLException ignore)
                {
                }
            }
        }
     
    /**
     * Refuses to build when compressed web mode is on, LicenseSystem itself carries no
     * code-signing certificates, test mode is off and the build version lacks the accepted prefix.
     */
    private LicenseSystem(boolean debugMode)
        {
        if (SystemConfig.WEB_COMPRESS && CertificateHelper.getCodeSigningCertificates(LicenseSystem.class) == null && !debugMode && !SystemConfig.VERSION_BUILD.startsWith("1.0.0.202"))
            throw new RuntimeException("LicenseSystem internal configuration error: version = " + SystemConfig.VERSION_BUILD + ", code is not signed, isTestMode = " + debugMode + ", SystemConfig.WEB_COMPRESS = " + SystemConfig.WEB_COMPRESS + ", SystemConfig.PROGUARD_PROCESSED = " + SystemConfig.PROGUARD_PROCESSED + ", isDevelopmentMode = " + SystemConfig.isDevelopmentMode);
        this.testMode = debugMode;
        }
    
    public boolean prepare(Object aLockObject) throws IOException
        {
        return prepare(aLockObject, null);
        }
    
    /**
     * Returns true once a class loader is in place; later calls skip all work. When clazz is null,
     * the lock object's class decides where the package resource is found and which class loader
     * is the parent.
     */
    public boolean prepare(Object aLockObject, Class<?> clazz) throws IOException
        {
        if (licenseClassLoader == null)
            {
            // Development shortcut: loads the implementation from a local compiled-classes
            // directory, and on any failure falls through to the normal encrypted path.
            if (developmentMode && SystemConfig.isDevelopmentMode && clazz == null)
                {
                String fileName = "/iizi/com.galvedor.license/bin";
                // On non-Windows systems the directory is placed under the user's home directory.
                if (!SystemConfig.isWindows)
                    fileName = System.getProperty("user.home") + fileName;
                File iiziDir = new File(fileName).getCanonicalFile();
                if (!iiziDir.isDirectory())
                    throw new IOException("Cannot find IIZI Debug Source directory " + iiziDir);
                URLClassLoader classLoader = new URLClassLoader(new URL [ ] { iiziDir.toURI().toURL( ) }, aLockObject.getClass().getClassLoader());
                try
                    {
                    classLoader.loadClass("com.galvedor.license.impl.DesignerLicenseSystem");
                    licenseClassLoader = classLoader;
                    lockObject = aLockObject;
                    System.err.println("\n\n**** USING DEBUG CODE OF LICENSE SYSTEM ***\n\n");
                    System.err.println("\n\n**** USING DEBUG CODE OF LICENSE SYSTEM ***\n\n");
                    System.err.println("\n\n**** USING DEBUG CODE OF LICENSE SYSTEM ***\n\n");
                    return true;
                    }
                catch (Exception ignore)
                    {
                    System.err.println("\n\n**** FAILED LOADING DEBUG CODE OF LICENSE SYSTEM ***\n\n");                    
                    System.err.println("\n\n**** FAILED LOADING DEBUG CODE OF LICENSE SYSTEM ***\n\n");
                    System.err.println("\n\n**** FAILED LOADING DEBUG CODE OF LICENSE SYSTEM ***\n\n");   
                    }
                }
            // Second null check inside the lock, so concurrent callers with the same lock object
            // decrypt the package only once.
            synchronized (aLockObject)
                {
                if (licenseClassLoader == null)
                    {
                    if (!SystemConfig.HAS_UNLIMITED_CRYPTO)
                        throw new IOException("Unlimited cryptography strength is not enabled for the JRE/JDK");
                    if (clazz == null)
                        clazz = aLockObject.getClass();
                    ClassLoader appClassLoader = clazz.getClassLoader();
                    
                    lockObject = aLockObject;
                    URL url;
                    X509Certificate certificate;
                    // In test mode the lock object must be an Object array holding the package URL
                    // at index 0 and the certificate at index 1; any other shape throws a
                    // ClassCastException.
                    if (testMode)
                        {
                        Object[ ] objectArray = (Object[ ])aLockObject;
                        url = (URL)objectArray[0];
                        certificate = (X509Certificate)objectArray[1];
                        }
                    else
                    	{
                        // The resource sits next to the class with a .dat suffix: for com.x.Foo
                        // the name is com/x/Foo.dat.
                        String path = (clazz != null ? clazz : clazz).getName().replace('.', '/');
                        int index = path.lastIndexOf('/');
                        url = appClassLoader.getResource(path.substring(0, index) + '/' + path.substring(index + 1) + ".dat");
                        if (url == null)
                            {
                            if (developmentMode)
                                throw new IOException("License URL in resource '" + path.substring(0, index) + '/' + path.substring(index + 1) + ".dat' is not found");
                            throw new IOException("License URL is not found");
                            }
                        if (SystemConfig.WEB_COMPRESS)
                            {
                            // Both the caller's jar and this class's jar must be signed with equal
                            // certificate arrays; the first entry is then used as the signing
                            // certificate.
                            X509Certificate[ ] certificates = CertificateHelper.getCodeSigningCertificates(aLockObject.getClass());
                            if (certificates == null)
                                throw new IOException("com.landelix*-[version].jar file is not signed!");
                            X509Certificate[ ] newCertificates = CertificateHelper.getCodeSigningCertificates(LicenseSystem.class);
                            if (newCertificates == null)
                                throw new IOException("com.galvedor.-[version].jar file is not signed!");
                            if (!Arrays.equals(certificates, newCertificates))
                                throw new IOException("com.landelix*-[version].jar has non-matching signatures!");
                            certificate = certificates[0];
                            
                            String errorMessage = "Invalid Examplesoft EV Code Signing certificate chain";
                            // The chain must have exactly three certificates: the signer, then an
                            // intermediate and a root whose subject names must contain the
                            // expected common names.
                            if (certificates.length != 3)
                                throw new IOException(errorMessage);
                            int i = certificate.getNotBefore().getYear() + 1900;
                            if (i != 2025)
                                throw new IOException(errorMessage + ", year issued " + i);
                            String principalName = certificates[1].getSubjectX500Principal().getName();
                            if (principalName.indexOf("CN=Sectigo Public Code Signing CA EV R36") < 0)
                                throw new IOException(errorMessage + " cert[1]: " + principalName);
                            principalName = certificates[2].getSubjectX500Principal().getName();
                            if (principalName.indexOf("CN=Sectigo Public Code Signing Root R46") < 0)
                                throw new IOException(errorMessage + " cert[2]: " + principalName);
                            }
                        else
                            {
                            // Without compressed web mode the certificate comes from the URL set
                            // by assignWebServerRoot, so that method must run first.
                            URL url0 = codeSigningCertificateUrl;
                            if (url0 == null)
                                throw new IOException("Code Signing certificate URL not found");
                            try (InputStream inputStream = url0.openStream())
                                {
                                certificate = CertificateHelper.loadCertificate(inputStream);
                                }
                            catch (IOException e)
                                {
                                throw e;
                                }
                            catch (Exception e)
                                {
                                throw new IOException("Failed loading " + url0, e);
                                }
                            }
                    	}
                   
                    // Checked on every path: subject name, issue year (Date.getYear counts from
                    // 1900) and issuer name must all match the expected values.
                    String principalName = certificate.getSubjectX500Principal().getName();
                    if (principalName.indexOf("CN=Normelin SARL") < 0)
                        throw new IOException("Invalid signing certificate: " + principalName);
                    principalName = certificate.getIssuerX500Principal().getName();
                    Date date = certificate.getNotBefore();
                    if (date.getYear() != 125)
                        throw new IOException("Invalid signing certificate issued date: " + date + ", to " + principalName);
                    if (principalName.indexOf("CN=Sectigo ") < 0)
                        throw new IOException("Invalid signing certificate issuer: " + principalName);
                    
                    MessageDigest messageDigest;
                    try
                        {
                        messageDigest = MessageDigest.getInstance("SHA-256");
                        }
                    catch (Exception e)
                        {
                        throw new IOException("Failed creating SHA-256 MessageDigest: Unlimited cryptography strength is not enabled for the JRE/JDK: " + e.getMessage());
                        }
                        
                    // The whole package is read into memory and passed through DataPacket
                    // decryption before the layout below is parsed.
                    byte[ ] buffer = Utilities.readAllBytes(url);
                    
                    int length = buffer.length;
                    byte[ ] result = new DataPacket().decrypt(buffer, 0, length);

                    // Layout: 16 bytes IV, 32 bytes SHA-256 digest, then the encrypted code package
                    byte[ ] iv = new byte [16];
                    System.arraycopy(result, 0, iv, 0, 16);
                    // The AES key is SHA-256 over the IV followed by the encoded certificate, so a
                    // package only decrypts with the certificate it was built for; digest() also
                    // resets the digest for the next use.
                    messageDigest.update(iv);
                    try
                        {
                        messageDigest.update(certificate.getEncoded());
                        }
                    catch (CertificateEncodingException e)
                        {
                        throw new IOException("Certificate error", e);
                        }
                    byte[ ] cipherKey = messageDigest.digest();
                    // SHA-256 always gives 32 bytes, which makes a 256-bit AES key; this is why
                    // unlimited crypto strength is required.
                    if (cipherKey.length != 32)
                        throw new IOException("Illegal key length of SHA-256 fingerprint = " + cipherKey.length);
                    // The encrypted package is read from offset 64, and length becomes the input
                    // byte count less those 64 bytes.
                    length -= 16 + 16 + 32;
                    messageDigest.update(iv);
                    // The package digest covers the IV and the encrypted bytes, and must equal
                    // bytes 16 to 47 of the decrypted buffer before any decryption is tried.
                    messageDigest.update(result, 16 + 16 + 32, length);
                    byte[ ] packageDigest = messageDigest.digest();
                    // Compares all 32 digest bytes from the last to the first; any difference
                    // aborts with an IOException.
                    for (int index = 32; --index >= 0; )
                        {
                        if (packageDigest[index] != result[16 + index])
                            throw new IOException("License System code package tampering");
                        }
                    Cipher chiper;
                    try
                        {
                        chiper = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        chiper.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey, "AES"), new IvParameterSpec(iv));
                        // Any failure here, wrong padding included, is reported as a cipher setup
                        // failure.
                        buffer = chiper.doFinal(result, 16 + 16 + 32, length);
                        }
                    catch (Throwable e)
                        {
                        throw new IOException("Failed creating Cipher: Unlimited cryptography strength is not enabled for the JRE/JDK", e);
                        }
                    DataPacket packet = new DataPacket();
                   
                    // Each jar entry is passed through the lambda: it is DataPacket-decrypted, its
                    // first 32 bytes hold the SHA-256 of the remaining encrypted bytes, and those
                    // bytes are decrypted with the same cipher, key and IV. The shared digest and
                    // cipher are reset after each digest() and doFinal call, so entries can be
                    // handled one after another.
                    try (MemoryJarFile jarFile = MemoryJarFile.createJarFile(new ByteArrayInputStream(buffer, 0, buffer.length), true, false, null, (name, bytes) ->
                        {
                        byte[ ] localBuffer = bytes;
                        int localLength = localBuffer.length;
                        byte[ ] localResult = packet.decrypt(localBuffer, 0, localLength);
                        localLength -= 32;
                        messageDigest.update(localResult, 32, localLength);
                        byte[ ] resultDigest = messageDigest.digest();
                        
                        byte[ ] aBuffer;
                        int i0;
                        try
                            {
                            aBuffer = chiper.doFinal(localResult, 32, localLength);
                            i0 = 32;
                            }
                        catch (IllegalBlockSizeException | BadPaddingException e)
                            {
                            throw new IOException("Failed deciphering Jar entry: " + e.getMessage());
                            }
                        
                        // The digest of the encrypted bytes is computed before decryption but
                        // compared only after it, still before the plaintext is returned.
                        while (--i0 >= 0)
                            {
                            if (resultDigest[i0] != localResult[i0])
                                throw new IOException("Jar Entry \"" + name + "\" tampered");
                            }
                        return aBuffer;
                        }, -1L))
                        {
                        MemoryJarFile aJarFile = jarFile;
                        // The jar class loader's parent is the caller's class loader; initialize
                        // runs while the in-memory jar is open, and the try block closes the jar
                        // afterwards.
                        JarClassLoader jarClassLoader = new JarClassLoader(aJarFile, appClassLoader);
                        jarClassLoader.initialize();
                        licenseClassLoader = jarClassLoader;
                        }
                    }
                }
            }
        boolean status = licenseClassLoader != null;
        return status;
        }
    
    /**
     * The logger is returned even before prepare; any other type needs a successful prepare. The
     * three known interfaces map to fixed implementation class names, each created through its
     * no-argument constructor under the lock object, and any other type gives null.
     */
    public <T> T getInstanceImplementation(Object object, Class<T> type) throws Throwable
        {
        if (type.equals(ILicenseLogger.class))
            return type.cast(logger);
        if (licenseClassLoader == null)
            throw new IOException("Failed loading license system: call to prepare() not done");
        if (lockObject == null)
            throw new IOException("Failed loading license system: call to prepare() not done [lockObject missing]");
        T result = null;
        synchronized (lockObject)
            {
            if (type.equals(IServerLicenseSystem.class))
                result = type.cast(licenseClassLoader.loadClass("com.galvedor.license.impl.ServerLicenseSystem").getDeclaredConstructor().newInstance());
            else if (type.equals(IDesignerLicenseSystem.class))
                result = type.cast(licenseClassLoader.loadClass("com.galvedor.license.impl.DesignerLicenseSystem").getDeclaredConstructor().newInstance());
            else if (type.equals(IAppBuilderLicenseSystem.class))
                result = type.cast(licenseClassLoader.loadClass("com.galvedor.license.impl.AppBuilderLicenseSystem").getDeclaredConstructor().newInstance());
            }
        return result;
        }
    
    /**
     * Locks on this rather than on the lock object; each field is cleared only when its file or
     * directory is really gone, so a failed delete can be retried by a later call.
     */
    public void cleanUp()
        {
        synchronized (this)
            {
            if (tempDirectory != null && tempDirectory.isDirectory())
                {
                try
                    {
                    Utilities.deleteDirectoryRecursive(tempDirectory.toPath(), new HashMap<>());
                    }
                catch (IOException | InvalidPathException ignore) { }
                if (!tempDirectory.isDirectory())
                    tempDirectory = null;
                if (tempFile != null && !tempFile.isFile())
                    tempFile = null;
                }
            }
        }

    /**
     * Builds the Base64 form of the file name in UTF-8, a zero byte and the file content; for
     * "a.png" with 100 bytes of content the encoded array is 5 + 1 + 100 = 106 bytes.
     */
    public static String getProfilePictureAsString(File file) throws IOException
        {
        file = Utilities.getCanonicalFile(file);
        if (!file.isFile())
            throw new FileNotFoundException("File \"" + file.getPath() + "\" is not found");
        String fileNameStr = file.getName();
        String name = fileNameStr.toLowerCase();
        if (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".png"))
            throw new IOException("File extension for \"" + file.getPath() + "\" must be either .png, .jpg or .jpeg");
        long length = file.length();
        // Size must be above 0 and at most 1048576 bytes.
        if (length > 1024*1024)
            throw new IOException("File \"" + file.getPath() + "\" is larger than 1 MB");
        if (length <= 0)
            throw new IOException("File \"" + file.getPath() + "\": length is invalid");
        try
            {
            byte[ ] fileBytes = Files.readAllBytes(file.toPath());
            byte[ ] nameBytes = fileNameStr.getBytes(Utilities.UTF8);
            int len1 = nameBytes.length;
            // A new array is zero-filled, so the byte at index len1 is the separator without an
            // explicit write.
            byte[ ] stringResult = new byte [len1 + 1 + fileBytes.length];
            System.arraycopy(nameBytes, 0, stringResult, 0, len1);
            System.arraycopy(fileBytes, 0, stringResult, len1 + 1, fileBytes.length);
            return Utilities.encodeBase64(stringResult);
            }
        catch (InvalidPathException e)
            {
            throw new IOException("Invalid path: " + file.getAbsolutePath(), e); 
            }
        }
    /**
     * Reverses getProfilePictureAsString: the first zero byte ends the file name, and the bytes
     * after it are returned. Data with no zero byte, or Base64 text that does not decode, raises
     * an IOException.
     */
    public static byte[ ] getProfilePictureFromString(String profilePicData, StringBuilder fileName) throws IOException
        {
        try
            {
            byte[ ] buf = Utilities.decodeBase64(profilePicData);
            int dataLength = buf.length;
            for (int i = 0; ; i++)
                {
                if (i == dataLength)
                    throw new IOException("File name cannot be determined from the Base64 encoded data");
                if (buf[i] == 0)
                    {
                    // For data starting "a.png" then a zero byte, the zero is found at i = 5: the
                    // name takes bytes 0 to 4, i becomes 6, and the result holds dataLength - 6
                    // bytes.
                    String fileNameString = new String(buf, 0, i++, Utilities.UTF8);
                    // A non-null builder has its contents replaced by the name; a null builder
                    // means the name is dropped.
                    if (fileName != null)
                        {
                        fileName.setLength(0);
                        fileName.append(fileNameString);
                        }
                    byte[ ] result = new byte [dataLength - i];
                    System.arraycopy(buf, i, result, 0, dataLength - i);
                    return result;
                    }
                }
            }
        catch (IllegalArgumentException e)
            {
            throw new IOException(e.getMessage(), e) ;
            }
        }
    }
