package com.galvedor;

/**
 * Thrown when a looked-up item does not exist.
 */
public class NotFoundException extends Exception
{
   /**
    * A fixed serial version keeps serialized instances readable across builds.
    */
   private static final long serialVersionUID = 1L;

   public NotFoundException( String message )
   {
      super( message );
   }
}
