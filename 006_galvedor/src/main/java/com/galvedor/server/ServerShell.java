/*
 * Runs a singleton server core that a concrete subclass completes. The constructor builds the
 * static property factory, manager, plug-in loader and server props and publishes the instance to
 * the holder classes. loadPluginsAndConfig then moves the state from STOPPED to STARTING and loads
 * the settings. startServer starts a thread that runs initializeServer and then the Worker loop,
 * while the caller blocks on stateLock until that thread reports success or failure. WebSocket
 * requests are routed through the static list of end point constructors that server modules
 * register, and the end points they create are tracked by session id and reported to listeners.
 * disposeServer undoes startup in a fixed order and can end the process.
 */
package com.galvedor.server;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.IWebServerCompression;
import com.galvedor.IWebServiceEngine;
import com.galvedor.NotFoundException;
import com.galvedor.RunMode;
import com.galvedor.SessionInfo;
import com.galvedor.SystemConfig;
import com.galvedor.TimeInterval;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.XMLUtilities;
import com.galvedor.barcode.BarcodeURNFactory;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.session.SessionMgr;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.jetty.IWSUploaderService;
import com.galvedor.jetty.WSHelper;
import com.galvedor.js.JSFiles;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.js.build.ISourceResolver;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.IServerLicenseSystem;
import com.galvedor.license.LicenseSystem;
import com.galvedor.mail.MailSender;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.os.IAdditonalInformation;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.os.ThreadDeadlockDetector;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.region.GeoPlugin;
import com.galvedor.server.region.IPStack;
import com.galvedor.server.region.IPWhoIs;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserProfileImageURNProvider;
import com.galvedor.server.user.UserProfileStringURNProvider;
import com.galvedor.server.weblogos.WebLogos;
import com.galvedor.server.webthumbs.WebThumbs;
import com.galvedor.server.wsfile.FileURNProvider;
import com.galvedor.server.wsfile.ImageURNProvider;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.IKStringInfoProviderHolder;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.txp.impl.TXPCoordinatorImpl;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.file.FileURNFactory;
import com.galvedor.urn.image.ImageURNFactory;
import com.galvedor.urn.user.UserProfileImageURNFactory;
import com.galvedor.urn.user.UserProfileStringURNFactory;
import com.galvedor.util.memjar.MemoryJarURLStreamHandlerFactory;
import com.galvedor.util.xjar.XJarURLStreamHandlerFactory;
import com.galvedor.virtual.VirtualThreadGroup;
import com.galvedor.virtual.VirtualThreads;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.TransformerException;

