package com.galvedor.server.weblogos;

import com.galvedor.NotFoundException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.urn.URNResourceType;
import com.galvedor.virtual.VirtualThreads;
import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The logos of websites, fetched from a logo service into files of the directory "weblogos" and served by the web
 * server. The logo service is the setting "$webLogos.url" (or system property "iizi.webLogos.url"), default
 * "http://logo.clearbit.com/"; the site name is appended to it.
 */
public class WebLogos {

	static final List<String> FILE_EXTS = List.of(".png", ".jpg", ".gif", ".bmp");

	private static final String DEFAULT_SERVICE_URL = "http://logo.clearbit.com/";
	/**
	 * Lowercase host names of two or more dot-separated labels, none starting or ending with '-'.
	 * "example.com" and "a-b.co.uk" match; "localhost" and "-a.com" do not.
	 */
	private static final Pattern SITE = Pattern.compile("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+");

	private final ServerShell server;
	private final WSFileProvider fileProvider;
	private final File directory;
	private final HashMap<String, WebLogo> logos = new HashMap<>();

	public WebLogos(ServerShell server) throws IOException {
		this.server = server;
		WSFileProviderEngine engine = server.getFileProviderEngine();
		if (engine == null)
			throw new IOException("The file provider engine is not started");
		fileProvider = engine.getCreateFileProvider(URNResourceType.COMMON_PERSISTENT, "Website logos", null, null, true, server.getServerSettings());
		directory = new File(server.getCurrentDirectory(), "weblogos").getCanonicalFile();
		try {
			Files.createDirectories(directory.toPath());
		} catch (InvalidPathException e) {
			throw new IOException("Invalid directory \"" + directory + "\"", e);
		}
	}

	/**
	 * @return the URL of the logo service, to which the site name is appended
	 */
	static String getServiceURL(ServerShell server) {
		String url = server.getServerSettings().getString("$webLogos.url");
		// A missing or blank setting falls back to the system property, and a blank property falls
		// back to the default. A value that is used is trimmed.
		if (url == null || url.isBlank())
			url = System.getProperty("iizi.webLogos.url");
		return url != null && !url.isBlank() ? url.trim() : DEFAULT_SERVICE_URL;
	}

	/**
	 * @return the logo file of the site in the directory, null if its logo has not been fetched
	 */
	static File siteToFileName(File directory, String site) {
		// Characters outside [a-z0-9.-] become '_'. Names accepted by getWebLogo contain none of
		// them.
		String name = site.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.-]", "_");
		for (String ext : FILE_EXTS) {
			File file = new File(directory, name + ext);
			// Extensions are tried in FILE_EXTS order, and the first non-empty file wins. An empty
			// file counts as no logo.
			if (file.isFile() && file.length() > 0)
				return file;
		}
		return null;
	}

	/**
	 * Gets the logo of a website, e.g. "example.com". The first call for a site starts the retrieval unless the logo
	 * file exists; see {@link WebLogo#getState()} and {@link WebLogo#addListener(IWebLogoListener)}.
	 *
	 * @throws IOException if the site name is invalid
	 */
	public WebLogo getWebLogo(String site) throws IOException {
		// Trimmed and lowercased, so " Example.COM " and "example.com" share one entry. A null
		// site becomes "", which fails the pattern.
		String key = site != null ? site.trim().toLowerCase(Locale.ROOT) : "";
		if (!SITE.matcher(key).matches())
			throw new IOException("Invalid website name \"" + site + "\"");
		WebLogo logo;
		Runnable task = null;
		synchronized (logos) {
			logo = logos.get(key);
			// A disposed logo is replaced by a new one with a new retrieval task.
			if (logo == null || logo.isDisposed()) {
				File file = siteToFileName(directory, key);
				IWSFile wsFile = null;
				if (file != null) {
					try {
						wsFile = fileProvider.reserveFile(file, key, null);
					} catch (NotFoundException e) {
						// A file that cannot be reserved is treated as absent.
						file = null;
					}
				}
				// Without an existing file the logo gets the path with the first extension,
				// ".png".
				logo = new WebLogo(key, file != null ? file : new File(directory, key + FILE_EXTS.get(0)), wsFile);
				logos.put(key, logo);
				task = logo.createRetrievalTask(server, fileProvider);
			}
		}
		// The thread is started outside the lock so that other lookups are not held up meanwhile.
		if (task != null)
			VirtualThreads.startThread(task, "WebLogo " + key);
		return logo;
	}
}
