/*
 * Serves the web application's static files from a base directory and also resolves request paths
 * to files outside it: "~" references into named redirected directories, "$location$" roots,
 * file-provider mappings, external browser pages and "izc" entries. Jetty asks
 * newHttpContentFactory for a factory chain whose innermost link is WSResourceHttpContentFactory.
 * Its getContent tries redirected directories first, then lookupRedirectedResource, and finally
 * swaps the result through canonicalRedirects. All of these lookups read the maps handed to the
 * constructor, and handle adds CORS headers before Jetty's normal processing.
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
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.Resources;

/**
 * Custom ResourceHandler for web resources that maps some request paths
 * to redirected directories, root locations or files supplied by a file provider.
 * <p>
 * It looks up resources in the redirected directories (redirectedDirectories)
 * before looking up other redirected resources.
 */
class WSResourceHandler extends ResourceHandler {

  /**
   * First path segments that are remapped to the development root location when a development
   * directory is configured.
   */
  private static final Set<String> developmentDirectories = Set.of("D", "common", "jsc", "jsr", "css", "jquery");

  /**
   * Keyed by the name between the leading slash and the '~' of a request path; values are the
   * directories that requests address relative to.
   */
  private final Map<String, File> redirectedDirectories;
  /**
   * Keyed by location id, such as "iiziRunDevel.root", or by an "izc..." path without its leading
   * slash.
   */
  private final Map<String, File> rootLocations;
  /**
   * Keyed by canonical file; the value is served in place of the key's resource.
   */
  private final Map<File, File> canonicalRedirects;
  /**
   * Assigned only in development mode; getContent uses it only as a non-null switch for the
   * development-directory remapping.
   */
  private File develDirectory;
  private final IWSFileProviderServer fileProvider;
  private final IExternalBrowserPages externalBrowserPages;
  private final File indexFile;
  private final boolean dirAllowed;
  /**
   * Prebuilt content for the directory-listing stylesheet, returned directly by getContent when
   * directory listing is enabled.
   */
  private final ResourceHttpContent dirCssContent;


  /**
   * Both "iiziApp.html" and "iz/css/dir.css" must exist as files under directoryPath, otherwise
   * construction fails with FileNotFoundException before any mapping is used.
   */
  WSResourceHandler(String directoryPath, boolean dirAllowed,
                    Map<String, File> redirectedDirectories, Map<String, File> rootLocations,
                    Map<File, File> canonicalRedirects, IWSFileProviderServer fileProvider,
                    IExternalBrowserPages externalBrowserPages)
          throws FileNotFoundException {
    this.externalBrowserPages = externalBrowserPages;
    this.redirectedDirectories = redirectedDirectories;
    this.rootLocations = rootLocations;
    this.canonicalRedirects = canonicalRedirects;
    this.fileProvider = fileProvider;

    final File directory = new File(directoryPath);
    this.indexFile = new File(directory, "iiziApp.html");
    if (!indexFile.isFile()) {
      throw new FileNotFoundException("The iiziApp.html file is not found");
    }
    Resource baseResource = WSHelper.toResource(directory);
    setBaseResource(baseResource);

    final File dirCssFile = new File(directory, "iz/css/dir.css");
    if (!dirCssFile.isFile()) {
      throw new FileNotFoundException("The iz/css/dir.css stylesheet file is not found");
    }
    final Resource dirCssResource = WSHelper.toResource(dirCssFile);
    setStyleSheet(dirCssResource);
    // Kept as ready-made content so requests for the listing stylesheet skip the resource lookup.
    this.dirCssContent = new ResourceHttpContent(dirCssResource, "text/css",
            ByteBufferPool.SIZED_NON_POOLING);
    this.dirAllowed = dirAllowed;
    setDirAllowed(dirAllowed);

    // When development mode is off or the location is absent, develDirectory stays null and no
    // path remapping happens in getContent.
    if (SystemConfig.isDevelopmentMode)
      this.develDirectory = rootLocations.get("iiziRunDevel.root");
  } // WSResourceHandler(directoryPath: String)

