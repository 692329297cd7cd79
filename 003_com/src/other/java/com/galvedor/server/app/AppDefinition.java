/*
 * Holds one application definition, built from a database app archive, a single path, or a list of
 * module project directories, and owns the AppFactory currently serving it. createFactory builds
 * and prepares a factory and registers the files it reads with a HotDeploy watcher.
 * loadApplication installs the first factory and registers the app with the server. reload builds
 * a replacement outside the lock, swaps factory and watcher under the lock, then disposes the old
 * factory. Listeners are told of each reload and of disposal; the lock guards the factory and
 * hotDeploy fields that reload and disposeHotDeploy replace.
 */
package com.galvedor.server.app;

import com.galvedor.AutoLock;
import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.urn.URNResourceType;
import com.galvedor.util.IJarFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class supports the running of an application definition based on a directory or <code>iiziApp</code> archive.
 * All loading and initialization of a definition is performed by an AppFactory instance.  Whenever an application needs
 * to be loaded or reloaded for whatever reason, a new AppFactory is initialized and loaded for the application
 * definition.
 */
public class AppDefinition
{
  /**
   * Null for archive and path definitions, which makes addModuleDirectory reject additions. Its
   * insertion order is the order in which createFactory loads the modules.
   */
  private final LinkedHashSet<File> moduleDirectories;
  private final AutoLock lock = new AutoLock();
  private final GenericListener<IAppChangedListener> listeners = new GenericListener<>(IAppChangedListener.class);
  private final File appPath;
  private final String environmentName;
  private final IJarFile jarFile;
  private final Set<String> appAliases;
  public final String id;
  private ServerShell serverShell;
  private AppFactory factory;
  /**
   * Set once a directory-based factory has been prepared. reload uses it to choose its log message
   * and to decide whether the change check alone may skip the reload.
   */
  private boolean loaded;
  private HotDeploy hotDeploy;
  private WSFileProvider sessionFileProvider;

  /**
   * For DB app definition.
   */
  public AppDefinition(final DBApp dbApp, boolean hotDeploy)
  {
    this.id = dbApp.appID;
    this.appAliases = Collections.emptySet();
    this.environmentName = dbApp.environment;
    this.appPath = Utilities.getCanonicalFile(new File(dbApp.path));
    this.jarFile = dbApp.jar;
    this.moduleDirectories = null;
    // An archive gets no watcher even when hot deploy is requested, and reload skips archives.
    this.hotDeploy = hotDeploy && jarFile == null ? new HotDeploy(this) : null;
  }

  /**
   * For an application definition; without a path, module directories are to be added.
   */
  public AppDefinition(final String appId, final Set<String> appAliases, final String environmentName, final File path, boolean hotDeploy)
  {
    this.id = appId;
    this.appAliases = appAliases;
    this.environmentName = environmentName;
    this.appPath = path;
    this.jarFile = null;
    // This constructor sets exactly one of appPath and moduleDirectories.
    this.moduleDirectories = path == null ? new LinkedHashSet<>() : null;
    this.hotDeploy = hotDeploy ? new HotDeploy(this) : null;
  }

  public Set<String> getAppAliases()
  {
    return appAliases;
  }

  public void dispose()
  {
    disposeHotDeploy();

    // Listeners still receive the last factory. Afterwards serverShell is cleared, so
    // getAppSessionFileProvider throws IllegalStateException.
    final AppFactory factory = this.factory;
    listeners.forEach((listener) -> listener.onAppDisposed(this, factory));
    serverShell = null;
    final WSFileProvider sessionFileProvider = this.sessionFileProvider;
    if (sessionFileProvider != null)
      sessionFileProvider.disposeNoThrow(true);
  }

  public boolean addListener(final IAppChangedListener listener)
  {
    return listeners.addListener(listener);
  }

  public boolean removeListener(final IAppChangedListener listener)
  {
    return listeners.removeListener(listener);
  }

  public AppFactory getFactory()
  {
    return factory;
  }

  public void addModuleDirectory(final File moduleDirectory) throws IOException
  {
    if (moduleDirectories == null)
      throw new IOException("Application definition '" + id + "' is a compiled iiziApp and cannot accept Module project directory '" + moduleDirectory + "'");

    // add returns false for an equal File, so each directory can be given only once.
    if (!moduleDirectories.add(moduleDirectory))
      throw new IOException("Module project directory '" + moduleDirectory + "' is already specified");
  }

  public boolean hasAppChanged()
  {
    if (appPath != null)
    {
      // Reads factory under the lock so it never sees a swap by reload half done.
      try (AutoLock l = lock.lock())
      {
        if (factory.getJarFile().hasChanged())
          return true;
      }
    }

    final HotDeploy hotDeploy = this.hotDeploy;
    if (hotDeploy != null && hotDeploy.hasChanged())
      return true;

    return false;
  }

  public String getServerEnvironmentName()
  {
    return environmentName;
  }

  public void loadApplication(ServerShell serverShell) throws PropException, IOException, ServerApplicationSetupException, IllegalStateException
  {
    final HotDeploy hotDeploy = this.hotDeploy;
    // The factory is created before registration, so a failing load leaves nothing registered and
    // serverShell unset.
    this.factory = createFactory(serverShell, hotDeploy);
    serverShell.registerApplication(id, this);
    this.serverShell = serverShell;

    // Watching starts only after the app has been registered.
    if (hotDeploy != null)
      hotDeploy.start();
  }

  public boolean isHotDeployEnabled()
  {
    return hotDeploy != null;
  }

