package com.galvedor;

import java.io.File;

/**
 * Tells the web server that a request for a file or URI may be served from another (compressed) file.
 */
public interface IWebServerCompression
{
   /** Serves requests for the URI from the real file. */
   void addFileRedirection( String uri, File realFile );

   /** Serves requests for the file from its compressed copy (e.g. x.js from x.js.gz). */
   void addFileRedirection( File file, File compressedFile );
}
