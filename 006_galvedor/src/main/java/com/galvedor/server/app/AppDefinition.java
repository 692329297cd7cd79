package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;

/***
 * Definition of a single web-deployable iizi application.
 * Can be defined as either compiled iizi packaged or using a directory of
 * builds from iiziStudio deployments.
 *
 */
public class AppDefinition
{
   //==================================================================================================================
   // Public instance data
   //==================================================================================================================

   /***
    * Unique ID for the application
    */
   public final String id;

   //==================================================================================================================
   // Private instance data
   //==================================================================================================================

   /***
    * Server environment name (null/blank is global)
    */
   private final String environmentName;

   /***
    * Non-null if this is an application JAR definition
    */
   private final File appFile;

   /***
    * Project directories where Module projects are found.  Only for a non-deployed iiziStudio environment.
    * If this app is a release build with only application deployed, this is null and
    * the single appFile JAR file contains release Modules designed to run in the app
    */
   private final LinkedHashSet<File> moduleDirectories;

   /***
    * Non-null if the application has been successfully loaded
    */
   private AppFactory factory;

   /***
    * Non-null if hot deploy is enabled
    */
   private HotDeploy hotDeploy;

   /***
    * A previous attempt to load this application was successful
    */
   private boolean loaded;

   /***
    * The server shell that this application is loaded in
    */
   private ServerShell shell;

   /***
    * Non-null if session file provider has been activated for this application.
    * Targeted at service requests where no end user session instance/page context exists.
    */
   private WSFileProvider sessionFileProvider;

   //==================================================================================================================
   // Public constructor
   //==================================================================================================================

   /***
    * Construct an application definition that may be installed in a server.
    *
    * @param id Unique ID for application e.g. "myApp".
    * @param environmentName environment to run app in (null if default).
    * @param appFile application file if it is compiled, null if not.
    * @param enableHotDeploy if true enable hot deploy
    */
   public AppDefinition(String id, String environmentName, File appFile, boolean enableHotDeploy)
   {
      this.id = id;
      this.environmentName = environmentName;
      this.appFile = appFile;
      // Exactly one of appFile and moduleDirectories is non-null. A compiled app takes no module
      // projects, while a project-based one collects them here in insertion order.
      this.moduleDirectories = (appFile == null)? new LinkedHashSet<File>() : null;
      // The watcher is created up front but only starts watching after a successful load.
      this.hotDeploy = (enableHotDeploy)? new HotDeploy(this) : null;
   }

   //==================================================================================================================
   // Public instance methods
   //==================================================================================================================

   public void dispose()
   {
      // Hot deploy is stopped first so no change detection runs while the shell reference is
      // cleared.
      disposeHotDeploy();

      this.shell = null;
      // Read into a local so the null check and the dispose act on the same provider.
      WSFileProvider bp = this.sessionFileProvider;
      if (bp != null)
         bp.disposeNoThrow(true);
   }

   /***
    * When the application has loaded successfully this returns the factory used to access
    * it's definition.
    *
    * @return Factory for loaded application.  If application has not been loaded successfully this is null.
    */
   public AppFactory getFactory()
   {
      return this.factory;
   }

   /***
    * Add a project directory where Modules will be found once built/deployed.
    *
    * @param file Project directory in iiziStudio environment containing Module definition JAR, or Module JAR itself.
    *
    * @throws IOException on any error
    */
   public void addModuleDirectory(File file) throws IOException
   {
      // A null set marks a compiled app, and only project-based definitions accept module
      // directories.
      if (this.moduleDirectories == null)
         throw new IOException("Application definition '" + this.id + "' is a compiled iiziApp"
            + " and cannot accept Module project '" + file + "'");
      // A directory that is already present is rejected rather than silently ignored.
      if (!this.moduleDirectories.add(file))
         throw new IOException("Module project '" + file + "' is already specified");
   }

