package com.galvedor;

/**
 * A mutable rectangle: left x, top y, width cx and height cy.
 */
public final class Rect
{
   /** The empty rectangle: don't change it. */
   public static final Rect EMPTY = new Rect();

   public int x;
   public int y;
   public int cx;
   public int cy;

   public Rect()
   {
   }

   public Rect( int x, int y, int cx, int cy )
   {
      this.x = x;
      this.y = y;
      this.cx = cx;
      this.cy = cy;
   }

   public void clear()
   {
      // Must not be called on EMPTY, which is shared.
      x = y = cx = cy = 0;
   }

   public boolean isInside( Position p )
   {
      // Right and bottom edges are exclusive: x + cx is already outside.
      return p.x >= x && p.x < x + cx && p.y >= y && p.y < y + cy;
   }

   @Override
   public String toString()
   {
      return "Rect[x=" + x + ",y=" + y + ",cx=" + cx + ",cy=" + cy + ']';
   }
}
