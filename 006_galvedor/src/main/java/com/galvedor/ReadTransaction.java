/*
 * Decodes primitives and strings from a byte array by moving one cursor between start and end.
 * from() checks the header and finds the leading part; readTransaction() then hands out child
 * readers over sub-ranges. Each child has its own cursor but shares the array and the string
 * cache. Since strings can be stored into or fetched from that cache, they must be read in the
 * order they were written.
 */
package com.galvedor;

import java.util.HashMap;

/**
 * Reads a transaction written by {@link SendTransaction} (see there for the encodings). Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
public final class ReadTransaction
{
   private final byte[] data;
   private final int start;
   private final int end;
   private final int leadingEnd;
   private final HashMap<Integer,String> cache;
   private int position;

   private ReadTransaction( byte[] data, int start, int position, int end, int leadingEnd, HashMap<Integer,String> cache )
   {
      this.data = data;
      this.start = start;
      this.position = position;
      this.end = end;
      this.leadingEnd = leadingEnd;
      this.cache = cache;
   }

   /**
    * Reads a packet made by {@link SendTransaction#getData(int)} (uncompressed).
    * @param cache strings of the write cache of the sending side, kept for the whole connection
    */
   public static ReadTransaction from( byte[] data, HashMap<Integer,String> cache )
   {
      // A set top bit in the first byte marks a compressed packet, which this reader does not
      // decode.
      if ( data.length == 0 || ( data[0] & 0x80 ) != 0 ) throw new IllegalArgumentException( "Not an uncompressed transaction packet" );
      // A temporary reader, placed after the flag byte, used only to decode the varint length of
      // the leading part.
      ReadTransaction trans = new ReadTransaction( data, 0, 1, data.length, 1, cache );
      int leading = trans.readUnsigned();
      int leadingEnd = trans.position + leading;
      // A five-byte varint can set the sign bit, so leading may be negative.
      if ( leading < 0 || leadingEnd > data.length ) throw new ArrayIndexOutOfBoundsException( "Invalid transaction packet header" );
      return new ReadTransaction( data, 0, trans.position, data.length, leadingEnd, cache );
   }

   private int take( int count )
   {
      int at = position;
      // Checked against this reader's own end, so a child never reads into a sibling's range;
      // offsets in the message are relative to start.
      if ( count < 0 || at + count > end ) throw new ArrayIndexOutOfBoundsException( "Read of " + count + " bytes at " + ( at - start ) + " beyond transaction size " + ( end - start ) );
      position = at + count;
      return at;
   }

   /** The next byte (0-255), not consumed. */
   public int getByte()
   {
      if ( position >= end ) throw new ArrayIndexOutOfBoundsException( "No more data in transaction" );
      return data[position] & 0xFF;
   }

   public int readByte()
   {
      return data[take( 1 )] & 0xFF;
   }

   public boolean readBoolean()
   {
      return readByte() != 0;
   }

   public int readUShort()
   {
      int at = take( 2 );
      return ( ( data[at] & 0xFF ) << 8 ) | ( data[at + 1] & 0xFF );
   }

   public int readShort()
   {
      return (short) readUShort();
   }

   public int readLong()
   {
      int at = take( 4 );
      // Four bytes, big-endian: e.g. 00 00 01 02 gives 258.
      return ( ( data[at] & 0xFF ) << 24 ) | ( ( data[at + 1] & 0xFF ) << 16 ) | ( ( data[at + 2] & 0xFF ) << 8 ) | ( data[at + 3] & 0xFF );
   }

   public long readLong64()
   {
      int at = take( 8 );
      long value = 0;
      for ( int i = 0; i < 8; i++ ) value = ( value << 8 ) | ( data[at + i] & 0xFF );
      return value;
   }

   public int readUnsigned()
   {
      int value = 0;
      // Little-endian base 128: each byte adds 7 bits, and a set high bit means more bytes follow.
      // E.g. AC 02 gives 0x2C + (2 << 7) = 300. Bits past 32 are dropped, but their bytes are
      // still consumed.
      for ( int shift = 0; ; shift += 7 )
      {
         int b = readByte();
         if ( shift < 32 ) value |= ( b & 0x7F ) << shift;
         if ( ( b & 0x80 ) == 0 ) return value;
      }
   }

   public int readSigned()
   {
      int value = readUnsigned();
      // Zig-zag decoding: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2.
      return ( value >>> 1 ) ^ -( value & 1 );
   }

   public String readString()
   {
      int header = readUnsigned();
      int index = header >>> 2;
      int length;

      // The low two bits choose the form, and the rest is a length or cache index. 0 means an
      // inline length, 1 means a length follows and the text is stored at index, 2 means a cache
      // reference, and 3 is rejected. E.g. header 21 = 5<<2|1 stores the text at index 5.
      switch ( header & 3 )
      {
         case 0:
            length = index;
            break;
         case 1:
            length = readUnsigned();
            break;
         case 2:
         {
            String string = cache == null ? null : cache.get( index );
            if ( string == null ) throw new IllegalStateException( "String cache index " + index + " is not defined" );
            return string;
         }
         default:
            throw new IllegalStateException( "Invalid string header " + header );
      }

      char[] chars = new char[length];
      for ( int i = 0; i < length; i++ )
      {
         int c = readByte();
         // A lead byte from 0xE0 takes two continuation bytes and one from 0xC0 takes one; e.g. C3
         // A9 gives 0xE9.
         if ( c >= 0xE0 ) c = ( ( c & 0x0F ) << 12 ) | ( ( readByte() & 0x3F ) << 6 ) | ( readByte() & 0x3F );
         else if ( c >= 0xC0 ) c = ( ( c & 0x1F ) << 6 ) | ( readByte() & 0x3F );
         chars[i] = (char) c;
      }
      String string = new String( chars );

      // The entry is stored only after the text is read, so a later form-2 header with this index
      // returns it.
      if ( ( header & 3 ) == 1 )
      {
         if ( cache == null ) throw new IllegalStateException( "Cached string received without a string cache" );
         cache.put( index, string );
      }
      return string;
   }

   public byte[] readBytes( int count )
   {
      byte[] bytes = new byte[count];
      System.arraycopy( data, take( count ), bytes, 0, count );
      return bytes;
   }

   public void skipBytes( int count )
   {
      take( count );
   }

   /**
    * Reads the next transaction: at the start of a packet its leading (unframed) part, then each transaction appended
    * with {@link SendTransaction#append(SendTransaction)} or as {@link SendTransaction#getData()} bytes.
    * @return null when no data remains
    */
   public ReadTransaction readTransaction()
   {
      if ( position >= end ) return null;

      int from, to;
      // The leading part has no length prefix and is returned whole once; every later transaction
      // is length-prefixed.
      if ( position < leadingEnd )
      {
         from = position;
         to = leadingEnd;
         position = to;
      }
      else
      {
         int length = readUnsigned();
         from = take( length );
         to = position;
      }
      // The child's leadingEnd equals its start, so its own readTransaction calls always expect
      // length prefixes.
      return new ReadTransaction( data, from, from, to, from, cache );
   }

   public int getRemainingReadSize()
   {
      return end - position;
   }

   public int getTotalReadSize()
   {
      return end - start;
   }
}
