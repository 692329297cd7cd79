package com.galvedor.ws.engine;

import com.galvedor.IWebServiceEngine;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.PropException;
import com.galvedor.ws.api.IRESTfulRequestProcessor;
import com.galvedor.ws.prop.Method;
import com.galvedor.ws.prop.OutputProps;
import com.galvedor.ws.prop.RESTfulInputProps;
import com.galvedor.ws.prop.WebServiceProp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains information used to make a Web service call.
 */
public class RESTfulRequest
{
   private final IAppSessionGyro appSessionGyro;
   private final WebServiceProp webServiceProp;
   private final IWebServiceEngine engine;
   private final RESTfulInputProps input;
   private final OutputProps output;
   private String uri;
   private int readTimeout;
   private Method method;
   private Method overrideMethod;
   private String writeEncoding;
   private String readEncoding;
   private Proxy proxy;
   /**
    * Headers are collected here and copied to the connection only when blocking. Processors may
    * edit them through getHTTPRequestProperties until then.
    */
   private final HashMap<String,String> httpRequestProperties = new HashMap<String, String>();
   private URLConnection urlConnection;

   /**
    * Creates a new instance, initializing all the read/write options to
    * their defaults, then calling an optional processing (i.e. input)
    * implementation.
    * @param appSessionGyro the instance of the interface that controls the application session
    * @param webServiceProp the Web service property
    * @param contentRequest the request content handler
    * @param replyContents the reply contents accepted, sent in the "Accept" header
    * @param blocking true to open and configure the connection; false to only
    * check the URI syntax
    * @throws IOException if an I/O error occurs
    * @throws PropException if the engine is missing, the URI is invalid or the input processor fails
    * @throws URISyntaxException if URI syntax is invalid
    */
   public RESTfulRequest(
      IAppSessionGyro appSessionGyro, WebServiceProp webServiceProp, IRequestContent contentRequest,
      List<IReplyContent> replyContents, boolean blocking) throws
      IOException, PropException, URISyntaxException
   {
      // The global engine must be set before any request is built.
      engine = WebServiceEngineInstance.getInstance();
      if (engine == null)
      {
         throw new PropException(webServiceProp, "Missing Web Service Engine");
      }

      this.appSessionGyro = appSessionGyro;
      this.webServiceProp = webServiceProp;
      input = (RESTfulInputProps) webServiceProp.getInput();
      output = webServiceProp.getOutput();
      uri = input.getURI();
      if (uri == null || uri.isEmpty())
      {
         throw new PropException(input, "Invalid URI: '" + uri + '\'');
      }

      readTimeout = input.getReadTimeout();
      method = input.getMethod();
      overrideMethod = input.getOverrideMethod();
      writeEncoding = input.getEncoding();
      readEncoding = output.getEncoding();
      // "gzip,deflate" must match the decoding done in RESTfulReply.processReply.
      httpRequestProperties.put(IRequestContent.ACCEPT_CHARSET, readEncoding);
      httpRequestProperties.put(IRequestContent.ACCEPT_ENCODING, "gzip,deflate");
      httpRequestProperties.put("Connection", "close");

      // the accepted content types, set before a request body is written
      StringBuilder accept = new StringBuilder();
      // Joined in list order, for example "text/plain,text/html"; with an empty list no "Accept"
      // header is sent.
      for (IReplyContent replyContent : replyContents)
      {
         if (accept.length() > 0)
         {
            accept.append(',');
         }

         accept.append(replyContent.getAcceptedContent());
      }

      if (accept.length() > 0)
      {
         httpRequestProperties.put(IRequestContent.ACCEPT, accept.toString());
      }

      // get the input provider and call the event
      IRESTfulRequestProcessor inputProvider = input.getInputProvider();
      // Order matters: the provider's pre event, then the content's pre-processing, then the
      // provider's post event. All three may still change the URI, method, encodings, headers or
      // proxy before the URL is built.
      if (inputProvider != null)
      {
         try
         {
            inputProvider.onWebServiceRequest(this);
         }
         catch (IOException | PropException ex)
         {
            // Any failure of the provider, even an unchecked one, is reported as a PropException
            // tied to its class reference.
            throw new PropException(input.getClassReference(), "Exception in Web Service input processor", ex);
         }
         catch (Throwable th)
         {
            throw new PropException(input.getClassReference(), "Web Service input processor failure", th);
         }
      }

      contentRequest.onPreProcessRequest(this, blocking);

      // after the request content is processed, call the post event
      if (inputProvider != null)
      {
         try
         {
            inputProvider.onPostWebServiceRequest(this);
         }
         catch (IOException | PropException ex)
         {
            throw new PropException(input.getClassReference(), "Exception in Web Service input processor", ex);
         }
         catch (Throwable th)
         {
            throw new PropException(input.getClassReference(), "Web Service input processor failure", th);
         }
      }

      URL url;

      try
      {
         // The URL is built only after all events, so a URI set by a processor or by
         // reformatParameterizedURIPath is the one used.
         url = new URL(this.uri);
      }
      catch (MalformedURLException ex)
      {
         throw new PropException(input, "Invalid URI: '" + this.uri + '\'', ex);
      }

      if (blocking)
      {
         // The engine picks the proxy only when none was set; setURI clears it so the new URI gets
         // its own.
         if (proxy == null)
         {
            proxy = engine.getProxy(url);
         }

         urlConnection = url.openConnection(proxy);
         if (urlConnection instanceof HttpURLConnection)
         {
            // configure HTTP
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            // The override method is not applied here; only the primary method is set on the
            // connection.
            httpConnection.setRequestMethod(this.method.name());
            engine.configureProxy(httpConnection);
         }

         // Request properties are set before onPostProcessRequest, which may write the body. They
         // cannot be added once the connection is connected.
         urlConnection.setDoInput(true);
         urlConnection.setReadTimeout(readTimeout);

         // apply the HTTP request properties
         for (Map.Entry<String,String> entry : httpRequestProperties.entrySet())
         {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
         }

         contentRequest.onPostProcessRequest(this, blocking);
      }
      else
      {
         // check URI syntax
         url.toURI();
      }
   }
   
