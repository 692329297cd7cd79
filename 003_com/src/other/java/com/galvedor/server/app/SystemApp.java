/*
 * Loads the system application from a jar bundled on the class path, holds it entirely in memory
 * and exposes it through static state. loadApp reads the jar, builds and prepares an AppFactory
 * with a minimal loader, then caches the first module project root and the push VAPID public key.
 * getProperty and the getters depend on loadApp having run first. dispose clears the static fields
 * before disposing what they held.
 */
package com.galvedor.server.app;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.MemoryJarFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarInputStream;

/**
 * The system application used in support of iiziServer, loaded from the embedded <code>iiziSystem.jar</code>.
 * Currently this includes push notification support.
 */
public class SystemApp
{
  private static AppFactory systemFactory;
  private static ModuleProjectPropCnr moduleRoot;
  private static String publicVapidKey;

  public static void loadApp(final PropFactory propFactory, final PropMgr propMgr) throws PropException, IOException
  {
    // Looked up on the class path, so it is found only when the resource is packaged alongside
    // this class.
    final URL systemJarURL = SystemApp.class.getResource("/resources/iiziSystem.jar");
    if (systemJarURL == null)
      throw new IOException("System app not found");

    // A minimal loader: it supplies no executor and no plugins, and parses property files through
    // the given factory and manager.
    final IAppLoader loader = new IAppLoader()
    {
      @Override
      public ExecutorService getExecutorService()
      {
        return null;
      }

      @Override
      public PropMgr getPropertyManager()
      {
        return propMgr;
      }

      @Override
      public PropCnr loadFile(final String domain, final InputStream iStream) throws IOException, PropException
      {
        return propFactory.loadPropTree(propMgr, domain, iStream, true);
      }

      @Override
      public PropCnr loadFile(final File file) throws IOException, PropException
      {
        return propFactory.loadPropTree(propMgr, file, true);
      }

      @Override
      public List<IPluginDescriptor<?>> loadPlugins(final String pluginsPackageName) throws IOException
      {
        return null;
      }
    };

    final MemoryJarFile iiziSystem;
    // The second argument asks JarInputStream to verify signatures when they are present. The
    // stream is closed once the jar has been copied into memory.
    try (JarInputStream jis = new JarInputStream(systemJarURL.openStream(), true))
    {
      iiziSystem = MemoryJarFile.createJarFile(jis, -1L);
    }
    systemFactory = new AppFactory("iiziSystem", Collections.emptySet(), null, loader, iiziSystem, null);
    // No class loader is passed, and the library files collected into the set are discarded.
    systemFactory.prepare(null, new HashSet<>());
    // Only the first module project is used, so the archive must contain at least one.
    moduleRoot = systemFactory.getAppRoot().getModuleProjects()[0];
    final PushProps pushProps = moduleRoot.getPushProps();
    // publicVapidKey is set only when the module defines push properties.
    if (pushProps != null)
      publicVapidKey = pushProps.getPublicVAPIDKey();
  }

  public static <T extends GProp<?>> T getProperty(final String path, final Class<T> propClass)
  {
    final GProp<?> prop = moduleRoot.getPropFromPath(path);
    // Returns null for an unknown path. A property of another type throws ClassCastException.
    return prop != null ? propClass.cast(prop) : null;
  }

  public static AppFactory getAppFactory()
  {
    return systemFactory;
  }

  public static ModuleProjectPropCnr getModuleRoot()
  {
    return moduleRoot;
  }

  public static String getPublicVAPIDKey()
  {
    return publicVapidKey;
  }

  public static void dispose()
  {
    final AppFactory systemFactory = SystemApp.systemFactory;
    // Each field is cleared before its object is disposed, so the getters stop returning objects
    // that are being torn down.
    SystemApp.systemFactory = null;
    if (systemFactory != null)
      systemFactory.dispose();

    final ModuleProjectPropCnr moduleRoot = SystemApp.moduleRoot;
    SystemApp.moduleRoot = null;
    if (moduleRoot != null)
      moduleRoot.dispose();
  }
}