  public boolean reload(final ServerShell serverShell, final boolean forceReload) throws PropException, IOException, ServerApplicationSetupException, IllegalStateException
  {
    // DB app archives are not reloaded
    if (jarFile != null)
      return false;

    final long timeMillis = System.currentTimeMillis();
    final HotDeploy hotDeploy;

    try (AutoLock l = lock.lock())
    {
      // Without force, a loaded app with no detected change is left as it is. An app whose earlier
      // load failed is always retried.
      if (loaded && !forceReload && !hasAppChanged())
        return false;

      hotDeploy = this.hotDeploy;
    }

    if (forceReload)
      ILog.INFO(getClass(), "Forced reload of application ID " + id);
    else if (loaded)
      ILog.INFO(getClass(), "Hot deploy reloading application ID " + id);
    else
      ILog.INFO(getClass(), "Attempting reload of previous failed loading of application ID " + id);

    final HotDeploy hotDeploy2;
    final AppFactory factory2;
    final AppFactory factory;

    // A fresh watcher is made for the new factory, so the files that factory reads are registered
    // from scratch.
    hotDeploy2 = hotDeploy != null ? new HotDeploy(this) : null;
    // Built outside the lock, so the old factory keeps serving meanwhile. If this throws, the
    // fields are untouched and the old app stays in place.
    factory2 = createFactory(serverShell, hotDeploy2);

    try (AutoLock l = lock.lock())
    {
      if (hotDeploy != null)
      {
        this.hotDeploy = hotDeploy2;
        hotDeploy.stop();
      }
      factory = this.factory;
      this.factory = factory2;
    }

    ServerSettings serverSettings = serverShell.getServerProperties().getServerSettings();
    // The new factory is announced to the server settings before the old one is disposed and
    // unloaded.
    serverSettings.onApplicationLoad(factory2);

    if (hotDeploy2 != null)
      hotDeploy2.start();

    if (factory != null)
    {
      factory.dispose();
      serverSettings.onApplicationUnload(factory);
    }

    ILog.INFO(getClass(), "Application ID " + id + " has been hot deploy reloaded from " + this.factory.getAppFileSystemLocation() + "\n"
            + "\n***\n***\n*** APPLICATION HOT DEPLOY AUTOMATICALLY RELOADED: APP ID = " + id + "  @" +
            (System.currentTimeMillis() - timeMillis) + " ms ***\n***\n***\n");
    // The old factory passed here may be null when no earlier load succeeded.
    listeners.forEach((listener) -> listener.onAppLoaded(this, factory2, factory));
    return true;
  }

  private AppFactory createFactory(final ServerShell serverShell, final HotDeploy hotDeploy) throws PropException, IOException, ServerApplicationSetupException, IllegalStateException
  {
    // The archive branch only initializes the factory and does not set loaded. A failed initialize
    // disposes the factory before the exception propagates.
    if (jarFile != null)
    {
      final AppFactory factory = new AppFactory(this.id, appAliases, environmentName, serverShell, jarFile, this);
      boolean initialized = false;
      try
      {
        factory.initialize(serverShell);
        initialized = true;
      } finally
      {
        if (!initialized)
          factory.dispose();
      }
      return factory;
    }

    // A definition made only of modules needs at least one module directory.
    if (appPath == null && moduleDirectories != null && moduleDirectories.isEmpty())
      throw new IOException("Application Module(s) not defined");

    boolean prepared = false;
    final AppFactory appFactory = new AppFactory(this.id, appAliases, environmentName, serverShell, appPath, this);
    try
    {
      appFactory.initialize(serverShell);

      if (appPath != null || moduleDirectories != null)
      {
        if (appPath != null && hotDeploy != null)
          hotDeploy.addFile(appPath);

        if (moduleDirectories != null)
        {
          // Each module receives the watcher, so its files are watched as well.
          for (final File moduleDirectory : this.moduleDirectories)
            appFactory.addModuleProject(ModuleProject.loadModuleProject(serverShell, moduleDirectory, hotDeploy, true));
        }

        final LinkedHashSet libFiles = new LinkedHashSet<>();
        // prepare fills libFiles, and those files are then handed to the watcher.
        appFactory.prepare(serverShell.getClass().getClassLoader(), libFiles);

        prepared = loaded = true;

        if (hotDeploy != null)
          hotDeploy.addLibraryFiles(libFiles);
      }
    } finally
    {
      // Any failure before preparation completes stops the watcher and disposes the factory.
      if (!prepared)
      {
        if (hotDeploy != null)
          hotDeploy.stop();
        appFactory.dispose();
      }
    }

    return appFactory;
  }

  public void disposeHotDeploy()
  {
    try (AutoLock l = lock.lock())
    {
      final HotDeploy hotDeploy = this.hotDeploy;
      // The field is cleared before stop, so hasAppChanged and reload no longer see this watcher.
      this.hotDeploy = null;
      if (hotDeploy != null)
        hotDeploy.stop();
    }
  }

  public WSFileProvider getAppSessionFileProvider() throws IOException
  {
    final ServerShell serverShell = this.serverShell;
    // This unchecked exception is thrown before loadApplication and after dispose.
    if (serverShell == null)
      throw new IllegalStateException("Application is not yet loaded");

    try (AutoLock l = lock.lock())
    {
      // The provider is created on first use and cached, and the lock keeps two callers from
      // creating two providers.
      if (sessionFileProvider == null)
      {
        final String username = "Application ID " + id;
        this.sessionFileProvider = serverShell.getFileProviderEngine().getCreateFileProvider(URNResourceType.APPLICATION_VOLATILE,
                username, id, id, true, serverShell.getServerSettings());
      }

      return sessionFileProvider;
    }
  }
}
