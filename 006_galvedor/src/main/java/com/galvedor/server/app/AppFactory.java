package com.galvedor.server.app;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.TimeInterval;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IClientCachePreload;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.pwa.PWACustomHTML;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.Facebook;
import com.galvedor.server.oauth.services.Google;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.oauth.services.LinkedIn;
import com.galvedor.server.oauth.services.Microsoft;
import com.galvedor.server.oauth.services.Twitter;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.util.IJarFile;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

/**
 * Factory for runtime instances of applications. A runtime instance of the application is shared by the application sessions. When it is not
 * associated to any application sessions anymore and has also been disposed, its caches are cleared.
 */
public final class AppFactory implements IAppOwner, IPropMgrInfoProvider, IRuntimeReferenceLookup
{
    /**
     * The application retriever using an application session.
     */
    private static final IVirtualizedReferenceLookupRetriever appSessionRetriever = (reference) -> AppSessionGyro.getSessionInstance();

    /**
     * The client (panel) retriever using the client session.
     */
    private static final IVirtualizedReferenceLookupRetriever clientSessionRetriever = (reference) -> ClientSessionGyro.getSessionInstance();

    /** Time stamp of construction. */
    private final long startTimeMillis = System.currentTimeMillis();

    /** Application identifier. */
    private final String appID;

    /**
     * Config environment name for this application factory or <code>null</code> for the default as specified in the server settings.
     */
    private final String serverEnvironmentName;

    /** The Jar file for the application or <code>null</code> if the application is not packaged in a Jar file. */
    private final IJarFile jarFile;

    /** PropCnr containing the application root module project definition. */
    private final AppPropCnr appRoot;

    /** Map between prefixes and virtualized lookup retrievers. */
    private final HashMap<String, IVirtualizedReferenceLookupRetriever> virtualizedLookupRetrievers = new HashMap<>();

    /** All module projects of this application. */
    private ModuleProjectPropCnr[] moduleProjects;

    /** Application part of the prefix of all resource paths. */
    private final String resourcePrefix;

    /** Application common class loader. */
    private AppClassLoader classLoader;

    /** List of possible languages for the user interface of this app. */
    private List<String> possibleLanguages;

    /** Font files of the style modules by font family. */
    private final HashMap<String, List<FontFiles>> fontFilesByFamily = new HashMap<>();

    /** Flag that gets set when all module projects have been loaded and their references resolved in the prepare method. */
    private boolean projectsLoaded;

    /** Flag that gets set when all module projects have been loaded for references by {@link #prepare(ClassLoader, Set)}. */
    private boolean projectsLoadedForReferences;

    /** Application definition info. */
    private final AppDefinition appDefinition;

    /** Flag that gets set to true when a factory has been disposed. */
    private boolean disposed;

    /** Number active sessions for this application factory. */
    private int sessionCount;

    /** Flag controlling if the user is allowed to login or not. */
    private boolean userLoginEnabled = true;

    /** List of time interval wherin the user is _not_ allowed to login or beginning a session. */
    private final ArrayList<TimeInterval> userLoginProhibitedIntervals = new ArrayList<>();

    /** Keys are the references and values are data files loaded from the archive. */
    private final HashMap<String, WSJarResourceFile> jarResourceFiles;

    /**
     * Map between known authentication providers and the initialized authentication service creators.
     */
    private Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> externalAuthenticationProviderMap;

    /** User authentication UI, initialized lazily. */
    private IUserAuthenticationUI userAuthenticationUI;

    /** Is it (after synchronization) known if custom HTML has been initialized? */
    private boolean customHTMLInitialized;

    /** Progressive Web App (PWA) configuration. */
    private PWAProps pwaProps;

    /** Progressive Web App (PWA) files directory. */
    private File pwaFilesDirectory;

    /** Custom HTML for a PWA app, meant for the server environment. */
    private PWACustomHTML pwaCustomHTML;

    /** Is user authentication always required for this application? */
    private Boolean userAuthenticationAlwaysRequired;

    /**
     * Returns the application factory instance associated to the specified property or value in it's fully qualified property path.
     * 
     * @param prop The property or property path with property.
     * @return The application definition or <code>null</code>.
     */
    public static AppFactory getAppFactory(GProp<?> prop)
    {
        // This walks up the parent chain and stops at the first application root or virtual
        // container. It returns null when neither appears before the top.
        while (prop != null)
        {
            if (prop instanceof AppPropCnr)
                return ((AppPropCnr)prop).getAppFactory();
            else if (prop instanceof VirtualsContainer.VContainer)
                return ((VirtualsContainer.VContainer)prop).getAppFactory();

            prop = prop.getParent();
        }

        return null;
    }

    /**
     * Creates an application factory instance based on the specified application Jar file.
     * 
     * @param appID Application identifier.
     * @param serverEnvironmentName Optional config environment name for this application factory or <code>null</code> for the default as specified
     *            in the server settings.
     * @param loader Application loader.
     * @param file Jar archive containing the application, or <code>null</code> when the application is not packaged.
     * @param appDefinition Application definition info.
     * @throws IOException If the loading failed.
     * @throws PropException If the application root property container failed to load.
     */
    public AppFactory(String appID, String serverEnvironmentName, IAppLoader loader, File file, AppDefinition appDefinition) throws IOException, PropException
    {
        // A null file is passed on as a null Jar, so the application is treated as unpackaged.
        this(appID, serverEnvironmentName, loader, file != null ? XJarFile.getJarFile(file) : null, appDefinition);
    }

