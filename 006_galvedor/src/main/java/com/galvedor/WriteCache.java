/*
 * Assigns small integer indices to string keys and moves each used key to the end of an
 * insertion-ordered map, so the first entry is always the least recently used. Send transactions
 * register with grab and deregister with release2. Index reuse happens only while exactly one
 * transaction holds the cache; otherwise the map grows past maxCount and is trimmed back when the
 * last transaction leaves. The grabbers map also serves as the lock for the entries.
 */
package com.galvedor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

public final class WriteCache
{
   public WriteCache()
   {
      this( 700, 7, 80 );
   }

   /**
    * Clamps minSize to 7..64, maxSize to minSize + 1..256 and maxCount to 10..8192: (5, 100, 50)
    * becomes maxCount 10, minSize 64, maxSize 65.
    */
   public WriteCache( int maxCount, int minSize, int maxSize )
   {
      minSize = Math.max( Math.min( minSize, 64 ), 7 );
      maxSize = Math.max( Math.min( maxSize, 256 ), minSize + 1 );

      if ( maxCount < 10 )
      {
         ILog.SEVERE( getClass(), "Write cache maxCount < 10: constructor should not have been called", new Exception( "Constructor stack trace" ) );
         maxCount = 10;
      }
      else
      {
         maxCount = Math.max( Math.min( maxCount, 0x2000 ), 10 );
      }

      this.entries = new LinkedHashMap<>( maxCount );
      this.maxCount = maxCount;
      this.minSize = minSize;
      this.maxSize = maxSize;
   }

   /**
    * Weak keys let a transaction that is never released drop out once garbage collected.
    */
   private final WeakHashMap<SendTransaction,Boolean> grabbers = new WeakHashMap<>( 8 );
   private final LinkedHashMap<String,CacheEntry> entries;
   private final int maxCount;
   private final int minSize;
   private final int maxSize;
   private       int currentCount;

   void grab( SendTransaction trans )
   {
      synchronized( grabbers )
      {
         grabbers.put( trans, Boolean.TRUE );
      }

      if ( grabbers.size() > 5 ) System.err.println( "====> SendTransaction grabs " + grabbers.size() );
   }

   /**
    * With maxCount 10 and 12 entries indexed 0..11, the last release removes those indexed 10 and
    * 11 and resets currentCount to 10.
    */
   void release2( SendTransaction trans )
   {
      synchronized( grabbers )
      {
         if ( grabbers.remove( trans ) == null ) ILog.SEVERE( getClass(), "SendTransaction called WriteCache.release(sendTrans), but did not previous grab write cache", new Exception("release(sendTrans) stack trace") );

         if ( grabbers.isEmpty() )
         {
            int count = entries.size();

            if ( count > maxCount )
            {
               // drop entries whose index lies beyond the maximum count
               for ( Iterator<CacheEntry> iter = entries.values().iterator(); count > maxCount; )
               {
                  CacheEntry entry = iter.next();
                  if ( entry.index < maxCount ) continue;
                  iter.remove();
                  --count;
               }

               currentCount = count;
            }
         }
      }
   }

   boolean isSizeInRange( int length )
   {
      return length >= minSize && length <= maxSize;
   }

   boolean contains( String key )
   {
      return entries.get( key ) != null;
   }

   /**
    * A known key keeps its index. A new key takes the oldest entry's index when one holder owns
    * the cache and the count has reached both maxCount and the high-water mark currentCount;
    * otherwise it gets the next index, possibly beyond maxCount.
    */
   int getOrAssignIndex( String key )
   {
      CacheEntry entry;

      synchronized( grabbers )
      {
         // if already in, take the entry out so it goes to the end
         entry = entries.remove( key );

         if ( entry == null )
         {
            entry = new CacheEntry();
            entry.key = key;
            int count = entries.size();

            if ( grabbers.size() == 1 && count >= Math.max( maxCount, currentCount ) )
            {
               // remove the first one in
               Iterator<CacheEntry> iter = entries.values().iterator();
               CacheEntry rm = iter.next();
               iter.remove();
               entry.index = rm.index;
            }
            else
            {
               entry.index = count++;
               if ( count > currentCount ) currentCount = count;
            }
         }

         // move the entry to the end of the map
         entries.put( key, entry );
      }

      return entry.index;
   }

   /**
    * Lists entries from least to most recently used, each after prefix, with its index and key.
    */
   public String dumpCache( String prefix )
   {
      StringBuilder sb = new StringBuilder( "WriteCache: maximum count = ");

      synchronized( grabbers )
      {
         sb.append( maxCount ).append( ", cache count = ").append( entries.size() );
         int maxdigits = Integer.toString( maxCount ).length(), n = maxdigits - 1;
         String padding = " ";

         for ( ; n-- > 0; ) padding += " ";

         int idx = 0;

         for ( CacheEntry e: entries.values() )
         {
            String s = Integer.toString( idx++ );
            sb.append( prefix ).append( '[' ).append( padding.substring( 0, maxdigits - s.length() ) ).append( "]: " ).append( e.index ).append( " = \"" ).append( e.key ).append( '"' );
         }
      }

      return sb.toString();
   }
}