   /**
    * Creates the Web service reply of this request.
    * @return the reply
    * @throws IOException if the connection is not an HTTP or HTTPS connection
    */
   public RESTfulReply createReply() throws IOException
   {
      // This also covers the non-blocking case, where urlConnection is null.
      if (urlConnection instanceof HttpURLConnection)
      {
         return new RESTfulReply(this, (HttpURLConnection) urlConnection);
      }
      
      throw new IOException("URLConnection is not an HTTP or HTTPS instance");
   }
   
   /**
    * @return the instance of the interface that controls the application session
    */
   public IAppSessionGyro getAppSessionGyro()
   {
      return appSessionGyro;
   }

   /**
    * @return the Web Service property
    */
   public WebServiceProp WebServiceProp()
   {
      return webServiceProp;
   }

   /**
    * @return the Web Service engine
    */
   public IWebServiceEngine getEngine()
   {
      return engine;
   }

   /**
    * @return the input properties
    */
   public RESTfulInputProps getInput()
   {
      return input;
   }

   /**
    * @return the output properties
    */
   public OutputProps getOutput()
   {
      return output;
   }

   /**
    * @return the read timeout in milliseconds
    */
   public int getReadTimeout()
   {
      return readTimeout;
   }

   /**
    * @param readTimeout the read timeout in milliseconds
    */
   public void setReadTimeout(int readTimeout)
   {
      this.readTimeout = readTimeout;
   }

   /**
    * @return the HTTP method
    */
   public Method getMethod()
   {
      return method;
   }

   /**
    * @param method the HTTP method
    */
   public void setMethod(Method method)
   {
      if (method == null)
      {
         throw new NullPointerException("method == null");
      }

      this.method = method;
   }

   /**
    * @return the method to override the HTTP request method set by
    * {@link #setMethod(Method method)}
    */
   public Method getOverrideMethod()
   {
      return overrideMethod;
   }

   /**
    * @param overrideMethod the method to override the HTTP request method set
    * by {@link #setMethod(Method method)}
    */
   public void setOverrideMethod(Method overrideMethod)
   {
      this.overrideMethod = overrideMethod;
   }

   /**
    * @return the write character set encoding
    */
   public String getWriteEncoding()
   {
      return writeEncoding;
   }

   /**
    * @param writeEncoding the write character set encoding
    */
   public void setWriteEncoding(String writeEncoding) throws
      UnsupportedEncodingException
   {
      if (writeEncoding == null)
      {
         throw new NullPointerException("writeEncoding == null");
      }

      // Encoding a sample string checks that the charset name is supported; on failure the field
      // keeps its old value.
      writeEncoding.getBytes(writeEncoding);
      this.writeEncoding = writeEncoding;
   }

   /**
    * @return the read character set encoding
    */
   public String getReadEncoding()
   {
      return readEncoding;
   }