    /**
     * Creates an application factory instance based on the specified application Jar file.
     * 
     * @param appID Application identifier.
     * @param serverEnvironmentName Optional config environment name for this application factory or <code>null</code> for the default as specified
     *            in the server settings.
     * @param loader Application loader.
     * @param jarFile Jar archive containing the application, or <code>null</code> when the application is not packaged.
     * @param appDefinition Application definition info.
     * @throws IOException If the loading failed.
     * @throws PropException If the application root property container failed to load.
     */
    AppFactory(String appID, String serverEnvironmentName, IAppLoader loader, IJarFile jarFile, AppDefinition appDefinition) throws IOException, PropException
    {
        this.appID = appID;
        this.serverEnvironmentName = serverEnvironmentName;
        // For example, appID "demo" gives the resource prefix "/$demo/".
        this.resourcePrefix = "/$" + appID + "/";
        this.appDefinition = appDefinition;

        AppPropCnr appPropCnr;
        HashMap<String, WSJarResourceFile> jarResourceFiles = null;

        // Load application root property container
        if (jarFile != null)
        {
            // Read the manifest
            Manifest manifest = jarFile.getManifest();
            if (manifest == null)
                throw new IOException("Missing MANIFEST.MF file in application Jar file " + jarFile.getName());

            Attributes mainAttributes = manifest.getMainAttributes();
            String value = mainAttributes.getValue("Application-Name");
            // The manifest must declare Application-Name exactly "iiziApp", otherwise the Jar is
            // rejected. Plugins are loaded before the application file because they are loaded
            // first and may be needed to read it.
            if (!"iiziApp".equals(value))
                throw new IOException("Application-Name is invalid in the main attributes of the MANIFEST.MF file in application Jar file " + jarFile.getName());

            // Load iizi plugins if any
            value = mainAttributes.getValue("iizi-Plugins");
            if (value != null && !value.isEmpty())
                loader.loadPlugins(value);

            // App root property container loading
            value = mainAttributes.getValue("iiziApp-File");
            if (value == null)
                throw new IOException("iiziApp-File is missing in the main attributes of the MANIFEST.MF file in application Jar file " + jarFile.getName());
            JarEntry jarEntry = jarFile.getJarEntry(value);
            if (jarEntry == null)
                throw new IOException("iiziApp-File Jar entry '" + value + "' is not found in application Jar file " + jarFile.getName());

            try(InputStream inputStream = jarFile.getInputStream(jarEntry))
            {
                PropCnr propCnr = loader.loadFile(value, inputStream);
                // The file named by iiziApp-File must load as an AppPropCnr. Any other container
                // type makes construction fail with a PropException.
                if (!(propCnr instanceof AppPropCnr))
                    throw new PropException(propCnr, "iiziApp-File Jar entry '" + value + "' is not an instance of AppPropCnr in application Jar file " + jarFile.getName());
                appPropCnr = (AppPropCnr)propCnr;
            }

            // Resolve Jar file references: the asset files of the module directories, then the asset references
            long jarFileLastModifiedMillis = jarFile.lastModified();
            jarResourceFiles = new HashMap<>();
            // Every asset file and asset reference must exist in the Jar. A single missing entry
            // makes the whole construction fail with an IOException.
            for (FileURIPropCnr assetFile : appPropCnr.getAllProps(FileURIPropCnr.class))
            {
                String reference = assetFile.getReferencePropName();
                // Reference names map to Jar entry paths by dropping the colon. For example,
                // "mod:/img/a.png" is looked up as "mod/img/a.png".
                JarEntry jarEntry2 = jarFile.getJarEntry(reference.replace(":/", "/"));
                if (jarEntry2 == null)
                    throw new IOException("Failed resolving the asset file \"" + reference + "\" in Jar file " + jarFile.getName());
                long lastModified = jarEntry2.getTime();
                jarResourceFiles.put(reference, new WSJarResourceFile(jarFile, jarEntry2, lastModified > 0 ? lastModified : jarFileLastModifiedMillis, jarFile.getURL(jarEntry2)));
            }
            AssetReference[] properties = appPropCnr.getAllProps(AssetReference.class);
            for (AssetReference assetReference  : properties)
            {
                String reference = assetReference.getReference();
                JarEntry jarEntry2 = jarFile.getJarEntry(reference.replace(":/", "/"));
                if (jarEntry2 == null)
                    throw new IOException("Failed resolving the asset reference \"" + reference + "\" to in Jar file " + jarFile.getName());

                // The entry data is only checked for availability here. A reference whose data
                // cannot be read fails construction just like a missing entry.
                byte[] data = jarFile.getEntryData(jarEntry2);
                if (data == null)
                    throw new IOException("Failed loading data of the asset reference \"" + reference + "\" to in Jar file " + jarFile.getName());

                URL url = jarFile.getURL(jarEntry2);
                long lastModified = jarEntry2.getTime();
                if (lastModified <= 0)
                    lastModified = jarFileLastModifiedMillis;
                jarResourceFiles.put(reference, new WSJarResourceFile(jarFile, jarEntry2, lastModified, url));
                // The asset reference is updated with the Jar URL, timestamp and size, so later
                // users of the property need not open the Jar again.
                assetReference.setResolvedURL(url, lastModified, jarEntry2.getSize());
            }
        }
        else
            appPropCnr = new AppPropCnr(Atom.get(appID));

        // Finalize construction
        this.appRoot = appPropCnr;
        this.jarFile = jarFile;
        this.jarResourceFiles = jarResourceFiles;
    }

    /**
     * Returns application definition info.
     * 
     * @return info instance.
     */
    public AppDefinition getAppDefinition()
    {
        return appDefinition;
    }

