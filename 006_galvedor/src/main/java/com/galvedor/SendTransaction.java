package com.galvedor;

import java.util.Arrays;

/**
 * A transaction being written, read back on the other side by {@link ReadTransaction}.
 * <p>
 * Encodings: byte = 1 byte; boolean = 1 byte (0/1); UShort = 2 bytes big-endian; Long = 4 bytes big-endian (an int);
 * Long64 = 8 bytes big-endian; Unsigned = 7 bits per byte, low group first, high bit set while more follow;
 * Signed = Unsigned of the zig-zag value; String = Unsigned header h then:
 * h&amp;3 = 0: plain string of h&gt;&gt;2 chars; h&amp;3 = 1: string put in the write cache at index h&gt;&gt;2, followed by
 * Unsigned char count and its chars; h&amp;3 = 2: string of the write cache at index h&gt;&gt;2. A char takes 1, 2 or 3 bytes
 * (UTF-8 layout, each UTF-16 unit on its own). An appended transaction is Unsigned size followed by its bytes.
 * <p>
 * A packet ({@link #getData(int)}) is: flags byte (0x80 = compressed, set only by DataPacket.compress), Unsigned size
 * of the leading unframed part, the UShort serial if one is given, the own bytes and the appended transactions.
 */
public final class SendTransaction
{
   private final WriteCache cache;
   private byte[] data = new byte[64];
   private int size;
   /**
    * -1 until the first transaction is appended; then the size of the own bytes, which form the
    * leading part.
    */
   private int ownSize = -1;
   private boolean released;

   public SendTransaction()
   {
      this( null );
   }

   /**
    * @param cache write cache of the connection, or null to write every string in full
    */
   public SendTransaction( WriteCache cache )
   {
      this.cache = cache;
      // The cache is grabbed for this transaction and let go in release, which both getData
      // methods call.
      if ( cache != null ) cache.grab( this );
   }

   private void ensure( int count )
   {
      // Grows by at least doubling, e.g. 64 to 128, or straight to size + count when that is
      // larger.
      if ( size + count > data.length ) data = Arrays.copyOf( data, Math.max( data.length * 2, size + count ) );
   }

   public void appendByte( int value )
   {
      ensure( 1 );
      data[size++] = (byte) value;
   }

   public void appendBoolean( boolean value )
   {
      appendByte( value ? 1 : 0 );
   }

   public void appendUShort( int value )
   {
      ensure( 2 );
      data[size++] = (byte) ( value >> 8 );
      data[size++] = (byte) value;
   }

   /**
    * Appends a 4 byte int.
    * @return the position of the value, for {@link #setLong(int, int)}
    */
   public int appendLong( int value )
   {
      int position = size;
      ensure( 4 );
      // The space is counted into size before setLong so its bounds check passes.
      size += 4;
      setLong( value, position );
      return position;
   }

   /**
    * Overwrites the 4 byte int at position (returned by {@link #appendLong(int)}).
    */
   public void setLong( int value, int position )
   {
      if ( position < 0 || position + 4 > size ) throw new IndexOutOfBoundsException( "position " + position + ", size " + size );
      data[position] = (byte) ( value >> 24 );
      data[position + 1] = (byte) ( value >> 16 );
      data[position + 2] = (byte) ( value >> 8 );
      data[position + 3] = (byte) value;
   }

   public void appendLong64( long value )
   {
      ensure( 8 );
      for ( int shift = 56; shift >= 0; shift -= 8 ) data[size++] = (byte) ( value >> shift );
   }

   public void appendUnsigned( int value )
   {
      // An int takes at most 5 varint bytes, as 5 × 7 ≥ 32.
      ensure( 5 );
      while ( ( value & ~0x7F ) != 0 )
      {
         data[size++] = (byte) ( ( value & 0x7F ) | 0x80 );
         // Unsigned shift, so negative values end after 5 bytes instead of looping forever.
         value >>>= 7;
      }
      data[size++] = (byte) value;
   }

   public void appendSigned( int value )
   {
      // Zig-zag keeps small negatives short, e.g. -1 becomes 1 and 1 becomes 2.
      appendUnsigned( ( value << 1 ) ^ ( value >> 31 ) );
   }