   /**
    * @param readEncoding the read character set encoding
    */
   public void setReadEncoding(String readEncoding) throws
      UnsupportedEncodingException
   {
      if (readEncoding == null)
      {
         throw new NullPointerException("readEncoding == null");
      }

      // Same check as for the write encoding; a bad name throws before anything is stored.
      readEncoding.getBytes(readEncoding);
      this.readEncoding = readEncoding;
   }

   /**
    * @return the URI
    */
   public String getURI()
   {
      return uri;
   }

   /**
    * @param uri the URI
    */
   public void setURI(String uri)
   {
      if (uri == null)
      {
         throw new NullPointerException("uri == null");
      }

      this.uri = uri;
      // The proxy is cleared so the constructor asks the engine again for the new URI.
      proxy = null;
   }

   /**
    * @return the connection proxy instance
    */
   public Proxy getProxy()
   {
      return proxy;
   }

   /**
    * @param proxy the connection proxy instance
    */
   public void setProxy(Proxy proxy)
   {
      if (proxy == null)
      {
         throw new NullPointerException("proxy == null");
      }

      this.proxy = proxy;
   }

   /**
    * @return the HTTP request properties
    */
   public Map<String,String> getHTTPRequestProperties()
   {
      // Returns the live map, not a copy; changes only matter before the connection is configured.
      return httpRequestProperties;
   }

   /**
    * @return the HTTP URL connection, or null if this is not an instance
    */
   public HttpURLConnection getHTTPURLConnection()
   {
      return urlConnection instanceof HttpURLConnection ? (HttpURLConnection) urlConnection : null;
   }
   
   /**
    * Reformats the URI path by replacing curly bracket enclosed parameter names
    * whose values will be unconditionally URL encoded.
    * @param params the parameter values by name
    * @throws URISyntaxException if URI syntax is invalid
    * @throws UnsupportedEncodingException if an exception occurs encoding data
    */
   public void reformatParameterizedURIPath(Map<String,String> params) throws
      URISyntaxException, UnsupportedEncodingException
   {
      // The values are URL encoded with the read encoding, not the write encoding.
      uri = reformatParameterizedURIPath(uri, params, readEncoding);
   }

   /**
    * Reformats the URI path by replacing curly bracket enclosed parameter names
    * whose values will be unconditionally URL encoded.
    * @param uri the URI to reformat
    * @param params the parameter values by name
    * @param readEncoding the encoding used to URL encode the values
    * @return the reformatted URI
    * @throws URISyntaxException if URI syntax is invalid
    * @throws UnsupportedEncodingException if an exception occurs encoding data
    */
   public static String reformatParameterizedURIPath(String uri,
      Map<String,String> params, String readEncoding) throws
      URISyntaxException, UnsupportedEncodingException
   {
      // Example: "/items/{id}" with id = "a b" becomes "/items/a%20b", and "{{x}" becomes the
      // literal "{x}". A lone '}' is left as it is.
      int pos = uri.indexOf('{');
      while (pos >= 0)
      {
         // a double curly bracket ("{{") becomes a single one
         int curly1 = pos + 1;
         if (curly1 < uri.length() && uri.charAt(curly1) == '{')
         {
            // After collapsing, curly1 indexes the character following the kept '{', so the search
            // skips past it.
            uri = uri.substring(0, pos) + uri.substring(curly1);

            // skip to next starting bracket
            pos = uri.indexOf('{', curly1);
            continue;
         }

         int curly2 = uri.indexOf('}', curly1);
         if (curly2 < 0)
         {
            // An unclosed, empty or unknown parameter name fails the whole URI, quoting the rest
            // of it from the '{'.
            throw new URISyntaxException(uri,
               "Ending curly bracket not found in URI after position " + pos +
               ": " + uri.substring(pos));
         }

         String paramName = uri.substring(curly1, curly2);
         if (paramName.isEmpty())
         {
            throw new URISyntaxException(uri,
               "Curly bracket enclosed parameter name is empty at position " +
               pos + ": " + uri.substring(pos));
         }

         String paramValue = params.get(paramName);
         if (paramValue == null)
         {
            throw new URISyntaxException(uri,
               "URI parameter name \"" + paramName + "\" not found at position " + pos + ": " + uri.substring(pos));
         }

         // URLEncoder uses form encoding, where a space becomes '+'. A literal '+' is already %2B,
         // so only spaces turn into %20, as a path needs.
         String replacementValue = URLEncoder.encode(paramValue, readEncoding).replace("+", "%20");
         uri = uri.substring(0, pos) + replacementValue +
            uri.substring(curly2 + 1);
         // The search resumes after the inserted value, so the value is never scanned for
         // parameters.
         pos = uri.indexOf('{', pos + replacementValue.length());
      }

      return uri;
   }
}
