package com.galvedor.server.app;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.MemoryJarFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarInputStream;

/***
 * Management of the iiziSystem application.
 *
 */
public class SystemApp
{
   //==================================================================================================================
   // Private static data
   //==================================================================================================================

   /***
    * Factory
    */
   private static AppFactory appFactory;

   /***
    * Root loaded property file
    */
   private static ModuleProjectPropCnr moduleRoot;

   /***
    * Public VAPID key for push service
    */
   private static String publicVAPIDKey;

   //==================================================================================================================
   // Public static methods
   //==================================================================================================================

   /***
    * Load the system application from the iiziSystem.jar project file resource in
    * the iizi framework.  This is not configurable by the caller.
    *
    * @param propertyFactory property factory used to load property trees
    * @param propertyManager property manager
    *
    * @throws PropException on property parse error
    * @throws IOException on I/O error
    */
   public static void loadApp(PropFactory propertyFactory, PropMgr propertyManager)
      throws PropException, IOException
   {
      // Resolved from the classpath root, so the jar must be packaged with the framework classes.
      URL url = SystemApp.class.getResource("/resources/iiziSystem.jar");
      if (url == null)
         throw new IOException("System app not found");

      // Minimal loader with no plugins and no executor. Property streams and files go through the
      // given factory and manager.
      IAppLoader appLoader = new IAppLoader()
      {
         @Override
         public List<IPluginDescriptor<?>> loadPlugins(String appName)
            throws IOException
         {
            return null;
         }

         @Override
         public PropMgr getPropertyManager()
         {
            return propertyManager;
         }

         @Override
         public ExecutorService getExecutorService()
         {
            return null;
         }

         @Override
         public PropCnr loadFile(String appName, InputStream in)
            throws IOException, PropException
         {
            return propertyFactory.loadPropTree(propertyManager, appName, in, true);
         }

         @Override
         public PropCnr loadFile(File file)
            throws IOException, PropException
         {
            return propertyFactory.loadPropTree(propertyManager, file, true);
         }
      };

      MemoryJarFile jf;
      // The true flag asks JarInputStream to verify signatures where present. The stream is closed
      // once the jar is held in memory.
      try(JarInputStream jis = new JarInputStream(url.openStream(), true))
      {
         jf = MemoryJarFile.createJarFile(jis, -1L);
      }

      // Built with no environment and no owning AppDefinition.
      appFactory = new AppFactory("iiziSystem", null, appLoader, jf, null);
      // Null class loader and a throwaway file set: the system app has no hot deploy, so nothing
      // collected here is watched.
      appFactory.prepare(null, new HashSet<File>());

      // The first Module project is the system Module
      moduleRoot = appFactory.getAppRoot().getModuleProjects()[0];
      // The key is read once at load and cached. getPublicVAPIDKey never rereads it.
      publicVAPIDKey = moduleRoot.getPushProps().getPublicVAPIDKey();
   }

   /***
    * Returns a property from the system App.
    *
    * @param path path within iiziSystem.jar where .properties property file is found.
    * @param cls property class required
    *
    * @return property requested, or null if does not exist
    */
   @SuppressWarnings("unchecked")
   public static <T extends GProp<?>> T getProperty(String path, Class<T> cls)
   {
      // Requires loadApp to have run. moduleRoot is null before that and after dispose.
      GProp p = moduleRoot.getPropFromPath(path);
      // A missing path gives null. A property of another type makes cls.cast throw
      // ClassCastException.
      return (p != null)?  (T)cls.cast(p) : null;
   }

   /***
    * Return the factory for the system app.
    *
    * @return loaded system application factory.  Null if not loaded.
    */
   public static AppFactory getAppFactory()
   {
      return appFactory;
   }

   /***
    * Returns the ModuleProjectPropCnr for the system Module.  This can be used
    * to access declared resources.
    *
    * @return Module project property container for iiziSystem.jar.  Null if not loaded.
    */
   public static ModuleProjectPropCnr getModuleRoot()
   {
      return moduleRoot;
   }

   /***
    * Get the public VAPID key for push messaging.
    *
    * @return public VAPID key.  Null if not defined.
    */
   public static String getPublicVAPIDKey()
   {
      return publicVAPIDKey;
   }

   /***
    * Dispose of any data loaded for the system app.
    */
   public static void dispose()
   {
      // Fields are cleared before disposal, so the getters return null from this point on.
      final AppFactory af = appFactory;
      appFactory = null;
      if (af != null)
         af.dispose();
      final ModuleProjectPropCnr mp = moduleRoot;
      moduleRoot = null;
      if (mp != null)
         mp.dispose();
   }
}
