package com.galvedor;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in the RFC 1123 format of HTTP headers, e.g. <code>Tue, 3 Jun 2008 11:05:30 GMT</code>.
 */
public final class RFCDate
{
   private RFCDate()
   {
   }

   public static String getCurrentUTC( Date date )
   {
      // Always formatted at offset zero, which RFC_1123_DATE_TIME prints as GMT.
      return DateTimeFormatter.RFC_1123_DATE_TIME.format( date.toInstant().atOffset( ZoneOffset.UTC ) );
   }
}