  /**
   * The chain is built inside out: the custom factory, optional memory mapping, the virtual
   * stylesheet, precompressed variants, then a validating cache on the outside.
   */
  @Override
  protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized bufferPool) {
    HttpContent.Factory factory = new WSResourceHttpContentFactory(getBaseResource(),
            getMimeTypes(), bufferPool);
    // A value of 0 leaves the file-mapping layer out entirely.
    int minMappedFileSize = getMinMappedFileSize();
    if (minMappedFileSize != 0)
      factory = new FileMappingHttpContentFactory(factory, minMappedFileSize, getMaxMappedFileSize());

    VirtualHttpContentFactory virtCSSContentFactory = new VirtualHttpContentFactory(factory,
            getStyleSheet(), "text/css", bufferPool);

    PreCompressedHttpContentFactory compressedContentFactory = new PreCompressedHttpContentFactory(
            virtCSSContentFactory, getPrecompressedFormats());

    // Cached entries are revalidated after 1000 ms, from Duration.ofSeconds(1) converted to
    // milliseconds.
    return new ValidatingCachingHttpContentFactory(compressedContentFactory,
            Duration.ofSeconds(1L).toMillis(), bufferPool);
  } // newHttpContentFactory(bufferPool: ByteBufferPool.Sized): HttpContent.Factory

  /**
   * Inner class so lookups can read the handler's maps, develDirectory and dirAllowed directly.
   */
  private class WSResourceHttpContentFactory implements HttpContent.Factory {

    private final MimeTypes mimeTypes;
    private final ByteBufferPool.Sized bufferPool;

    private WSResourceHttpContentFactory(Resource baseResource, MimeTypes mimeTypes,
                                         ByteBufferPool.Sized bufferPool) {
      this.mimeTypes = Objects.requireNonNull(mimeTypes, "mimeTypes cannot be null");
      this.bufferPool = bufferPool;
    } // WSResourceHttpContentFactory(...)

    /**
     * Returning null means not found, so outer factories and Jetty treat the path as missing.
     */
    @Override
    public HttpContent getContent(String pathInContext) throws IOException {
      // Return the ResourceHttpContent built from the resource mapped to given pathInContext.
      // If the pathInContext is not mapped to a resource, this method returns null.
      // pathInContext may not have been decoded by the app server
      if (pathInContext == null)
        return null;

      // Rewrites "<prefix><dir>/..." to "/$iiziRunDevel.root$/" plus the tail from prefixIndex - 1
      // when <dir> is a development directory. lookupRedirectedResource then resolves the
      // rewritten path through the "iiziRunDevel.root" root location.
      if (develDirectory != null) {
        int prefixIndex = 0;
        if (pathInContext.startsWith("/$iiziRunCustom.root$/"))
          prefixIndex = RunConfigurationWebServer.customRootLength;
        else if (pathInContext.startsWith("/$iiziRunCustomized.root$/"))
          prefixIndex = RunConfigurationWebServer.customizedRootLength;

        // Without a custom prefix, prefixIndex is 0 and a path starting with '/' gives
        // separatorIndex 0, so unprefixed paths are never rewritten.
        int separatorIndex = pathInContext.indexOf('/', prefixIndex);
        if (separatorIndex > 0) {
          String directoryName = pathInContext.substring(prefixIndex, separatorIndex);
          if (developmentDirectories.contains(directoryName)) {
            pathInContext = "/$iiziRunDevel.root$/" + pathInContext.substring(prefixIndex - 1);
          }
        }
      }
      // Any failure below, including runtime exceptions, is rethrown as an InvalidPathException
      // carrying the original cause.
      try {
        ResourceHttpContent content;
        if (dirAllowed && pathInContext.endsWith("/iz/css/dir.css"))
          content = dirCssContent;
        else {
          // Only the "~" lookup uses the decoded path; lookupRedirectedResource and the MIME
          // lookup use pathInContext as received.
          String decoded = Utilities.decodeSpecialURIChars(pathInContext);
          if (WSHelper.DEBUG) {
            ILog.INFO(getClass(), "WSResourceHttpContentFactory.getContent: " +
                    "pathInContext = {}, decodedPath = {}", pathInContext, decoded);
          }
          // A null result also counts as missing, so paths without '~' or with an unknown
          // directory name fall through to the other lookups.
          Resource resource = getRedirectedDirectoryResource(decoded);
          if (Resources.missing(resource)) {
            // Not a /<root-dir-name>~<relative-path> reference. Now determine if the
            // pathInContext actually may refer to a custom redirected file or directory
            resource = WSResourceHandler.this.lookupRedirectedResource(pathInContext);
            if (Resources.missing(resource))
              return null;
          }
          // Applied to resources from both lookups, so a canonical redirect replaces whichever
          // resource was found.
          resource = mapToCanonicalResource(resource);
          // The MIME type follows the requested extension, not the extension of the file that may
          // have been substituted.
          content = new ResourceHttpContent(resource, mimeTypes.getMimeByExtension(pathInContext),
                  bufferPool);
        }
        return content;
      } catch (Throwable x) {
        InvalidPathException e = new InvalidPathException(pathInContext, "Invalid PathInContext");
        e.initCause(x);
        throw e;
      }
    } // getContent(pathInContext: String): HttpContent

    // Get a resource for the given path in a redirected directory.
    // The path has the form "/<name-of-redirected-directory>~<relative_path_to_file_or_directory>".
    // The <relative_path> is relative to the redirected directory.
    private Resource getRedirectedDirectoryResource(String path) {
      if (WSHelper.DEBUG) {
        ILog.INFO(getClass(), "getRedirectedDirectoryResource: path = {}", path);
      }
      // Only the first '~' splits the path. For "/lib~/a/b.js" the directory name is "lib" and the
      // relative path is "/a/b.js".
      int separatorIndex = path.indexOf('~');
      if (separatorIndex < 0)
        return null; // Not a ~ - reference
      // Backslashes become slashes so the map key matches either separator style.
      String rootDirectoryName = path.substring(1, separatorIndex).replace('\\', '/'); // without leading slash
      File rootDirectory = redirectedDirectories.get(rootDirectoryName);
      if (rootDirectory == null)
        return null;

      // Missing, non-directory or unreadable roots all give null, which lets the caller fall back
      // to the other lookups.
      if (!rootDirectory.exists()) {
        ILog.WARNING(getClass(), "Redirected directory \"{}\" not found: \"{}\"",
                rootDirectoryName, rootDirectory);
        return null;
      }
      if (!rootDirectory.isDirectory()) {
        ILog.WARNING(getClass(), "Redirected directory \"{}\" is not a directory: \"{}\"",
                rootDirectoryName, rootDirectory);
        return null;
      }
      if (!rootDirectory.canRead()) {
        return null;
      }
      String relativePathName = path.substring(separatorIndex + 1).replace('\\', '/');
      // "/lib~" and "/lib~/" both return the redirected directory itself.
      if (relativePathName.isEmpty() || relativePathName.equals("/"))
        return WSHelper.toResource(rootDirectory);

      // A relative part not starting with '/', such as "/lib~a.js", is rejected.
      if (relativePathName.charAt(0) != '/')
        return null;
      final Path rootPath = rootDirectory.toPath();
      final Path normalizedPath = rootPath.normalize();
      // The leading slash is dropped so resolve treats the rest as relative. Normalizing folds
      // "..", so "/lib~/x/../y" resolves to <root>/y.
      final Path childPath = normalizedPath.resolve(relativePathName.substring(1)).normalize();
      File file = childPath.toFile();
      if (!file.exists()) {
        ILog.INFO(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\"",
                relativePathName, rootDirectory, rootDirectoryName);
        return null;
      }
      // Verify that each parent of child is equal to rootDirectory
      file = childPath.toFile();
      // Walks up the parents of the resolved file until one equals rootDirectory. If the walk
      // reaches the filesystem root, as when ".." leaves the directory, getParentFile returns null
      // and the path is refused.
      boolean found = file.equals(rootDirectory);
      while (!found) {
        File parentFile = file.getParentFile();
        if (parentFile == null) {
          ILog.WARNING(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\": " +
                          "cannot get the parent file of \"{}\"",
                  relativePathName, rootDirectory, rootDirectoryName, file);
          return null;
        }
        found = parentFile.equals(rootDirectory);
        file = parentFile;
      }
      if (!found) {
        ILog.WARNING(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\": " +
                        "NOT A CHILD OF DIRECTORY!",
                relativePathName, rootDirectory, rootDirectoryName);
        return null;
      }
      Resource entryResource = WSHelper.toResource(childPath.toFile());
      return entryResource;
    } // getRedirectedDirectoryResource(path : String): Resource

    @Override
    public String toString() {
      return "WSResourceHttpContentFactory@" + hashCode();
    }

    /**
     * A null resource, one without a path, or a lookup that throws is returned unchanged.
     */
    private Resource mapToCanonicalResource(Resource resource) {
      if (resource != null) {
        Path path = resource.getPath();
        if (path != null) {
          try {
            File file = path.toFile();
            // Canonicalizing first makes symbolic links and differently spelled paths hit the same
            // map key.
            File redirect = canonicalRedirects.get(file.getCanonicalFile());
            if (redirect != null) {
              // The original resource is closed before the replacement is built, because only the
              // replacement is returned when it exists.
              if (resource instanceof Closeable rc)
                try {
                  rc.close();
                } catch (IOException ignored) {
                }
              Resource redirectedResource = WSHelper.toResource(redirect);
              // If the redirect target is missing, the already closed original is returned.
              if (!Resources.missing(redirectedResource))
                return redirectedResource;
            }
          } catch (IOException | InvalidPathException ignored) {
          }
        }
      }
      return resource;
    } // mapToCanonicalResource(resource: Resource): Resource

  } // class WSResourceHttpContentFactory

  /**
   * CORS headers are added before delegating, so they are present whatever the superclass writes,
   * and the handled flag is passed through unchanged.
   */
  @Override
  public boolean handle(Request request, Response response, Callback callback) throws Exception {
    if (WSHelper.DEBUG) {
      ILog.INFO(getClass(), "> Handle  request: \"{}\"", request.getHttpURI());
    }
    CorsFilter.addJettyCorsHeaders(request, response);
    boolean handled = super.handle(request, response, callback);
    if (WSHelper.DEBUG) {
      ILog.INFO(getClass(), "< Handled request = \"{}\": \"{}\"", handled, request.getHttpURI());
    }
    return handled;
  } // handle(request: Request, response: Response, callback: Callback)

  /**
   * @param file a file of the root directory
   * @return the file that is served in its place (its compressed form), or null
   */
  File getRedirection(File file) throws IOException {
    // Returns null when the canonical file has no redirect; canonicalization may throw
    // IOException.
    return canonicalRedirects.get(file.getCanonicalFile());
  } // getRedirection(file: File): File

  /**
   * Search the resource using the file provider, the root locations or the external browser pages
   *
   * @param path is a path relative to the resource base directory
   * @return resource, or null if not found
   */
  Resource lookupRedirectedResource(String path) {
    // Order of lookups: file provider, then "$location$" paths, then "izc" entries; the first hit
    // wins. Paths containing ':' or ".." return null at once.
    if (WSHelper.DEBUG)
      ILog.INFO(getClass(), "lookupRedirectedResource: path = {}", path);
    // path may not have been decoded by the app server
    if (path.indexOf(':') < 0 && !path.contains("..")) { // Skip paths containing ':' or '..'
      // Repeated collapsing turns "/a///b" into "/a/b" before any map lookup.
      while (path.contains("//"))
        path = path.replace("//", "/");

      if (fileProvider != null) {
        // Ask the file provider for a file mapped to the external URL path.
        File file = fileProvider.getFileResourceFromExternalURL(path);
        if (file != null) {
          return WSHelper.toResource(file);
        }
      }

      if (path.startsWith("/$")) {
        // Check for redirection of an added file or directory.
        // Its path should be "/$<location_id>$/<relative_path_of_file>" like for instance:
        // "/$iiziRunCustom.root$/iizi/JetBrainsMono-Bold.ttf
        // "/$iiziRunCustomized.root$/iizi/JetBrainsMono-Bold.ttf

        int separatorIndex = path.indexOf('$', 2);
        // For "/$iiziRunCustom.root$/iizi/x.ttf", locationId is "iiziRunCustom.root" and the path
        // inside the location is "iizi/x.ttf".
        if (separatorIndex > 0) {
          String locationId = path.substring(2, separatorIndex); // without the '$' delimiters
          // A path ending right after the closing '$' names a single file location and succeeds
          // only if that entry is a file.
          if (separatorIndex + 1 == path.length()) {
            File redirect = rootLocations.get(locationId);
            if (redirect != null && redirect.isFile()) {
              return WSHelper.toResource(redirect);
            }
          } else if (path.charAt(separatorIndex + 1) == '/') {
            // locationId = iiziRunCustom.root or  iiziRunCustomized.root or iiziRunDevel.root or others...
            File locationDirectory = rootLocations.get(locationId);
            String pathInLocationDirectory = path.substring(separatorIndex + 2); // 2 -> without leading slash
            // External browser pages are asked only when a path inside the location is present,
            // and their answer is used only when rootLocations has no directory for the id.
            Object fileOrResource = pathInLocationDirectory.isEmpty() ? null :
                    externalBrowserPages.getFileOrResource(locationId, pathInLocationDirectory);
            String ref = locationId + ":/" + pathInLocationDirectory;
            // A configured directory wins, and the resource is returned even if the child file
            // does not exist; the caller's missing check then treats it as not found.
            if (locationDirectory != null) {
              File child = locationDirectory;
              if (!pathInLocationDirectory.isEmpty())
                child = new File(child, pathInLocationDirectory);
              return WSHelper.toResource(child);
            } else if (fileOrResource != null) {
              // External pages may return a jar entry wrapper or a plain File; any other object is
              // logged and refused.
              if (fileOrResource instanceof WSJarResourceFile jarResource) {
                ILog.INFO(getClass(), "getFileOrResource(location=" + locationId + ", target=" + pathInLocationDirectory +
                        ") --> ref = " + ref + ": FOUND " + jarResource);
                return jarResource.newResource();
              } else if (fileOrResource instanceof File file) {
                ILog.INFO(getClass(), "getFileOrResource(location=" + locationId + ", target=" + pathInLocationDirectory +
                        ") --> ref = " + ref + ": FOUND " + file);
                return WSHelper.toResource(file);
              } else {
                ILog.WARNING(getClass(), "Resource \"{}\" at location \"{}\" " +
                        "is not URL or File", pathInLocationDirectory, locationId, fileOrResource);
                return null;
              }
            }
          }
        }
      }

      // For "/izc/a.js" the lookup key is "izc/a.js".
      if (path.startsWith("/izc")) {
        File file = rootLocations.get(path.substring(1));
        if (file != null) {
          ILog.INFO(getClass(), "getFileOrResource(path=" + path + ": FOUND " + file);
          return WSHelper.toResource(file);
        }
      }
    }

    // Reached for unmatched paths and for paths skipped by the ':' and ".." check.
    return null;
  } // lookupRedirectedResource(path: String): Resource

} // class WSResourceHandler
