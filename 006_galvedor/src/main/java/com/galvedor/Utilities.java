package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * Common helpers: encodings, formatting, files.
 */
public final class Utilities
{
   public static final Charset UTF8 = StandardCharsets.UTF_8;

   /** Locale-sensitive comparison of strings (for sorting names shown to users). */
   public static final Collator COLLATOR = Collator.getInstance();

   /**
    * One shared instance; SecureRandom is thread-safe.
    */
   private static final SecureRandom SECURE_RANDOM = new SecureRandom();
   private static final String DATE_FORMAT = "yyyy-MM-dd  HH:mm:ss";
   private static final String URI_COMPONENT_SAFE = "-_.!~*'()";

   private Utilities()
   {
   }

   public static SecureRandom getSecureRandom()
   {
      return SECURE_RANDOM;
   }

   // ---- bytes and text

   public static byte[] asByteArray( ByteBuffer buffer )
   {
      byte[] bytes = new byte[ buffer.remaining() ];
      // Reads from a duplicate, so the caller's buffer position is left unchanged.
      buffer.duplicate().get( bytes );
      return bytes;
   }

   /** Bytes of a string of ISO 8859-1 characters (protocol names and such). */
   public static byte[] getBytes( String string )
   {
      // Each char becomes one byte; chars above 0xFF can't be mapped and are replaced.
      return string.getBytes( StandardCharsets.ISO_8859_1 );
   }

   public static String createString( byte[] bytes )
   {
      // Each byte becomes the char of the same value, so this reverses getBytes for chars 0 to
      // 255.
      return new String( bytes, StandardCharsets.ISO_8859_1 );
   }

   public static String encodeBase64( byte[] bytes )
   {
      return Base64.getEncoder().encodeToString( bytes );
   }

   public static byte[] decodeBase64( String string )
   {
      // Throws IllegalArgumentException on invalid Base64.
      return Base64.getDecoder().decode( string );
   }

   public static String toHex( byte[] bytes )
   {
      return HexFormat.of().formatHex( bytes );
   }

   public static String toHex( byte[] bytes, int offset, int length )
   {
      return HexFormat.of().formatHex( bytes, offset, offset + length );
   }

   public static byte[] fromHex( String hex )
   {
      // Needs an even number of hex digits, else it throws.
      return HexFormat.of().parseHex( hex );
   }

   /** The value as unsigned hexadecimal, zero-padded to at least the given number of digits. */
   public static String toUnsignedHex( int value, int digits )
   {
      // Negative values show as two's complement, e.g. -1 gives ffffffff; longer hex is never cut.
      String hex = Integer.toHexString( value );
      return hex.length() >= digits ? hex : "0".repeat( digits - hex.length() ) + hex;
   }

   public static String getStackTrace( Throwable thrown )
   {
      StringWriter sw = new StringWriter();
      thrown.printStackTrace( new PrintWriter( sw ) );
      return sw.toString();
   }

   /** Removes the double quotes around an argument, e.g. <code>"C:\My Files"</code>. */
   public static String unquotedStringWithSpaces( String string )
   {
      // Only a matching pair at both ends is removed; a lone quote stays.
      if ( string.length() >= 2 && string.charAt( 0 ) == '"' && string.charAt( string.length() - 1 ) == '"' )
         return string.substring( 1, string.length() - 1 );
      return string;
   }

   // ---- URIs

   /** Encodes like JavaScript's encodeURIComponent: all but letters, digits and <code>-_.!~*'()</code>, as UTF-8. */
   public static String encodeURIComponent( String string )
   {
      return encode( string, URI_COMPONENT_SAFE );
   }

   /** Encodes a path for a URL: as {@link #encodeURIComponent(String)} but keeps the slashes. */
   public static String encodeAnyPath( String path )
   {
      return encode( path, URI_COMPONENT_SAFE + '/' );
   }

