package com.galvedor;

import java.util.function.Consumer;

/**
 * The mode the code runs in: the designer (app builder tools), the production server or the development server.
 */
public enum RunMode
{
   DESIGNER,
   SERVER,
   SERVER_DEVELOPMENT;

   /**
    * Null until set, so every mode check is false before a mode is set.
    */
   private static volatile RunMode runMode;
   private static volatile Consumer<Runnable> designerPoster;
   private static volatile IWebServiceEngine webServiceConfigurator;

   public static void setRunMode( RunMode mode )
   {
      runMode = mode;
   }

   /** Sets the run mode with the executor of runnables posted in the designer. */
   public static void setRunMode( RunMode mode, Consumer<Runnable> poster )
   {
      // The poster is written before the volatile mode, so a thread that sees DESIGNER also sees
      // the poster.
      designerPoster = poster;
      runMode = mode;
   }

   /** A load balancing node runs as a production server unless a server mode is already set. */
   public static void setLoadBalancingServerMode()
   {
      if ( !isAnyServerRunMode() )
         runMode = SERVER;
   }

   public static void designerPost( Runnable runnable )
   {
      Consumer<Runnable> poster = designerPoster;
      // Posting works only after setRunMode was given a poster.
      if ( poster == null )
         throw new IllegalStateException( "No designer poster set" );
      poster.accept( runnable );
   }

   public static boolean isDesignerRunMode()
   {
      return runMode == DESIGNER;
   }

   public static boolean isServerRunMode()
   {
      return runMode == SERVER;
   }

   public static boolean isServerRunDevelopmentMode()
   {
      return runMode == SERVER_DEVELOPMENT;
   }

   public static boolean isAnyServerRunMode()
   {
      // Also false while no mode is set.
      return runMode == SERVER || runMode == SERVER_DEVELOPMENT;
   }

   /** The extends framework may change containers only in the designer and the development server. */
   public static boolean isExtendsAllowedRunMode()
   {
      return runMode == DESIGNER || runMode == SERVER_DEVELOPMENT;
   }

   public static IWebServiceEngine getWebServiceConfigurator()
   {
      return webServiceConfigurator;
   }

   public static void setWebServiceConfigurator( IWebServiceEngine configurator )
   {
      webServiceConfigurator = configurator;
   }
}
