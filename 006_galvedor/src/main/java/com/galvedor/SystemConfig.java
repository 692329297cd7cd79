/*
 * Computes process-wide constants once in a single static initializer: Java and OS identification,
 * Windows release flags, application version and build from a properties resource, development and
 * early-access modes, and whether strong cryptography is available. Later values depend on earlier
 * ones: javaVer feeds the virtual thread check, isDevelopmentMode decides how a build parse
 * failure is logged, and crypto settings are applied before keystore and URL handler setup at the
 * end. Most steps catch their own failures and fall back to defaults.
 */
package com.galvedor;

import com.galvedor.security.GenerateKeystore;
import com.galvedor.util.memjar.MemoryJarURLStreamHandlerFactory;
import com.galvedor.util.xjar.XJarURLStreamHandlerFactory;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;

public class SystemConfig
{
   public static final String VERSION;
   public static final long BUILD;
   public static final String VERSION_BUILD;
   public static final boolean HAS_UNLIMITED_CRYPTO;
   public static final String  COPYRIGHT_1 = "(C) Copyright Example Vendor Ltd, 2023. All rights reserved.";
   public static final String  COPYRIGHT_2 = "(C) Copyright Example Vendor Ltd, 2023.\nAll rights reserved.";
   public static final LocalDateTime buildDateTime;
   public static final boolean isDevelopmentMode;
   public static final boolean isEarlyAccessEnabled;
   public static final boolean WEB_COMPRESS;
   public static final boolean PROGUARD_PROCESSED;
   public static final String  osName;
   public static final String  osVersion;
   public static final String  javaName;
   public static final String  javaVersion;
   public static final boolean is64bit;
   public static final int javaVer;
   public static final boolean isVirtualThreadsSupported;
   public static final boolean isLinux;
   public static final boolean isMac;
   public static final boolean isWindows;
   public static final String  EXE_EXT;
   public static final String  BAT_EXT;
   public static final String  LINE_SEPARATOR;
   public static final boolean isWin7;
   public static final boolean isWin8;
   public static final boolean isWin10;
   public static final boolean isWin11;
   public static final boolean isWin12;

   public static final String JCE_NOT_UNLIMITED  = "Unlimited cryptography strength is not enabled for the JRE/JDK";

