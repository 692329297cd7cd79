package com.galvedor.ws.engine;

import com.galvedor.prop.PropException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

/**
 * Represents the content of a Web Service request.
 */
public interface IRequestContent
{
   /** Accept header. */
   public static final String ACCEPT = "Accept";

   /** Accept-Charset header. */
   public static final String ACCEPT_CHARSET = "Accept-Charset";

   /** Accept-Encoding header. */
   public static final String ACCEPT_ENCODING = "Accept-Encoding";

   /** Content-Type header. */
   public static final String CONTENT_TYPE = "Content-Type";

   /** Content-Length header. */
   public static final String CONTENT_LENGTH = "Content-Length";

   /** X-HTTP-Method-Override header. */
   public static final String X_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";

   /**
    * Handles the request content before the connection is opened.
    * @param request the web service request
    * @param blocking true if the connection is to be opened
    * @throws PropException if the request content cannot be processed
    * @throws UnsupportedEncodingException if an exception occurs encoding data
    * @throws URISyntaxException if request uses invalid URI
    */
   public void onPreProcessRequest(RESTfulRequest request, boolean blocking) throws
      PropException, UnsupportedEncodingException, URISyntaxException;

   /**
    * Handles the request content after the connection has been opened and configured.
    * @param request the web service request
    * @param blocking true if the connection is to be opened
    * @throws PropException if the request content cannot be processed
    * @throws IOException if an I/O error occurs
    * @throws UnsupportedEncodingException if an exception occurs encoding data
    */
   public void onPostProcessRequest(RESTfulRequest request, boolean blocking) throws
      PropException, IOException, UnsupportedEncodingException;
}
