package com.galvedor;

/**
 * Where a build tool prints its output.
 */
public interface IPrintAdapter
{
   /** Prints to the standard output. */
   IPrintAdapter DEFAULT = new IPrintAdapter()
   {
      @Override
      public void println( String s )
      {
         // Reads System.out on each call, so a later System.setOut redirects this output as well.
         System.out.println( s );
      }

      @Override
      public void print( String s )
      {
         System.out.print( s );
      }

      @Override
      public void println()
      {
         System.out.println();
      }
   };

   void println( String s );

   void print( String s );

   void println();
}