    /**
     * Returns a string describing the actual location of the application: the Jar file path, or the development directories of the module
     * projects.
     * 
     * @return the location of the application, or an error text when the module project directories are not found.
     */
    public String getAppFileSystemLocation()
    {
        // Application loaded from Jar file?
        if (jarFile != null)
            return Utilities.getCanonicalFile(jarFile.getJarFile()).getPath();

        // Development?
        StringBuilder sb = new StringBuilder();
        for (ModuleProjectPropCnr moduleProject : getModuleProjects().clone())
        {
            File dir = moduleProject.getDevelopmentDirectory();
            if (dir == null)
                continue;

            if (sb.length() > 0)
                sb.append(", ");
            sb.append(Utilities.getCanonicalFile(dir).getPath());
        }

        if (sb.length() > 0)
            return sb.toString();

        return "ERROR: Module projects directories not found";
    }

    /**
     * Returns if all module projects have been loaded and their references resolved.
     * 
     * @return flag.
     */
    public boolean areProjectsLoaded()
    {
        return projectsLoaded;
    }

    /**
     * Returns if all module projects load for references.
     * 
     * @return flag.
     */
    public boolean areProjectsLoadedForReferences()
    {
        return projectsLoadedForReferences;
    }

    /**
     * Disposes of the contents of this property. This must be invoked to release references to this property, and allow it to be garbage
     * collected. Upon return of this method, no methods may be called in thes property factory again.
     */
    public void dispose()
    {
        // Only the first call has any effect. While sessions are still open the cleanup is
        // deferred: the caches and class loader are released by onApplicationSessionStopped once
        // the last session ends. The cleanup itself runs outside the lock.
        synchronized (this)
        {
            if (disposed)
                return;

            disposed = true;
            if (sessionCount > 0)
                return;
        }

        clearCaches();
        closeClassLoader();
    }

    /**
     * Returns if this factory has been disposed.
     * 
     * @return answer.
     */
    public boolean isDisposed()
    {
        return disposed;
    }

    /**
     * Closes the class loader.
     */
    private void closeClassLoader()
    {
        AppClassLoader cl = this.classLoader;
        if (cl != null)
        {
            try
            {
                // A failure to close the loader is only logged, so disposal still completes.
                cl.close();
            }
            catch (IOException e)
            {
                ILog.WARNING(getClass(), "Failed closing class loader for app ID '" + appID + "'");
            }
        }
    }

    /**
     * Clears various caches.
     */
    private void clearCaches()
    {
        // The root container is disposed and the retriever and font maps are emptied. The class
        // loader is closed separately by the callers, after this method.
        appRoot.dispose();
        virtualizedLookupRetrievers.clear();
        fontFilesByFamily.clear();
    }

    /**
     * Should be called by an application session when it has been started.
     * 
     * @param appGyro Application gyro. Mainly invoked to check for correct invocation.
     */
    public synchronized void onApplicationSessionStarted(AppSessionGyro appGyro)
    {
        assert appGyro != null : "No appGyro instance";

        sessionCount++;
    }

    /**
     * Should be called by an application session when it has been stopped.
     * 
     * @param appGyro Application gyro. Mainly invoked to check for correct invocation.
     */
    public void onApplicationSessionStopped(AppSessionGyro appGyro)
    {
        synchronized (this)
        {
            // A surplus stop call is logged with a stack trace and ignored, so the session count
            // never goes below zero and cannot trigger a second cleanup.
            if (sessionCount == 0)
            {
                ILog.SEVERE(getClass(), "onApplicationSessionStopped called too many times", new Exception("STACK TRACE"));
                return;
            }

            sessionCount--;
            // Cleanup runs only when this stop brings the count to zero and dispose has already
            // been called. If dispose comes later, it does the cleanup itself because it then sees
            // a count of zero.
            if (sessionCount > 0 || !disposed)
                return;
        }

        clearCaches();
        closeClassLoader();
    }

    /**
     * Returns this application instance.
     * 
     * @return the instance asked for.
     */
    @Override
    public AppFactory getAppFactory()
    {
        return this;
    }

    /*
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (!disposed)
        {
            ILog.WARNING(getClass(), "Application '" + appID + "' factory instance not disposed: disposing of it now");
            dispose();
        }
        // dispose defers cleanup while sessions are open, so the root container may still be live
        // at this point. In that case it is disposed directly here.
        if (!appRoot.isDisposed())
        {
            ILog.WARNING(getClass(), "Application '" + appID + "' container not disposed: disposing of it now, remaining application sessions = " + sessionCount);
            appRoot.dispose();
        }

        super.finalize();
    }

    /**
     * Returns the name of the server configuration environment associated to this factory.
     * 
     * @return environment name.
     */
    public String getServerEnvironmentName()
    {
        if (serverEnvironmentName != null)
            return serverEnvironmentName;

        return ServerShell.getInstance().getServerProperties().getServerSettings().getDefaultServerConfigurationEnvironmentName();
    }

    /**
     * Returns the defined server configuration environment associated to this application, or if this app does not specify one, the corresponding
     * default from the server settings.
     * 
     * @return the server configuration environment associated to this application factory or <code>null</code> if none is defined in the server
     *         settings.
     */
    public ServerConfigEnvProps getServerConfigEnvProps()
    {
        ServerShell ss = ServerShell.getInstance();
        ServerSettings ssp = ss.getServerProperties().getServerSettings();
        String envName = this.serverEnvironmentName != null ? this.serverEnvironmentName : ssp.getDefaultServerConfigurationEnvironmentName();
        // The result can be null when the server settings define no environment of this name. That
        // case is logged, and callers such as getServerApplicationSetup must handle null.
        ServerConfigEnvProps envProps = ssp.getServerConfigEnvironment(envName);
        if (envProps == null)
            ILog.SEVERE(getClass(), "Failed getting the server configuration environment \"" + envName + "\"");

        return envProps;
    }

