/*
 * A mutable pair of ints compared by value. Because equals and hashCode read the public fields,
 * changing a Position that is a hash key breaks lookups.
 */
package com.galvedor;

/**
 * A mutable position (column x, row y).
 */
public final class Position
{
   public int x;
   public int y;

   public Position( int x, int y )
   {
      this.x = x;
      this.y = y;
   }

   public Position( Position other )
   {
      this( other.x, other.y );
   }

   @Override
   public boolean equals( Object obj )
   {
      return obj instanceof Position p && p.x == x && p.y == y;
   }

   @Override
   public int hashCode()
   {
      // E.g. (1,2) hashes to 33, the same as (0,33).
      return x * 31 + y;
   }

   @Override
   public String toString()
   {
      return "Position[x=" + x + ",y=" + y + ']';
   }
}