public abstract class ServerShell implements IWebServiceEngine, WebSocketAcceptor, IAdditonalInformation<UserInfoHistoryEntry>, IServer,
		IKStringInfoProviderHolder {

	/**
	 * Passes the web root to JSFiles.getRoot and discards the result; initializeLicenseSystem
	 * calls it with the configured root directory, or null when none is set, before the license
	 * system loads.
	 */
	public static void updateWebServerRoot(File path) {
		JSFiles.getRoot(path);
	}

	/**
	 * The engine can be set only once while a value is held. loadServerConfig creates one only if
	 * none was set here, and disposeServer clears the field so a later server can install a new
	 * engine.
	 */
	public static void setWSFileProviderEngine(WSFileProviderEngine fileProviderEngine) {
		if (ServerShell.fileProviderEngine != null)
			throw new IllegalStateException("Engine is already set");
		ServerShell.fileProviderEngine = fileProviderEngine;
	}

	/**
	 * The currently executing and active server. Initially the value is null.
	 */
	private static boolean _creationAttempted;
	/**
	 * Read without a lock by the static helpers, hence volatile; loadPluginsAndConfig and
	 * disposeServer write it under stateLock. _creationAttempted makes getInstance(Class) try
	 * reflective creation at most once, and no code here resets it.
	 */
	private static volatile ServerShell _instance;

	/**
	 * Resolved once when the class loads; the license directory and the mail sender both use this
	 * canonical path.
	 */
	private static final File CURRENT_DIRECTORY = Utilities.getCanonicalFile(new File("."));

	/**
	 * Non-null from startServer until disposeServer clears it; while it is set,
	 * loadPluginsAndConfig and startServer refuse a second start.
	 */
	private static Worker _worker;

	/**
	 * The server configuration.
	 */
	private static PropFactory _propFactory;
	/**
	 * Static, so each constructor replaces the factory, manager and props used by every static and
	 * instance accessor.
	 */
	private static PropMgr _propertyManager;
	private static ServerProps _serverProps;

	/**
	 * Created in initializeProps from the property factory and this class's loader; loadPlugins
	 * delegates to it.
	 */
	private static PluginLoader _pluginLoader;

	/**
	 * Shared by all instances. Being copy-on-write lets resolveEndPoint iterate without a lock,
	 * while register and unregister still lock the list so contains-then-add and the cache reset
	 * happen together.
	 */
	private static CopyOnWriteArrayList<IEndPointConstructor<?>> endPointConstructors = new CopyOnWriteArrayList<>();

	/**
	 * Memory mapped JAR files URL stream handler.
	 */
	protected static MemoryJarURLStreamHandlerFactory memoryJarFactory = MemoryJarURLStreamHandlerFactory.getInstance();

	/**
	 * External mapped JAR files URL stream handler.
	 */
	protected static XJarURLStreamHandlerFactory xjarFactory = XJarURLStreamHandlerFactory.getInstance();

	private static WSFileProviderEngine fileProviderEngine;

	/**
	 * True only while the worker thread is between its start and its exit; disposeServer waits for
	 * that thread only when this is set.
	 */
	private static boolean workerRunning;

	/**
	 * The constructor resets it to 0, so the first end point of each server gets session id 1; the
	 * ids key the endPoints map.
	 */
	private static final AtomicLong sessionIdCounter = new AtomicLong();

	private static long nextSessionId() {
		return sessionIdCounter.incrementAndGet();
	}

	/**
	 * In testing mode this switches RunMode to server development and installs a configurator that
	 * never uses a proxy. Otherwise a server run mode is required and the configurator already in
	 * RunMode is reused, which the constructor set to this server. Any other run mode throws
	 * IllegalStateException.
	 */
	public static void registerRegionLocationServiceProviders(ServerSettings serverSettings, boolean serverTesting) {
		final IWebServiceEngine webServiceConfigurator;
		if (serverTesting) {
			RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT);
			RunMode.setWebServiceConfigurator(new IWebServiceEngine() {

				@Override
				public void configureProxy(HttpURLConnection conn) {
				}

				@Override
				public Proxy getProxy(URL url) {
					return Proxy.NO_PROXY;
				}

			});
			webServiceConfigurator = RunMode.getWebServiceConfigurator();
		}
		else if (RunMode.isAnyServerRunMode())
			webServiceConfigurator = RunMode.getWebServiceConfigurator();
		else
			throw new IllegalStateException();

		// The global cache size is applied before any provider is initialized.
		RegionLocationService.setGlobalCacheSize(serverSettings.getRegionLocationGlobalCacheSize());

		// All three providers get the same settings: 20000 cache entries, no highest-size mode and
		// an independent cache each.
		int cacheSize = 20000;
		boolean highestCacheSize = false;
		boolean independentCache = true;
		RegionLocationService regionLocationService;

		regionLocationService = new IPWhoIs(webServiceConfigurator, serverSettings);
		regionLocationService.configure(cacheSize, highestCacheSize, independentCache);
		RegionLocationService.initialize(regionLocationService);

		regionLocationService = new GeoPlugin(webServiceConfigurator, serverSettings);
		regionLocationService.configure(cacheSize, highestCacheSize, independentCache);
		RegionLocationService.initialize(regionLocationService);

		regionLocationService = new IPStack(webServiceConfigurator, serverSettings);
		regionLocationService.configure(cacheSize, highestCacheSize, independentCache);
		RegionLocationService.initialize(regionLocationService);
	}

	/**
	 * Only classes whose name starts with the test server package may call this.
	 * StackWalker.getCallerClass needs RETAIN_CLASS_REFERENCE and throws
	 * UnsupportedOperationException without it.
	 */
	public static void shutdownRegionLocationServiceProviders() {
		final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
		if (!walker.getCallerClass().getName().startsWith("com.galvedor.test.server."))
			throw new IllegalStateException();
		RegionLocationService.shutdown();
	}

	/**
	 * Registers barcode, file, image and user-profile string and image factories on the shared
	 * URNFactory; initializeProps calls this first, during construction.
	 */
	public static void initializeURNFactory() {
		final URNFactory instance = URNFactory.getInstance();
		BarcodeURNFactory.initialize(instance);
		FileURNFactory.initialize(instance, FileURNProvider.getInstance());
		ImageURNFactory.initialize(instance, ImageURNProvider.getInstance());
		UserProfileStringURNFactory.initialize(instance, UserProfileStringURNProvider.getInstance());
		UserProfileImageURNFactory.initialize(instance, UserProfileImageURNProvider.getInstance());
	}

	/**
	 * Guards state, workerRunning and the writes to _instance. It is also the monitor that
	 * startServer, the worker thread and disposeServer use to wait for and signal one another.
	 */
	private final Object stateLock = new Object();
	/**
	 * Moves STOPPED to STARTING in loadPluginsAndConfig, then to STARTED in startServer, then to
	 * STOPPING and back to STOPPED in disposeServer or when the worker ends.
	 */
	private IServer.State state = IServer.State.STOPPED;

	/**
	 * Set in startServer to the system virtual thread group; it stays null before that.
	 */
	private VirtualThreadGroup threadGroup;
	/**
	 * Keyed by server session id and kept in insertion order. The same monitor also guards
	 * endPointListeners and the rebuilding of endPointListenerArray.
	 */
	private final LinkedHashMap<Long, IEndPoint> endPoints = new LinkedHashMap<>();
	private final LinkedHashSet<IEndPointListener> endPointListeners = new LinkedHashSet<>();

	/**
	 * The startup log uses it to report the total time since construction.
	 */
	private final long creationTime = System.currentTimeMillis();
	/**
	 * Set in initializeServer just before loadApplications, so the logged startup time excludes
	 * onStartServer, the license preOpen and the region provider setup.
	 */
	private long startTime;

	/**
	 * Written by the worker thread when initializeServer throws, and read by startServer after its
	 * wait ends.
	 */
	private Throwable startupError;

	private ActiveUserSessions activeUserSessions;

	/**
	 * Created last in the constructor. getMailSender passes it to the mail sender, and
	 * disposeServer shuts it down and closes it.
	 */
	private final ExecutorService executor;

	/**
	 * Hosted applications.
	 */
	private final HashMap<String, AppDefinition> applications = new HashMap<>();
	/**
	 * Holds an unmodifiable copy that can be set once. getApplication reads it directly, so
	 * aliases must be set before applications are looked up.
	 */
	private Map<String, String> appAliases;

	private final File serverConfigFile;

	/**
	 * Passes this server as the additional-information supplier, so each history entry carries the
	 * session counts from getAdditionalInformation.
	 */
	private final OSSystemInfo<UserInfoHistoryEntry> systemInfo;

	/**
	 * Set lazily by initializeLicenseSystem; initializeServer calls preOpen on it only when it is
	 * non-null.
	 */
	private IServerLicenseSystem licenseSystem;

	/**
	 * When the license system demands a shutdown, this disposes the running server, which also
	 * exits the process through dispose. With no server it exits with status 9. Anything thrown
	 * during this is logged, not rethrown.
	 */
	private final ILicenseCallback licenseCallback = new ILicenseCallback() {

		@Override
		public final void onLicenseShutdown(String reason) {
			try {
				final ServerShell serverShell = getInstance();
				if (serverShell != null) {
					// The product name is the simple class name, for example "a.b.MyServer" gives
					// "MyServer".
					final String name = serverShell.getClass().getName();
					ILog.log(1, "<License System>", "The license system must shut down the iiziServer product \""
							+ name.substring(name.lastIndexOf('.') + 1) + "\", reason: " + reason);
					serverShell.dispose();
				}
				else {
					ILog.log(1, "<License System>", "The license system must shut down the iiziServer product, reason: " + reason);
					System.exit(9);
				}
			}
			catch (Throwable t) {
				ILog.log(1, "<License System>", "The license system failed shutting down iiziServer", t);
			}
		}

	};

	/**
	 * initializeProps hands it the server props and startServer initializes it. flushStartupLog
	 * starts its writer thread, and disposeServer stops that thread as its last logging step.
	 */
	private final ServerLogger serverLogger = new ServerLogger();

	/**
	 * A random 32-byte HMAC key made per server object and kept only in memory. Verification links
	 * signed by one instance therefore fail on a new instance.
	 */
	private final byte[] emailVerificationKey = newEmailVerificationKey();

	private static byte[] newEmailVerificationKey() {
		final byte[] key = new byte[32];
		Utilities.getSecureRandom().nextBytes(key);
		return key;
	}

	/**
	 * Answers "/iizi-email-verification". It parses e, q, s, v and w and recomputes HMAC-SHA256
	 * over the bytes of s followed by "email<TAB>q<TAB>w" in UTF-8, the same input
	 * getEmailVerificationURL signs. If that equals v, it marks the email of user w as verified.
	 * Every path that does not return early logs a warning and prints the rejection reason.
	 */
	private final IWebServerRequestPrinter emailVerificationPrinter = (writer, uri, servletContext, req, resp) -> {
		final String query = req.getQueryString();
		// A request without a query string gets an empty response and is not logged.
		if (query == null || query.isEmpty())
			return;
		final ClientParams params = new ClientParams(this, query, false);
		final String email = params.getParameterValue("e");
		final String qParam = params.getParameterValue("q");
		final String sParam = params.getParameterValue("s");
		final String vParam = params.getParameterValue("v");
		final String wParam = params.getParameterValue("w");

		String username = "<unknown>";
		String error = "";
		String rejectedReason = "invalid email verification URL";

		try {
			// A missing or non-numeric q or w, or a bad hex or Base64 value, throws into the
			// generic catch. The default reason is then kept and the exception message is added to
			// the log.
			final long q = Long.parseLong(qParam);
			final byte[] s = Utilities.fromHex(sParam);

			final byte[] v = Utilities.decodeBase64(vParam);
			final long w = Long.parseLong(wParam);
			// A user id of zero or less skips the check and is rejected with the default reason.
			if (w > 0) {
				final Mac messageDigest = Mac.getInstance("HmacSHA256");
				messageDigest.init(new SecretKeySpec(emailVerificationKey, "HmacSHA256"));
				messageDigest.update(s);
				messageDigest.update((email + '\t' + q + '\t' + w).getBytes(Utilities.UTF8));
				// MessageDigest.isEqual compares the whole arrays instead of stopping at the first
				// differing byte.
				if (MessageDigest.isEqual(messageDigest.doFinal(), v)) {
					final AuthenticatedUser user = UserAuthentication.getInstance().getUser(w);
					if (user != null) {
						final BasicUserInfo userInfo = user.getBasicUserInfo();
						// Result codes: -1 means the email no longer belongs to the user (sent to
						// the NotFoundException catch), 0 means already verified, 1 means verified
						// now and -2 means a database failure. Any other value falls through to
						// the default rejection.
						switch (userInfo.setEmailVerified(email)) {

							case -1:
								throw new NotFoundException("");

							case 0:
								writer.print("Your email \"" + email + "\" has already verified previously.\n\nThank you.");
								ILog.INFO(getClass(),
										"Email \"" + email + "\" for user name \"" + userInfo.userName + "\" has already been verified previously.");
								return;

							case 1:
								writer.print("Your email \"" + email + "\" is successfully verified.\n\nThank you.");
								ILog.INFO(getClass(), "Email \"" + email + "\" for user name \"" + userInfo.userName + "\" is successfully verified.");
								return;

							case -2:
								rejectedReason = "valid email verification (got a database error -- operation failed)";
								break;
						}
					}
					else
						rejectedReason = "invalid email verification URL (user not found)";
				}
			}
		}
		catch (NotFoundException e) {
			rejectedReason = "valid email verification (email is no longer registered with the user)";
		}
		catch (Exception e) {
			error = ", exception = " + e.getMessage();
		}

		ILog.WARNING(getClass(), "Ignored received " + rejectedReason + " request from user name = \"" + username + "\", query = " + query + ", from = "
				+ req.getRemoteAddr() + ", url = " + req.getRequestURL() + error);
		writer.print(rejectedReason);
	};

	/**
	 * Set and cleared under this object's monitor, so only the first register call adds the
	 * printer and only the first unregister call removes it.
	 */
	private boolean emailVerificationRegistered;

	/**
	 * A clone of the settings as last loaded or saved. saveServerConfig compares against it to
	 * skip unchanged writes, and getMailSender reads it, so mail uses saved settings rather than
	 * unsaved edits.
	 */
	private ServerSettings savedServerSettings;

	/**
	 * Listeners.
	 */
	private GenericListener<IServerDisposeListener> disposeListeners;

	/**
	 * modules and moduleConstructors are parallel lists that share an index under the modules
	 * lock. A constructor entry may be null when a module's initialize returned null.
	 */
	private final ArrayList<IServerModule<?>> modules = new ArrayList<>();
	private final ArrayList<IEndPointConstructor<?>> moduleConstructors = new ArrayList<>();
	/**
	 * Replaced with a fresh snapshot under the endPoints lock on each change, so notifications can
	 * iterate it without holding any lock.
	 */
	private IEndPointListener[] endPointListenerArray = new IEndPointListener[0];

	private final ITXPCoordinator txpCoordinator = new TXPCoordinatorImpl();

	private boolean userLoginEnabled = true;

	/**
	 * The list is its own lock; isUserLoginPermittedNow tests a copy so the check runs outside the
	 * lock.
	 */
	private final ArrayList<TimeInterval> loginProhibitedIntervals = new ArrayList<>();

	/**
	 * Request printers are registered through it; while it is null, registerRequestPrinter and
	 * unregisterRequestPrinter return false.
	 */
	protected ExternalBrowserPagesImpl externalBrowserPages;

	/**
	 * Cached context paths of all registered end point constructors, reset when a constructor is registered or unregistered.
	 */
	private String[] handledContextPathsCache;

	/**
	 * "$name$rest" resolves rest against the mapping for name, skipping the one character after
	 * the closing "$". For example "$lib$/x.js" gives index n=4, the name "lib" and the child
	 * "x.js", and "$lib$" alone gives the mapping itself. A path containing "-build-" first tries
	 * a mapping for the whole string. Otherwise the path is resolved under the root directory.
	 */
	private final ISourceResolver sourceResolver = new ISourceResolver() {

		@Override
		public File resolveSourcePath(String in) {
			if (in.startsWith("$")) {
				final int n = in.indexOf("$", 1);
				if (n > 0) {
					final File path = getWebServerMapping(in.substring(1, n));
					// If the mapping is null, the File(File, String) constructor treats the child
					// as a plain relative path.
					return n + 1 < in.length() ? new File(path, in.substring(n + 2)) : path;
				}
			}

			File path = null;
			if (in.contains("-build-"))
				path = getWebServerMapping(in);
			if (path == null)
				path = new File(getRootDirectory(), in);
			return path;
		}
	};

	/**
	 * Reads the static engine once into a local, so a dispose that clears the field during the
	 * call cannot cause a null dereference; returns null when no engine is set.
	 */
	IWSFileProviderServer fileProviderServer = url -> {
		final WSFileProviderEngine fileProviderEngine = ServerShell.fileProviderEngine;
		return fileProviderEngine != null ? fileProviderEngine.getFileResourceFromExternalURL(url) : null;
	};

	private WebThumbs webThumbs;

	private WebLogos webLogos;

	/**
	 * Created on the first addFileUploader; the list object itself is the lock for every access.
	 */
	private ArrayList<IWSUploaderAcceptor> fileUploaders;

	/**
	 * getAcceptor returns the first registered uploader whose isAccepted matches the request, or
	 * that uploader's alternate acceptor when it offers one, and null if none matches. The other
	 * methods read the current server settings on each call.
	 */
	final IWSUploaderService uploaderService = new IWSUploaderService() {

		@Override
		public IWSUploaderAcceptor getAcceptor(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			final ArrayList<IWSUploaderAcceptor> fileUploaders = ServerShell.this.fileUploaders;
			if (fileUploaders != null)
				synchronized (fileUploaders) {
					for (IWSUploaderAcceptor fileUploader : fileUploaders)
						if (fileUploader.isAccepted(req)) {
							final IWSUploaderAcceptor t = fileUploader.getAlternateAcceptor(req);
							return t != null ? t : fileUploader;
						}
				}
			return null;
		}

		@Override
		public boolean isFileUploadEnabled() {
			return getServerSettings().isFileUploadEnabled();
		}

		@Override
		public int getMaximumUploadFileSize() {
			return getServerSettings().getMaximumUploadFileSize();
		}

		@Override
		public String getFileUploadStagingDirectory() {
			return getServerSettings().getFileUploadStagingDirectory();
		}

	};

	/**
	 * @return The singleton instance of the server; throws an InternalError if it has not been created.
	 */
	public static ServerShell getInstance() {
		// Passes no class, so this throws InternalError only if no instance exists and no creation
		// was attempted before. After any earlier attempt it returns the current instance, which
		// may be null.
		return getInstance(null);
	}

	/**
	 * Creates the server instance from the given class on the first call, if no instance exists yet.
	 *
	 * @param serverClass
	 *            The server class to instantiate, or {@code null}.
	 * @return The singleton instance of the server, or {@code null} if the server could not be created.
	 * @throws InternalError
	 *             The server is not created and no class is given.
	 */
	protected static ServerShell getInstance(Class<ServerShell> serverClass) {
		// The flag is set before the class is checked, so a first call without a class also blocks
		// later reflective creation.
		if (_instance == null && !_creationAttempted) {
			_creationAttempted = true;
			if (serverClass == null)
				throw new InternalError("Server is not started");
			try {
				// Needs a no-argument constructor; a failure is printed to stderr and leaves the
				// instance null.
				_instance = serverClass.getDeclaredConstructor().newInstance();
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return _instance;
	}

	/** @return the current {@link IServer.State state} of the server. */
	public static IServer.State _getState() {
		// Reads the volatile field once, so the instance cannot turn null between the check and
		// the call.
		final ServerShell instance = _instance;
		return instance != null ? instance.getState() : IServer.State.STOPPED;
	}

	/**
	 * Both static forwarders require a current instance.
	 */
	public static void _unregisterApplication(String appId, Object application) {
		_instance.unregisterApplication(appId, application);
	}

	public static void _registerApplication(String appId, Object application) {
		_instance.registerApplication(appId, application);
	}

	/**
	 * The map is copied, so later changes to the caller's map are not seen here; a second call
	 * throws.
	 */
	void setAppAliases(Map<String, String> appAliases) {
		if (this.appAliases != null)
			throw new IllegalStateException("setAppAliases is already called");
		this.appAliases = Collections.unmodifiableMap(new HashMap<>(appAliases));
	}

	public Map<String, String> getAppAliases() {
		return appAliases;
	}

	/**
	 * Creates the server with its application aliases.
	 */
	protected ServerShell(File serverConfigFile, Map<String, String> appAliases) throws IOException, PropException {
		// The full construction runs first, so the singleton check has passed before the aliases
		// are stored.
		this(serverConfigFile);
		setAppAliases(appAliases);
	}

	/**
	 * Creates the server using the given configuration file, or "config.iiziServer" if {@code null}.
	 */
	public ServerShell(File serverConfigFile) throws IOException, PropException {
		// Refuses when a server is already published or not stopped. The configurator is set first
		// so that registerRegionLocationServiceProviders, outside testing, reuses this server.
		if (_getState() != IServer.State.STOPPED || _instance != null)
			throw new InternalError("Singleton already instantiated: server is started, starting or stopping state");

		RunMode.setWebServiceConfigurator(this);
		systemInfo = new OSSystemInfo<>(this);
		systemInfo.startHistory(5000);
		this.serverConfigFile = serverConfigFile != null ? serverConfigFile : new File("config.iiziServer");

		// Replaces the static property factory, manager, plug-in loader and server props before
		// the instance is published.
		initializeProps();

		sessionIdCounter.set(0);

		// Publishes this server to ServerShellHolder and DefaultInfoHolder before startup, so both
		// can reach it during plug-in and config loading.
		ServerShellHolder.setInstance(this);
		DefaultInfoHolder.setKStringInfoProviderHolder(this);

		// Called only to obtain the system timer engine up front; its return value is unused.
		TimerEngine.getSystemInstance();

		ThreadDeadlockDetector.startDeadlockCheck();

		executor = VirtualThreads.newExecutorForProcessor();
	}

	/**
	 * @return The canonical current working directory.
	 */
	public File getCurrentDirectory() {
		return CURRENT_DIRECTORY;
	}

	/**
	 * @return The time that the server started.
	 */
	public final long getStartTime() {
		return startTime;
	}

	/**
	 * @return The executor service of the server.
	 */
	@Override
	public final ExecutorService getExecutorService() {
		return executor;
	}

	public final VirtualThreadGroup getServerThreadGroup() {
		return threadGroup;
	}

	@Override
	public final IServer.State getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	public final ActiveUserSessions getActiveUserSessions() {
		return activeUserSessions;
	}

	/**
	 * Load plug-ins and configuration and set the state to STARTING.
	 *
	 * @throws Throwable
	 */
	protected final void loadPluginsAndConfig() throws Throwable {
		// Under the lock this checks STOPPED, no worker and no instance, then sets STARTING and
		// publishes this instance. Plug-ins and config load outside the lock, and startServer
		// requires this call to have run first.
		synchronized (stateLock) {
			if (state != IServer.State.STOPPED)
				throw new IOException("Singleton already startup'ed: iiziServer is started, starting or stopping state");
			if (_worker != null)
				throw new IOException("Singleton already has a iiziServer Worker created!");
			if (_instance != null)
				throw new IOException("Singleton already has a iiziServer 'theOne' created!");
			state = IServer.State.STARTING;
			_instance = this;
		}

		/*
		 * Load logging and the server management plug-ins.
		 */
		loadPlugins("com.galvedor.db,com.galvedor.ws");

		// Loads settings only after the plug-ins, so property types those plug-ins add are known
		// when the file is read.
		loadServerConfig();
	}

	@Override
	public final void startServer() throws Throwable {
		// Assigned inside the lock and read after it, when startup failed.
		final String failureMessage;

		synchronized (stateLock) {
			// Requires STARTING and this as the published instance, meaning loadPluginsAndConfig
			// has run.
			if (state != IServer.State.STARTING)
				throw new IOException("Singleton already startup'ed: iiziServer is not in starting state: " + state);
			if (_worker != null)
				throw new IOException("Singleton already has a iiziServer Worker created!");
			if (_instance != this)
				throw new IOException("Wrong singleton of iiziServer 'theOne' created!");

			// The log is initialized before the first INFO message of startup.
			initializeLog();
			ILog.INFO(ServerShell.class, "Starting iiziServer-" + SystemConfig.VERSION_BUILD);

			failureMessage = "Failed creation of Server Worker";
			// A worker made after the checks above, still under the lock, so only one start can
			// create it.
			_worker = new Worker(null);

			activeUserSessions = new ActiveUserSessions();

			threadGroup = VirtualThreadGroup.getSystemVirtualThreadGroup();
			/*
			 * Now that the _worker has been initialize, run it as a thread.
			 */
			final Thread thread = new Thread(() -> {
				// Copies the worker under the lock and marks it running, so disposeServer knows to
				// wait for this thread even after it clears the static field.
				final Worker worker;
				synchronized (stateLock) {
					worker = _worker;
					workerRunning = true;
				}
				try {
					/*
					 * Initialize the server.
					 */
					initializeServer();
				}
				catch (Throwable t) {
					// On an init failure the error is recorded, the worker is disposed and the
					// state returns to STOPPED. The notify wakes startServer, which then rethrows
					// the error.
					startupError = t;
					worker.dispose();
					synchronized (stateLock) {
						workerRunning = false;
						state = IServer.State.STOPPED;
						stateLock.notifyAll();
					}
					return;
				}
				ILog.FINE(getClass(), "Worker started");
				// A successful init wakes startServer, which marks the server STARTED.
				synchronized (stateLock) {
					stateLock.notifyAll();
				}
				try {
					// Blocks until the worker stops; whatever it throws is logged. The following
					// notify also releases a disposeServer waiting for this thread.
					worker.process();
				}
				catch (Throwable t) {
					ILog.SEVERE(getClass(), "SERVER WORKER ERROR", t);
				}
				ILog.FINE(getClass(), "Worker stopped");
				worker.dispose();
				synchronized (stateLock) {
					workerRunning = false;
					state = IServer.State.STOPPED;
					stateLock.notifyAll();
				}
			});
			// The thread is named "iiziServer" and runs at maximum priority.
			thread.setName("iiziServer");
			/*
			 * Make it exceptionally high priority!
			 */
			thread.setPriority(Thread.MAX_PRIORITY);
			/*
			 * Start the thread and wait for the ack from a successful startup.
			 */
			synchronized (stateLock) {
				// The thread starts while stateLock is held, so its first synchronized block waits
				// until wait() releases the monitor. Its notify therefore cannot arrive before the
				// wait begins. Interrupts are swallowed.
				thread.start();
				try {
					stateLock.wait();
				}
				catch (Exception e) {
				}
			}
		}
		// startupError was written before the notify that ended the wait, so it is seen here; on
		// failure it is rethrown to the caller.
		if (startupError != null) {
			ILog.SEVERE(ServerShell.class, failureMessage, startupError);
			dispose();
			throw startupError;
		}
		// Logs both durations. For example, creation at 1000, startTime 1800 and end 2300 give
		// "@500ms, complete @1300ms".
		final long endTime = System.currentTimeMillis();
		ILog.INFO(ServerShell.class, "iiziServer started successfully, iiziServer @" + (endTime - startTime) + "ms, complete @"
				+ (endTime - creationTime) + "ms");
		synchronized (stateLock) {
			state = IServer.State.STARTED;
			stateLock.notifyAll();
		}

		// Renewals start only after the state is STARTED.
		startLetsEncryptRenewal();
	}

	/**
	 * Runs in the server thread: opens the license system, loads the applications and notifies the server modules.
	 */
	private void initializeServer() throws Throwable {
		// Reads the field once; preOpen runs before onStartServer and is skipped when no license
		// system was initialized.
		final IServerLicenseSystem licenseSystem = this.licenseSystem;
		if (licenseSystem != null)
			licenseSystem.preOpen();
		onStartServer();
		registerRegionLocationServiceProviders(getServerSettings(), false);
		registerEmailVerification();
		startTime = System.currentTimeMillis();
		loadApplications();
		// Modules are copied under the lock so onServerReady may add or remove modules. A failing
		// module is logged and the remaining modules still run.
		IServerModule<?>[] modules;
		synchronized (this.modules) {
			modules = this.modules.toArray(new IServerModule[this.modules.size()]);
		}
		for (IServerModule<?> module : modules) {
			try {
				module.onServerReady(this);
			}
			catch (Throwable t) {
				ILog.SEVERE(getClass(), "Server module " + module.getModuleName() + " failed", t);
			}
		}
	}

	/**
	 * Loads and initializes the license system once.
	 *
	 * @return The license system, or {@code null} if it failed loading.
	 */
	IServerLicenseSystem initializeLicenseSystem() {
		// Checked twice, the second time under this object's monitor, so the system is initialized
		// at most once. loaded tells a thrown failure, already logged with its cause, from a
		// silent null, which gets the generic message below.
		boolean loaded = true;
		if (licenseSystem == null) {
			synchronized (this) {
				if (licenseSystem == null) {
					final String rootDirectory = getRootDirectory();
					updateWebServerRoot(rootDirectory != null ? new File(rootDirectory) : null);
					final Class<?> serverClass = getClass();
					final String name = serverClass.getName();
					final String product = name.substring(name.lastIndexOf('.') + 1);
					ILog.INFO(serverClass, "Initializing license system for the iiziServer product \"" + product + "\"");
					final LicenseSystem licenseSystemInstance = LicenseSystem.getInstance();
					try {
						// The license directory is ".license" under the current working directory
						// and is created if missing.
						final File licenseDirectory = new File(CURRENT_DIRECTORY, ".license");
						if (!licenseDirectory.isDirectory())
							Files.createDirectories(licenseDirectory.toPath());
						licenseSystemInstance.prepare(this, ServerShell.class);
						licenseSystem = licenseSystemInstance.getInstanceImplementation(licenseSystemInstance, IServerLicenseSystem.class);
						licenseSystem.assignCallback(licenseCallback);
						licenseSystem.initialize(_propFactory, this, 730961593280475361L, RunMode.class, licenseDirectory);
					}
					catch (Throwable t) {
						loaded = false;
						ILog.SEVERE(serverClass, "Failed loading license system, the iiziServer product \"" + product + "\" cannot start", t);
					}
				}
			}
		}
		if (licenseSystem == null && loaded)
			ILog.SEVERE(getClass(), "Failed loading license system, the iiziServer product cannot start");
		return licenseSystem;
	}

	public ServerLogger getServerLogger() {
		return serverLogger;
	}

	private void initializeLog() throws IOException {
		serverLogger.initializeLog();
	}

	protected void flushStartupLog() {
		serverLogger.startWriterThread();
	}

	@Override
	public boolean registerRequestPrinter(String path, IWebServerRequestPrinter printer) {
		final ExternalBrowserPagesImpl externalBrowserPages = this.externalBrowserPages;
		return externalBrowserPages != null ? externalBrowserPages.registerRequestPrinter(path, printer) : false;
	}

	@Override
	public boolean unregisterRequestPrinter(String path, IWebServerRequestPrinter printer) {
		final ExternalBrowserPagesImpl externalBrowserPages = this.externalBrowserPages;
		return externalBrowserPages != null ? externalBrowserPages.unregisterRequestPrinter(path, printer) : false;
	}

	/**
	 * Checks that SHA-256 is available before registering. The printer is added only on the first
	 * successful call, and the path must match the one getEmailVerificationURL builds.
	 */
	private void registerEmailVerification() {
		try {
			MessageDigest.getInstance("SHA-256");
		}
		catch (Exception e) {
			ILog.SEVERE(getClass(),
					"Failed registering Email verificator becasue creating SHA-256 MessageDigest failed: Unlimited cryptography strength is not enabled for the JRE/JDK: "
							+ e.getMessage());
			return;
		}
		synchronized (this) {
			if (emailVerificationRegistered)
				return;
			emailVerificationRegistered = true;
		}
		registerRequestPrinter("/iizi-email-verification", emailVerificationPrinter);
	}

	/**
	 * Clears the flag first, so only one caller performs the removal.
	 */
	private void unregisterEmailVerification() {
		synchronized (this) {
			if (!emailVerificationRegistered)
				return;
			emailVerificationRegistered = false;
		}
		try {
			MessageDigest.getInstance("SHA-256");
		}
		catch (Exception e) {
			ILog.SEVERE(getClass(),
					"Failed registering Email verificator becasue creating SHA-256 MessageDigest failed: Unlimited cryptography strength is not enabled for the JRE/JDK: "
							+ e.getMessage());
			return;
		}
		unregisterRequestPrinter("/iizi-email-verification", emailVerificationPrinter);
	}

	/**
	 * @return The external base URL without a trailing "/", or {@code null} if it is not known.
	 */
	@Deprecated(since = "Java17")
	public String getExternalWebServerBaseURL() {
		String baseURL = null;
		final SessionInfo session = SessionInfo.getSessionInfo();
		if (session != null) {
			final String domain = session.getDomain();
			if (domain != null && !domain.isEmpty())
				baseURL = (session.isSecure() ? "https://" : "http://") + domain;
		}
		if (baseURL == null)
			baseURL = getServerSettings().getExternalHostName();
		if (baseURL != null && baseURL.endsWith("/"))
			baseURL = baseURL.substring(0, baseURL.length() - 1);
		return baseURL;
	}

	public String getEmailVerificationURL(BasicUserInfo userInfo, String email, String baseURL) {
		final Mac messageDigest;
		try {
			messageDigest = Mac.getInstance("HmacSHA256");
			messageDigest.init(new SecretKeySpec(emailVerificationKey, "HmacSHA256"));
		}
		catch (Exception e) {
			ILog.SEVERE(getClass(),
					"Failed getEmailVerificationURL(" + email
							+ ") becasue creating SHA-256 MessageDigest failed: Unlimited cryptography strength is not enabled for the JRE/JDK: "
							+ e.getMessage());
			return null;
		}
		if (baseURL == null)
			baseURL = getExternalWebServerBaseURL();
		if (baseURL != null) {
			if (!baseURL.endsWith("/"))
				baseURL += "/";
			final SecureRandom random = Utilities.getSecureRandom();
			// nextInt(11) yields 0 to 10, so the salt is 7 to 17 bytes long.
			final byte[] s = new byte[7 + random.nextInt(11)];
			random.nextBytes(s);
			final long q = random.nextLong();
			final long w = userInfo.id;
			messageDigest.update(s);
			messageDigest.update((email + '\t' + q + '\t' + w).getBytes(Utilities.UTF8));
			final String v = Utilities.encodeBase64(messageDigest.doFinal());
			baseURL += "iizi-email-verification?e=" + Utilities.encodeURIComponent(email) + "&q=" + q + "&s=" + Utilities.toHex(s) + "&v="
					+ Utilities.encodeURIComponent(v) + "&w=" + w;
		}
		return baseURL;
	}

	/**
	 * Initializes the URN factory, the property factory and manager, the plug-in loader and the server properties.
	 */
	private void initializeProps() throws IOException {
		// The order matters: URN factories first, then the property definitions, manager, plug-in
		// loader and server props, and only then the logger's props. A failure to add the system
		// properties to the environment map is logged, not thrown.
		initializeURNFactory();

		_propFactory = new PropFactory(1);
		_propFactory.loadPropDefinitions();

		_propertyManager = _propFactory.createPropertyManager(1, null);

		_pluginLoader = new PluginLoader(_propFactory, getClass().getClassLoader());

		/**
		 * Load the server settings.
		 */
		_serverProps = ServerProps.createServerProps(_propertyManager);

		serverLogger.setServerProps(_serverProps);
		final StringMapProp env = _serverProps.getServerEnv();
		try {
			env.addSystemProperties();
		}
		catch (PropException e) {
			ILog.SEVERE(getClass(), "Failed to update environment", e);
		}
		ILog.INFO(getClass(), "Server version " + SystemConfig.VERSION_BUILD + " environment", env);
	}

	public final File getServerConfigFile() {
		return serverConfigFile;
	}

	protected final void loadServerConfig() throws IOException, PropException {
		// The clone made right after loading becomes the baseline that saveServerConfig compares
		// against.
		final ServerSettings serverSettings = _serverProps.loadServerSettings(this, serverConfigFile);
		savedServerSettings = _serverProps.getServerSettings().clone();
		applyLogLevel();

		/*
		 * Create the file provider engine unless already set.
		 */
		synchronized (this) {
			if (fileProviderEngine == null)
				fileProviderEngine = new WSFileProviderEngine(serverSettings);
		}

		// Each environment is logged with its domain rule: an empty set gives "(no restrictions)",
		// one domain "restricted to domain: a.com", and two give "restricted to domains: a.com,
		// b.com".
		final StringBuilder sb = new StringBuilder("Server configuration loaded, found configuration:");
		for (ServerConfigEnvProps environment : _serverProps.getServerSettings().getServerConfigEnvironments()) {
			sb.append("\n - Environment \"").append(environment.getPropName()).append("\" - ");
			final Set<String> domains = environment.getAllowedDomainSet();
			final String domainsString = String.join(", ", domains);
			sb.append(
					domainsString.isEmpty() ? "(no restrictions)" : domains.size() == 1 ? "restricted to domain: " + domainsString
							: "restricted to domains: " + domainsString);
		}
		ILog.INFO(getClass(), sb.toString());
	}

	/**
	 * @return The server properties.
	 */
	@Override
	public final ServerProps getServerProperties() {
		return _serverProps;
	}

	/**
	 * @return The server settings.
	 */
	public ServerSettings getServerSettings() {
		return _serverProps.getServerSettings();
	}

	public void configureSessionMgr() {
		final ServerSettings serverSettings = _serverProps.getServerSettings();
		// Passes the client dormant timeout, idle timeout and heartbeat interval from the current
		// settings.
		SessionMgr.getInstance().setup(serverSettings.getClientDormantTimeout(), serverSettings.getClientIdleTimeout(),
				serverSettings.getClientHeartBeatInterval());
	}

	/**
	 * Sets the level of the server's logging to the setting "$logLevel" (1 severe ... 7 finest), when it is set.
	 */
	private void applyLogLevel() {
		// Called after loading and after each save, so a saved change to "$logLevel" takes effect
		// at once; an unset value leaves the level as it is.
		final IntProp level = _serverProps.getServerSettings().getProp("$logLevel", IntProp.class);
		if (level != null)
			ILog.setLogLevel(level.getInt());
	}

	public boolean saveServerConfig() throws IOException {
		// Requires a writable configuration file before anything else is done.
		if (!serverConfigFile.canWrite())
			throw new IOException("Configuration file \"" + serverConfigFile.getAbsolutePath() + "\" is not writable");
		final ServerSettings serverSettings = _serverProps.getServerSettings();
		// Unchanged settings return false with no backup and no write.
		if (savedServerSettings.equals(serverSettings))
			return false;
		final String backup;
		// The settings object's monitor is held for the whole clone, backup and write, so the
		// stored file and the new baseline come from one snapshot.
		synchronized (serverSettings) {
			final ServerSettings newSaved = serverSettings.clone();
			if (serverConfigFile.exists()) {
				/*
				 * Perform backup.
				 */
				final String configFileName = serverConfigFile.getPath();
				// The timestamp's ':' become '.' and its space becomes '_' for use in a file name.
				// "dir/x.iiziServer" becomes "dir/x-<stamp>.iiziServer", and a name without that
				// extension gets "-<stamp>" appended.
				final String date = new Timestamp(System.currentTimeMillis()).toString().replace(':', '.').replace(' ', '_');
				final int n = configFileName.lastIndexOf(".iiziServer");
				final File backupFile = new File(
						n < 0 ? configFileName + "-" + date : configFileName.substring(0, n) + "-" + date + ".iiziServer");
				File copyFile = serverConfigFile;
				try {
					final Path srcFilePath = serverConfigFile.toPath();
					copyFile = backupFile;
					final Path dstFilePath = backupFile.toPath();
					// noinspection ResultOfMethodCallIgnored
					Files.copy(srcFilePath, dstFilePath, StandardCopyOption.REPLACE_EXISTING);
				}
				catch (InvalidPathException e) {
					throw new IOException("Invalid path for backup file " + copyFile + ": " + e.getMessage());
				}

				backup = ", backup created in \"" + backupFile.getAbsolutePath() + "\"";
			}
			else
				backup = "";
			/*
			 * Save the file with new properties.
			 */
			File saveToFile = File.createTempFile("config", ".iiziServer", serverConfigFile.getParentFile());
			// The XML goes to a temp file in the same directory first, so a failed transformation
			// leaves the existing configuration untouched; only then is it copied over.
			try {
				XMLUtilities.saveXMLDocument(_propFactory.createDocument(newSaved), saveToFile);
			}
			catch (TransformerException e) {
				throw new IOException("Failed XML transformation", e);
			}
			File copyFile = serverConfigFile;
			try {
				final Path srcFilePath = saveToFile.toPath();
				copyFile = serverConfigFile;
				final Path dstFilePath = serverConfigFile.toPath();
				// noinspection ResultOfMethodCallIgnored
				Files.copy(srcFilePath, dstFilePath, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (InvalidPathException e) {
				throw new IOException("Invalid path for server configuration file " + copyFile + ": " + e.getMessage());
			}
			// noinspection ResultOfMethodCallIgnored
			saveToFile.delete();

			// The baseline is replaced only after the copy succeeded.
			this.savedServerSettings = newSaved;
		}
		ILog.INFO(getClass(), "Saved new server configuration file \"" + serverConfigFile.getAbsolutePath() + "\"" + backup);
		applyLogLevel();
		return true;
	}

	@Override
	public MailSender getDefaultMailSender() throws NotFoundException, AddressException, NoSuchProviderException, IOException {
		return getMailSender(null);
	}

	@Override
	public MailSender getMailSender(String sender) throws NotFoundException, AddressException, NoSuchProviderException, IOException {
		// Uses the saved settings, not the live ones; before any config has loaded it throws
		// NotFoundException. The default sender passes null.
		final ServerSettings serverSettings = savedServerSettings;
		if (serverSettings == null)
			throw new NotFoundException("ServerSettings not loaded");
		return serverSettings.getMailSender(sender, executor, CURRENT_DIRECTORY);
	}

	/**
	 * Builds an English list of the domains for the log: one gives "domain: a", two "domains: a
	 * and b" and three "domains: a, b and c". The separator becomes " and " once index reaches
	 * length-1. Each domain's renewal then starts with this server.
	 */
	private void startLetsEncryptRenewal() {
		final LetsEncryptDomain[] letsencrypts = _serverProps.getServerSettings().getAllProps(LetsEncryptDomain.class);
		if (letsencrypts.length == 0)
			return;
		String and = ": ";
		final StringBuilder log = new StringBuilder("Starting Let's Encrypt renewal processing for the domain");
		if (letsencrypts.length > 1)
			log.append('s');
		int index = 0;
		for (LetsEncryptDomain letsencrypt : letsencrypts) {
			log.append(and).append(letsencrypt.getDomain());
			and = ++index == letsencrypts.length - 1 ? " and " : ", ";
		}
		ILog.INFO(getClass(), log.toString());
		for (LetsEncryptDomain letsencrypt : letsencrypts)
			letsencrypt.startRenewal(this);
	}

	/**
	 * Runs on the worker thread from initializeServer, after startTime is set.
	 */
	@Override
	public abstract void loadApplications() throws Throwable;

	@Override
	public final AppDefinition registerApplication(String id, AppDefinition appDef) throws ServerApplicationSetupException {
		// The settings are told about the application before it is stored; if that throws, nothing
		// is stored. The duration is logged only when it exceeds 10 ms, and the result is the
		// definition previously held under the id, or null.
		final long startTime = System.currentTimeMillis();
		final String serverEnv = appDef.getServerEnvironmentName();
		ILog.INFO(ServerShell.class, "Registering application '" + id + "' with server environment '" + serverEnv + "'");
		_serverProps.getServerSettings().onApplicationLoad(appDef.getFactory());
		final long delay = System.currentTimeMillis() - startTime;
		if (delay > 10)
			ILog.INFO(ServerShell.class, "Registered application '" + id + "' with server environment '" + serverEnv + "' @" + delay + "ms");
		synchronized (applications) {
			return applications.put(id, appDef);
		}
	}

	/**
	 * The map is copied and cleared under its lock, and disposal runs outside it. Each application
	 * has its factory disposed, then its definition, and then the settings are told. plural turns
	 * to "s" once a second id is appended, so A and B give "2 applications ... app IDs = A, B".
	 */
	private final void unregisterApplications() {
		AppDefinition[] defs;
		synchronized (applications) {
			defs = applications.values().toArray(new AppDefinition[applications.size()]);
			applications.clear();
		}
		if (defs.length > 0) {
			final long t1 = System.currentTimeMillis();
			final ServerSettings serverSettings = _serverProps.getServerSettings();
			final StringBuilder sb = new StringBuilder();
			String plural = "";
			for (AppDefinition def : defs) {
				final AppFactory appFactory = def.getFactory();
				appFactory.dispose();
				def.dispose();
				serverSettings.onApplicationUnload(appFactory);
				if (sb.length() > 0) {
					plural = "s";
					sb.append(", ");
				}
				sb.append(def.id);
			}
			final long delay = System.currentTimeMillis() - t1;
			ILog.INFO(ServerShell.class, "Unregistered " + defs.length + " application" + plural + " from plug-ins @" + delay + "ms: app ID" + plural
					+ " = " + sb);
		}
	}

	public final AppFactory getApplication(String appId) {
		// Aliases resolve one level only. With hot deploy enabled, each lookup reloads the
		// definition, and a failed reload is logged while the current factory is returned.
		final String app = appAliases.get(appId);
		if (app != null)
			appId = app;
		AppDefinition appDef;
		synchronized (applications) {
			appDef = applications.get(appId);
		}
		if (appDef == null)
			return null;
		if (appDef.isHotDeployEnabled()) {
			try {
				appDef.reload(this, false);
			}
			catch (PropException | IOException | ServerApplicationSetupException e) {
				ILog.SEVERE(getClass(), "Failed hot deploy reload of application " + appId, e);
			}
		}
		return appDef.getFactory();
	}

	/**
	 * Definitions without a factory are skipped.
	 */
	public final AppFactory[] getApplications() {
		final ArrayList<AppFactory> list = new ArrayList<>();
		synchronized (applications) {
			for (AppDefinition appDef : applications.values()) {
				final AppFactory appFactory = appDef.getFactory();
				if (appFactory != null)
					list.add(appFactory);
			}
		}
		return list.toArray(new AppFactory[list.size()]);
	}

	public void onApplicationSessionStarted(AppSessionGyro appSession) {
		// On start the application factory hears first and the settings second; on stop the order
		// is reversed.
		appSession.getAppFactory().onApplicationSessionStarted(appSession);
		_serverProps.getServerSettings().onApplicationSessionStarted(appSession);
	}

	public void onApplicationSessionStopped(AppSessionGyro appSession) {
		_serverProps.getServerSettings().onApplicationSessionStopped(appSession);
		appSession.getAppFactory().onApplicationSessionStopped(appSession);
	}

	@Override
	public synchronized boolean addDisposeListener(IServerDisposeListener listener) {
		// The listener holder is created lazily; both methods are synchronized on the server.
		if (disposeListeners == null)
			disposeListeners = new GenericListener<>(IServerDisposeListener.class);
		return disposeListeners.addListener(listener);
	}

	@Override
	public synchronized boolean removeDisposeListener(IServerDisposeListener listener) {
		return disposeListeners != null ? disposeListeners.removeListener(listener) : false;
	}

	/**
	 * Hook that runs on the worker thread after the license preOpen and before the region
	 * providers, email verification and applications; a throw here aborts startup.
	 */
	@Override
	public void onStartServer() throws Throwable {
	}

	protected final Worker getWorker() {
		return _worker;
	}

	@Override
	public final boolean dispose() {
		return disposeServer(true);
	}

	boolean disposeServer(boolean exit) {
		// Only the published instance disposes, and only from STARTING or STARTED, so of
		// concurrent calls just the first proceeds.
		if (_instance != this)
			return false;

		synchronized (stateLock) {
			if (state == IServer.State.NOT_STARTED || state == IServer.State.STOPPED || state == IServer.State.STOPPING)
				return false;

			state = IServer.State.STOPPING;
		}

		final long t1 = System.currentTimeMillis();
		ILog.INFO(ServerShell.class, "Server is initiating shutting down");

		/*
		 * Shutting down the internals of the server.
		 */
		final GenericListener<IServerDisposeListener> listeners = disposeListeners;
		// The same listener snapshot receives onDispose now and onDisposed near the end.
		if (listeners != null)
			listeners.forEach(l -> l.onDispose(this));

		unregisterEmailVerification();

		if (RegionLocationService.getNames().length > 0)
			RegionLocationService.shutdown();

		onDispose();

		// Applications are unregistered before modules, and removing each module also unregisters
		// its end point constructor.
		unregisterApplications();

		IServerModule<?>[] modules;
		synchronized (this.modules) {
			modules = this.modules.toArray(new IServerModule[this.modules.size()]);
		}
		for (IServerModule<?> module : modules)
			removeModule(module);

		// The static field is cleared before the worker is disposed, so the start checks on
		// _worker no longer see it.
		final Worker worker = _worker;
		_worker = null;

		if (worker != null)
			worker.dispose();

		synchronized (stateLock) {
			// Waits up to 60 seconds for the worker thread, which sets STOPPED and notifies when
			// it exits.
			if (workerRunning)
				try {
					stateLock.wait(60000);
				}
				catch (Exception t) {
				}
			stateLock.notifyAll();

			state = IServer.State.STOPPED;
			_instance = null;
		}

		// The static engine is cleared before it is disposed, so setWSFileProviderEngine can
		// install a new one.
		final WSFileProviderEngine fileProviderEngine = ServerShell.fileProviderEngine;
		if (fileProviderEngine != null) {
			ServerShell.fileProviderEngine = null;
			fileProviderEngine.dispose();
		}

		if (listeners != null)
			listeners.forEach(l -> l.onDisposed(this));

		onDisposed();

		if (executor != null) {
			ILog.INFO(ServerShell.class, "Server is shutting down executor service");
			// close waits for submitted tasks to finish after shutdown stops new ones.
			executor.shutdown();
			executor.close();
		}

		ThreadDeadlockDetector.stopDeadlockCheck();

		ILog.INFO(ServerShell.class, "Server has successfully shut-down " + (System.currentTimeMillis() - t1) + "ms");

		// The log writer stops last, so the shutdown messages above are still written.
		serverLogger.stopWriterThread();

		// dispose passes true, so it ends the process with status 0; disposeServer(false) leaves
		// the JVM running.
		if (exit) {
			System.out.println("\nExiting server...");
			System.exit(0);
		}
		else
			System.out.println("\nServer service stopped");

		return true;
	}

	/**
	 * Runs after email verification and the region providers are shut down, but before
	 * applications and modules are removed.
	 */
	protected void onDispose() {
	}

	/**
	 * Runs once the state is STOPPED, the instance is cleared and the file provider engine is
	 * disposed.
	 */
	protected void onDisposed() {
	}

	public final PropFactory getPropertyFactory() {
		return _propFactory;
	}

	@Override
	public final PropMgr getPropertyManager() {
		return _propertyManager;
	}

	@Override
	public final PropCnr loadFile(File file) throws IOException, PropException {
		return _propFactory.loadPropTree(_propertyManager, file, true);
	}

	@Override
	public final PropCnr loadFile(String fname, InputStream is) throws IOException, PropException {
		return _propFactory.loadPropTree(_propertyManager, fname, is, true);
	}

	/**
	 * Saves a property container as an XML file.
	 */
	public final void saveFile(File file, PropCnr container) throws IOException, PropException {
		try {
			XMLUtilities.saveXMLDocument(_propFactory.createDocument(container), file);
		}
		catch (TransformerException e) {
			throw new IOException("Failed transforming the XML document for file " + file.getAbsolutePath(), e);
		}
	}

	public boolean getAccessibleEnvironments(HttpServletRequest req, List<ServerConfigEnvProps> environments) {
		// The host from the URL must equal the Host header, ignoring case, or the request is
		// refused. Otherwise every environment that allows the host under the request's secure
		// flag is appended, and true is returned even when none matched.
		final String host = WSHelper.getDomainFromURL(req);
		final String serverName = WSHelper.getDomainFromHostHeader(req);
		final boolean secured = req.isSecure();

		if (!host.equalsIgnoreCase(serverName)) {
			ILog.INFO(getClass(), "Request from \"{}\" without matching \"host\" rejected: \"host\" header field = {}, URL = {}", host, serverName,
					req.getRequestURL());
			return false;
		}

		for (ServerConfigEnvProps environmentProps : _serverProps.getServerSettings().getServerConfigEnvironments())
			if (environmentProps.isDomainAccessAllowed(host, secured))
				environments.add(environmentProps);
		return true;
	}

	/**
	 * Load a new set of plug-in modules.
	 *
	 * @param classnames
	 *            Comma-delimited list of the plug-ins to load.
	 * @return The list of the loaded plug-in descriptors.
	 */
	@Override
	public final List<IPluginDescriptor<?>> loadPlugins(String classnames) throws IOException {
		return _pluginLoader.loadPlugins(classnames);
	}

	@Override
	public boolean addModule(IServerModule<?> module) {
		// Modules cannot be added while stopping or stopped.
		switch (getState()) {
			case STOPPING:
			case STOPPED:
				throw new IllegalStateException();

			default:
				break;
		}
		synchronized (modules) {
			if (modules.contains(module))
				return false;
		}
		// The class name is the fallback id for the logs in case getModuleName throws.
		String id = module.getClass().getName(), name = "(unknown)";
		IEndPointConstructor<?> endPointConstructor = null;
		try {
			id = module.getModuleName();
			name = module.getModuleDescripion();
			ILog.INFO(getClass(), "Loading server module " + id + ": " + name);
			// Adds the module only after its constructor registered. On any failure the module is
			// disposed and its constructor unregistered. true is returned in both cases and false
			// only for a duplicate.
			endPointConstructor = module.initialize(this);
			registerEndPointConstructor(endPointConstructor);
			synchronized (modules) {
				modules.add(module);
				moduleConstructors.add(endPointConstructor);
			}
		}
		catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed loading and initializing server module " + id + ": " + name, t);
			try {
				ILog.WARNING(getClass(), "Disposing of server module " + id + ": " + name);
				module.dispose();
				if (endPointConstructor != null)
					unregisterEndPointConstructor(endPointConstructor);
			}
			catch (Throwable u) {
				ILog.SEVERE(getClass(), "Failed disposing server module " + id + ": " + name);
			}
		}
		return true;
	}

	@Override
	public boolean removeModule(IServerModule<?> module) {
		IEndPointConstructor<?> endPointConstructor;
		synchronized (modules) {
			// The index lines up the parallel lists, so the module's own constructor is the one
			// removed.
			int n = modules.indexOf(module);
			if (n < 0)
				return false;
			endPointConstructor = moduleConstructors.remove(n);
			modules.remove(module);
		}
		String id = module.getClass().getName(), name = "(unknown)";
		// The constructor is unregistered before the module is disposed, so no new end points are
		// routed to a module being torn down.
		if (endPointConstructor != null)
			unregisterEndPointConstructor(endPointConstructor);
		try {
			id = module.getModuleName();
			name = module.getModuleDescripion();
			ILog.INFO(getClass(), "Disposing of server module " + id + ": " + name);
			module.dispose();
		}
		catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed disposing server module " + id + ": " + name, t);
		}
		return true;
	}

	protected final boolean registerEndPointConstructor(IEndPointConstructor<?> endPointConstructor) {
		// Null and duplicate constructors return false; a registration clears the context-path
		// cache so the next lookup rebuilds it.
		if (endPointConstructor == null)
			return false;
		synchronized (endPointConstructors) {
			if (endPointConstructors.contains(endPointConstructor))
				return false;
			endPointConstructors.add(endPointConstructor);
			this.handledContextPathsCache = null;
		}
		return true;
	}

	protected final boolean unregisterEndPointConstructor(IEndPointConstructor<?> endPointConstructor) {
		synchronized (endPointConstructors) {
			if (endPointConstructors.remove(endPointConstructor)) {
				handledContextPathsCache = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the end point for a WebSocket request URI and registers it when created.
	 *
	 * @return The accepted object, {@code Boolean.TRUE} if the request is only probed, or {@code null} if the request is rejected.
	 */
	@Override
	public final Object isRequestURIAccepted(IWebSocketComm webSocketComm, String requestURI, Map<String, List<String>> parameterMap) {
		// An IEndPoint, or a listener's IEndPoint, is stored under its session id, replacing and
		// logging any earlier one. Listeners are notified outside the lock. A Boolean.TRUE probe
		// and a null rejection are returned unchanged.
		final Object acceptedObject = resolveEndPoint(webSocketComm, requestURI, parameterMap);
		/*
		 * Check if the request was rejected, accepted or that it will be resolved later on.
		 */
		if (acceptedObject instanceof IEndPoint || acceptedObject instanceof IServerWebSocketCommListener) {
			final IEndPoint endPoint = acceptedObject instanceof IEndPoint ? (IEndPoint) acceptedObject
					: (IEndPoint) ((IServerWebSocketCommListener) acceptedObject).getEndPoint();
			synchronized (endPoints) {
				final IEndPoint oldEndPoint = endPoints.put(endPoint.getServerSessionID(), endPoint);
				if (oldEndPoint != null)
					ILog.SEVERE(getClass(), "Previous session exists", "New session = " + endPoint, "Old session = " + oldEndPoint);
			}
			for (IEndPointListener endPointListener : getEndPointListeners())
				endPointListener.onEndPointCreated(endPoint);
		}
		return acceptedObject;
	}

	@Override
	public String[] getHandledContextPaths() {
		// Built once and cached until a constructor is registered or unregistered; paths follow
		// registration order. Constructors A with "/a","/b" and B with "/c" give "/a","/b","/c",
		// and if B also claimed "/a" an InternalError would be thrown.
		String[] paths = handledContextPathsCache;
		if (paths == null)
			synchronized (endPointConstructors) {
				paths = handledContextPathsCache;
				if (paths == null) {
					final LinkedHashMap<String, IEndPointConstructor<?>> map = new LinkedHashMap<>();
					for (IEndPointConstructor<?> endPointCnstructor : endPointConstructors) {
						final String[] values = endPointCnstructor.getHandledContextPaths();
						if (values != null)
							for (String value : values) {
								final IEndPointConstructor<?> t = map.putIfAbsent(value, endPointCnstructor);
								if (t != null)
									throw new InternalError("EndPoint " + endPointCnstructor.getClass().getName() + ": duplicate context path " + value
											+ " already registered by " + t.getClass().getName());
							}
					}
					paths = handledContextPathsCache = map.keySet().toArray(new String[map.size()]);
				}
			}
		return paths;
	}

	private Object resolveEndPoint(IWebSocketComm webSocketComm, String requestURI, Map<String, List<String>> parameterMap) {
		// Splits at the first '?', so "/ws?x=1" gives path "/ws" and query "x=1"; a URI starting
		// with '?' is rejected.
		final String path, uri = requestURI;
		String query = null;
		final int n = uri.indexOf('?');
		if (n == 0) {
			logRejectedRequest(webSocketComm, "Only Query URI", uri);
			return null;
		}
		if (n > 0) {
			path = uri.substring(0, n);
			query = uri.substring(n + 1);
		}
		else
			path = uri;
		try {
			Object acceptedObject = null;
			// The first constructor whose isHandled returns non-null decides the result. A null
			// parameter map means the caller only probes, so no end point is created.
			for (IEndPointConstructor<?> endPointConstructor : endPointConstructors) {
				acceptedObject = endPointConstructor.isHandled(this, webSocketComm, path, query, parameterMap);
				if (acceptedObject != null) {
					if (parameterMap == null) {
						/*
						 * The method pings only the requestURI to get the return from isHandled.
						 */
						acceptedObject = Boolean.TRUE;
					}
					else {
						// A session id is used for every created end point. The result is the end
						// point's WebSocket listener, so a null listener rejects the request. Any
						// throw, including the InternalError for a listener whose end point is not
						// an IEndPoint, is logged and yields null.
						final IEndPoint endPoint = endPointConstructor.createInstance(this, nextSessionId(), webSocketComm, path, query,
								parameterMap, acceptedObject);
						final IServerWebSocketCommListener webSocketCommListener = endPoint.getWebSocketCommListener(webSocketComm);
						if (webSocketCommListener != null) {
							final Object actualEndPoint = webSocketCommListener.getEndPoint();
							if (!(actualEndPoint instanceof IEndPoint))
								throw new InternalError("Invalid end point return for getWebSocketCommListener");
						}
						acceptedObject = webSocketCommListener;
					}
					break;
				}
			}
			return acceptedObject;
		}
		catch (Throwable e) {
			final String from = webSocketComm == null ? "" : " from " + webSocketComm.getRemoteAddr() + " / " + webSocketComm.getRemoteHost();
			ILog.SEVERE(ServerShell.class, "Could not create Worker for a new end point" + from + ". URI = \"" + path + "\", Query = \"" + query + "\"", e);
			return null;
		}
	}

	private void logRejectedRequest(IWebSocketComm webSocketComm, String msg, String uri) {
		final String from = webSocketComm == null ? "" : " from " + webSocketComm.getRemoteAddr() + " / " + webSocketComm.getRemoteHost();
		ILog.WARNING(ServerShell.class, "Rejected invalid WebSocket request" + from + ": " + msg + ". URI = \"" + uri + "\"");
	}

	/**
	 * @return The currently registered end point instances.
	 */
	@Override
	public final IEndPoint[] getEndPointsInstances() {
		synchronized (endPoints) {
			return endPoints.values().toArray(new IEndPoint[endPoints.size()]);
		}
	}

	/**
	 * Called when the end point is disposed; removes it and notifies the end point listeners.
	 *
	 * @param endPoint
	 *            The end point that was just disposed off.
	 */
	@Override
	public final void onEndPointDisposed(IEndPoint endPoint) {
		// The entry must be this very instance (==), so a repeated call, or an end point already
		// replaced under its id, is logged and ignored with no notification. Uploaders are removed
		// before listeners are told.
		final long sessionID = endPoint.getServerSessionID();
		synchronized (endPoints) {
			if (endPoints.get(sessionID) != endPoint || endPoints.remove(sessionID) != endPoint) {
				ILog.SEVERE(ServerShell.class,
						"onEndPointDisposed called with unmatching connectionID and endPoint instance, or the instance is already disposed of");
				return;
			}
		}
		ILog.FINE(getClass(), "EndPoint disposed: " + endPoint);
		if (endPoint instanceof IWSUploaderAcceptor)
			removeFileUploader((IWSUploaderAcceptor) endPoint);
		for (IEndPointListener endPointListener : getEndPointListeners())
			endPointListener.onEndPointDisposed(endPoint);
	}

	/**
	 * @return The end point instances currently registered.
	 */
	@Override
	public final IEndPoint[] addEndPointListener(IEndPointListener endPointListener) {
		// The snapshot of current end points is taken under the same lock that stores new ones, so
		// a new listener can combine it with later creation events. Adding an existing listener
		// leaves the array unchanged.
		synchronized (endPoints) {
			if (endPointListeners.add(endPointListener))
				endPointListenerArray = endPointListeners.toArray(new IEndPointListener[endPointListeners.size()]);
			return endPoints.values().toArray(new IEndPoint[endPoints.size()]);
		}
	}

	@Override
	public final boolean removeEndPointListener(IEndPointListener endPointListener) {
		synchronized (endPoints) {
			final boolean removed = endPointListeners.remove(endPointListener);
			if (removed)
				endPointListenerArray = endPointListeners.toArray(new IEndPointListener[endPointListeners.size()]);
			return removed;
		}
	}

	private final IEndPointListener[] getEndPointListeners() {
		return endPointListenerArray;
	}

	@Override
	public final ITXPCoordinator getTXPCoordinator() {
		return txpCoordinator;
	}

	@Override
	public final IKStringInfoProvider getKStringInfoProvider() {
		return IKStringInfoProvider.getKStringInfoProviderInstance();
	}

	public void registerApplication(String appId, Object application) {
		ILog.INFO(ServerShell.class, "Registering application '" + appId + "'");
	}

	public void unregisterApplication(String appId, Object application) {
		ILog.INFO(ServerShell.class, "Unregistering application '" + appId + "'");
		synchronized (applications) {
			applications.remove(appId, application);
		}
	}

	public final OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>[] getHistory(long since) {
		return systemInfo.getHistory(since);
	}

	@Override
	public final Class<UserInfoHistoryEntry> getInfoClass() {
		return UserInfoHistoryEntry.class;
	}

	@Override
	public final UserInfoHistoryEntry getAdditionalInformation() {
		// Before startServer creates the session tracker this reports zero app sessions and zero
		// sessions.
		final ActiveUserSessions activeUserSessions = this.activeUserSessions;
		return activeUserSessions != null ? new UserInfoHistoryEntry(activeUserSessions.getCurrentAppSessionCount(),
				activeUserSessions.getCurrentSessionCount()) : new UserInfoHistoryEntry(0, 0);
	}

	public final boolean isUserLoginEnabled() {
		return userLoginEnabled;
	}

	public final void setUserLoginEnabled(boolean enabled) throws SecurityException {
		this.userLoginEnabled = enabled;
	}

	/**
	 * Tests the current time against a copy of the intervals; any interval containing now refuses
	 * login, and an empty list permits it. userLoginEnabled is not consulted here.
	 */
	public final boolean isUserLoginPermittedNow() {
		TimeInterval[] intervals;
		synchronized (loginProhibitedIntervals) {
			final int count = loginProhibitedIntervals.size();
			if (count == 0)
				return true;
			intervals = loginProhibitedIntervals.toArray(new TimeInterval[count]);
		}
		final long now = System.currentTimeMillis();
		for (TimeInterval interval : intervals)
			if (interval.isIncluded(now))
				return false;
		return true;
	}

	public final TimeInterval[] getUserLoginProhibitedIntervals() {
		synchronized (loginProhibitedIntervals) {
			final int count = loginProhibitedIntervals.size();
			// An empty list returns the shared TimeInterval.NO_INTERVALS instead of a new array.
			return count == 0 ? TimeInterval.NO_INTERVALS : loginProhibitedIntervals.toArray(new TimeInterval[count]);
		}
	}

	public final boolean addUserLoginProhibitedInterval(TimeInterval interval) throws SecurityException {
		synchronized (loginProhibitedIntervals) {
			// Duplicates are found with equals and are not added twice.
			if (loginProhibitedIntervals.contains(interval))
				return false;
			return loginProhibitedIntervals.add(interval);
		}
	}

	/**
	 * Compresses the HTML, CSS and JS sources under the root directory. It uses the subclass's
	 * compression and this server's source resolver, and doCompressNormalHTML decides whether
	 * plain HTML is included.
	 */
	protected void initializeCompressedFiles() throws IOException {
		final long t1 = System.currentTimeMillis();
		final IWebServerCompression webServerCompression = getWebServerCompression();
		final HTMLSourcesManager htmlSourceManager = HTMLSourcesManager.getInstance(webServerCompression, sourceResolver);
		htmlSourceManager.compressHTMLFiles(new File(getRootDirectory()), webServerCompression, doCompressNormalHTML());
		ILog.INFO(getClass(), "Initialized CSS and JS @" + (System.currentTimeMillis() - t1) + "ms");
	}

	public ISourceResolver getSourceResolver() {
		return sourceResolver;
	}

	public WSFileProviderEngine getFileProviderEngine() {
		return fileProviderEngine;
	}

	public WebThumbs getWebThumbs() throws IOException {
		// Created lazily, checked twice with the second check under the server's monitor. A
		// constructor that throws IOException leaves the field null, so the next call tries again.
		// getWebLogos works the same way.
		if (webThumbs == null)
			synchronized (this) {
				if (webThumbs == null)
					webThumbs = new WebThumbs(this);
			}
		return webThumbs;
	}

	public WebLogos getWebLogos() throws IOException {
		if (webLogos == null)
			synchronized (this) {
				if (webLogos == null)
					webLogos = new WebLogos(this);
			}
		return webLogos;
	}

	public void addFileUploader(IWSUploaderAcceptor acceptor) {
		// Only end points are accepted, since onEndPointDisposed is what removes uploaders. The
		// list is created lazily under the server's monitor, and adding one twice throws.
		if (!(acceptor instanceof IEndPoint))
			throw new ClassCastException("Not a valid end point");
		ArrayList<IWSUploaderAcceptor> list = fileUploaders;
		if (list == null)
			synchronized (this) {
				if (fileUploaders == null)
					fileUploaders = new ArrayList<>();
				list = fileUploaders;
			}
		synchronized (list) {
			if (list.contains(acceptor))
				throw new IllegalStateException("End point already added: " + acceptor);
			list.add(acceptor);
		}
	}

	public void removeFileUploader(IWSUploaderAcceptor acceptor) {
		// Does nothing when no uploader was ever added.
		if (fileUploaders != null)
			synchronized (fileUploaders) {
				fileUploaders.remove(acceptor);
			}
	}

	public IWSUploaderService getWSUploaderService() {
		return uploaderService;
	}

	public abstract boolean doCompressNormalHTML();

	public abstract IWebServerCompression getWebServerCompression();

	/**
	 * The default has no mappings, so sourceResolver falls back to paths under the root directory.
	 */
	public File getWebServerMapping(String target) {
		return null;
	}

	public String getETag(File f) {
		return null;
	}

}