    /**
     * Returns the application setup for a specific content.
     * 
     * @param name The name of the server application setup to get.
     * @return a collection of properties giving the specified content to the specified server based application.
     */
    public IServerApplicationSetupPropCnr[] getServerApplicationSetup(String name)
    {
        IServerApplicationSetupPropCnr[] result = null;
        ServerConfigEnvProps serverConfigEnvProps = getServerConfigEnvProps();
        if (serverConfigEnvProps != null)
        {
            result = serverConfigEnvProps.getServerApplicationSetup(name);
            if (result == null)
                ILog.SEVERE(getClass(), "Failed getting the server configuration environment \"" + name + "\"");
        }

        return result;
    }

    /**
     * Initializes this application instance.
     * 
     * @param server The server this application is running on.
     */
    public void initialize(IServer server)
    {
        // Initialize application root container
        this.appRoot.initialize(this, server.getServerProperties().getEnvironment());

        // Initialize resource links
        this.virtualizedLookupRetrievers.put("vs", appSessionRetriever);
        this.virtualizedLookupRetrievers.put("panel", clientSessionRetriever);
    }

    /**
     * Returns the Jar file containing this application.
     * 
     * @return the instance asked for.
     */
    public IJarFile getJarFile()
    {
        return jarFile;
    }

    /**
     * Registers a retriever of a reference lookup virtually based on the application session.
     * 
     * @param refPrefix The reference prefix, without ":/", to identify the virtualization.
     * @param retriever The retriever to return the current lookup retriever for the session.
     */
    public void registerVirtualizedReferenceLookupRetriever(String refPrefix, IVirtualizedReferenceLookupRetriever retriever)
    {
        // The prefix is stored as given. A later registration with the same prefix replaces the
        // earlier one, including the built-in "vs" and "panel".
        this.virtualizedLookupRetrievers.put(refPrefix, retriever);
    }

    /**
     * Returns a reference lookup retriever virtually based on the application session. Only references having a prefix identifying a virtual
     * container will be accepted.
     * 
     * @param reference The reference to test for a virtualized prefix.
     * @return the instance asked for or <code>null</code> if the specified reference does not start with a known prefix identifier of an existing
     *         properties container.
     */
    public IVirtualizedReferenceLookup getVirtualizedReferenceLookupRetriever(String reference)
    {
        // Only references of the form "x:/prefix/..." are looked up. For "app:/vs/foo", i is 3, j
        // is 7 and the prefix is "vs". A reference starting with ":/" or lacking a second '/'
        // yields null.
        final int i = reference.indexOf(":/");
        if (i > 0)
        {
            int j = reference.indexOf('/', i + 2);

            if (j > 0)
            {
                String refPrefix = reference.substring(i + 2, j);
                IVirtualizedReferenceLookupRetriever retriever = virtualizedLookupRetrievers.get(refPrefix);
                if (retriever != null)
                    return retriever.getIVirtualizedReferenceLookup(reference);
            }
        }

        return null;
    }

    /**
     * Returns the common class loader for this property manager.
     * 
     * @return the class loader instance asked for or <code>null</code> if no common class loader is set.
     */
    @Override
    public ClassLoader getCommonClassLoader()
    {
        return classLoader;
    }

    /**
     * Creates a property manager with this factory as provider.
     * 
     * @param server Server instance to access property factory.
     * @return property manager.
     */
    public PropMgr createPropMgr(ServerShell server)
    {
        // For the client, get the translation between old class names of properties and the new paths
        if (clientClassNameMap == null)
        {
            // The map is built once per factory. The virtual container class is mapped to
            // "PropCnr" so that the client treats it as a plain property container.
            clientClassNameMap = ServerShell.getInstance().getPropertyFactory().createClientClassNameMap(true);
            clientClassNameMap.put("com.galvedor.server.app.VirtualsContainer$VContainer", "PropCnr");
        }

        // Create and initialize the property manager
        PropMgr propMgr = server.getPropertyFactory().createPropertyManager(1, clientClassNameMap);
        propMgr.setProvider(this);

        return propMgr;
    }

    /**
     * Map between old property class names and the new property paths.
     */
    private Map<String, String> clientClassNameMap;

    /**
     * Adds a new module project to the app.
     * 
     * @param moduleProject Module project to add.
     * @throws PropException Error while adding the property.
     */
    public void addModuleProject(ModuleProjectPropCnr moduleProject) throws PropException
    {
        appRoot.addProp(moduleProject);
    }

    /**
     * Returns the specified project property container.
     * 
     * @param name Name of the module project.
     * @return the instance asked for.
     */
    public ModuleProjectPropCnr getModuleProject(String name)
    {
        return appRoot.getProp(name, ModuleProjectPropCnr.class);
    }

    /**
     * Returns all named module projects of this app.
     * 
     * @return all items in the container.
     */
    public ModuleProjectPropCnr[] getModuleProjects()
    {
        return moduleProjects.clone();
    }

    /**
     * Returns module project settings.
     * 
     * @return module project settings or <code>null</code> if not defined.
     */
    public ModuleProjectSettings getModuleSettings()
    {
        // Only the settings of the first module project found in the root container are returned.
        for (GProp<?> prop : appRoot.getProps())
        {
            if (prop instanceof ModuleProjectPropCnr)
                return ((ModuleProjectPropCnr)prop).getSettings();
        }

        return null;
    }

    /**
     * Returns custom key/value map for this iizi app.
     * 
     * @return key value instance or <code>null</code> for none.
     */
    public Map<String, String> getCustomAppMap()
    {
        ModuleProjectSettings ms = getModuleSettings();
        return ms != null ? ms.getCustomAppMap() : null;
    }

