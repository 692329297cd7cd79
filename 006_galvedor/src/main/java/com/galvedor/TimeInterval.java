package com.galvedor;

/**
 * An interval of time [start, end) in milliseconds since the epoch, e.g. a period when user login is prohibited.
 */
public final class TimeInterval
{
   public static final TimeInterval[] NO_INTERVALS = {};

   private final long start;
   private final long end;

   public TimeInterval( long start, long end )
   {
      // An end equal to the start is allowed and gives an empty interval.
      if ( end < start )
         throw new IllegalArgumentException( "Interval end before start" );
      this.start = start;
      this.end = end;
   }

   public boolean isIncluded( long time )
   {
      // The end is exclusive, so back-to-back intervals share no instant.
      return time >= start && time < end;
   }

   @Override
   public String toString()
   {
      return "TimeInterval[" + Utilities.formatDate( start ) + " - " + Utilities.formatDate( end ) + ']';
   }
}
