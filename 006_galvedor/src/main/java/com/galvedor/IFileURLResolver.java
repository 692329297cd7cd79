package com.galvedor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Resolves a URL, such as the code source of a class, to the local file it stands for.
 * The default handles "file:" URLs and "jar:" URLs of a local jar file; an implementation
 * overrides it for other kinds of URL (e.g. bundle URLs of a plug-in container).
 */
public interface IFileURLResolver
{
   default File getFile( URL url ) throws FileNotFoundException
   {
      switch ( url.getProtocol() )
      {
         case "jar":
            // jar:file:/dir/name.jar!/entry: the jar file itself
            String spec = url.getPath();
            // For "jar:file:/dir/a.jar!/x" the path is "file:/dir/a.jar!/x". Cutting at "!/"
            // leaves "file:/dir/a.jar", which the "file" case resolves.
            int index = spec.indexOf( "!/" );
            try
            {
               return getFile( URI.create( index < 0 ? spec : spec.substring( 0, index ) ).toURL() );
            }
            catch ( IllegalArgumentException | MalformedURLException ex )
            {
               throw new FileNotFoundException( "URL " + url + " does not name a jar file" );
            }
         case "file":
            try
            {
               return new File( url.toURI() );
            }
            catch ( URISyntaxException | IllegalArgumentException ex )
            {
               // A URL that is not a valid URI, such as one with unescaped spaces, falls back to
               // its raw path, and escapes stay undecoded.
               return new File( url.getPath() );
            }
         default:
            throw new FileNotFoundException( "URL " + url + " is not a local file" );
      }
   }
}