    /**
     * Returns map between known authentication providers and the initialized authentication service creators.
     * 
     * @return key value instance, empty when there is none.
     */
    public Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> getExternalAuthenticationProviderMap()
    {
        // The field is read once into a local, so a published map is returned without locking. It
        // is read again under the lock so that only one thread builds the map.
        Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> ternalAuthenticationProviderMap = this.externalAuthenticationProviderMap;
        if (ternalAuthenticationProviderMap != null)
            return ternalAuthenticationProviderMap;

        synchronized (this)
        {
            ternalAuthenticationProviderMap = this.externalAuthenticationProviderMap;
            if (ternalAuthenticationProviderMap != null)
                return ternalAuthenticationProviderMap;

            Map<String, String> customAppMap = getCustomAppMap();
            if (customAppMap == null)
                ternalAuthenticationProviderMap = Collections.emptyMap();
            else
            {
                LinkedHashMap<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> map = new LinkedHashMap<>();
                for (AuthenticationProvider provider : AuthenticationProvider.values())
                {
                    String clientID = customAppMap.get(provider.providerName + ".clientID");
                    String clientSecret = customAppMap.get(provider.providerName + ".clientSecret");
                    // A provider is enabled only when both a non-empty client ID and a non-empty
                    // client secret are defined in the custom app map under
                    // "<providerName>.clientID" and "<providerName>.clientSecret".
                    if (clientID == null || clientID.isEmpty() || clientSecret == null || clientSecret.isEmpty())
                        continue;

                    IServiceCreator<? extends AbstractOAuthService> serviceCreator = null;
                    String[] scopes = null;
                    String scopesDef = customAppMap.get(provider.providerName + ".scopes");
                    if (scopesDef != null)
                    {
                        scopesDef = scopesDef.trim();
                        if (!scopesDef.isEmpty())
                        {
                            // The scopes are separated by spaces. For example, "email profile"
                            // gives {"email", "profile"}. A missing or blank definition leaves
                            // scopes null rather than an empty array.
                            StringTokenizer st = new StringTokenizer(scopesDef, " ");
                            int scopeCount = st.countTokens();
                            if (scopeCount > 0)
                            {
                                scopes = new String[scopeCount];
                                for (int i = 0; i < scopeCount; scopes[i++] = st.nextToken())
                                    ;
                            }
                        }
                    }

                    // Initialize the service creator for the current provider
                    switch (provider)
                    {
                        case Facebook:
                            serviceCreator = Facebook.initialize(clientID, clientSecret, scopes);
                            break;

                        case Google:
                            serviceCreator = Google.initialize(clientID, clientSecret, scopes);
                            break;

                        case LinkedIn:
                            serviceCreator = LinkedIn.initialize(clientID, clientSecret, scopes);
                            break;

                        case Microsoft:
                            // The tenant entry is optional and is passed on as null when it is
                            // absent. Twitter, below, receives no scopes even when some are
                            // defined.
                            String tenant = customAppMap.get(provider.providerName + ".tenant");
                            serviceCreator = Microsoft.initialize(tenant, clientID, clientSecret, scopes);
                            break;

                        case Twitter:
                            serviceCreator = Twitter.initialize(clientID, clientSecret);
                            break;
                    }

                    if (serviceCreator != null)
                        map.put(provider, serviceCreator);
                }

                // The LinkedHashMap keeps the providers in AuthenticationProvider.values() order.
                // Callers always get an unmodifiable map, empty when no provider is configured.
                ternalAuthenticationProviderMap = map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
            }
            // A map is stored even when it is empty, so the custom app map is evaluated only once
            // per factory.
            this.externalAuthenticationProviderMap = ternalAuthenticationProviderMap;
        }

        return ternalAuthenticationProviderMap;
    }

    /**
     * Returns a list of possible languages for the app user interface.
     * 
     * @return sorted, unmodifiable language code list.
     */
    public List<String> getPossibleLanguages()
    {
        // The language list is computed once and cached. It is the union of all projects'
        // languages, free of duplicates and sorted with Utilities.COLLATOR.
        if (possibleLanguages != null)
            return possibleLanguages;

        HashSet<String> languageCodeSet = new HashSet<>();
        for (ModuleProjectPropCnr project : getModuleProjects())
            languageCodeSet.addAll(project.getPossibleLanguages());

        ArrayList<String> languageCodes = new ArrayList<>(languageCodeSet);
        Collections.sort(languageCodes, Utilities.COLLATOR);

        return possibleLanguages = Collections.unmodifiableList(languageCodes);
    }