   /***
    * If the next attempt to start the application would go through if a hot
    * deploy reload were attempted, return true.
    *
    * @return if application can reload
    */
   public boolean hasAppChanged()
   {
      // A compiled app reports a change as soon as its JAR file has changed, even when hot deploy
      // is off.
      if (this.appFile != null)
      {
         synchronized(this)
         {
            if (this.factory.getJarFile().hasChanged())
               return true;
         }
      }
      HotDeploy hd = this.hotDeploy;
      return (hd != null) && hd.hasChanged();
   }

   /***
    * Get name of server environment application is running in.
    *
    * @return environment name.
    */
   public String getServerEnvironmentName()
   {
      return this.environmentName;
   }

   /***
    * Load application as defined by this descriptor into server shell.
    *
    * @param shell server to load definition into
    *
    * @throws PropException on property subsystem error
    * @throws IOException on file I/O error
    * @throws ServerApplicationSetupException on error loading a servlet for this application
    */
   public void loadApplication(ServerShell shell)
      throws PropException, IOException, ServerApplicationSetupException
   {
      // Local copy so the watcher started below is the same one passed to createFactory.
      HotDeploy hotDeploy = this.hotDeploy;
      this.factory = createFactory(shell, hotDeploy);
      shell.registerApplication(this.id, this);
      this.shell = shell;
      // Watching begins only after the factory is built and registered, so the files collected
      // during loading are already in the watch set.
      if (hotDeploy != null)
         hotDeploy.startWatching();
   }

   /***
    * Return TRUE if hot deploy is enabled for this application.
    *
    * @return true if hot deploy is enabled.
    */
   public boolean isHotDeployEnabled()
   {
      return (this.hotDeploy != null);
   }

   /***
    * Reload the application if forced, if a previous load failed, or if a change
    * has been detected since the previous successful load.
    *
    * @param shell server to which the application is registered (used if need to create a new factory)
    * @param forced if true force reload, otherwise only detect
    *
    * @return true if reload was done
    *
    * @throws PropException on property subsystem error
    * @throws IOException on file I/O error
    * @throws ServerApplicationSetupException if application is not setup correctly
    */
   public boolean reload(ServerShell shell, boolean forced)
      throws PropException, IOException, ServerApplicationSetupException
   {
      HotDeploy hotDeploy;
      synchronized(this)
      {
         // Without force, a loaded app is rebuilt only when a change was detected. An app that
         // never loaded successfully is always retried.
         if ((this.loaded) && !forced)
         {
            if (!hasAppChanged())
               return false;
         }
         hotDeploy = this.hotDeploy;
      }

      ILog.INFO(getClass(), ((forced)? "Forced reload of" : (this.loaded)? "Hot deploy reloading" : "Attempting reload of previous failed loading of")
         + " application ID " + this.id);

      // Re-create factory
      HotDeploy hd = (hotDeploy != null)? new HotDeploy(this) : null;
      // The new factory is built with a fresh watcher outside the lock. If creation throws, the
      // current factory and watcher stay in place.
      AppFactory factory = createFactory(shell, hd);

      // When re-loading factory is new
      ServerSettings serverSettings;

      AppFactory prev;
      synchronized(this)
      {
         if (hotDeploy != null)
         {
            // Switch hot deploy then release previous just in-case prior load was failure and re-attempted
            this.hotDeploy = hd;
            hotDeploy.dispose();
         }

         // The swap is done under the lock. The previous factory is released only after the new
         // one has been connected and its watcher started.
         prev = this.factory;
         this.factory = factory;
      }

      // Get server properties
      serverSettings = shell.getServerProperties().getServerSettings();

      // Open new factory and connect any server env resources, e.g. settings-connected plugin
      serverSettings.onApplicationLoad(factory);

      // Start watching
      if (hd != null)
         hd.startWatching();

      // Release previous factory
      if (prev != null)
      {
         prev.dispose();

         // Release server env resources for previous factory
         serverSettings.onApplicationUnload(prev);
      }

      ILog.INFO(getClass(), "Application ID " + this.id + " has been hot deploy reloaded from "
         + this.factory.getAppFileSystemLocation()
         + "\n\n***\n***\n*** APPLICATION HOT DEPLOY AUTOMATICALLY RELOADED: APP ID = " + this.id
         + " ***\n***\n***\n");
      return true;
   }

