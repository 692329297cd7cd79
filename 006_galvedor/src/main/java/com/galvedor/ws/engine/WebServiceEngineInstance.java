/*
 * Keeps one shared engine in a static field; getInstance returns null until setInstance stores
 * one, and later sets are refused.
 */
package com.galvedor.ws.engine;

import com.galvedor.IWebServiceEngine;

/**
 * A global instance of the Web Services Engine.
 *
 */
public class WebServiceEngineInstance
{
   private static IWebServiceEngine engine;

   public synchronized static void setInstance(IWebServiceEngine engine)
   {
      // Storing null leaves the slot empty, so a later call can still set an engine.
      if (WebServiceEngineInstance.engine != null)
      {
         throw new java.lang.IllegalStateException("Engine already set");
      }

      WebServiceEngineInstance.engine = engine;
   }

   public static IWebServiceEngine getInstance()
   {
      return engine;
   }
}
