package com.galvedor.server.app;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.TimeInterval;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.AssetReferences;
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
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.util.IJarFile;
import com.galvedor.util.XJarFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * Represents a single iiziApplication in the Server
 */
public final class AppFactory implements IAppOwner, IPropMgrInfoProvider, IRuntimeReferenceLookup {
	/**
	 * Returns the application session from AppSessionGyro.getSessionInstance() whatever the
	 * reference. Registered under "vs" by initialize().
	 */
	private static final IVirtualizedReferenceLookupRetriever appSessionRetriever = new IVirtualizedReferenceLookupRetriever() {
		@Override
		public IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference) {
			return AppSessionGyro.getSessionInstance();
		}
	};
	/**
	 * Returns the client session from ClientSessionGyro.getSessionInstance() whatever the
	 * reference. Registered under "panel" by initialize().
	 */
	private static final IVirtualizedReferenceLookupRetriever clientSessionRetriever = new IVirtualizedReferenceLookupRetriever() {
		@Override
		public IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference) {
			return ClientSessionGyro.getSessionInstance();
		}
	};

	/** The time (absolute system time in msec.) the application has been created */
	private final long creationTime = System.currentTimeMillis();

	/** Unique case-sensitive ID of the application */
	private final String appID;

	/** Array holding all ModuleProjectPropCnr instances assigned to the application */
	private ModuleProjectPropCnr[] moduleProjects;

	/** Indicates if the user authentication is always required */
	private Boolean userAuthenticationAlwaysRequired;

	/** Specifies the server configuration environment name used for the application. If null,
	 * the default server configuration environment is used. */
	private final String serverEnvironmentName;

	/** If non-null, the application output Jar file */
	private final IJarFile jarFile;

	/** The application root container */
	private final AppPropCnr appRoot;

	/** Map from non-null starting {@code String} to an {@code IVirtualizedReferenceLookupRetriever} instance */
	private final HashMap<String, IVirtualizedReferenceLookupRetriever> virtualizedRetrievers = new HashMap<String, IVirtualizedReferenceLookupRetriever>();

	/** Specifies the class name map only containing the needed classes for the PropCnr class */
	private volatile Map<String, String> clientClassNameMap;

	/** Specifies the prefix for all resources referenced including the separating slash '/' character:
	 * "/$<appID>/" */
	private final String resourcePrefix;

	/** The class loader created when preparing the application */
	private AppClassLoader commonClassLoader;

	/** The list of all possible language codes */
	private volatile List<String> possibleLanguages;

	/** Map in which a list {@code FontFiles} objects is associated with
	 * a font family name */
	private final HashMap<String, List<FontFiles>> fontFilesByFamily = new HashMap<String, List<FontFiles>>();

	/** Indicates if all ModuleProjectPropCnr objects have been loaded */
	private boolean projectsLoaded;

	/** Indicates if all ModuleProjectPropCnr objects have been loaded for resolving resource reference */
	private boolean projectsLoadedForReferences;

	/** Contains the information about the application as it is returned to a Version Controller */
	private final AppDefinition appDefinition;

	/** Indicates if this factory instance has been disposed of */
	private volatile boolean disposed;

	/** Counts the active user running application sessions */
	private volatile int sessionCount;

	/** Map from reference to the WSJarResourceFile in the application Jar file, null when not loaded from a Jar file */
	private final HashMap<String, WSJarResourceFile> jarResourceFiles;

	/** Map from external OAuth service to a cached service creator */
	private volatile Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> externalAuthenticationProviderMap;

	/** Unmodifiable set of the asset module directory names of the module projects in the application Jar file */
	private final Set<String> jarResourceBaseNames;

	/** Reference prefix list, always empty */
	private final String referencePrefix;

	/** Base path, always empty */
	private final String basePath;

	/** The class instance providing custom implementation for authenticating users */
	private volatile IUserAuthenticationUI userAuthenticationUI;

	/** Indicates if the customized HTML stuff has been setup */
	private boolean customizedHtmlInitialized;

	/** The Progressive Web App setup used for customizing the application HTML */
	private PWAProps pwaProps;

	/** Directory "pwa-files" in the server current directory used when writing any PWA-customized HTML file. */
	private File pwaDirectory;

	/** The generator of the possible Progressive Web App bootstrap HTML file customization injections
	 * during runtime. */
	private PWACustomHTML pwaCustomHTML;

	/** Indicates if user logins via this application is enabled and possible */
	private boolean userLoginEnabled = true;

	/** Contains the intervals during which user logins are prohibited. An empty list means no restriction. */
	private final ArrayList<TimeInterval> userLoginProhibitedIntervals = new ArrayList<TimeInterval>();

	/** Caches the result of method usesExternalLogin() */
	private int externalLoginState = -1;

	/**
	 * Returns the AppFactory instance associated with a prop tree. This is done by going back
	 * up along the hierarchy to find the first AppPropCnr or VirtualsContainer.VContainer instance.
	 *
	 * @param prop Any prop.
	 *
	 * @return The AppFactory instance or {@code null} if not found.
	 */
	public static AppFactory getAppFactory(GProp<?> prop) {
		// The walk stops at the first AppPropCnr or VContainer found going upwards, so the nearest
		// one wins.
		while (prop != null) {
			if (prop instanceof AppPropCnr) return ((AppPropCnr)prop).getAppFactory();
			if (prop instanceof VirtualsContainer.VContainer)	return ((VirtualsContainer.VContainer) prop).getAppFactory();
			prop = prop.getParent();
		}
		return null;	// No AppFactory instance found...!
	}

	/**
	 * Constructs a new AppFactory instance for a single iiziApplication to be executed in the Server.
	 *
	 * @param appID The unique application identifier
	 *
	 * @param jarResourceBaseNames Not used by this constructor.
	 *
	 * @param serverEnvironmentName Specifies the server configuration environment the application is configured for.
	 * This parameter <b>may</b> be null, in this case the default server configuration is used.
	 *
	 * @param appLoader      The class responsible for loading the XML that defines the iiziApplication.
	 *
	 * @param applicationDirectory If non-null the application Jar file.
	 *
	 * @param appDefinition Contains the information about the application as it is returned to a Version
	 * Controller (on server side).
	 *
	 * @throws IOException If any file does not exists or cannot be read.
	 *
	 * @throws IllegalStateException If the application could not be created
	 */
	public AppFactory(String appID, Set<String> jarResourceBaseNames, String serverEnvironmentName, IAppLoader appLoader, File applicationDirectory, AppDefinition appDefinition) throws IOException, PropException, IllegalStateException {
		// A null file is passed on as a null Jar, giving an empty application root.
		this(appID, jarResourceBaseNames, serverEnvironmentName, appLoader, applicationDirectory != null ? XJarFile.getJarFile(applicationDirectory) : null, appDefinition);
	}

	/**
	 * Constructs a new AppFactory instance for a single iiziApplication.
	 *
	 * @param appID The unique application identifier
	 *
	 * @param jarResourceBaseNames Not used by this constructor.
	 *
	 * @param serverEnvironmentName Specifies the server configuration environment the application is configured for.
	 * This parameter <b>may</b> be null, in this case the default server configuration is used.
	 *
	 * @param appLoader      The class responsible for loading the XML that defines the iiziApplication.
	 *
	 * @param applicationJarFile If non-null a Jar file containing the application root Jar and asset resources.
	 *
	 * @param appDefinition Contains the information about the application as it is returned to a Version
	 * Controller (on server side).
	 *
	 * @throws IOException If the XML file could not be found or not read
	 *
	 * @throws IllegalStateException If the application could not be created
	 */
	@SuppressWarnings("cast")
	public AppFactory(String appID, Set<String> jarResourceBaseNames, String serverEnvironmentName, IAppLoader appLoader, IJarFile applicationJarFile, AppDefinition appDefinition) throws IOException, PropException, IllegalStateException {
		this.appID = appID;
		this.serverEnvironmentName = serverEnvironmentName;
		this.referencePrefix = "";
		this.basePath = "";
		// For application ID "demo" the prefix is "/$demo/".
		this.resourcePrefix = "/$" + appID + "/";
		this.appDefinition = appDefinition;

		AppPropCnr appRoot;
		HashMap<String, WSJarResourceFile> jarResourceFiles = null;
		Set<String> appJarBaseNames = new HashSet<String>();
		if (applicationJarFile != null) {
			Manifest manifest = applicationJarFile.getManifest();
			if (manifest == null) {
				throw new IOException("Missing MANIFEST.MF file in application Jar file " + applicationJarFile.getName());
			}
			Attributes mainAttrs = manifest.getMainAttributes();
			// The manifest must carry exactly "iiziApp" as Application-Name; any other value or
			// its absence rejects the file.
			if (!"iiziApp".equals(mainAttrs.getValue("Application-Name"))) {
				throw new IOException("Application-Name is invalid in the main attributes of the MANIFEST.MF file in application Jar file " + applicationJarFile.getName());
			}
			// Load any required user compiled classes or other jars that is required in this context
			String plugins = mainAttrs.getValue("iizi-Plugins");
			if (plugins != null && !plugins.isEmpty()) {
				appLoader.loadPlugins(plugins);
			}
			String appFile = mainAttrs.getValue("iiziApp-File");
			if (appFile == null) {
				throw new IOException("iiziApp-File is missing in the main attributes of the MANIFEST.MF file in application Jar file " + applicationJarFile.getName());
			}
			JarEntry appFileEntry = applicationJarFile.getJarEntry(appFile);
			if (appFileEntry == null) {
				throw new IOException("iiziApp-File Jar entry '" + appFile + "' is not found in application Jar file " + applicationJarFile.getName());
			}
			// The stream is closed even when the loaded root has the wrong type and the exception
			// below is thrown.
			try (InputStream inputStream = applicationJarFile.getInputStream(appFileEntry)) {
				PropCnr rootContainer = appLoader.loadFile(appFile, inputStream);
				if (!(rootContainer instanceof AppPropCnr)) {
					throw new PropException(rootContainer, "iiziApp-File Jar entry '" + appFile + "' is not an instance of AppPropCnr in application Jar file " + applicationJarFile.getName());
				}
				appRoot = (AppPropCnr) rootContainer;
			}
			long manifestFileLastModified = applicationJarFile.lastModified();
			jarResourceFiles = new HashMap<String, WSJarResourceFile>();
			for (ModuleProjectPropCnr moduleProject : appRoot.getModuleProjects()) {
				PropCnr mdir = moduleProject.getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);
				appJarBaseNames.add(mdir.getPropName());
				FileURIPropCnr[] fileReferences = mdir.getAllProps(FileURIPropCnr.class);
				for (FileURIPropCnr fileReference : fileReferences) {
					String refName = fileReference.getReferencePropName();
					// Reference names map to Jar entry paths by dropping the colon before the
					// slash, e.g. "assets:/img/a.png" becomes entry "assets/img/a.png".
					String jarEntryPath = refName.replace(":/", "/");
					JarEntry jarFileEntry = applicationJarFile.getJarEntry(jarEntryPath);
					if (jarFileEntry == null) throw new IOException("Failed resolving the FileURIPropCnr \"" + refName + "\" to in Jar file " + applicationJarFile.getName());
					// Every referenced file must exist in the Jar and have readable data. A single
					// failure aborts construction of the whole application.
					if (applicationJarFile.getEntryData(jarFileEntry) == null) throw new IOException("Failed loading data of the FileURIPropCnr \"" + refName + "\" to in Jar file " + applicationJarFile.getName());
					URL url = applicationJarFile.getURL(jarFileEntry);
					long lastModified = jarFileEntry.getTime();
					// Entries without a stored time (non-positive) take the Jar file's own
					// last-modified time, so resources always get a usable timestamp.
					if (lastModified <= 0) lastModified = manifestFileLastModified;
					jarResourceFiles.put(refName, new WSJarResourceFile(applicationJarFile, jarFileEntry, lastModified, url));

					String prefix = basePath;
					if (prefix == null) prefix = "";
					String rPrefix = this.referencePrefix;
					if (rPrefix != null && !rPrefix.isEmpty()) {
						for (String pre : rPrefix.split(",")) {
						}
					}

					// The resolved name replaces every ':' with '$', e.g. "assets:/img/a.png"
					// becomes "assets$/img/a.png".
					fileReference.setResolvedURL(url, lastModified, jarFileEntry.getSize(), refName.replace(':', '$'));
				}
			}
			/*
			 * Process all references to application (asset) files in order to resolve application relative URI's
			 * for asset files contained in the iiziServer application Jar file.
			 */
			AssetReference[] assetReferences = appRoot.getAllProps(AssetReference.class);
			for (AssetReference rp : assetReferences) {
				String refName = rp.getReference();
				String jarEntryPath = refName.replace(":/", "/");
				JarEntry jarFileEntry = applicationJarFile.getJarEntry(jarEntryPath);
				if (jarFileEntry == null) throw new IOException("Failed resolving the asset reference \"" + refName + "\" to in Jar file " + applicationJarFile.getName());
				if (applicationJarFile.getEntryData(jarFileEntry) == null) throw new IOException("Failed loading data of the asset reference \"" + refName + "\" to in Jar file " + applicationJarFile.getName());
				URL url = applicationJarFile.getURL(jarFileEntry);
				long lastModified = jarFileEntry.getTime();
				if (lastModified <= 0) lastModified = manifestFileLastModified;
				jarResourceFiles.put(refName, new WSJarResourceFile(applicationJarFile, jarFileEntry, lastModified, url));
			}
			for (AssetReferences rp : appRoot.getAllProps(AssetReferences.class)) {
				String refName = rp.getReferencePropName();
				int pos = refName.indexOf(':');
				// The parent prefix includes the colon, e.g. "assets:" from "assets:/lists/x". A
				// reference that starts with ':' or has no colon gives an empty prefix.
				String parentPrefix = pos > 0 ? refName.substring(0, pos + 1) : "";
				String[] refNames = rp.getResourceReferences();
				int n = refNames.length;
				FileURIPropCnr[] refFiles = new FileURIPropCnr[n];
				String[] refPropNames = new String[n];
				// The loop counts down, but each result is stored at the same index as its source
				// name, so refFiles[i] and refPropNames[i] stay aligned with refNames[i].
				while (--n >= 0) {
					refName = refNames[n];
					// Names without their own colon get the parent prefix prepended as is. For
					// example, "/img/a.png" under parent "assets:/lists/x" becomes
					// "assets:/img/a.png".
					if (refName.indexOf(':') < 0) refName = parentPrefix + refName;
					String jarEntryPath = refName.replace(":/", "/");
					JarEntry jarFileEntry = applicationJarFile.getJarEntry(jarEntryPath);
					if (jarFileEntry == null) throw new IOException("Failed resolving the asset(s) reference \"" + refName + "\" to in Jar file " + applicationJarFile.getName());
					if (applicationJarFile.getEntryData(jarFileEntry) == null) throw new IOException("Failed loading data of the asset(s) reference \"" + refName + "\" to in Jar file " + applicationJarFile.getName());
					URL url = applicationJarFile.getURL(jarFileEntry);
					long lastModified = jarFileEntry.getTime();
					if (lastModified <= 0) lastModified = manifestFileLastModified;
					jarResourceFiles.put(refName, new WSJarResourceFile(applicationJarFile, jarFileEntry, lastModified, url));
					refFiles[n] = new FileURIPropCnr(Atom.FILENAME, url, lastModified, jarFileEntry.getSize());
					refPropNames[n] = refName.replace(':', '$');
				}
				rp.assignServerAppFiles(refFiles, refPropNames);
			}
			// An empty result is replaced by the shared empty set. Otherwise a copy is wrapped as
			// unmodifiable, so later changes to the working set cannot show through.
			if (appJarBaseNames.isEmpty()) {
				appJarBaseNames = Collections.emptySet();
			} else {
				Set<String> cp = new HashSet<String>(appJarBaseNames.size());
				cp.addAll(appJarBaseNames);
				appJarBaseNames = Collections.unmodifiableSet(cp);
			}
		} else {
			// Without a Jar file the root starts empty, named after the application ID. Module
			// projects are added afterwards through addModuleProject().
			appRoot = new AppPropCnr(Atom.get(appID));
			appJarBaseNames = Collections.emptySet();
		}
		this.appRoot = appRoot;
		this.jarFile = applicationJarFile;
		this.jarResourceFiles = jarResourceFiles;
		this.jarResourceBaseNames = appJarBaseNames;
	}

	/**
	 * Returns an unmodifiable set of the asset module directory names of the module projects
	 * when the iiziApplication is loaded from a Jar file.
	 *
	 * @return An unmodifiable, possibly empty set of names.
	 */
	public Set<String> getJarResourceBaseNames() {
		return this.jarResourceBaseNames;
	}

	/**
	 * This method returns the descriptive information about the application as it is returned to
	 * a Version Controller, i.e. the instance supplied to the constructor.
	 *
	 * @return The information about the application as it is returned to a Version
	 * Controller (on server side). May return null.
	 */
	public AppDefinition getAppDefinition() {
		return this.appDefinition;
	}

	/**
	 * Returns the file system directory, application file name or Jar file path
	 * representing the location of this application.
	 *
	 * @return The file system location representing the location of this application. This
	 * location is mostly only suitable for informational purposes. If the iiziServer application
	 * is running from Jar files the returned result will just be the Jar file path. Otherwise
	 * the returned file system location is the canonical paths of the module project directories
	 * separated by {@code ", "}.
	 */
	public String getAppFileSystemLocation() {
		// When loaded from a Jar file, only the Jar path is reported, and module project
		// directories are not consulted.
		if (this.jarFile != null) return Utilities.getCanonicalFile(this.jarFile.getJarFile()).getPath();
		StringBuilder sb = new StringBuilder();
		for (ModuleProjectPropCnr moduleProject : this.getModuleProjects().clone()) {
			File projectDir = moduleProject.getDevelopmentDirectory();
			if (projectDir != null) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(Utilities.getCanonicalFile(projectDir).getPath());
			}
		}
		// This text is returned in place of a path when no module project has a development
		// directory.
		return sb.length() > 0 ? sb.toString() : "ERROR: Module projects directories not found";
	}

	/**
	 * Indicates if all ModuleProjectPropCnr objects have been fully loaded successfully
	 * at least once.
	 *
	 * @return True if the ModuleProjectPropCnr objects have been loaded...
	 */
	public boolean areProjectsLoaded() {
		return this.projectsLoaded;
	}

	/**
	 * Indicates if all ModuleProjectPropCnr objects have been fully loaded successfully
	 * for resolving references.
	 *
	 * @return True if the ModuleProjectPropCnr objects have been loaded for resolving references.
	 */
	public boolean areProjectsLoadedForReferences() {
		return this.projectsLoadedForReferences;
	}

	/**
	 * Disposes of this instance. If application sessions are still active the resources are
	 * released when the last session stops; otherwise the resources are released and the class
	 * loader is closed now.
	 */
	public void dispose() {
		// The disposed flag is checked and set under the lock, so only the first call goes on.
		// Resources are released here only when no application session is running. Otherwise the
		// last onApplicationSessionStopped() call releases them.
		synchronized (this) {
			if (this.disposed) return;
			this.disposed = true;
			if (this.sessionCount > 0) return;
		}
		this.releaseResources();
		this.closeClassLoader();
	}

	/**
	 * Indicates if this AppFactory instance has been disposed of. This has no real influence on
	 * this instance's methods, but the owner may check this state to determine if this instance
	 * should <b>not</b> be re-supplied as a cached "still valid" instance.
	 *
	 * @return Return true if the {@code dispose()} method has been invoked on this instance.
	 */
	public boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * Closes the class loader.
	 */
	private void closeClassLoader() {
		AppClassLoader cl = this.commonClassLoader;
		if (cl != null) {
			try {
				cl.close();
			} catch (IOException e) {
				ILog.WARNING(this.getClass(), "Failed closing class loader for app ID '" + this.appID + "'");
			}
		}
	}

	/**
	 * Frees all resources associated with this instance.
	 */
	private void releaseResources() {
		if (this.appRoot != null) this.appRoot.dispose();
		this.virtualizedRetrievers.clear();
		this.fontFilesByFamily.clear();
	}

	/**
	 * This method is invoked by each user running AppGyro instance once initialized. Invoking
	 * this method increases the session count. It must always be paired with a call to
	 * onApplicationSessionStopped().
	 *
	 * @param appGyro Must be an instance of AppGyro
	 */
	public synchronized void onApplicationSessionStarted(AppSessionGyro appGyro) {
		assert (appGyro != null) : "No appGyro instance";
		++this.sessionCount;
	}

	/**
	 * This method is invoked to indicate that an AppGyro session has been disposed of. It
	 * must follow a previous call to onApplicationSessionStarted(). When the last session
	 * stops after this instance has been disposed of, the resources are released.
	 *
	 * @param appGyro Must be an instance of AppGyro
	 */
	@SuppressWarnings("static-method")
	public void onApplicationSessionStopped(AppSessionGyro appGyro) {
		synchronized (this) {
			// The count never goes below zero: an unmatched stop is logged with a stack trace and
			// otherwise ignored.
			if (this.sessionCount == 0) {
				ILog.SEVERE(this.getClass(), "onApplicationSessionStopped called too many times", new Exception("STACK TRACE"));
				return;
			}
			// Resources are released only when this stop brings the count to zero and dispose()
			// has already run. A stop on a live factory only decrements the count.
			if (--this.sessionCount > 0 || !this.disposed) return;
		}
		this.releaseResources();
		this.closeClassLoader();
	}

	@Override
	public AppFactory getAppFactory() {
		return this;
	}

	/**
	 * Disposes of this instance and its container if not already done.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		if (!this.disposed) {
			ILog.WARNING(this.getClass(), "Application '" + this.appID + "' factory instance not disposed: disposing of it now");
			this.dispose();
		}
		// The root container can still be live when dispose() deferred release because sessions
		// remained. In that case it is disposed here directly, and the remaining session count is
		// logged.
		if (this.appRoot != null && !this.appRoot.isDisposed()) {
			ILog.WARNING(this.getClass(), "Application '" + this.appID + "' container not disposed: disposing of it now, remaining application sessions = " + this.sessionCount);
			this.appRoot.dispose();
		}
		super.finalize();
	}

	/**
	 * Provides access to the name of the server configuration environment
	 * associated with this applications. If no server configuration environment
	 * has been associated with the application this method returns the name of
	 * the default server configuration environment associated with the server.
	 */
	public String getServerEnvironmentName() {
		// The default environment name is looked up on every call, so a change of the server
		// default takes effect here.
		return this.serverEnvironmentName != null ? this.serverEnvironmentName : ServerShell.getInstance().getServerProperties().getServerSettings().getDefaultServerConfigurationEnvironmentName();
	}

	/**
	 * Provides access to the server configuration environment
	 * associated with this applications. If no server configuration environment
	 * has been associated with the application the default server configuration
	 * environment is used.
	 *
	 * @return The server configuration environment associated with the
	 * application. Returns {@code null} if the server configuration
	 * environment was not found.
	 */
	public ServerConfigEnvProps getServerConfigEnvProps() {
		ServerSettings serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();
		String serverEnvironmentName = this.serverEnvironmentName != null ? this.serverEnvironmentName : serverSettings.getDefaultServerConfigurationEnvironmentName();
		ServerConfigEnvProps serverConfigEnv = serverSettings.getServerConfigEnvironment(serverEnvironmentName);
		// A missing environment is logged and null is returned, so callers must handle null.
		if (serverConfigEnv == null) ILog.SEVERE(this.getClass(), "Failed getting the server configuration environment \"" + serverEnvironmentName + "\"");
		return serverConfigEnv;
	}

	public IServerApplicationSetupPropCnr[] getServerApplicationSetup(String languageCode) {
		// Stays null when the environment is missing or has no setup for the language code.
		IServerApplicationSetupPropCnr[] serverAppProps = null;
		ServerConfigEnvProps serverConfig = this.getServerConfigEnvProps();
		if (serverConfig != null) {
			serverAppProps = serverConfig.getServerApplicationSetup(languageCode);
			if (serverAppProps == null) ILog.SEVERE(this.getClass(), "Failed getting the server configuration environment \"" + languageCode + "\"");
		}
		return serverAppProps;
	}

	/**
	 * Initializes the application root with the environment of the supplied IServer instance
	 * and registers the default virtualized reference lookup retrievers.
	 *
	 * @param cld The IServer instance.
	 */
	public void initialize(IServer cld) {
		this.appRoot.initialize(this, cld.getServerProperties().getEnvironment());

		// These two names are fixed here. A later registerVirtualizedReferenceLookupRetriever()
		// call with the same name replaces them.
		this.virtualizedRetrievers.put("vs", appSessionRetriever);
		this.virtualizedRetrievers.put("panel", clientSessionRetriever);
	}

	/**
	 * Returns the application Jar file.
	 *
	 * @return The application Jar file, or null if the application is not loaded from a Jar file.
	 */
	public IJarFile getJarFile() {
		return this.jarFile;
	}

	/**
	 * Registers an IVirtualizedReferenceLookupRetriever instance associated with a virtualizer name.
	 * <p>
	 * If the specified virtualizer name is already in use, the specified instance will replace the
	 * existing instance.
	 * </p>
	 * @param virtualizerName The non-null lookup retriever name.
	 * @param lookupRetriever Associate a retriever for a virtualizer name
	 */
	public void registerVirtualizedReferenceLookupRetriever(String virtualizerName, IVirtualizedReferenceLookupRetriever lookupRetriever) {
		this.virtualizedRetrievers.put(virtualizerName, lookupRetriever);
	}

	/**
	 * Returns the IVirtualizedReferenceLookup instance associated with the specified reference
	 * or null if none could be found.
	 *
	 * @param propReference A property reference whose part following ":/" up to the next
	 * slash is the virtualized retriever name.
	 *
	 * @return The IVirtualizedReferenceLookup instance or null if none was found for
	 * the supplied propReference.
	 */
	public IVirtualizedReferenceLookup getVirtualizedReferenceLookupRetriever(String propReference) {
		// "proj:/panel/x" gives the name "panel". A reference without a slash after ":/" is not
		// virtualized.
		int pos = propReference.indexOf(":/");
		if (pos > 0) {
			pos += 2;
			int pos2 = propReference.indexOf('/', pos);
			if (pos2 > 0) {
				String virtualizerName = propReference.substring(pos, pos2);
				IVirtualizedReferenceLookupRetriever retriever = this.virtualizedRetrievers.get(virtualizerName);
				if (retriever != null) return retriever.getIVirtualizedReferenceLookup(propReference);
			}
		}
		return null;	// Not a virtualized reference...!
	}

	@Override
	public ClassLoader getCommonClassLoader() {
		return this.commonClassLoader;
	}

	/**
	 * Creates a new PropMgr instance using a cached client class name map.
	 *
	 * @param serverShell Provides access to the Server instance that manages all server
	 * functionality.
	 *
	 * @return A newly created PropMgr instance.
	 */
	public PropMgr createPropMgr(ServerShell serverShell) {
		// The map is built on first use with an extra entry that maps VContainer to "PropCnr".
		// Concurrent first calls may each build one; the field holds whichever is written last.
		Map<String, String> cnm = this.clientClassNameMap;
		if (cnm == null) {
			cnm = ServerShell.getInstance().getPropertyFactory().createClientClassNameMap(true);
			cnm.put("com.galvedor.server.app.VirtualsContainer$VContainer", "PropCnr");
			this.clientClassNameMap = cnm;
		}
		PropMgr pmgr = serverShell.getPropertyFactory().createPropertyManager(1, cnm);
		pmgr.setProvider(this);
		return pmgr;
	}

	/**
	 * Adds the module project to the application root container.
	 *
	 * @param moduleProject The next module project to be added to the iiziApplication.
	 *
	 * @throws PropException If the moduleProject could not be added.
	 */
	public void addModuleProject(ModuleProjectPropCnr moduleProject) throws PropException {
		this.appRoot.addProp(moduleProject);
	}

	/**
	 * Returns the named module project associated with the iiziApp. If no such
	 * module project could be found this method returns {@code null}.
	 *
	 * @param ref The name of the module project.
	 *
	 * @return The named module project, or {@code null} if not found.
	 */
	public ModuleProjectPropCnr getModuleProject(String ref) {
		return this.appRoot.getProp(ref, ModuleProjectPropCnr.class);
	}

	/**
	 * Returns a copy of the array of all module projects associated with the iiziApp.
	 *
	 * @return The array containing all module projects associated with
	 * the iiziApp. The array may be empty.
	 *
	 * @see #getModuleProject
	 */
	public ModuleProjectPropCnr[] getModuleProjects() {
		// moduleProjects is assigned only by prepare(), so this and every caller (possible
		// languages, authentication flags, preload resources, PWA HTML) require prepare() to have
		// run first. The clone keeps callers from changing the stored array.
		return this.moduleProjects.clone();
	}

	/**
	 * Returns the ModuleProjectSettings associated with the first ModuleProjectPropCnr
	 * part of this application. Returns {@code null} if no ModuleProjectSettings object
	 * is found...
	 *
	 * @return The ModuleProjectSettings (or {@code null}) associated with
	 * the first ModuleProjectPropCnr part of this application.
	 *
	 * @see #getModuleProjects
	 */
	public ModuleProjectSettings getModuleSettings() {
		// The first ModuleProjectPropCnr in the root's child order decides.
		for (GProp<?> po : this.appRoot.getProps()) {
			if (po instanceof ModuleProjectPropCnr) {
				return ((ModuleProjectPropCnr)po).getSettings();
			}
		}
		return null;
	}

	/**
	 * Provides access to the user &amp;  application defined String map.
	 *
	 * @return The custom application map of the first module project settings, or null if
	 * there are no module project settings.
	 */
	public Map<String, String> getCustomAppMap() {
		ModuleProjectSettings settings = this.getModuleSettings();
		return settings != null ? settings.getCustomAppMap() : null;
	}

	/**
	 * Clears an cached map of external authentication provider map. Once cleared
	 * it will be newly initialized once needed again.
	 *
	 * @return {@code true} if there was a previous cached map to clear, otherwise {@code false}.
	 */
	public synchronized boolean clearExternalAuthenticationProviderMapCache() {
		if (this.externalAuthenticationProviderMap == null) {
			return false;
		}
		this.externalAuthenticationProviderMap = null;
		return true;
	}

	/**
	 * Returns the non-null unmodifiable map for external OAuth authentication services supported in this
	 * application or an unmodifiable empty map.
	 *
	 * @return The non-null unmodifiable map for external OAuth authentication services supported in this application.
	 */
	@SuppressWarnings("null")
	public Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> getExternalAuthenticationProviderMap() {
		// The volatile field is read once outside the lock and once more inside it, so the map is
		// built at most once per cache clear.
		Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> map = this.externalAuthenticationProviderMap;
		if (map == null) {
			synchronized (this) {
				map = this.externalAuthenticationProviderMap;
				if (map == null) {
					final Map<String, String> custom_app = this.getCustomAppMap();

					if (custom_app != null) {
						map = new LinkedHashMap<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>>();
						for (AuthenticationProvider authProvider : AuthenticationProvider.values()) {
							String initClientID = custom_app.get(authProvider.providerName + ".clientID");
							String initClientSecret = custom_app.get(authProvider.providerName + ".clientSecret");
							// A provider is set up only when both "<providerName>.clientID" and
							// "<providerName>.clientSecret" are non-empty in the custom
							// application map.
							if (initClientID != null && !initClientID.isEmpty() && initClientSecret != null && !initClientSecret.isEmpty()) {
								IServiceCreator<? extends AbstractOAuthService> initialized = null;
								String[] scopes = null;
								String scopesStr = custom_app.get(authProvider.providerName + ".scopes");
								// Scopes are separated by spaces, e.g. " email  profile " gives
								// ["email", "profile"]. A missing or blank value leaves scopes
								// null.
								if (scopesStr != null) {
									scopesStr = scopesStr.trim();
									if (!scopesStr.isEmpty()) {
										StringTokenizer st = new StringTokenizer(scopesStr, " ");
										final int count = st.countTokens();
										if (count > 0) {
											scopes = new String[count];
											for (int i = 0; i < count; ++i) {
												scopes[i] = st.nextToken();
											}
										}
									}
								}
								switch (authProvider) {
									case Facebook :
										initialized = com.galvedor.server.oauth.services.Facebook.initialize(initClientID, initClientSecret, scopes);
										break;
									case Google:
										initialized = com.galvedor.server.oauth.services.Google.initialize(initClientID, initClientSecret, scopes);
										break;
									case LinkedIn:
										initialized = com.galvedor.server.oauth.services.LinkedIn.initialize(initClientID, initClientSecret, scopes);
										break;
									case Microsoft :
										// The tenant value may be absent, in which case null is
										// passed.
										String tenant = custom_app.get(authProvider.providerName + ".tenant");
										initialized = com.galvedor.server.oauth.services.Microsoft.initialize(tenant, initClientID, initClientSecret, scopes);
										break;
									case Twitter :
										// Scopes are read but not passed for this provider.
										initialized = com.galvedor.server.oauth.services.Twitter.initialize(initClientID, initClientSecret);
										break;
									default:
										break;
								}
								// A provider whose initialize() returns null is left out of the
								// map.
								if (initialized != null) {
									map.put(authProvider, initialized);
								}
							}
						}
					}
					// An empty result is cached as the shared empty map, so it is not rebuilt
					// until the cache is cleared. The LinkedHashMap keeps the enum declaration
					// order of the providers.
					this.externalAuthenticationProviderMap = map = map != null && !map.isEmpty() ? Collections.unmodifiableMap(map) : Collections.<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>>emptyMap();
				}
			}
		}
		return map;
	}

	/**
	 * Returns a non-null, sorted, and <b>unmodifiable</b> list of all possible language
	 * codes defined by the application.
	 *
	 * @return A non-null, sorted, and <b>unmodifiable</b> list of all possible language
	 * codes defined by the application. The language codes are sorted according to
	 * {@code Utilities.COLLATOR}.
	 */
	public List<String> getPossibleLanguages() {
		// The list is computed once and then cached. It is the union of all module projects'
		// languages with duplicates removed, sorted by Utilities.COLLATOR.
		List<String> lcs = this.possibleLanguages;
		if (lcs != null) return lcs;

		final HashSet<String> languageSet = new HashSet<String>();
		final ModuleProjectPropCnr[] projects = this.getModuleProjects();
		for (ModuleProjectPropCnr pr : projects) {
			languageSet.addAll(pr.getPossibleLanguages());
		}
		final ArrayList<String> lcs2 = new ArrayList<String>(languageSet);
		lcs2.sort(Utilities.COLLATOR);
		return this.possibleLanguages = Collections.unmodifiableList(lcs2);
	}

	/**
	 * This method <b>must</b> be called once in order to finalize all the module projects,
	 * create the application class loader, collect the font files, resolve the references
	 * and prepare the application root container.
	 *
	 * @param parentLoader The class loader that will be used as the parent class loader
	 * for the application class loader. May be {@code null}, in this case the
	 * class loader that loaded this class is used.
	 *
	 * @param classPathFiles A set of absolute file paths to "class path resources".
	 *
	 * @return Returns the total number of errors detected while preparing the application.
	 *
	 * @throws IllegalStateException If already prepared.
	 *
	 * @throws PropException If the loading failed.
	 *
	 * @throws IOException If the loading failed.
	 */
	public int prepare(ClassLoader parentLoader, Set<File> classPathFiles) throws PropException, IOException {
		// The class loader doubles as the "prepared" marker, so a second call fails before any
		// state is touched.
		if (this.commonClassLoader != null) throw new IllegalStateException("Already prepared");
		if (parentLoader == null) parentLoader = this.getClass().getClassLoader();
		// This snapshot of the root's module projects is what getModuleProjects() returns from now
		// on. Projects added to the root later are not part of it.
		this.moduleProjects = this.appRoot.getProps(ModuleProjectPropCnr.class);
		this.commonClassLoader = new AppClassLoader(this, parentLoader, classPathFiles);
		HashMap<String, List<FontFiles>> fontMap = new HashMap<String, List<FontFiles>>();
		for (ModuleProjectPropCnr project : this.getModuleProjects()) {
			PropCnr se = project.getProp(BaseModules.STYLE.getModuleDirectory(), PropCnr.class);
			if (se != null) {
				for (FontFiles fontFiles : se.getAllProps(FontFiles.class)) {
					String fontFamily = fontFiles.getFontFamily();
					List<FontFiles> filesByFamily = fontMap.get(fontFamily);
					if (filesByFamily == null) {
						filesByFamily = new ArrayList<FontFiles>();
						fontMap.put(fontFamily, filesByFamily);
					}
					filesByFamily.add(fontFiles);
				}
			}
		}
		for (Map.Entry<String, List<FontFiles>> me : fontMap.entrySet()) {
			this.fontFilesByFamily.put(me.getKey(), Collections.unmodifiableList(me.getValue()));
		}
		// Both flags are set before resolveReferences(), so anything consulting them during
		// resolution and root preparation already sees the projects as loaded.
		this.projectsLoadedForReferences = true;
		this.projectsLoaded = true;
		this.appRoot.resolveReferences(false);

		ArrayList<PropErrorItemOrigin> errs = new ArrayList<PropErrorItemOrigin>();
		this.appRoot.getErroredPropItems(errs, true);	// Check for errored properties
		List<Throwable> errors = this.appRoot.prepare(this);
		// The time is measured from construction, not from the start of prepare(). For example:
		// "iiziApp 'demo' loaded @1250ms with 2 class/method errors and 1 property error",
		// followed by one line per error.
		StringBuilder sb = new StringBuilder("iiziApp '" + this.appID + "' loaded @").append(System.currentTimeMillis() - this.creationTime).append("ms");
		int m = errors.size();
		int n = errs.size();
		if (m > 0 || n > 0) {
			if (m > 0) {
				sb.append(" with ").append(m).append(" class/method error");
				if (m > 1) sb.append('s');
			}
			if (n > 0) {
				sb.append(m > 0 ? " and " : " with ").append(n).append(" property error");
				if (n > 1) sb.append('s');
			}
			for (Throwable error : errors) {
				sb.append("\n - ").append(error.getMessage());
			}
			for (PropErrorItemOrigin error : errs) {
				sb.append("\n - [").append(error.reference).append("]  ").append(error.errorItem.getMessage());
			}
			ILog.WARNING(AppFactory.class, sb.toString());
		} else{
			ILog.INFO(AppFactory.class, sb.toString());
		}
		// Class/method errors and property errors are added together. Zero means a clean load.
		return m + n;
	}

	/**
	 * Provides access to the unique ID of the iiziApplication
	 *
	 * @return The unique case-sensitive ID of the iiziApplication
	 */
	@Override
	public String getAppID() {
		return this.appID;
	}

	/**
	 * Indicates if the user authentication is always required.
	 *
	 * @return {@code true} if one of the ModuleProjects contained in this application requires
	 * user authentication, otherwise {@code false}.
	 */
	public boolean isUserAuthenticationAlwaysRequired() {
		// A null value means "not yet computed". The result is true as soon as any module project
		// requires authentication, and it is cached from then on.
		if (this.userAuthenticationAlwaysRequired == null) {
			boolean alwaysRequired = false;
			for (ModuleProjectPropCnr moduleProject : this.getModuleProjects()) {
				if (moduleProject.isUserAuthenticationAlwaysRequired()) {
					alwaysRequired = true;
					break;
				}
			}
			this.userAuthenticationAlwaysRequired = alwaysRequired;
		}
		return this.userAuthenticationAlwaysRequired.booleanValue();
	}

	public AppPropCnr getAppRoot() {
		return this.appRoot;
	}

	/**
	 * Returns the file or Jar resource for a reference. When loaded from a Jar file the
	 * WSJarResourceFile is returned, otherwise the file of a matching asset FileURIPropCnr.
	 *
	 * @param reference The reference in the format "&lt;name&gt;:/&lt;path&gt;".
	 *
	 * @return The file or resource, or null if not found.
	 */
	@Override
	public Object getFileOrResource(String reference) {
		// Check if the reference represents a file in the server application JAR files
		if (this.jarResourceFiles != null) {
			// When loaded from a Jar file, only the prebuilt map is consulted. A reference missing
			// from it yields null, with no fallback to the module tree.
			return this.jarResourceFiles.get(reference);
		}
		int p = reference.indexOf(":/");
		// A reference without ":/" is rejected, and so is one with an empty name before it.
		if (p <= 0) return null;	// Not a valid format...!
		String baseName = reference.substring(0, p);
		String propPath = reference.substring(p + 2);
		// Search through all module projects
		for (ModuleProjectPropCnr moduleProject : this.appRoot.getModuleProjects()) {
			PropCnr appMod = moduleProject.getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);
			if (baseName.equals(appMod.getPropName())) {
				GProp<?> prop = appMod.getPropFromPath(propPath);
				if (prop instanceof FileURIPropCnr) {
					FileURIPropCnr rp = (FileURIPropCnr) prop;
					if (rp.isAssetFile()) return rp.getFile();
				}
			}
		}
		// If no asset module matches, the general module lookup is tried. Its result is only
		// returned when it is an asset FileURIPropCnr.
		Object rnp = this.appRoot.getModulePropFromReference(this.appRoot, reference);
		if (rnp instanceof FileURIPropCnr) {
			FileURIPropCnr rp = (FileURIPropCnr) rnp;
			if (rp.isAssetFile()) return rp.getFile();
		}
		return null;
	}

	/**
	 * Returns the unmodifiable list of all FontFiles objects located for the defined
	 * module projects that defines the specified font family.
	 *
	 * @param fontFamily The font family name.
	 *
	 * @return The unmodifiable list of all FontFiles objects for the specified font family,
	 * or null if none.
	 */
	public List<FontFiles> getFontFiles(String fontFamily) {
		return this.fontFilesByFamily.get(fontFamily);
	}

	/**
	 * Looks up a property by reference, first through a registered virtualized reference
	 * lookup retriever, then in the iiziApp tree.
	 *
	 * @see IRuntimeReferenceLookup
	 *
	 * @param reference The reference to the returned Prop.
	 *
	 * @param required Specifies if a matching Prop <b>must</b> match the reference.
	 *
	 * @return The requested Prop, or {@code null} if the referenced Prop could not be found
	 * or the reference has no "&lt;name&gt;:/&lt;virtualizer&gt;/" format.
	 */
	@Override
	public GProp<?> getRuntimePropFromReference(String reference, boolean required) {
		// Determine if the reference is a IVirtualizedReferenceLookup so that it may be forwarded to
		// the specific IVirtualizedReferenceLookupRetriever instance that can "inject" the
		// referenced property.
		int pos = reference.indexOf(":/");
		// Only references of the form "<name>:/<virtualizer>/..." are looked up at all. For
		// example, "proj:/vs/field" uses retriever "vs", and "proj:/field" returns null without
		// searching the tree.
		if (pos > 0) {
			pos += 2;
			int pos2 = reference.indexOf('/', pos);
			if (pos2 > 0) {
				String virtualizerName = reference.substring(pos, pos2);
				IVirtualizedReferenceLookupRetriever retriever = this.virtualizedRetrievers.get(virtualizerName);
				if (retriever != null) {
					IVirtualizedReferenceLookup rl = retriever.getIVirtualizedReferenceLookup(reference);
					if (rl != null) {
						GProp<?> prop = rl.getVirtualizedPropFromReference(reference);
						// A missing prop falls through to the normal tree lookup only when
						// required is true. With required false, a null from the retriever is
						// returned as is.
						if (prop != null || !required) return prop;	// Because a prop was found or not required...
					}
				}
				// Pass through to normal lookup
				return this.appRoot.getModulePropFromReference(this.appRoot, reference);
			}
		}
		return null;
	}

	/**
	 * Returns the environment for the currently executing client environment.
	 *
	 * @return The environment of the current client session in this thread, else of the
	 * current application session, else the environment of the AppPropCnr instance.
	 */
	@Override
	public EnvProps getEnvironment() {
		// Lookup order: the current client session, then the current application session, then the
		// root container, so a non-null environment is always found.
		EnvProps environment = null;
		// Try to determine if the reference is referenced in a context of a user client session
		ClientSessionGyro clientSession = ClientSessionGyro.getSessionInstance();
		if (clientSession != null) environment = clientSession.getEnvironment();
		// Otherwise try the application session of this thread
		if (environment == null) {
			AppSessionGyro appSession = AppSessionGyro.getSessionInstance();
			if (appSession != null) environment = appSession.getEnvironment();
		}
		// In the last case use the environment from the AppPropCnr to ensure that an
		// environment instance is always returned.
		if (environment == null) environment = this.appRoot.getEnvironment();
		return environment;
	}

	/**
	 * Returns the root container identified by the provided root specifier.
	 *
	 * @param prop A Prop that is to be resolved (not used).
	 *
	 * @param rootSpecifier The specifier for the container root, i.e. the module project name.
	 *
	 * @return The module project, or null if not found.
	 */
	@Override
	public PropCnr getRootFromName(GProp<?> prop, String rootSpecifier) {
		return this.getModuleProject(rootSpecifier);
	}

	/**
	 * Returns the web server root directory.
	 *
	 * @return The root returned by {@code JSFiles.getRoot(null)}.
	 */
	@SuppressWarnings("static-method")
	@Override
	public File getWebServerRoot() {
		return JSFiles.getRoot(null);
	}

	/**
	 * Returns the base reference path for the HTTP server to be used by the client
	 * web browser for retrieving file data requested to the server using the
	 * getFileOrResource() method. This method just returns "" (the empty string).
	 *
	 * @return The base reference for HTTP file request by the client ("").
	 */
	@SuppressWarnings("static-method")
	@Override
	public String getHTTPServer() {
		return "";
	}

	/**
	 * Returns the IImageTarget associated with a reference name, or {@code null}
	 * if not associated with any IImageTarget.
	 *
	 * @param target The non-null reference identification.
	 *
	 * @return  Returns the IImageTarget associated with a reference name, or {@code null}
	 * if not associated with any IImageTarget.
	 */
	@Override
	public IImageTarget getImageTarget(String target) {
		GProp<?> prop = this.appRoot.getPropFromReference(target);
		// Any prop that is not an IImageTarget, including a missing one, yields null.
		return prop instanceof IImageTarget ? (IImageTarget) prop : null;
	}

	/**
	 * Always returns false, meaning no properties of this prop tree will be references (cross
	 * reference table will not add properties for client side reference lookup).
	 */
	@SuppressWarnings("static-method")
	@Override
	public boolean doAddReference() {
		return false;
	}

	@SuppressWarnings("static-method")
	@Override
	public boolean shouldResolve() {
		return true;
	}

	/**
	 * Returns the property used for resolving references.
	 *
	 * @return The non-null application root AppPropCnr instance.
	 */
	@Override
	public GProp<?> getResolveReferenceProperty() {
		return this.appRoot;
	}

	/**
	 * Returns the prefix for all resources of the application.
	 *
	 * @return The resource prefix "/$&lt;appID&gt;/".
	 */
	@Override
	public String getResourcePrefix() {
		return this.resourcePrefix;
	}

	@SuppressWarnings("static-method")
	@Override
	public double getDPR() {
		// Uses the environment of the current client or application session when there is one.
		return this.getEnvironment().getDPR();
	}

	@SuppressWarnings("static-method")
	@Override
	public String getTargetLanguageCode() {
		return this.getEnvironment().getLanguageCode();
	}

	@Override
	public boolean installFont(String fontKey) {
		final ClientSessionGyro sessionGyro = ClientSessionGyro.getSessionInstance();
		// Without a current client session nothing is installed, and false is returned.
		return sessionGyro != null ? sessionGyro.installFont(fontKey) : false;
	}

	@Override
	public boolean installFonts(List<FontFiles> fontFiles) {
		final ClientSessionGyro sessionGyro = ClientSessionGyro.getSessionInstance();
		return sessionGyro != null ? sessionGyro.installFonts(fontFiles) : false;
	}

	@Override
	public int cacheSVG(String svgMarkup) {
		final ClientSessionGyro sessionGyro = ClientSessionGyro.getSessionInstance();
		if (sessionGyro != null) {
			return sessionGyro.getKStringInfoProvider().cacheSVG(svgMarkup);
		}
		// Without a current client session, 0 is returned after logging a stack trace.
		ILog.SEVERE(this.getClass(), "This method should not have been called", new Exception("Stack dump"));
		return 0;
	}

	@Override
	public boolean cacheCustomCSS(String customCSS) {
		final ClientSessionGyro sessionGyro = ClientSessionGyro.getSessionInstance();
		if (sessionGyro != null) {
			return sessionGyro.getKStringInfoProvider().cacheCustomCSS(customCSS);
		}
		// Without a current client session, false is returned after logging a stack trace.
		ILog.SEVERE(this.getClass(), "This method should not have been called", new Exception("Stack dump"));
		return false;
	}

	/**
	 * Depth-first collection: a container's own relevant resources come before those of its child
	 * containers.
	 */
	private void collectPreloadResources(PropCnr propCnr, ClientSessionGyro sessionGyro, ArrayList<PreloadClientCacheResource<GProp<?>>> resources) {
		if (propCnr instanceof IClientCachePreload) {
			final IClientCachePreload ccp = (IClientCachePreload) propCnr;
			for (PreloadClientCacheResource<GProp<?>> preloadResource : ccp.getPreloadClientCacheResources(sessionGyro)) {
				if (preloadResource.isRelevant(sessionGyro)) {
					resources.add(preloadResource);
				}
			}
		}
		// Recursive collection
		for (GProp<?> prop : propCnr.getProps()) {
			if (prop instanceof PropCnr) {
				this.collectPreloadResources((PropCnr)prop, sessionGyro, resources);
			}
		}
	}

	/**
	 * Provides access to a list of resources relevant to the application that should be pre-loaded by iiziClient.
	 *
	 * @param sessionGyro Not-null user SessionGyro instance
	 *
	 * @return A non-null list of resources on the server that should be pre-fetched by
	 * iiziClient from the server and cached in the client side code.
	 */
	public List<PreloadClientCacheResource<GProp<?>>> getPreloadClientCacheResources(ClientSessionGyro sessionGyro) {
		ArrayList<PreloadClientCacheResource<GProp<?>>> resources = new ArrayList<PreloadClientCacheResource<GProp<?>>>();
		for (ModuleProjectPropCnr moduleProject : this.getModuleProjects()) {
			this.collectPreloadResources(moduleProject, sessionGyro, resources);
		}
		return resources;
	}

	@SuppressWarnings("null")
	public IUserAuthenticationUI getUserAuthenticationUI() {
		IUserAuthenticationUI authUI = this.userAuthenticationUI;
		if (authUI == null) {
			synchronized (this) {
				// The field is read again under the lock, so only one AppUserAuthenticationUI is
				// ever created.
				if ((authUI = this.userAuthenticationUI) == null) {
					this.userAuthenticationUI = authUI = new AppUserAuthenticationUI(this);
				}
			}
		}
		return authUI;
	}

	/**
	 * May be invoked to create a generated customized copy of
	 * the file <b>pwaTemplate</b> for PWA (Progressive Web Application)
	 * use when the first module project has PWA settings. A copy of the
	 * resulting file is also written to a temporary file.
	 *
	 * @param serverShell The parent ServerShell instance, i.e.
	 * ServerShell.getInstance().
	 *
	 * @param pwaTemplate The file pointing to the template file
	 * to be customized.
	 *
	 * @param languageCode The language code used for the generated HTML.
	 *
	 * @return The customized HTML file, or null if no customization
	 * was generated.
	 */
	@SuppressWarnings("resource")
	public File getCustomizedAppHTML(ServerShell serverShell, File pwaTemplate, String languageCode) {
		// Initialization runs only once, even if it fails. After a failure pwaCustomHTML stays
		// null, and every later call returns null without retrying.
		if (!this.customizedHtmlInitialized) {
			synchronized (this) {
				if (!this.customizedHtmlInitialized) {
					this.customizedHtmlInitialized = true;
					// Only the first module project's PWA settings are used. This requires
					// prepare() and at least one module project.
					ModuleProjectPropCnr moduleProjectProp0 = this.moduleProjects[0];
					PWAProps pwaProps = this.pwaProps = moduleProjectProp0.getPWAProps();

					if (pwaProps != null) {
						String externalWebServerBaseURL = serverShell.getExternalWebServerBaseURL();
						File pwaDirectory;
						try {
							File rootDirectory = Utilities.getCanonicalFile(new File(serverShell.getRootDirectory()));

							// The directory "pwa-files" in the server's current directory is
							// created if it does not exist.
							this.pwaDirectory = pwaDirectory = new File(serverShell.getCurrentDirectory(), "pwa-files").getCanonicalFile();
							Files.createDirectories(pwaDirectory.toPath());

							this.pwaCustomHTML = new PWACustomHTML(pwaDirectory, pwaTemplate, this.appID, pwaProps, this, rootDirectory, externalWebServerBaseURL);
						} catch (IOException|InvalidPathException e) {
							ILog.SEVERE(this.getClass(), "Failed initializing Progressive Web App HTML customizer for app ID \"" + this.appID + "\": ", e);
						}
					}
				}
			}
		}
		File customizedFile = null;
		if (this.pwaCustomHTML != null) {
			try {
				ILog.INFO(this.getClass(), "Customize file {} for appID \"{}\" and language {}", pwaTemplate, this.appID, languageCode);
				customizedFile = this.pwaCustomHTML.getGenerateHTML(languageCode);
			} catch (IOException e) {
				ILog.SEVERE(this.getClass(), "Failed generating customized HTML from file \"" + pwaTemplate + "\" for app ID \"" + this.appID + "\" and language code \"" + languageCode + "\"", e);
			}
		}
		boolean isCustomized = customizedFile != null;
		if (isCustomized) {
			// The temporary copy is made of the customized file when one was generated, otherwise
			// of the template itself.
			pwaTemplate = customizedFile;
		}
		this.writeTempCopy(pwaTemplate, languageCode, isCustomized);
		return customizedFile;
	}

	private void writeTempCopy(File sourceFile, String languageCode, boolean isPWACustomized) {
		// A null language code is written into the file name as "-nolang-".
		if (languageCode == null) languageCode = "-nolang-";
		// Spaces become '_' and colons become '.', e.g. "12:30:05" becomes "12.30.05", which keeps
		// the text usable in a file name.
		String now = Utilities.formatCurrentDate().replace(' ', '_').replace(':', '.');
		File tempFile = null;
		try {
			String fileName = sourceFile.getName();
			if (isPWACustomized) fileName += ".PWA";
			// With a null suffix, File.createTempFile() appends ".tmp". An example name:
			// "index.html.PWA.appID=demo.lang=en.<time>.tmp".
			tempFile = File.createTempFile(fileName + ".appID=" + this.appID + ".lang=" + languageCode + "." + now, null);
			try (
				BufferedReader br = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8));
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(tempFile, StandardCharsets.UTF_8)));
			) {
				// The copy is made line by line, so line endings become the platform separator and
				// a final newline is always written.
				for (;;) {
					String line = br.readLine();
					if (line == null) break;
					pw.println(line);
				}
			}
		} catch (IOException e) {
			String type = isPWACustomized ? "PWA-customized" : "non-PWA-file";
			String msg = tempFile != null ? tempFile.toString() : "failed creating temp-file";
			ILog.WARNING(this.getClass(), "Failed creating temporary file for '" + sourceFile + "' for generated " + type + " as " + msg, e);
		}
	}

	/**
	 * Indicates whether user logins via this application is in general enabled or not.
	 * The method {@link #isUserLoginPermittedNow()} may be used for determining
	 * whether user logins are permitted right now, based on the prohibited intervals.
	 *
	 * @return Returns the boolean state that indicates whether user logins via
	 * the application is in general enabled or not. This method does <b>not</b>
	 * consider any prohibited intervals.
	 *
	 * @see #setUserLoginEnabled(boolean)
	 */
	public final boolean isUserLoginEnabled() {
		return this.userLoginEnabled;
	}

	/**
	 * Avoids (suppresses) or allows user login via the application. More fine
	 * grained control of the logins is obtained with the {@link #addUserLoginProhibitedInterval(TimeInterval)}
	 * method.
	 *
	 * @param enable Set to {@code true} if user logins via the application must
	 * be enabled, otherwise {@code false}.
	 *
	 * @see #isUserLoginEnabled()
	 */
	public final void setUserLoginEnabled(boolean enable)  throws SecurityException {
		this.userLoginEnabled = enable;
	}

	public final boolean isUserLoginPermittedNow() {
		TimeInterval[] prohibitedIntervals;
		// The intervals are copied under the lock and checked outside it, so a concurrent add does
		// not disturb the check.
		synchronized (this.userLoginProhibitedIntervals) {
			int n = this.userLoginProhibitedIntervals.size();
			// With no prohibited interval, login is always permitted.
			if (n == 0) return true;		// The default case
			prohibitedIntervals = this.userLoginProhibitedIntervals.toArray(new TimeInterval[n]);
		}
		long now = System.currentTimeMillis();
		for (TimeInterval interval : prohibitedIntervals) {
			// Any single interval containing the current time blocks login.
			if (interval.isIncluded(now)) return false;
		}
		return true;
	}

	public final TimeInterval[] getUserLoginProhibitedIntervals() {
		TimeInterval[] prohibitedIntervals;
		synchronized (this.userLoginProhibitedIntervals) {
			int n = this.userLoginProhibitedIntervals.size();
			// An empty list yields the shared TimeInterval.NO_INTERVALS array instead of a new
			// one.
			prohibitedIntervals = n == 0 ? TimeInterval.NO_INTERVALS : this.userLoginProhibitedIntervals.toArray(new TimeInterval[n]);
		}
		return prohibitedIntervals;
	}

	public final boolean addUserLoginProhibitedInterval(TimeInterval interval) throws SecurityException {
		synchronized (this.userLoginProhibitedIntervals) {
			// An interval equal to one already present is not added, and false is returned.
			if (this.userLoginProhibitedIntervals.contains(interval)) {
				return false;
			}
			return this.userLoginProhibitedIntervals.add(interval);
		}
	}

	public boolean usesExternalLogin() {
		int externalLoginState = this.externalLoginState;
		// State values: -1 not computed, 0 no external login, 1 external login used. The result is
		// cached only once projects are loaded; before that it is recomputed on each call.
		if (externalLoginState < 0) {
			externalLoginState = 0;
			for (ModuleProjectPropCnr moduleProjectProp : this.moduleProjects) {
				if (moduleProjectProp.getSettings().isExternalLoginUsed()) {
					externalLoginState = 1;
					break;
				}
			}
			if (this.projectsLoaded) {
				this.externalLoginState = externalLoginState;
			}
		}
		return externalLoginState > 0;
	}

}
