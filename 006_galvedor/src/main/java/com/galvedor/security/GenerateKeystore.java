package com.galvedor.security;

import com.galvedor.ILog;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

/**
 * Key store generation support: checks at start-up that the JDK offers what generating and reading the
 * server's PKCS#12 key stores needs.
 */
public final class GenerateKeystore
{
   private static volatile boolean initialized;

   private GenerateKeystore()
   {
   }

   public static void initialize()
   {
      // Returns at once after a successful check; after a failure, each call checks again.
      if ( initialized )
         return;
      try
      {
         // Each getInstance throws if the algorithm is missing; the first missing one is logged
         // and the method returns normally.
         KeyStore.getInstance( "PKCS12" );
         KeyPairGenerator.getInstance( "RSA" );
         KeyPairGenerator.getInstance( "EC" );
         initialized = true;
      }
      catch ( GeneralSecurityException ex )
      {
         ILog.SEVERE( GenerateKeystore.class, "Key store support is missing in this Java VM", ex );
      }
   }
}
