/*
 * Builds and starts an embedded Jetty server that serves files from a root directory, plus an
 * optional multipart upload endpoint and a WebSocket accept servlet. It also holds the directory
 * aliases and file redirections that the resource handler is given. startWebServer reads
 * redirection files from the root, runs the caller's initialization callback, and then chains the
 * handlers in order: WSResourceHandler, the optional upload context, the servlet context, and
 * Jetty's DefaultHandler. That chain may be wrapped for compression and HTTPS redirect, and is
 * always wrapped for statistics. stopWebServer and getStatistics use the server, thread and
 * statistics handler recorded by the most recent start.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.text.KString;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.MultipartConfigElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;

public class RunConfigurationWebServer implements IWebServerCompression, IWebServerDirectoryMapper {
	/**
	 * Names of the redirection files looked for in the root when not in development mode; each
	 * name is also the key its resolved target is stored under in fileRedirections.
	 */
	private static final String[] releaseRootKeys = new String[] { "release.dojo.root", "release.jquery.file" };
	/**
	 * Length of the literal prefix, 22 characters, for slicing the remainder of such a path.
	 */
	static final int customRootLength = "/$iiziRunCustom.root$/".length();
	/**
	 * Same for the longer prefix: 26 characters.
	 */
	static final int customizedRootLength = "/$iiziRunCustomized.root$/".length();
	/**
	 * Development-mode keys; this list includes both release keys.
	 */
	private static final String[] developmentRootKeys = new String[] { "dojo.root", "release.dojo.root", "jquery.file",
			"release.jquery.file", "iiziRunDevel.root", "iiziRunCustom.root", "iiziRunCustomized.root" };
	/**
	 * Assigned only after a successful start, and set back to null by the callback handed to
	 * WSHelper.startServer.
	 */
	public Server server;
	private volatile Thread webServerThread;
	private final String rootPath;
	/**
	 * Concurrent because the file-serving handler reads these maps while the mapping methods below
	 * may write them.
	 */
	private final Map<String, File> directoryAliases = new ConcurrentHashMap<>();
	private final Map<String, File> fileRedirections = new ConcurrentHashMap<>();
	private final Map<File, File> fileToFileRedirections = new ConcurrentHashMap<>();
	private final IWSFileProviderServer fileProviderServer;
	private final IWSUploaderService uploaderService;
	private volatile StatisticsHandler statisticsHandler;
	private volatile PortConfig[] portConfigurations;
	/**
	 * Static, so one field is shared by every instance and each start replaces it.
	 */
	private static LoggingContextHandler resourceHandler;

	/**
	 * Resolves a redirection file to the file or directory it names, skipping lines that start
	 * with ';'. On systems whose separator is '/', the line after the first non-comment line wins
	 * if it exists, and it is not checked for ';'. For example, with "C:\\lib\\dojo" then
	 * "/opt/dojo", Linux gets "/opt/dojo" and Windows gets the first line. Relative names resolve
	 * against baseDir. It throws IOException if no usable line exists or the target is missing.
	 */
	private static File readRedirectTarget(File baseDir, File f) throws IOException {
		String line;
		try (BufferedReader bis = new BufferedReader(
				new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));) {
			while (true) {
				line = bis.readLine();
				if (line == null)
					throw new IOException("\"" + f.getPath()
							+ "\" file does not contain a file or directory name");
				if (line.startsWith(";"))
					// ignore comments
					continue;
				if (File.separatorChar != '/') {
					// not Unix, not Linux, therefore not macOS: use as is
					break;
				}
				// Unix, Linux, macOS: use 2nd line if it exists
				final String line2 = bis.readLine();
				if (line2 != null) {
					line = line2;
				}
				break;
			}
			File target = new File(line);
			if (!target.isAbsolute())
				target = new File(baseDir, line);
			if (!target.exists())
				throw new IOException("\"" + f.getPath()
						+ "\" file specified the file or directory \"" + line
						+ "\" that does not exist");
			return target;
		}
	}

	/**
	 * Null until the first start; afterwards it holds the ports from the latest start.
	 */
	public PortConfig[] getPortConfigurations() {
		return portConfigurations;
	}

	public RunConfigurationWebServer(final String rootPath,
			final IWSFileProviderServer fileProviderServer, final IWSUploaderService uploaderService,
			final Map<String, File> directoryAliases) {
		this.rootPath = rootPath;
		this.fileProviderServer = fileProviderServer;
		this.uploaderService = uploaderService;
		// Copies the caller's entries, so later changes to the caller's map are not seen here.
		this.directoryAliases.putAll(directoryAliases);
	}

	public File getWebServerMapping(final String location) {
		return fileRedirections.get(location);
	}

	public File getWebServerDirectoryAlias(final String name) {
		return directoryAliases.get(name);
	}

	/**
	 * Synchronized so two starts cannot build servers at once; a previous server thread is only
	 * interrupted here, not stopped through stopWebServer.
	 */
	public synchronized PortConfig[] startWebServer(IExternalBrowserPages browserPages, WebSocketAcceptor wsAcceptor,
			IServerSettings serverSettings, Callable<Void> onWebServerInitializing,
			ICommonServletInterface... commonServletInterfaces) throws IOException {
		if (webServerThread != null) {
			webServerThread.interrupt();
		}
		// One-element array used as an out-parameter filled by createServerFromSettings; a value
		// of 0 or less means no HTTPS redirect is installed below.
		int[] sslPorts = new int[1];
		final ArrayList<PortConfig> portConfigs = new ArrayList<>();
		final Server server = WSHelper.createServerFromSettings(serverSettings, portConfigs, sslPorts);
		this.portConfigurations = portConfigs.toArray(new PortConfig[portConfigs.size()]);
		final File root = new File(rootPath).getAbsoluteFile();
		// Clearing drops keys from an earlier start, including any added through
		// addFileRedirection(String, File).
		fileRedirections.clear();
		// A missing or broken redirection file is logged and skipped, never fatal: the two iiziRun
		// developer and custom keys only warn, and every other key logs as severe.
		for (String rootKey : SystemConfig.isDevelopmentMode ? developmentRootKeys : releaseRootKeys) {
			File f = new File(root, rootKey);
			try {
				f = readRedirectTarget(root, f);
				fileRedirections.put(rootKey, f);
			} catch (IOException e) {
				if (rootKey.equals("iiziRunDevel.root")) {
					ILog.WARNING(getClass(),
							"Failed loading iiziRun Developer root redirection file '" + f.getPath()
									+ "', ignoring it: " + e.getMessage());
				} else if (rootKey.equals("iiziRunCustom.root")) {
					ILog.WARNING(getClass(),
							"Failed loading iiziRun Custom root redirection file '" + f.getPath()
									+ "', ignoring it: " + e.getMessage());
				} else {
					ILog.SEVERE(getClass(), "Failed loading root redirection file '" + f.getPath()
							+ "', ignoring it: " + e.getMessage());
				}
			}
		}
		// Runs after redirections are loaded and before any handler exists; a checked exception
		// other than IOException is wrapped in one, keeping its cause.
		try {
			onWebServerInitializing.call();
		} catch (IOException e1) {
			throw e1;
		} catch (Exception e1) {
			throw new IOException(e1.getMessage(), e1);
		}
		String[] welcomeFiles;
		// A root index.html takes precedence; otherwise the run mode picks the development or
		// production server page, with index.html as fallback.
		if (new File(root, "index.html").isFile()) {
			welcomeFiles = new String[] { "index.html" };
		} else {
			welcomeFiles = RunMode.isServerRunDevelopmentMode()
					? new String[] { "index-devel-server.html", "index.html" }
					: new String[] { "index-prod-server.html", "index.html" };
		}
		final boolean directoryListingAllowed = serverSettings.isDirectoryListingAllowed();
		final boolean useGzip = serverSettings.useGzip();
		resourceHandler = new LoggingContextHandler(welcomeFiles, root);
		resourceHandler.setInitParameter("dirAllowed", Boolean.toString(directoryListingAllowed));
		resourceHandler.setInitParameter("etags", "true");
		resourceHandler.setInitParameter("stylesheet", "/iz/css/dir.css");
		if (useGzip) {
			resourceHandler.setInitParameter("gzip", "true");
			resourceHandler.setInitParameter("precompressed", "gzip=.gz");
		}
		WSResourceHandler wsResourceHandler = new WSResourceHandler(rootPath, directoryListingAllowed, directoryAliases,
				fileRedirections, fileToFileRedirections, fileProviderServer, browserPages);
		ServletHolder defaultServletHolder = WSHelper.createDefaultServletHolder(rootPath, directoryListingAllowed,
				useGzip, browserPages, wsResourceHandler, commonServletInterfaces);
		resourceHandler.addServlet(defaultServletHolder, "/");
		WebSocketAcceptServlet.register(resourceHandler, wsAcceptor);
		// Order matters, since the sequence offers each request to its handlers in turn until one
		// handles it: the resource handler first, uploads next, the servlet context next, and
		// DefaultHandler last for anything left.
		Handler.Sequence handlerList = new Handler.Sequence(false, List.of());
		handlerList.addHandler(wsResourceHandler);
		ServletContextHandler uploadContextHandler = null;
		if (uploaderService != null && uploaderService.isFileUploadEnabled()) {
			ServletHolder uploadServletHolder = new ServletHolder(new UploadServlet(uploaderService));
			uploadContextHandler = new ServletContextHandler("/|izupload", false, false);
			final String uploadLocation = uploaderService.getFileUploadStagingDirectory();
			// The service's limit is in units of 1,000,000 bytes: a limit of 5 gives 5,000,000
			// bytes per file and 80,000,000 per request. A threshold of 0 writes every part to
			// disk.
			final long maxFileSize = 1_000_000L * uploaderService.getMaximumUploadFileSize();
			uploadServletHolder.getRegistration().setMultipartConfig(
					new MultipartConfigElement(uploadLocation, maxFileSize, maxFileSize * 16, 0));
			uploadContextHandler.addServlet(uploadServletHolder, "/");
			handlerList.addHandler(uploadContextHandler);
		}
		handlerList.addHandler(resourceHandler);
		handlerList.addHandler(new DefaultHandler());
		Handler handler;
		// Compression wraps the whole sequence, and the HTTPS redirect wraps that in turn.
		if (useGzip) {
			handler = WSHelper.addCompression(handlerList);
		} else {
			handler = handlerList;
		}
		final int sslPort = sslPorts[0];
		if (sslPort > 0) {
			SecuredRedirectHandler securedHandler = new SecuredRedirectHandler(sslPort);
			securedHandler.setHandler(handler);
			handler = securedHandler;
		}
		// Outermost handler, so it counts every request; it is kept for getStatistics.
		this.statisticsHandler = new StatisticsHandler(handler);
		server.setHandler(this.statisticsHandler);
		// Log requests
		final int retainDays = serverSettings.getWSLogsRetainDays();
		// Request logging needs both a positive retention and a log directory; RequestLogWriter
		// replaces yyyy_MM_dd in the pattern with each day's date, in GMT.
		if (retainDays > 0) {
			final String dir = serverSettings.getWSLogDirectory();
			if (dir != null) {
				final File filePattern = new File(dir, "http-yyyy_MM_dd.request.log");
				final RequestLogWriter writer = new RequestLogWriter(filePattern.toString());
				writer.setRetainDays(retainDays);
				writer.setTimeZone("GMT");
				server.setRequestLog(new CustomRequestLog(writer,
						"%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\""));
			}
		}
		this.webServerThread = WSHelper.startServer(server, () -> {
			RunConfigurationWebServer.this.server = null;
		});
		if (webServerThread == null) {
			throw new IOException("Failed starting web server thread");
		}
		ILog.INFO(getClass(), "Web server ready, root \"" + rootPath + "\"");
		// If starting throws, this field keeps its previous value.
		this.server = server;
		return portConfigurations;
	}

	public boolean stopWebServer(final long waitForMillis) {
		return WSHelper.stopServer(server, webServerThread, waitForMillis);
	}

	@Override
	public void addFileRedirection(String algorithmID, File oldFormatFile) {
		// Shares the map with the root keys, so an entry added here is lost at the next start.
		fileRedirections.put(algorithmID, oldFormatFile);
	}

	@Override
	public void addFileRedirection(File file, File fileReplace) {
		fileToFileRedirections.put(file, fileReplace);
	}

	/**
	 * Stores the canonical directory and returns the alias's previous directory, or null if the
	 * alias is new.
	 */
	@Override
	public File addDirectoryMapping(String alias, File dir) throws FileNotFoundException, IOException {
		if (!dir.isDirectory()) {
			throw new FileNotFoundException("Directory '" + dir + "' does not exist or is not a directory");
		}
		// get canonical form of directory path with system-dependent name separators
		dir = dir.getCanonicalFile();
		File previousDir = directoryAliases.put(alias, dir);
		return previousDir;
	}

	public KString getStatistics() {
		StringBuilder s = new StringBuilder("Statistics:");
		try {
			// Read once into a local so the null check and the dump use the same handler.
			final StatisticsHandler sh = statisticsHandler;
			if (sh != null) {
				sh.dump(s, "\n - ");
			} else {
				s.append("\n\n*** Web server is not started ***");
			}
		} catch (IOException e) {
			ILog.WARNING(getClass(), "Failed getting web server statistics", e);
			s.append("\n\n*** Failed getting web server statistics: " + e);
		}
		return KString.newPlainKString(s.toString());
	}

}