   /***
    * Create factory.
    *
    * @param shell running app
    * @param hotDeploy configured hot deploy, null if not doing
    *
    * @return application factory for this app
    *
    * @throws PropException on property parse error
    * @throws IOException if application is not defined
    * @throws ServerApplicationSetupException if application is not setup
    */
   private AppFactory createFactory(ServerShell shell, HotDeploy hotDeploy)
      throws PropException, IOException, ServerApplicationSetupException
   {
      // A project-based definition needs at least one module directory. A compiled app skips this
      // check.
      if ((this.appFile == null) && (this.moduleDirectories != null)
            && this.moduleDirectories.isEmpty())
         throw new IOException("Application Module(s) not defined");

      // e stays true until preparation succeeds. On any exception the finally block disposes the
      // partly built factory and the watcher.
      boolean e = true;
      AppFactory factory = new AppFactory(this.id, this.environmentName, shell, this.appFile, this);
      try
      {
         factory.initialize(shell);

         if ((this.appFile != null) || (this.moduleDirectories != null))
         {
            if ((this.appFile != null) && (hotDeploy != null))
               hotDeploy.addFile(this.appFile);

            // Load Module definitions
           if (this.moduleDirectories != null)
            {
               for(final File mdir : this.moduleDirectories)
               {
                  ModuleProject mp = ModuleProject.loadModuleProject(shell, mdir, hotDeploy, true);
                  factory.addModuleProject(mp);
               }
            }

            // Finalize loading of module(s) of app
            LinkedHashSet<File> files = new LinkedHashSet<File>();
            // files starts empty and is handed to prepare. Whatever it holds afterwards is added
            // to the watch, and only after preparation succeeded.
            factory.prepare(shell.getClass().getClassLoader(), files);

            e = false;
            // loaded is set once and never cleared, so later reloads without force depend on
            // change detection alone.
            this.loaded = true;
            if (hotDeploy != null)
               hotDeploy.addFiles(files);
         }
         return factory;
      }
      finally
      {
         if (e)
         {
            if (hotDeploy != null)
               hotDeploy.dispose();
            factory.dispose();
         }
      }
   }

   /***
    * Dispose of any hot deploy disposable.
    */
   public synchronized void disposeHotDeploy()
   {
      // The field is cleared before dispose, so a second call finds null and does nothing.
      final HotDeploy hd = this.hotDeploy;
      this.hotDeploy = null;
      if (hd != null)
         hd.dispose();
   }

   /***
    * Get (open or activate) session file provider for this application instance.
    * This is targeted for transient service requests such as web push where there is
    * no user request (browser session), but just the application needs to access
    * server files.
    *
    * @return file provider
    *
    * @throws IOException error creating/accessing file provider
    */
   public synchronized WSFileProvider getAppSessionFileProvider()
      throws IOException
   {
      ServerShell shell = this.shell;
      // shell is set only by loadApplication and cleared by dispose, so this throws before load
      // and after dispose.
      if (shell == null)
         throw new IllegalStateException("Application is not yet loaded");
      // Created on the first call and reused afterwards. The method is synchronized, so only one
      // provider is created.
      if (this.sessionFileProvider == null)
      {
         String desc = "Application ID " + this.id;
         this.sessionFileProvider = shell.getFileProviderEngine().getCreateFileProvider(
            URNResourceType.APPLICATION_VOLATILE, desc, this.id, this.id, true,
            shell.getServerSettings());
      }
      return this.sessionFileProvider;
   }
}