   static
   {
      String _javaVersion = "?";
      String _javaName = "?";
      boolean _is64bit = false;
      String _osName = "";
      String _osVersion = "";

      try
      {
         _javaVersion = System.getProperty( "java.version" );
         _javaName = System.getProperty( "java.vm.name" );
         _is64bit = _javaName.contains( "64" ) || "64".equals( System.getProperty( "sun.arch.data.model" ) );
         _osName = System.getProperty( "os.name" );
         _osVersion = System.getProperty( "os.version" );
      }
      catch ( Throwable T )
      {
         System.err.println( "Failed getting system properties!" );
         T.printStackTrace( System.err );
      }

      javaName = _javaName;
      javaVersion = _javaVersion;
      is64bit = _is64bit;
      // isLinux means neither Windows nor Mac with '/' as file separator, so other Unix-like
      // systems count too.
      isWindows = _osName.contains( "Windows" );
      isMac = _osName.startsWith( "Mac OS" ) || _osName.toLowerCase().startsWith( "macos" );
      isLinux = !isWindows && !isMac && File.separatorChar == '/';
      EXE_EXT = isWindows ? ".exe" : "";
      BAT_EXT = isWindows ? ".bat" : "";

      String Property = null;
      // Falls back to "\n" when the property is absent; the value stays null only if reading it
      // throws.
      try { Property = System.getProperty( "line.separator", "\n" ); } catch ( Throwable T ) {}
      LINE_SEPARATOR = Property;

      int ver = 0;

      // Takes the digits before the first dot: "17.0.2" gives 17 and "21" gives 21. "1.8.0_61"
      // gives 1, and a dotless suffixed version fails to parse and leaves 0; both become 11 below.
      try
      {
         int dot = javaVersion.indexOf( '.' );
         ver = Integer.parseInt( dot > 0 ? javaVersion.substring( 0, dot ) : javaVersion );
      }
      catch ( Exception E )
      {
         System.err.println( "Java version \"" + javaVersion + "\" cannot be parsed, assuming Java 11" );
      }

      if ( ver <= 1 ) ver = 11;

      javaVer = ver;   // Java 8 -> 1.8.0_61

      boolean l_isWin7 = false;
      boolean l_isWin8 = false;
      boolean l_isWin10 = false;
      boolean l_isWin11 = false;
      boolean l_isWin12 = false;

      // The flags are cumulative thresholds, so a 10.0 system has isWin7, isWin8 and isWin10 all
      // true; an unparsable version leaves every flag false.
      if ( isWindows )
      {
         float ver_major = 0.0f;

         try
         {
            ver_major = Float.parseFloat( _osVersion );
            l_isWin7 = ver_major >= 6.1f;
            l_isWin8 = ver_major >= 6.2f;
            l_isWin10 = ver_major >= 10.0f;
            l_isWin11 = ver_major >= 11.0f;
            l_isWin12 = ver_major >= 12.0f;
         }
         catch ( Exception ignore ) {}

         // Only a 10.0 version is re-checked, using the build number printed by the ver command.
         if ( ver_major == 10.0f )
         {
            // Try running "cmd.exe /c ver" to get the real version (might return "[Version 10.0.22621.1028]" for Windows 11)
            String error = "Failed running 'cmd.exe /c ver' command = ";
            boolean report = true;

            try
            {
               Process process = new ProcessBuilder().command( "cmd.exe", "/c", "ver" ).start();
               String result;

               try ( InputStream is = process.getInputStream() )
               {
                  process.waitFor();
                  byte[] b = new byte[256];
                  int len = is.read( b );
                  result = new String( b, 0, len );

                  // Runs at most once; each break keeps the reported 10.0 values.
                  for(;;)
                  {
                     int p1 = result.indexOf( "[Version 10.0." );
                     if ( p1 <= 0 ) break;

                     // The build is the text after the 14-character "[Version 10.0." prefix up to
                     // the next dot: "[Version 10.0.22621.1028]" yields 22621.
                     int p2 = result.indexOf( '.', p1 + 14 );
                     if ( p2 <= 0 ) break;

                     float build = Float.parseFloat( result.substring( p1 + 14, p2 ) );

                     // a recognized build number is not reported
                     report = false;

                     // Server editions need a build above 20000, other editions at least 22000;
                     // below that the Windows 10 values stay.
                     if ( _osName.equals( "Windows Server 2019" ) )
                     {
                        // Windows Server 2022 reports itself as Windows Server 2019
                        if ( build > 20000 ) ver_major = 11.0f; else break;
                        _osName = "Windows Server 2022";
                     }
                     else
                     {
                        if ( build >= 22000 ) ver_major = 11.0f; else break;
                        _osName = "Windows 11";
                     }

                     l_isWin11 = true;
                     _osVersion = "11.0";

                     // With the closing bracket present, osName becomes for example "Windows 11
                     // [Version 10.0.22621.1028]".
                     if ( result.indexOf( ']' ) > 0 )
                     {
                        _osName += ' ' + result.substring( p1 ).trim();
                     }

                     break;
                  }
               }

               error += result;
            }
            catch ( Throwable t )
            {
               error += Utilities.getStackTrace( t );
               report = true;
            }

            // Output is printed only when no build number was recognized or the command failed.
            if ( report ) System.err.println( error );
         }
      }

      isWin7 = l_isWin7;
      isWin8 = l_isWin8;
      isWin10 = l_isWin10;
      isWin11 = l_isWin11;
      isWin12 = l_isWin12;
      osName = _osName;
      osVersion = _osVersion;

      String appversion = null;
      String appbuild = null;
      String webcompress = null;
      String proguard = null;
      LocalDateTime datetime = LocalDateTime.now();
      boolean developmentMode = true;
      boolean propertiesLoaded = true;

      URL conf = SystemConfig.class.getResource( "/META-INF/sysconf.properties" );

      if ( conf != null )
      {
         try ( InputStream is = conf.openStream() )
         {
            Properties props = new Properties();
            props.load( is );
            appversion = props.getProperty( "sysconf.version" );
            appbuild = props.getProperty( "sysconf.build" );
            webcompress = props.getProperty( "sysconf.web_compress" );
            proguard = props.getProperty( "sysconf.proguard" );

            // Any '$' in the four values turns on development mode and discards all four; a loaded
            // file without '$' turns development mode off even if the keys are absent.
            developmentMode = (appversion != null && appversion.indexOf( '$' ) >= 0) ||
                              (appbuild != null && appbuild.indexOf( '$' ) >= 0) ||
                              (webcompress != null && webcompress.indexOf( '$' ) >= 0) ||
                              (proguard != null && proguard.indexOf( '$' ) >= 0);

            if ( developmentMode )
            {
               appversion = appbuild = webcompress = proguard = null;
            }
            else
            {
               String staticDateTime = props.getProperty( "sysconf.timestamp" );

               try
               {
                  // "2023-11-06 11:20:19"
                  StringTokenizer tokens = new StringTokenizer( staticDateTime, "-: " );
                  // Fields split on '-', ':' and space are read as year, month, day, hour and
                  // minute, with seconds set to 0; on failure the build time stays the current
                  // time.
                  datetime = LocalDateTime.of( Integer.parseInt( tokens.nextToken() ), Integer.parseInt( tokens.nextToken() ), Integer.parseInt( tokens.nextToken() )
                                             , Integer.parseInt( tokens.nextToken() ), Integer.parseInt( tokens.nextToken() ), 0 );
               }
               catch ( Throwable e )
               {
                  ILog.SEVERE( SystemConfig.class, "\"/META-INF/sysconf.properties\" value sysconf.timestamp (\"" + staticDateTime + "\") error: " + e.getMessage() );
               }
            }
         }
         catch ( IOException e )
         {
            propertiesLoaded = false;
            ILog.SEVERE( SystemConfig.class, "Could not load \"/META-INF/sysconf.properties\": defaults to development version: " + e.getMessage() );
         }
      }
      else
      {
         propertiesLoaded = false;
         ILog.SEVERE( SystemConfig.class, "Could not find \"/META-INF/sysconf.properties\": defaults to development version" );
      }

      buildDateTime = datetime;
      isDevelopmentMode = developmentMode;
      isVirtualThreadsSupported = javaVer >= 19 && VirtualThreads.areVirtualThreadsSupported();
      ILog.INFO( SystemConfig.class, isVirtualThreadsSupported ? "IIZI is initialized for virtual threads: supported in this Java VM" : "IIZI is does not support virtual threads in this Java VM" );

      boolean assertions = false;

      // The assert throws only when assertions are enabled, so enabling assertions is what turns
      // on early-access mode.
      try
      {
         assert false;
      }
      catch ( java.lang.AssertionError ignore )
      {
         assertions = true;
      }

      isEarlyAccessEnabled = assertions;

      String sversion = "3.0.0";
      if ( appversion != null && appversion.indexOf( '$' ) < 0 ) sversion = appversion;
      VERSION = sversion;

      // A missing or unreadable file is already logged as severe, so the development warning is
      // added only when the file loaded.
      if ( isEarlyAccessEnabled || (isDevelopmentMode && propertiesLoaded) )
         ILog.WARNING( SystemConfig.class, "Running in " + (isEarlyAccessEnabled && isDevelopmentMode ? "Early Access and Development" : isEarlyAccessEnabled ? "Early Access" : "Development") + " mode" );

      long sbuild = 0L;

      // A null build, as in development mode or with no file, makes parseLong throw and takes the
      // fallback.
      try
      {
         sbuild = Long.parseLong( appbuild );
      }
      catch ( Exception e )
      {
         // year times 10000 plus month times 100 plus day packs the date into eight digits, giving
         // 99 followed by YYYYMMDD.
         LocalDateTime now = LocalDateTime.now();
         // fallback build number derived from today's date
         sbuild = 9900000000L + now.getYear() * 10000L + now.getMonthValue() * 100L + now.getDayOfMonth();
         if ( !isDevelopmentMode ) ILog.SEVERE( SystemConfig.class, "Failed parsing sysconf.build property in /META-INF/sysconf.properties, assuming build number " + sbuild );
      }

      BUILD = sbuild;
      VERSION_BUILD = sversion + '.' + Long.toString( sbuild );
      WEB_COMPRESS = "true".equals( webcompress );
      PROGUARD_PROCESSED = "true".equals( proguard );
      // Runs before GenerateKeystore.initialize and the URL handler installs, so its properties
      // are already set when those run.
      HAS_UNLIMITED_CRYPTO = enableUnlimitedCrypto();
      GenerateKeystore.initialize();
      XJarURLStreamHandlerFactory.installSupport();
      MemoryJarURLStreamHandlerFactory.installSupport();
   }

