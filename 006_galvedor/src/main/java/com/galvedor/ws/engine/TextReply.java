package com.galvedor.ws.engine;

/**
 * The plain or HTML text reply content.
 */
public class TextReply implements IReplyContent
{
   private final boolean plainText;
   private String type;
   private String data;
   private RESTfulReply reply;

   /**
    * Creates text content.
    * @param plainText true if reply is plain text; or else reply is HTML
    */
   public TextReply(boolean plainText)
   {
      this.plainText = plainText;
   }

   /**
    * @return the accepted content type
    */
   @Override
   public String getAcceptedContent()
   {
      return plainText ? "text/plain" : "text/html";
   }

   /**
    * Determines if the accepted content type is handled by this instance.
    * @param type the lower-case content type
    * @return true if accepted content is handled
    */
   @Override
   public boolean isHandled(String type)
   {
      boolean isHandled;
      
      if (plainText)
      {
         // Plain text accepts any "text/" type except XML and HTML, for example "text/csv"; those
         // two are left for other processors.
         isHandled = type.startsWith("text/")  && !(type.equals("text/xml") || type.equals("text/html"));
      }
      else
      {
         isHandled = type.equals("text/html");
      }

      if (isHandled)
      {
         // isHandled records the matched type as a side effect. RESTfulReply stops at the first
         // match, so the stored type is the reply's.
         this.type = type;
      }

      return isHandled;
   }

   /**
    * @return the content type
    */
   public String getType()
   {
      return type;
   }

   /**
    * Saves the reply and its data.
    * @param reply the reply from the server
    * @param data the complete content data read from the server
    */
   @Override
   public void readReply(RESTfulReply reply, String data)
   {
      this.reply = reply;
      this.data = data;
   }

   /**
    * @return the reply data
    */
   public String getReplyData()
   {
      return data;
   }

   /**
    * @return false
    */
   @Override
   public boolean canFormat()
   {
      return false;
   }

   /**
    * @return the description of this reply data
    */
   @Override
   public String getDescription()
   {
      return plainText ? "Plain text" : "HTML text";
   }

   /**
    * Formats the HTTP reply header fields.
    * @return output text
    */
   @Override
   public String formatHTTPReply()
   {
      // Valid only after readReply; before that, reply is null.
      return reply.formatHTTPReply();
   }

   /**
    * @param includeHTTPReply ignored
    * @return returns original content as raw text output
    */
   @Override
   public String getRawOutput(boolean includeHTTPReply)
   {
      // The HTTP header text is never included, whatever the argument.
      return data;
   }
}