    /**
     * Prepares the properties for use by resolving property references and performing tests for correctness of bindings etc.
     * 
     * @param classLoaderParent Optional parent class loader of the common class loader for all projects, or <code>null</code> to use the class
     *            loader of this class.
     * @param itemClasses Set of associated project item java class files common for all projects. When using this common set, all project class
     *            loaders of related module projects can access these classes.
     * @return number of found errors.
     * @throws PropException Failed preparing due to conditions.
     * @throws IOException Error while loading project files.
     */
    public int prepare(ClassLoader classLoaderParent, Set<File> itemClasses) throws PropException, IOException
    {
        // A non-null class loader marks the factory as prepared, so prepare can run only once per
        // factory.
        if (classLoader != null)
            throw new IllegalStateException("Already prepared");

        // Finish loading of module projects
        if (classLoaderParent == null)
            classLoaderParent = getClass().getClassLoader();
        // This must be assigned before getModuleProjects is called below or by any other method.
        // Until prepare has run, moduleProjects is null and getModuleProjects throws a
        // NullPointerException.
        moduleProjects = this.appRoot.getProps(ModuleProjectPropCnr.class);

        classLoader = new AppClassLoader(this, classLoaderParent, itemClasses);

        // Link style font declarations for style properties 
        HashMap<String, List<FontFiles>> lists = new HashMap<>();
        ModuleProjectPropCnr[] projects = getModuleProjects();
        for (ModuleProjectPropCnr project : projects)
        {
            GProp<?> prop = project.getProp(BaseModules.STYLE.getModuleDirectory(), PropCnr.class);
            if (prop != null)
            {
                PropCnr styleCnr = (PropCnr)prop;

                FontFiles[] fontFiles = styleCnr.getAllProps(FontFiles.class);
                for (FontFiles ff : fontFiles)
                {
                    String fontFamily = ff.getFontFamily();
                    List<FontFiles> list = lists.get(fontFamily);
                    if (list == null)
                    {
                        list = new ArrayList<>();
                        lists.put(fontFamily, list);
                    }

                    list.add(ff);
                }
            }
        }

        // Make immutable
        for (Map.Entry<String, List<FontFiles>> entry : lists.entrySet())
            fontFilesByFamily.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));

        // Set before references are resolved, so code running during resolveReferences can tell
        // that all projects are present even though their references are not yet resolved.
        this.projectsLoadedForReferences = true;

        // Resolve references and check for other runtime errors like undefined bindings and bad methods.
        appRoot.resolveReferences(false);

        // Set only after resolveReferences returns normally. If it throws, areProjectsLoaded stays
        // false while areProjectsLoadedForReferences is already true.
        this.projectsLoaded = true;

        // Check all properties for possible errors 
        ArrayList<PropErrorItemOrigin> propErrorList = new ArrayList<>();
        appRoot.getErroredPropItems(propErrorList, true);

        // Check and instantiate all classes while at the same time resolving bindings
        List<Throwable> classErrors = appRoot.prepare(this);

        StringBuilder sb = new StringBuilder("iiziApp '"+appID+"' loaded @").append(System.currentTimeMillis()-startTimeMillis).append("ms");
        int classErrorCount = classErrors.size();
        int propErrorCount = propErrorList.size();
        if (classErrorCount > 0 || propErrorCount > 0)
        {
            if (classErrorCount > 0)
            {
                sb.append(" with ").append(classErrorCount).append(" class/method error");
                if (classErrorCount > 1)
                    sb.append('s');
            }
            if (propErrorCount > 0)
            {
                sb.append(classErrorCount > 0 ? " and " : " with ").append(propErrorCount).append(" property error");
                if (propErrorCount > 1)
                    sb.append('s');
            }

            for (Throwable t : classErrors)
                sb.append("\n - ").append(t.getMessage());

            for (PropErrorItemOrigin p : propErrorList)
                sb.append("\n - [").append(p.reference).append("]  ").append(p.errorItem.getMessage());

            ILog.WARNING(AppFactory.class, sb.toString());
        }
        else
            ILog.INFO(AppFactory.class, sb.toString());

        // The returned total counts class/method errors and property errors together. Zero means a
        // clean load, and the same counts appear in the log line built above.
        return classErrorCount + propErrorCount;
    }

    /**
     * Returns app ID without the leading "$" character.
     * 
     * @return app property instance.
     */
    @Override
    public String getAppID()
    {
        return appID;
    }

    /**
     * Returns if user authentication is always required for this application.
     * 
     * @return answer.
     */
    public boolean isUserAuthenticationAlwaysRequired()
    {
        // Cached after the first call. The result is true if any module project requires user
        // authentication, and false when there are no module projects.
        Boolean result = this.userAuthenticationAlwaysRequired;
        if (result == null)
        {
            result = false;
            ModuleProjectPropCnr[] appModuleProjects = getModuleProjects();
            for (ModuleProjectPropCnr appModuleProject : appModuleProjects)
            {
                if (appModuleProject.isUserAuthenticationAlwaysRequired())
                {
                    result = true;
                    break;
                }
            }

            this.userAuthenticationAlwaysRequired = result;
        }

        return result;
    }

    /*
     * @see com.galvedor.prop.IPropMgrInfoProvider#getAppRoot()
     */
    @Override
    public AppPropCnr getAppRoot()
    {
        return appRoot;
    }

    /*
     * Returns the Jar file resource of the reference, or else the asset file of the module property.
     */
    @Override
    public Object getFileOrResource(String reference)
    {
        // For a packaged application only the Jar resource map is consulted. A reference missing
        // from it returns null, without any fallback to module asset files.
        if (this.jarResourceFiles != null)
            return this.jarResourceFiles.get(reference);

        GProp<?> prop = this.appRoot.getModulePropFromReference(this.appRoot, reference);
        if (prop instanceof FileURIPropCnr)
        {
            FileURIPropCnr fileURIProp = (FileURIPropCnr)prop;
            // Only asset files that resolve to a File are returned for unpackaged applications.
            // Any other property found for the reference gives null.
            if (fileURIProp.isAssetFile())
            {
                File file = fileURIProp.getFile();
                if (file != null)
                    return file;
            }
        }

        return null;
    }

    /**
     * Returns the font files of the style modules for the specified font family.
     * 
     * @param family Font family.
     * @return the instance asked for.
     */
    public List<FontFiles> getFontFiles(String family)
    {
        // Returns null for a family that no style module declares.
        return fontFilesByFamily.get(family);
    }

    /**
     * Returns the runtime property of the reference starting with a prefix (`vs`, `panel`, etc.) indentifying virtualized extensions or a
     * module project name (with the tailing / character).
     * 
     * @param reference Reference to property.
     * @param isDataObjectCheck If a virtualized lookup that finds nothing falls back to the module project lookup.
     * @return the instance asked for or <code>null</code> when nothing is found.
     */
    @Override
    public GProp<?> getRuntimePropFromReference(String reference, boolean isDataObjectCheck)
    {
        // The prefix is parsed exactly as in getVirtualizedReferenceLookupRetriever. A reference
        // without ":/" after at least one character, or without a '/' after the prefix, returns
        // null without any module lookup.
        int i = reference.indexOf(":/");
        if (i > 0)
        {
            int j = reference.indexOf('/', i + 2);

            if (j > 0)
            {
                String refPrefix = reference.substring(i + 2, j);
                IVirtualizedReferenceLookupRetriever retriever = virtualizedLookupRetrievers.get(refPrefix);
                if (retriever != null)
                {
                    IVirtualizedReferenceLookup access = retriever.getIVirtualizedReferenceLookup(reference);
                    if (access != null)
                    {
                        GProp<?> prop = access.getVirtualizedPropFromReference(reference);

                        // When not found and checking a data object, fall back to a module project having this prefix
                        if (prop != null || !isDataObjectCheck)
                            return prop;
                    }
                }

                // This is reached when no retriever is registered for the prefix, when the
                // retriever returns no lookup for the current session, or when a data object check
                // found nothing virtually. In those cases the prefix is treated as a module
                // project name.
                return this.appRoot.getModulePropFromReference(this.appRoot, reference);
            }
        }

        return null;
    }

    /*
     * Returns the environment of the client session, else of the application session, else of the application root.
     */
    @Override
    public EnvProps getEnvironment()
    {
        // The environment is looked up in order: first the client session, then the application
        // session, then the application root. getDPR and getTargetLanguageCode use this result
        // directly.
        EnvProps result = null;

        // Gets a possible client session gyro
        ClientSessionGyro clientSessionGyro = ClientSessionGyro.getSessionInstance();
        if (clientSessionGyro != null)
            result = clientSessionGyro.getEnvironment();

        // Try the application session gyro next
        if (result == null)
        {
            AppSessionGyro appSessionGyro = AppSessionGyro.getSessionInstance();
            if (appSessionGyro != null)
                result = appSessionGyro.getEnvironment();
        }

        // Use the default environment
        if (result == null)
            result = this.appRoot.getEnvironment();

        return result;
    }

    @Override
    public PropCnr getRootFromName(GProp<?> prop, String name)
    {
        return getModuleProject(name);
    }

    @Override
    public String getHTTPServer()
    {
        return "";
    }

    @Override
    public IImageTarget getImageTarget(String reference)
    {
        GProp<?> prop = this.appRoot.getPropFromReference(reference);
        return prop instanceof IImageTarget ? (IImageTarget)prop : null;
    }

    @Override
    public boolean doAddReference()
    {
        return false;
    }

    @Override
    public boolean shouldResolve()
    {
        return true;
    }

    @Override
    public GProp<?> getResolveReferenceProperty()
    {
        return appRoot;
    }

    @Override
    public String getResourcePrefix()
    {
        return resourcePrefix;
    }

    @Override
    public double getDPR()
    {
        return getEnvironment().getDPR();
    }

    @Override
    public String getTargetLanguageCode()
    {
        return getEnvironment().getLanguageCode();
    }

    @Override
    public boolean installFont(String family)
    {
        ClientSessionGyro sg = ClientSessionGyro.getSessionInstance();
        // Fonts can only be installed into a client session. Without one on the current thread,
        // false is returned.
        return sg != null ? sg.installFont(family) : false;
    }

    @Override
    public boolean installFonts(List<FontFiles> fontFilesList)
    {
        ClientSessionGyro sg = ClientSessionGyro.getSessionInstance();
        return sg != null ? sg.installFonts(fontFilesList) : false;
    }

    @Override
    public int cacheSVG(String reference)
    {
        ClientSessionGyro sg = ClientSessionGyro.getSessionInstance();
        if (sg != null)
            return sg.cacheSVG(reference);

        // Without a client session there is nowhere to cache the SVG. The stack is logged to
        // identify the caller, and 0 is returned.
        ILog.SEVERE(this.getClass(), "This method should not have been called", new Exception("Stack dump")); // Stack dumped to get caller!

        return 0;
    }

    /**
     * Collects all relevant instances of {@link PreloadClientCacheResource} from a container and the sub properties recursively.
     * 
     * @param cnr Container.
     * @param sessionGyro Current session &ndash; for relevance checking of the resources.
     * @param resources List where to place the found resources.
     */
    private void collectPreloadClientCacheResources(PropCnr cnr, ClientSessionGyro sessionGyro, ArrayList<PreloadClientCacheResource> resources)
    {
        if (cnr instanceof IClientCachePreload)
        {
            IClientCachePreload preload = (IClientCachePreload)cnr;
            // Resources are collected depth-first: a container's own relevant resources are added
            // before those of its sub containers. Only PropCnr children are descended into.
            for (PreloadClientCacheResource preloadResource : preload.getPreloadClientCacheResources(sessionGyro))
            {
                if (preloadResource.isRelevant(sessionGyro))
                    resources.add(preloadResource);
            }
        }

        // Process the sub properties
        for (GProp<?> prop : cnr.getProps())
        {
            if (prop instanceof PropCnr)
                collectPreloadClientCacheResources((PropCnr)prop, sessionGyro, resources);
        }
    }

    /**
     * Returns the relevant resources of all module projects to preload in the client cache.
     * 
     * @param sessionGyro Current session &ndash; for relevance checking of the resources.
     * @return a new list, empty if no resources should be preloaded.
     */
    public List<PreloadClientCacheResource> getPreloadClientCacheResources(ClientSessionGyro sessionGyro)
    {
        ArrayList<PreloadClientCacheResource> resources = new ArrayList<>();

        for (ModuleProjectPropCnr moduleProject : getModuleProjects())
            collectPreloadClientCacheResources(moduleProject, sessionGyro, resources);

        return resources;
    }

    /**
     * Gets the user authentication UI instance, created lazily with the default {@linkplain AppUserAuthenticationUI implementation}.
     * 
     * @return the user instance asked for.
     */
    public IUserAuthenticationUI getUserAuthenticationUI()
    {
        // Double-checked creation: at most one AppUserAuthenticationUI is created per factory,
        // even when several threads call this at the same time.
        IUserAuthenticationUI ui = this.userAuthenticationUI;
        if (ui == null)
        {
            synchronized (this)
            {
                ui = this.userAuthenticationUI;
                if (ui == null)
                    ui = this.userAuthenticationUI = new AppUserAuthenticationUI(this);
            }
        }

        return ui;
    }

    /**
     * Customize the specified application HTML file using the Progressive Web App settings of the first module project.
     * 
     * @param serverShell Server instance to get the external base URL and the current directory.
     * @param file The original HTML file.
     * @param languageCode Optional default user language code.
     * @return the customized file or <code>null</code> when no customization was done.
     */
    public File getCustomizedAppHTML(ServerShell serverShell, File file, String languageCode)
    {
        if (!this.customHTMLInitialized)
        {
            synchronized (this)
            {
                if (!this.customHTMLInitialized)
                {
                    // The flag is set before the setup work, so a failed PWA initialization is
                    // logged once and never retried. Afterwards pwaCustomHTML stays null and this
                    // method returns null.
                    this.customHTMLInitialized = true;

                    // Only the first module project's PWA settings apply. The moduleProjects array
                    // must be filled by prepare and must not be empty.
                    this.pwaProps = moduleProjects[0].getPWAProps();
                    if (pwaProps != null)
                    {
                        String externalWebServerBaseURL = serverShell.getExternalWebServerBaseURL();

                        try
                        {
                            // The PWA files go to a "pwa-files" directory under the server's
                            // current directory, which is created if it does not exist yet.
                            this.pwaFilesDirectory = new File(serverShell.getCurrentDirectory(), "pwa-files").getCanonicalFile();
                            Files.createDirectories(this.pwaFilesDirectory.toPath());

                            this.pwaCustomHTML = new PWACustomHTML(pwaFilesDirectory, file, this.appID, this.pwaProps, this, externalWebServerBaseURL);
                        }
                        catch (IOException | InvalidPathException e)
                        {
                            ILog.SEVERE(this.getClass(), "Failed initializing Progressive Web App HTML customizer for app ID \"" + appID + "\": ", e);
                        }
                    }
                }
            }
        }

        if (this.pwaCustomHTML != null)
        {
            try
            {
                System.err.println("Customize file " + file + " for appID = " + appID + " and language " + languageCode);
                File result = this.pwaCustomHTML.getGenerateHTML(languageCode);
                // A null result from the generator is passed on as null, meaning no customization
                // was done.
                return result != null ? result : null;
            }
            catch (IOException e)
            {
                ILog.SEVERE(this.getClass(), "Failed generating customized HTML from file \"" + file + "\" for app ID \"" + appID + "\" and language code \""
                        + languageCode + "\"", e);
            }
        }

        return null;
    }

    /**
     * Returns the flag controlling if the user is allowed to login or not.
     * 
     * @return answer.
     */
    public final boolean isUserLoginEnabled()
    {
        return userLoginEnabled;
    }

    /**
     * Sets the flag controlling if the user is allowed to login or not.
     * 
     * @param enabled New flag value.
     * @throws SecurityException When the action was not permitted.
     */
    public final void setUserLoginEnabled(boolean enabled) throws SecurityException
    {
        this.userLoginEnabled = enabled;
    }

    /**
     * Returns the user is permitted to login now.
     * 
     * @return answer.
     */
    public final boolean isUserLoginPermittedNow()
    {
        TimeInterval[] prohibitedIntervals;
        // The intervals are copied under the lock and tested afterwards, so isIncluded runs
        // without holding the lock. An empty list always permits login.
        synchronized (userLoginProhibitedIntervals)
        {
            int prohibitedIntervalCount = userLoginProhibitedIntervals.size();
            if (prohibitedIntervalCount == 0)
                return true;

            prohibitedIntervals = userLoginProhibitedIntervals.toArray(new TimeInterval[prohibitedIntervalCount]);
        }

        long now = System.currentTimeMillis();
        for (TimeInterval timeInterval : prohibitedIntervals)
        {
            if (timeInterval.isIncluded(now))
                return false;
        }

        return true;
    }

    /**
     * Returns a snapshot of the list of time intervals wherin the user is _not_ allowed to login or beginning a session. The intervals are
     * registered using {@linkplain #addUserLoginProhibitedInterval(TimeInterval)}.
     * 
     * @return list of time intervals.
     */
    public final TimeInterval[] getUserLoginProhibitedIntervals()
    {
        TimeInterval[] result;
        synchronized (userLoginProhibitedIntervals)
        {
            int sz = userLoginProhibitedIntervals.size();
            // An empty list returns the shared TimeInterval.NO_INTERVALS instead of a new array.
            result = sz == 0 ? TimeInterval.NO_INTERVALS : userLoginProhibitedIntervals.toArray(new TimeInterval[sz]);
        }

        return result;
    }

    /**
     * Adds a new time interval wherin the user is _not_ allowed to login or beginning a session.
     * <p>
     * <b>Note:</b> Intervals that are identical to already stored one will be excluded.
     * 
     * @param timeInterval Time interval to add.
     * @throws SecurityException When the action was not permitted.
     * @return flag indicating if a new element actually was added (otherwise it was already included).
     */
    public final boolean addUserLoginProhibitedInterval(TimeInterval timeInterval) throws SecurityException
    {
        synchronized (userLoginProhibitedIntervals)
        {
            // Duplicates are detected through TimeInterval.equals. An interval equal to one
            // already stored is not added again, and false is returned.
            if (userLoginProhibitedIntervals.contains(timeInterval))
                return false;

            return userLoginProhibitedIntervals.add(timeInterval);
        }
    }
}