   public void appendString( String string )
   {
      // Null is written as the empty string; the reader can't tell them apart.
      if ( string == null ) string = "";
      int length = string.length();

      if ( cache != null && cache.isSizeInRange( length ) )
      {
         // Known strings go as their index only (form 2); new ones as form 1 with their chars, so
         // the reader can cache them.
         boolean known = cache.contains( string );
         int index = cache.getOrAssignIndex( string );
         if ( known )
         {
            appendUnsigned( ( index << 2 ) | 2 );
            return;
         }
         appendUnsigned( ( index << 2 ) | 1 );
         appendUnsigned( length );
      }
      else
      {
         // Plain form 0 keeps the length in the header, e.g. length 5 gives header 20.
         appendUnsigned( length << 2 );
      }

      // At most 3 bytes per char, so the loop below never needs to grow the array.
      ensure( length * 3 );
      for ( int i = 0; i < length; i++ )
      {
         char c = string.charAt( i );
         // Surrogates are written one unit at a time as 3 bytes each, the way readString reads
         // them.
         if ( c < 0x80 )
         {
            data[size++] = (byte) c;
         }
         else if ( c < 0x800 )
         {
            data[size++] = (byte) ( 0xC0 | ( c >> 6 ) );
            data[size++] = (byte) ( 0x80 | ( c & 0x3F ) );
         }
         else
         {
            data[size++] = (byte) ( 0xE0 | ( c >> 12 ) );
            data[size++] = (byte) ( 0x80 | ( ( c >> 6 ) & 0x3F ) );
            data[size++] = (byte) ( 0x80 | ( c & 0x3F ) );
         }
      }
   }

   /** Appends the bytes as they are. */
   public void append( byte[] bytes )
   {
      ensure( bytes.length );
      System.arraycopy( bytes, 0, data, size, bytes.length );
      size += bytes.length;
   }

   /**
    * Appends a whole transaction (size, then its bytes), read back with {@link ReadTransaction#readTransaction()}.
    * Nothing but further transactions may be appended after it.
    */
   public void append( SendTransaction transaction )
   {
      // Marks where the own bytes end; getData(int) ends the leading part there.
      if ( ownSize < 0 ) ownSize = size;
      int length = transaction.size;
      appendUnsigned( length );
      ensure( length );
      System.arraycopy( transaction.data, 0, data, size, length );
      size += length;
   }

   /** Size of the bytes written so far (positions returned by {@link #appendLong(int)} count from 0). */
   public int getTotalSendSize()
   {
      return size;
   }

   /**
    * The transaction in its appended form (size, then its bytes); {@link #append(byte[])} of it is read back with
    * {@link ReadTransaction#readTransaction()}.
    */
   public byte[] getData()
   {
      // A SendTransaction without cache, used only as a byte buffer.
      SendTransaction framed = new SendTransaction();
      framed.appendUnsigned( size );
      framed.ensure( size );
      System.arraycopy( data, 0, framed.data, framed.size, size );
      framed.size += size;
      // Lets go of the cache; release runs only once, even when getData is called again.
      release();
      return Arrays.copyOf( framed.data, framed.size );
   }

   /**
    * The packet to send, read back with {@link ReadTransaction#from(byte[], java.util.HashMap)}.
    * @param serial transaction serial written first (read with readUShort), none if negative
    */
   public byte[] getData( int serial )
   {
      // The leading part is the serial, if any, plus the own bytes, e.g. serial 5 and 10 own bytes
      // give 12.
      int leading = ( serial >= 0 ? 2 : 0 ) + ( ownSize < 0 ? size : ownSize );
      SendTransaction packet = new SendTransaction();
      // 9 covers the flags byte, up to 5 varint bytes and 2 serial bytes, with one to spare.
      packet.ensure( size + 9 );
      // Flags 0 marks the packet as uncompressed.
      packet.appendByte( 0 );
      packet.appendUnsigned( leading );
      if ( serial >= 0 ) packet.appendUShort( serial );
      System.arraycopy( data, 0, packet.data, packet.size, size );
      packet.size += size;
      release();
      return Arrays.copyOf( packet.data, packet.size );
   }

   private void release()
   {
      synchronized ( this )
      {
         // The flag makes sure the cache is let go only once; release2 runs outside the lock.
         if ( cache == null || released ) return;
         released = true;
      }
      cache.release2( this );
   }
}