   private SystemConfig() {}

   /**
    * A maximum AES key length below 256 bits, such as 128, or an unknown algorithm counts as
    * restricted.
    */
   private static boolean isCryptoRestricted()
   {
      try
      {
         // Signify whether cryptographic functions have restrictions put on them.
         // This can be tested by looking for the maximum allowed AES key length.
         // If the maximum AES key length is 128 bits, restrictions apply.
         return Cipher.getMaxAllowedKeyLength( "AES/ECB/NoPadding" ) < 256;
      }
      catch ( NoSuchAlgorithmException e )
      {
         return true;
      }
   }

   /**
    * Sets TLS-related system properties and requests the unlimited policy, then checks the actual
    * key limit instead of trusting the request; failures are logged, and false is returned while
    * strong keys stay unavailable.
    */
   private static boolean enableUnlimitedCrypto()
   {
      try
      {
         System.setProperty( "jdk.tls.ephemeralDHKeySize", "2048" );
         System.setProperty( "jdk.tls.rejectClientInitiatedRenegotiation", "true" );
         System.setProperty( "jdk.tls.server.enableSessionTicketExtension", "false" );
         System.setProperty( "sun.security.ssl.allowUnsafeRenegotiation", "false" );
         System.setProperty( "jdk.tls.useExtendedMasterSecret", "true" );
         System.setProperty( "jdk.tls.allowLegacyResumption", "false" );
         System.setProperty( "jdk.tls.allowLegacyMasterSecret", "false" );
         Security.setProperty( "crypto.policy", "unlimited" );
      }
      catch ( Throwable e )
      {
         ILog.SEVERE( SystemConfig.class, "Failed to enable unlimited cryptography using Security.setProperty(\"crypto.policy\",\"unlimited\")", e );
      }

      boolean unlimited = false;

      try
      {
         unlimited = !isCryptoRestricted();
      }
      catch ( Throwable e )
      {
         ILog.SEVERE( SystemConfig.class, "Failed to enable unlimited cryptography", e );
      }

      // Unlimited cryptography strength is not enabled for the JRE/JDK
      if ( !unlimited ) ILog.WARNING( SystemConfig.class, JCE_NOT_UNLIMITED );

      return unlimited;
   }
}
