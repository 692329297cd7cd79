/*
 * Appends ints to an array that starts with 16 slots and doubles when full; toArray returns a copy
 * trimmed to the size.
 */
package com.galvedor;

import java.util.Arrays;

/**
 * A growable list of ints.
 */
public final class IntArrayList
{
   private int[] values = new int[ 16 ];
   private int size;

   public void add( int value )
   {
      if ( size == values.length )
         values = Arrays.copyOf( values, size * 2 );
      values[ size++ ] = value;
   }

   public int[] toArray()
   {
      return Arrays.copyOf( values, size );
   }
}
