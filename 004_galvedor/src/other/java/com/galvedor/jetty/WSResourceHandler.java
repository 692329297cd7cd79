/*
 * Serves static web files through Jetty's ResourceHandler, resolving request paths from several
 * sources rather than a single base directory. The constructor requires iiziApp.html and
 * iz/css/dir.css in the base directory and uses the stylesheet for directory listings. Content
 * comes from a factory chain. At its core, ResourceContentFactory maps a path to a Resource
 * through the file provider, '/$location$' context directories, external browser pages or '/izc'
 * entries, then swaps in any file mapping. The outer factories add the virtual stylesheet,
 * precompressed variants and caching. In development mode, shared folders under the custom roots
 * are redirected to the development root.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.http.content.FileMappingHttpContentFactory;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.PreCompressedHttpContentFactory;
import org.eclipse.jetty.http.content.ResourceHttpContent;
import org.eclipse.jetty.http.content.ValidatingCachingHttpContentFactory;
import org.eclipse.jetty.http.content.VirtualHttpContentFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.Resources;

// Custom Resource Handler to serve static resources
//
class WSResourceHandler extends ResourceHandler {

	/**
	 * Keyed by location ID, that is, the text between '/$' and '$' in a path, or the path without
	 * its leading slash for '/izc' paths.
	 */
	private final Map<String, File> contextDirs;
	/**
	 * Keyed by canonical source file; the mapped file replaces the source in responses when the
	 * mapped file exists.
	 */
	private final Map<File, File> fileMappings;
	/**
	 * Set only in development mode, from the 'iiziRunDevel.root' context entry; null turns off the
	 * shared-folder redirection in getContent.
	 */
	private File develRoot;
	private final IWSFileProviderServer fileProvider;
	private final IExternalBrowserPages externalPages;
	private final File indexFile;
	private final boolean dirAllowed;
	/**
	 * Prebuilt content returned for any path ending in '/jetty-dir.css' while directory listing is
	 * allowed.
	 */
	private final ResourceHttpContent cssContent;

	WSResourceHandler(String basePath, boolean dirAllowed, Map<String, File> contextDirs, Map<File, File> fileMappings, IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages) throws FileNotFoundException {
		super();
		this.externalPages = externalPages;
		this.contextDirs = contextDirs;
		this.fileMappings = fileMappings;
		this.fileProvider = fileProvider;

		File baseDir = new File(basePath);
		this.indexFile = new File(baseDir, "iiziApp.html");
		if (indexFile.isFile() == false) {
			throw new FileNotFoundException("The iiziApp.html file is not found");
		}
		setBaseResource(WSHelper.toResource(baseDir));
		setDirAllowed(dirAllowed);

		File styleSheetFile = new File(baseDir, "iz/css/dir.css");
		if (styleSheetFile.isFile() == false) {
			throw new FileNotFoundException("The iz/css/dir.css stylesheet file is not found");
		}
		this.dirAllowed = dirAllowed;
		Resource stylesheet = WSHelper.toResource(styleSheetFile);
		setStyleSheet(stylesheet);
		this.cssContent = new ResourceHttpContent(stylesheet, "text/css");

		if (SystemConfig.isDevelopmentMode) {
			develRoot = contextDirs.get("iiziRunDevel.root");
		}
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		final boolean trace = WSHelper.debug;

		if (trace) {
			ILog.INFO(getClass(), "> Handle  request: " + request.getHttpURI());
		}

		// WebRequestHelper prepares the request and response before the standard resource lookup
		// and the writing of the response.
		WebRequestHelper.prepare(request, response);

		boolean ok = super.handle(request, response, callback);

		if (trace) {
			ILog.INFO(getClass(), "< Handled request = " + ok + ": " + request.getHttpURI());
		}

		return ok;
	}

	@Override
	protected HttpContent.Factory newHttpContentFactory() {
		ResourceContentFactory contentFactory = new ResourceContentFactory();
		FileMappingHttpContentFactory fileMapping = new FileMappingHttpContentFactory(contentFactory);
		VirtualHttpContentFactory virtual = new VirtualHttpContentFactory(fileMapping, getStyleSheet(), "text/css");
		PreCompressedHttpContentFactory preCompress = new PreCompressedHttpContentFactory(virtual, getPrecompressedFormats());
		return new ValidatingCachingHttpContentFactory(preCompress, Duration.ofSeconds(1).toMillis(), getByteBufferPool());
	}

	private class ResourceContentFactory implements HttpContent.Factory {
		/**
		 * Creating the factory fails when the handler has no MimeTypes, because every returned
		 * content needs a MIME lookup by extension.
		 */
		private final MimeTypes mimeTypes = Objects.requireNonNull(getMimeTypes(), "MimeTypes cannot be null");

		/**
		 * Get the content that matches a specific pathInContext string.
		 *
		 * <p>
		 * pathInContext is not decoded. An implementation may choose to use the decoded
		 * path if convenient with no nullSafe on excessively malformed path strings.
		 * </p>
		 *
		 * @param pathInContext the pathInContext string to fetch
		 * @return The selected HttpContent value or null if no selection possible
		 * @throws IOException if unable to get content
		 */
		@Override
		public HttpContent getContent(String pathInContext) throws IOException {
			if (pathInContext == null) {
				return null;
			}

			// A path under the custom or customized root whose first folder is in SHARED_DIRS is
			// rewritten to the development root. A plain path keeps pathIndex 0, and because it
			// starts with '/', nextIndex is then 0, so it is never rewritten.
			if (develRoot != null) {
				int pathIndex = 0;
				if (pathInContext.startsWith("/$iiziRunCustom.root$/")) {
					pathIndex = RunConfigurationWebServer.customPrefixLength;
				} else if (pathInContext.startsWith("/$iiziRunCustomized.root$/")) {
					pathIndex = RunConfigurationWebServer.customizedPrefixLength;
				}
				int nextIndex = pathInContext.indexOf('/', pathIndex);
				if (nextIndex > 0) {
					String contextDir = pathInContext.substring(pathIndex, nextIndex);
					if (SHARED_DIRS.contains(contextDir)) {
						// The path from one character before the shared folder is appended to the
						// development root prefix; resolveResource later collapses any doubled
						// slash.
						pathInContext = "/$iiziRunDevel.root$/" + pathInContext.substring(pathIndex - 1);
					}
				}
			}
			try {
				if (dirAllowed && pathInContext.endsWith("/jetty-dir.css")) { // CSS style sheet
					return cssContent;
				}

				// The decoded form is tried first and the raw path only if that resolves nothing,
				// so names that exist only in encoded form still match.
				String uri = Utilities.decodeSpecialURIChars(pathInContext);
				if (WSHelper.debug) {
					ILog.INFO(this.getClass(), "WSResourceHttpContentFactory.getContent: pathInContext = {}, decodedPath = {}" + pathInContext, uri);
				}

				Resource resource = resolveResource(uri);
				if (Resources.missing(resource)) {
					// Retry with the undecoded pathInContext
					resource = resolveResource(pathInContext);
					if (Resources.missing(resource)) {
						return null;
					}
				}
				resource = applyFileMapping(resource);
				// The MIME type comes from the extension of the request path, not of a mapped
				// replacement file.
				return new ResourceHttpContent(resource, mimeTypes.getMimeByExtension(pathInContext));
			} catch (Throwable t) {
				// Report any failure as an invalid path
				InvalidPathException ipe = new InvalidPathException(pathInContext, "Invalid PathInContext");
				ipe.initCause(t);
				throw ipe;
			}
		}

		@Override
		public String toString() {
			return "WSResourceHttpContentFactory@" + hashCode();
		}

		/**
		 * Returns null when nothing matches; precedence is the file provider first, then
		 * '/$location$' paths, then '/izc' paths.
		 */
		private Resource resolveResource(String path) {
			if (WSHelper.debug) {
				ILog.INFO(getClass(), "getResource: path = {}", path);
			}
            // Ignore auxiliary, compacted and security sensitive paths
			if (path.indexOf(':') >= 0 || path.contains("..")) {
				return null;
			}
			// Compact path by replacing duplicate slashes "//" by a single slash "/"
			while (path.contains("//")) {
				path = path.replace("//", "/");
			}
			if (fileProvider != null) { // Check if the file provider resolves the path
				File file = fileProvider.getFileResourceFromExternalURL(path);
				if (file != null) {
					return WSHelper.toResource(file);
				}
			}
			if (path.startsWith("/$")) { // Resource is a file or jar resource
				// Example: '/$app$/css/a.css' gives idx2 = 5, locationID 'app' and resource
				// 'css/a.css'.
				int idx2 = path.indexOf('$', 2);
				if (idx2 > 0) {
					// path of the form: "/$[location]$" or "/$[location]$/path/within/location"
					String locationID = path.substring(2, idx2);
					// A bare '/$location$' resolves only when the context entry is a single file;
					// a directory there yields null.
					if (idx2 + 1 == path.length()) { // Path ends with the $ character
						File directory = contextDirs.get(locationID);
						if (directory != null && directory.isFile()) {
							return WSHelper.toResource(directory);
						}
					} else if (path.charAt(idx2 + 1) == '/') {
						// Resolve the available local "izc" directories first
						findResource:
						{
							// A local context entry takes precedence over external pages; an empty
							// resource part returns the context entry itself.
							String resource = path.substring(idx2 + 2);
							File directory = contextDirs.get(locationID);
							if (directory != null) {
								if (resource.isEmpty() == false) {
									directory = new File(directory, resource);
								}
								return WSHelper.toResource(directory);
							}

							// No local "izc" directory, we try to get the resource using the
							// external browser pages
							if (resource.isEmpty() == false) {
								// Only jar resource files and plain files are served; null or any
								// other type leaves the block and ends at the final null return.
								Object urlOrFile = externalPages.getFileOrResource(locationID, resource);
								if (urlOrFile == null) {
									break findResource;
								}
								if (urlOrFile instanceof WSJarResourceFile file) {
									return file.newResource();
								}
								if (urlOrFile instanceof File file) {
									return WSHelper.toResource(file);
								}
								ILog.WARNING(getClass(), "Resource " + resource + " at location " + locationID + " is not URL or File", urlOrFile);
								break findResource; // Resource not available
							}
						}
					}
				}
			}
			// The whole path without its leading slash is the key, so '/izc/a' looks up 'izc/a'
			// and only an exact key matches.
			if (path.startsWith("/izc") == true) {
				File directory = contextDirs.get(path.substring(1));
				if (directory != null) {
					return WSHelper.toResource(directory);
				}
			}
			return null;
		}

		private Resource applyFileMapping(Resource resource) {
			// Resources without a file-system path are returned unchanged; canonicalization or
			// path-conversion errors also keep the original.
			Path resPath = resource.getPath();
			if (resPath != null) {
				try {
					File sourceFile = resPath.toFile();
					File mappedFile = fileMappings.get(sourceFile.getCanonicalFile());
					if (mappedFile != null) {
						// The source resource is closed before it is replaced, but the replacement
						// is used only if the mapped file exists.
						if (resource instanceof Closeable closeable) {
							try {
								closeable.close();
							} catch (IOException ioex) {
								// ok, the source file can be used
							}
						}
						Resource mappedResource = WSHelper.toResource(mappedFile);
						if (!Resources.missing(mappedResource)) {
							resource = mappedResource;
						}
					}
				} catch (IOException | InvalidPathException ex) {
					// ok, continue with original resource
				}
			}
			return resource;
		}
	}

	/**
	 * First-level folder names that development mode redirects from the custom roots to the
	 * development root.
	 */
	private static final Set<String> SHARED_DIRS = Set.of("D", "common", "jsc", "jsr", "css", "jquery");
}