   private static String encode( String string, String safe )
   {
      StringBuilder sb = new StringBuilder( string.length() + 16 );
      // Works on UTF-8 bytes, so a non-ASCII char gives one escape per byte, e.g. é gives %C3%A9.
      for ( byte b : string.getBytes( UTF8 ) )
      {
         char c = (char) ( b & 0xFF );
         // The c < 0x80 test keeps the letter check to ASCII; bytes 0x80 to 0xFF would otherwise
         // pass as Latin-1 letters.
         if ( c < 0x80 && ( Character.isLetterOrDigit( c ) || safe.indexOf( c ) >= 0 ) )
            sb.append( c );
         else
            sb.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) )
                  .append( Character.toUpperCase( Character.forDigit( c & 0xF, 16 ) ) );
      }
      return sb.toString();
   }

   /** Decodes the <code>%XX</code> escapes of a URI path as UTF-8; a '+' stays a '+'. Malformed escapes are kept as they are. */
   public static String decodeSpecialURIChars( String uri )
   {
      // Without escapes the string is returned as is, with no copying.
      if ( uri.indexOf( '%' ) < 0 )
         return uri;
      ByteArrayOutputStream out = new ByteArrayOutputStream( uri.length() );
      for ( int i = 0; i < uri.length(); ++i )
      {
         char c = uri.charAt( i );
         int hi, lo;
         // An escape needs two hex digits after the %; a trailing % or %X is kept as text.
         if ( c == '%' && i + 2 < uri.length() && ( hi = Character.digit( uri.charAt( i + 1 ), 16 ) ) >= 0
               && ( lo = Character.digit( uri.charAt( i + 2 ), 16 ) ) >= 0 )
         {
            // Bytes are collected and decoded together, so escapes of one multi-byte char form one
            // char.
            out.write( ( hi << 4 ) | lo );
            i += 2;
         }
         else
            out.writeBytes( String.valueOf( c ).getBytes( UTF8 ) );
      }
      return out.toString( UTF8 );
   }

   // ---- formatting

   public static String formatCurrentDate()
   {
      return formatDate( System.currentTimeMillis() );
   }

   /** Formats as <code>yyyy-MM-dd  HH:mm:ss</code> (two spaces between date and time). */
   public static String formatDate( long time )
   {
      // SimpleDateFormat is not thread-safe, so each call makes its own; the time zone is the JVM
      // default.
      return new SimpleDateFormat( DATE_FORMAT ).format( new Date( time ) );
   }

   public static String formatDate( Date date )
   {
      return date == null ? "-" : new SimpleDateFormat( DATE_FORMAT ).format( date );
   }

   /** Formats a duration in milliseconds, e.g. "2 hours, 5 minutes and 3.250 seconds". */
   public static String formatEnglishDuration( long millis )
   {
      if ( millis < 0 )
         return "-" + formatEnglishDuration( -millis );
      long days = millis / 86_400_000L;
      long hours = millis / 3_600_000L % 24;
      long minutes = millis / 60_000L % 60;
      // Seconds and milliseconds together, always below one minute.
      long ms = millis % 60_000L;
      StringBuilder sb = new StringBuilder();
      appendUnit( sb, days, "day" );
      appendUnit( sb, hours, "hour" );
      appendUnit( sb, minutes, "minute" );
      // Seconds show when nonzero, or alone for a zero duration: 0 gives "0 seconds".
      if ( ms > 0 || sb.length() == 0 )
      {
         if ( sb.length() > 0 )
            sb.append( " and " );
         // E.g. 3250 ms gives "3.250 seconds" and 2000 gives "2 seconds"; only exactly 1000 ms is
         // singular.
         sb.append( ms % 1000 == 0 ? String.valueOf( ms / 1000 ) : String.format( "%d.%03d", ms / 1000, ms % 1000 ) )
               .append( ms == 1000 ? " second" : " seconds" );
      }
      return sb.toString();
   }

   private static void appendUnit( StringBuilder sb, long count, String unit )
   {
      if ( count == 0 )
         return;
      if ( sb.length() > 0 )
         sb.append( ", " );
      // E.g. 1 gives "1 day", 2 gives "2 days".
      sb.append( count ).append( ' ' ).append( unit ).append( count == 1 ? "" : "s" );
   }

   /** Formats a duration in nanoseconds: below one millisecond in microseconds, else as {@link #formatEnglishDuration(long)}. */
   public static String formatEnglishNanoDuration( long nanos )
   {
      if ( Math.abs( nanos ) < 1_000_000L )
         return String.format( "%.3f ms", nanos / 1e6 );
      return formatEnglishDuration( nanos / 1_000_000L );
   }

   /** Formats a duration in nanoseconds as seconds with milliseconds, e.g. "12.345 s". */
   public static String formatDurationNanos( long nanos )
   {
      return formatDurationMillis( nanos / 1_000_000L );
   }

   /** Formats a duration in milliseconds as seconds with milliseconds, e.g. "12.345 s". */
   public static String formatDurationMillis( long millis )
   {
      // E.g. 12345 gives "12.345 s" and -1500 gives "-1.500 s".
      return String.format( "%d.%03d s", millis / 1000, Math.abs( millis % 1000 ) );
   }

   /** A byte count in English units, e.g. "512 bytes", "1.5 KB", "3.2 MB". */
   public static String getEnglishSize( long size )
   {
      // Below 1024 the count stays in bytes, with 1 singular.
      if ( size < 1024 )
         return size + ( size == 1 ? " byte" : " bytes" );
      String[] units = { "KB", "MB", "GB", "TB", "PB" };
      double value = size;
      int unit = -1;
      // Divides by 1024 per unit and stops at PB, e.g. 1536 gives "1.5 KB".
      while ( value >= 1024 && unit < units.length - 1 )
      {
         value /= 1024;
         ++unit;
      }
      return String.format( "%.1f %s", value, units[ unit ] );
   }

   public static void fullGC()
   {
      // System.gc() is only a request, so it is made several times.
      for ( int i = 0; i < 3; ++i )
         System.gc();
   }

   // ---- files

   /** The canonical file, or the absolute file when the canonical path can't be had. */
   public static File getCanonicalFile( File file )
   {
      try
      {
         return file.getCanonicalFile();
      }
      catch ( IOException ex )
      {
         // Falls back to the absolute path when the canonical path can't be resolved.
         return file.getAbsoluteFile();
      }
   }

   public static File getCanonicalFile( String path )
   {
      return getCanonicalFile( new File( path ) );
   }

   public static byte[] readAllBytes( URL url ) throws IOException
   {
      try ( InputStream in = url.openStream() )
      {
         return in.readAllBytes();
      }
   }

   /**
    * Renames a file by adding its last-modified time stamp to its name (before the extension), e.g. log.txt to
    * log_2024-01-31_12.00.00.txt, and returns the new path.
    */
   public static Path renameFileWithTimestamp( File file ) throws IOException
   {
      String name = file.getName();
      int dot = name.lastIndexOf( '.' );
      String stamp = new SimpleDateFormat( "yyyy-MM-dd_HH.mm.ss" ).format( new Date( file.lastModified() ) );
      // dot > 0, so a name starting with a dot, such as .profile, keeps its whole name as the
      // base.
      String base = dot > 0 ? name.substring( 0, dot ) : name;
      String ext = dot > 0 ? name.substring( dot ) : "";
      File target = new File( file.getParentFile(), base + '_' + stamp + ext );
      // When the stamped name is taken, numbers from 2 on are added, e.g.
      // log_2024-01-31_12.00.00_2.txt.
      for ( int i = 2; target.exists(); ++i )
         target = new File( file.getParentFile(), base + '_' + stamp + '_' + i + ext );
      return Files.move( file.toPath(), target.toPath() );
   }

   /**
    * Deletes a directory with all its content. When failures is null the first failure is thrown, else each file
    * that can't be deleted is put in it with its error and the deletion goes on.
    */
   public static void deleteDirectoryRecursive( Path directory, Map<? super File,? super IOException> failures ) throws IOException
   {
      if ( !Files.exists( directory ) )
         return;
      try ( Stream<Path> paths = Files.walk( directory ) )
      {
         // Reverse order deletes children before their directory.
         for ( Path path : (Iterable<Path>) paths.sorted( Comparator.reverseOrder() )::iterator )
         {
            try
            {
               Files.delete( path );
            }
            catch ( IOException ex )
            {
               // Without a map the first failure stops the deletion; with one, a directory whose
               // child failed fails too.
               if ( failures == null )
                  throw ex;
               failures.put( path.toFile(), ex );
            }
         }
      }
   }

   public static void copyDirectoryRecursively( File source, File target, boolean preserveLastModified ) throws IOException
   {
      copyDirectoryRecursively( source, target, preserveLastModified, true );
   }

   /** Copies a directory tree; existing files in the target are replaced only when overwrite is set. */
   public static void copyDirectoryRecursively( File source, File target, boolean preserveLastModified, boolean overwrite ) throws IOException
   {
      Path from = source.toPath();
      Path to = target.toPath();
      try ( Stream<Path> paths = Files.walk( from ) )
      {
         for ( Path path : (Iterable<Path>) paths::iterator )
         {
            // Resolving the relative path as a string lets source and target sit on different file
            // systems.
            Path dest = to.resolve( from.relativize( path ).toString() );
            // Files.walk visits a directory before its content, so target directories exist before
            // their files are copied.
            if ( Files.isDirectory( path ) )
               Files.createDirectories( dest );
            else if ( overwrite || !Files.exists( dest ) )
            {
               if ( preserveLastModified )
                  Files.copy( path, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES );
               else
                  Files.copy( path, dest, StandardCopyOption.REPLACE_EXISTING );
            }
         }
      }
   }

   /** Writes file.gz beside the file, unless one at least as new is there already. */
   public static void createOrUpdateGzip( File file ) throws IOException
   {
      File gzip = new File( file.getPath() + ".gz" );
      if ( gzip.exists() && gzip.lastModified() >= file.lastModified() )
         return;
      try ( InputStream in = new FileInputStream( file );
            GZIPOutputStream out = new GZIPOutputStream( new FileOutputStream( gzip ) ) )
      {
         in.transferTo( out );
      }
   }
}
