package com.galvedor.ws.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The reply of a Web Service request.
 */
public class RESTfulReply
{
   private final RESTfulRequest request;
   private final HttpURLConnection connection;

   RESTfulReply(RESTfulRequest request, HttpURLConnection connection)
   {
      this.request = request;
      this.connection = connection;
   }

   /**
    * Connects, reads the reply and passes it to the first reply content
    * that handles its content type.
    * @param processors the list of reply contents accepted (the request sent
    * them in its "Accept" header)
    * @return the reply content that was selected to process the reply
    * @throws IOException if the reply cannot be read or its content type is not handled
    */
   public IReplyContent processReply(List<IReplyContent> processors) throws
      IOException
   {
      StringBuilder buf = new StringBuilder();
      // For HTTP error statuses getInputStream throws, so the reply header fields are added to the
      // message to show the status line.
      connection.connect();
      InputStream input;
      try
      {
         input = connection.getInputStream();
      }
      catch (IOException e)
      {
         String msg = e.getMessage();
         String httpReply = formatHTTPReply();
         if (!httpReply.isEmpty())
         {
            msg += "\n\n" + httpReply;
         }

         throw new IOException(msg, e);
      }

      // The request advertised "gzip,deflate", so the stream is unwrapped to match; any other
      // encoding is read as it is.
      String contentEnc = connection.getContentEncoding();
      if (contentEnc != null)
      {
         contentEnc = contentEnc.toLowerCase();
         if (contentEnc.contains("gzip"))
         {
            input = new GZIPInputStream(input);
         }
         else if (contentEnc.contains("deflate"))
         {
            input = new InflaterInputStream(input);
         }
      }
      
      String charsetEncoding = request.getReadEncoding();
      String contentType = connection.getContentType();
      if (contentType != null)
      {
         // get charset from response
         contentType = contentType.toLowerCase();
         // The charset parameter overrides the request's read encoding. For example 'text/html;
         // charset="utf-8"' gives utf-8 and 'text/plain; charset=iso-8859-1; format=flowed' gives
         // iso-8859-1. An unterminated quote gives an empty value, which keeps the read encoding.
         int i = contentType.indexOf("charset=");
         if (i >= 0)
         {
            String encoding = contentType.substring(i + 8);
            if (!encoding.isEmpty())
            {
               char ch = encoding.charAt(0);
               if (ch == '\'' || ch == '\"')
               {
                  int k = encoding.indexOf(ch, 1);
                  encoding = k > 0 ? encoding.substring(1, k) : "";
               }
               else
               {
                  int k = encoding.indexOf(' ');
                  if (k >= 0)
                  {
                     encoding = encoding.substring(0, k);
                  }

                  k = encoding.indexOf(';');
                  if (k >= 0)
                  {
                     encoding = encoding.substring(0, k);
                  }
               }

               if (!encoding.isEmpty())
               {
                  charsetEncoding = encoding;
               }
            }
         }

         // Parameters are stripped so processors compare a bare lower-case type, such as
         // "application/json".
         int k = contentType.indexOf(';');
         if (k >= 0)
         {
            contentType = contentType.substring(0, k).trim();
         }
         else
         {
            contentType = contentType.trim();
         }
      }
      else
      {
         // attempt to determine content type
         contentType = URLConnection.guessContentTypeFromStream(input);
      }

      try
      {
         boolean ignoreUnicodeBOM = request.getOutput().areUnicodeZeroWidthCharsIgnored();

         try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(input, charsetEncoding)))
         {
            if (contentType == null)
            {
               // The BufferedReader supports mark and reset, so peeking here leaves the data whole
               // for the processor.
               contentType = sniffContentType(fileReader);
            }

            // The first processor that handles the type wins, so list order matters. It is the
            // same list that built the "Accept" header.
            for (IReplyContent processor : processors)
            {
               if (processor.isHandled(contentType))
               {
                  buf.setLength(0);
                  int value;
                  while ((value = fileReader.read()) >= 0)
                  {
                     // U+FEFF is dropped anywhere in the data, not only at the start, and only
                     // when the output properties ask for it.
                     if (!ignoreUnicodeBOM || value != 0xfeff/*UnicodeBOM*/)
                     {
                        buf.append((char) value);
                     }
                  }

                  processor.readReply(this, buf.toString());
                  return processor;
               }
            }
         }
      }
      catch (IOException e)
      {
         String msg = "Web Service transaction failed";
         String responseMessage = connection.getResponseMessage();
         if (responseMessage != null)
         {
            msg += ": " + responseMessage;
         }

         throw new IOException(msg, e);
      }

      // Reached only when no processor handles the content type.
      throw new IOException("Unknown/unhandled content type in Web Service reply: " + contentType);
   }

   /**
    * Guesses the content type by peeking at the reply data when it could not
    * be determined otherwise.
    * @param fileReader reader used to peek at the reply data
    * @return content type of reply data
    * @throws IOException if error peeking at data
    */
   private String sniffContentType(BufferedReader fileReader) throws IOException
   {
      // The mark lets reset return to the first character. End of data (-1) gives "text/plain";
      // only a leading '{' gives JSON.
      fileReader.mark(10);
      
      // skip Unicode Zero Width No-Break Space
      int ch;
      do
      {
         ch = fileReader.read();
      } while (ch == 0xfeff/*UnicodeBOM*/);
      
      fileReader.reset();
      return ch == '{' ? "application/json" : "text/plain";
   }

   /**
    * Formats the HTTP reply header fields, one per line.
    * @return output text
    */
   public String formatHTTPReply()
   {
      StringBuilder buf = new StringBuilder();
      // Index 0 is the status line, whose key is null, so it is written without "key: ". The loop
      // stops at the first missing field.
      for (int index = 0;; index++)
      {
         String value = connection.getHeaderField(index);
         if (value == null)
         {
            break;
         }

         if (buf.length() > 0)
         {
            buf.append('\n');
         }

         String key = connection.getHeaderFieldKey(index);
         if (key != null)
         {
            buf.append(key).append(": ");
         }

         buf.append(value);
      }

      return buf.toString();
   }
}
