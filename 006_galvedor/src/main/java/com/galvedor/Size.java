/*
 * Holds a mutable width and height that are equal, and hash alike, when both numbers match.
 */
package com.galvedor;

/**
 * A size (width and height).
 */
public final class Size
{
   public int width;
   public int height;

   public Size( int width, int height )
   {
      this.width = width;
      this.height = height;
   }

   @Override
   public boolean equals( Object obj )
   {
      return obj instanceof Size s && s.width == width && s.height == height;
   }

   @Override
   public int hashCode()
   {
      // Width 2 and height 3 hash to 65; overflow wraps silently.
      return width * 31 + height;
   }

   @Override
   public String toString()
   {
      return "Size[width=" + width + ",height=" + height + ']';
   }
}
