package com.galvedor.ws.engine;

import java.io.IOException;

/**
 * Represents the content of a Web Service reply.
 */
public interface IReplyContent
{
   /**
    * @return the accepted content type, sent in the "Accept" request header
    */
   public String getAcceptedContent();

   /**
    * Determines if the content type is handled by this instance.
    * @param type the lower-case content type
    * @return true if accepted content is handled
    */
   public boolean isHandled(String type);

   /**
    * Saves data after the content type has been accepted
    * (via {@link #isHandled}).
    * @param response the reply from the server
    * @param data the complete content data read from the server
    * @throws IOException if data cannot be read/understood
    */
   public void readReply(RESTfulReply response, String data) throws IOException;

   /**
    * @return true if reply data can be formatted.
    */
   public boolean canFormat();

   /**
    * Describes the reply type.
    * @return the description of this reply data (e.g. "Plain text").
    */
   public String getDescription();

   /**
    * Formats the HTTP reply header fields.
    * @return output text
    */
   public String formatHTTPReply();

   /**
    * Returns the raw contents of the reply.
    * @param includeHTTPReply an argument that indicates data returned by this
    * method should also include the text corresponding to what is returned by
    * {@link #formatHTTPReply}
    * @return the raw reply
    */
   public String getRawOutput(boolean includeHTTPReply);
}
