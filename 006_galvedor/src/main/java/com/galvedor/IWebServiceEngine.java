package com.galvedor;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Network settings for outgoing web-service calls (the server's proxy configuration).
 */
public interface IWebServiceEngine
{
   Proxy getProxy( URL url );

   /**
    * Call before the connection is opened; its settings cannot change after it connects.
    */
   void configureProxy( HttpURLConnection connection );
}
