/*
 * Serves static resources through Jetty's DefaultServlet, but first remaps request paths to other
 * files. doGet offers each request to the common servlet handlers first. For the application HTML
 * page it also records the request under the current thread, because getResource receives only a
 * path and findCustomizedAppHtml needs the query. getResource tries, in order, the external file
 * provider, the development-mode redirections, "$token$" paths, "/izc" paths and finally the
 * default lookup, whose file is swapped for a replacement when customizedFiles maps its canonical
 * path. Last-modified headers come from the LastModifiedResourceService handed to the superclass.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;

//This servlet sends last-modified headers through LastModifiedResourceService.
//It also downloads files from alternative directories

class CustomResourceServlet extends DefaultServlet
{
    /**
     * Shared by every instance: it starts from the system's development mode flag, and the
     * constructor clears it when any redirection directory is missing, which turns off the
     * "$iiziRun" redirections in getResource.
     */
    private static boolean devModeActive = SystemConfig.isDevelopmentMode;
    /**
     * Maps a token, as in "/$token$/...", or a name such as "izc..." without its leading slash, to
     * a file or directory.
     */
    private final Map<String, File> contextDirs;
    /**
     * Keys are canonical files as produced by the default lookup; values are the files to serve
     * instead.
     */
    private final Map<File, File> customizedFiles;
    private final IExternalBrowserPages externalBrowserPages;
    private final IWSFileProviderServer fileProviderServer;
    private final ICommonServletInterface[] commonServlets;
    private final File devRootDir;
    private final File customRootDir;
    private final File customizedRootDir;
    /**
     * Holds the request being served on each thread while an application HTML request runs,
     * because getResource has no request parameter; every access synchronizes on the map itself.
     */
    private final HashMap<Thread, HttpServletRequest> threadRequests = new HashMap<>();

	CustomResourceServlet(Map<String, File> contextDirs, Map<File, File> customizedFiles,
	        IExternalBrowserPages externalBrowserPages, IWSFileProviderServer fileProviderServer,
	            ICommonServletInterface... commonServlets)
	{
        // Handing the custom service to DefaultServlet routes conditional-header handling through
        // it.
        super(new LastModifiedResourceService());
        this.contextDirs = contextDirs;
        this.customizedFiles = customizedFiles;
        this.externalBrowserPages = externalBrowserPages;
        this.fileProviderServer = fileProviderServer;
        this.commonServlets = commonServlets;
        // If system is not in development mode, or any of the 3 specified directories doesn't exist
        // disable the developer redirection feature
        File devDir = new File("/iizi/iiziRunDevel/www");
        File customDir = new File("/iizi/iiziRun_Custom/www");
        File customizedDir = new File("/iizi/iiziRun_CustomizedTemplate/www");
        // Redirection needs development mode and all three directories; if any one is missing, all
        // three roots stay null.
        if (!devModeActive || ! devDir.isDirectory() || ! customDir.isDirectory() ||
                                     ! customizedDir.isDirectory())
        {
            devDir = null;
            customDir = null;
            customizedDir = null;
            devModeActive = false;
        }
        // Roots are kept in canonical form, and each is null exactly when redirection is off.
        devRootDir = (devDir != null ? Utilities.getCanonicalFile(devDir) : null);
        customRootDir = (customDir != null ? Utilities.getCanonicalFile(customDir) : null);
        customizedRootDir = (customizedDir != null ? Utilities.getCanonicalFile(customizedDir) : null);
    }

	
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Each common handler gets the request first; the first one that returns true has handled
        // it and the resource lookup is skipped.
        if (commonServlets != null)
        {
            for (ICommonServletInterface icsi : commonServlets)
                if (icsi.handle(request, response))
                    return;
        }
        // Only the application page is recorded, since findCustomizedAppHtml is only reached for
        // "/iiziApp.html".
        boolean isAppHTML = request.getServletPath().equals("/iiziApp.html");
        if (isAppHTML)
        {
            synchronized (threadRequests)
            {
                threadRequests.put(Thread.currentThread(), request);
            }
        }
        try
        {
            super.doGet(request, response);
        }
        finally
        {
            // Removing the entry in finally, even when the lookup throws, keeps the map from
            // holding finished requests and keeps a later request on the same thread from seeing
            // this one.
            if (isAppHTML)
            {
                synchronized (threadRequests)
                {
                    threadRequests.remove(Thread.currentThread());
                }
            }
        }
    }

    /**
     * The first matching rule below wins; paths that contain ':' or ".." skip every rule and get
     * only the default lookup plus customization.
     */
    @Override
    public Resource getResource(String pathInContext)
    {
        // Special paths are only resolved for paths without ':' and ".."; all others go to the default lookup
        if (pathInContext != null && pathInContext.indexOf(':') < 0 && !pathInContext.contains(".."))
        {
            // Collapse repeated slashes into a single one.
            while (pathInContext.contains("//"))
                pathInContext = pathInContext.replace("//", "/");

            // A file from the external provider takes precedence over every other mapping.
            if (fileProviderServer != null)
            {
                File extFile = fileProviderServer.getFileResourceFromExternalURL(pathInContext);
                if (extFile != null)
                    return Resource.newResource(extFile);
            }

            if (devModeActive && pathInContext.startsWith("/$iiziRun"))
            {
                File rdrFile;
                // A URL starting with $iiziRunDevel$ is redirected to the iiziRunDevel directory
                if (pathInContext.startsWith("/$iiziRunDevel$/"))
                {
                    if (devRootDir == null)
                        return null;
                    // Strips the 16-character prefix "/$iiziRunDevel$/", so
                    // "/$iiziRunDevel$/js/a.js" becomes "js/a.js" under the devel root.
                    pathInContext = pathInContext.substring(16);
                    rdrFile = new File(devRootDir, pathInContext);
                    System.err.println("Redirection from iiziRunDevel " + pathInContext + " --> " + rdrFile.getAbsolutePath());
                    return Resource.newResource(rdrFile);
                }
                if (pathInContext.startsWith("/$iiziRunCustom$/"))
                {
                    if (devRootDir == null || customRootDir == null)
                        return null;
                    pathInContext = pathInContext.substring(17);
                    // After the 17-character prefix is removed, "js/", "images/" and top-level
                    // names come from the custom root and everything else from the devel root; for
                    // example "js/a.js" goes to the custom root and "css/b.css" to the devel root.
                    if (pathInContext.startsWith("js/") || pathInContext.startsWith("images/") || pathInContext.indexOf('/') < 0)
                        rdrFile = new File(customRootDir, pathInContext);
                    else
                        rdrFile = new File(devRootDir, pathInContext);
                    System.err.println("Redirection from iiziRunCustom " + pathInContext + " --> " + rdrFile.getAbsolutePath());
                    return Resource.newResource(rdrFile);
                }
                if (pathInContext.startsWith("/$iiziRunCustomized$/"))
                {
                    if (devRootDir == null || customizedRootDir == null)
                        return null;
                    // Same split as above, using the 21-character prefix and the customized root.
                    pathInContext = pathInContext.substring(21);
                    if (pathInContext.startsWith("js/") || pathInContext.startsWith("images/") || pathInContext.indexOf('/') < 0)
                        rdrFile = new File(customizedRootDir, pathInContext);
                    else
                        rdrFile = new File(devRootDir, pathInContext);
                    System.err.println("Redirection from iiziRunCustomized " + pathInContext + " --> " + rdrFile.getAbsolutePath());
                    return Resource.newResource(rdrFile);
                }
            }

            // Process special "$..." URLs, starting with "/$"
            if (pathInContext.startsWith("/$"))
            {
                // Searching from index 2 finds the closing '$'; for "/$abc$/x/y.js", idx2 is 5,
                // dirtoken is "abc" and subPath is "x/y.js".
                int idx2 = pathInContext.indexOf('$', 2);
                if (idx2 > 0)
                {
                    String dirtoken = pathInContext.substring(2, idx2);
                    // For "/$abc$" nothing follows the token, so only a regular file mapped to it
                    // is served; otherwise the path falls through to the later rules.
                    if (idx2 + 1 == pathInContext.length())
                    { // Ends with token in URL. Return the file associated with this token.
                        File theFile = contextDirs.get(dirtoken);
                        if (theFile != null && theFile.isFile())
                            return Resource.newResource(theFile);
                    }
                    else if (pathInContext.charAt(idx2+1) == '/')
                    {
                        String subPath = pathInContext.substring(idx2+2);
                        File theDir = contextDirs.get(dirtoken);
                        if (theDir != null)
                        {
                            // An empty subPath, as in "/$abc$/", serves the mapped directory
                            // itself.
                            if (!subPath.isEmpty())
                                theDir = new File(theDir, subPath);
                            return Resource.newResource(theDir);
                        }
                        // When no directory is mapped to the token, the external browser pages may
                        // supply the item as a Resource or a File; any other result falls through.
                        if (!subPath.isEmpty())
                        {
                            Object xResourceFile = externalBrowserPages.getFileOrResource(dirtoken, subPath);
                            if (xResourceFile instanceof Resource)
                                return (Resource)xResourceFile;
                            else if (xResourceFile instanceof File)
                                return Resource.newResource((File)xResourceFile);
                        }
                    }
                }
            }

            // Process URLs that start with "/izc"
            if (pathInContext.startsWith("/izc"))
            {
                // The key drops the leading slash, so "/izcfoo" looks up "izcfoo".
                File theFile = contextDirs.get(pathInContext.substring(1));
                if (theFile != null)
                    return Resource.newResource(theFile);
            }
        }

        Resource theResource = super.getResource(pathInContext);
        if (theResource != null)
        {
            try
            {
                File theFile = theResource.getFile();
                // A resource without a backing file is returned as found, since customizedFiles is
                // keyed by files.
                if (theFile == null)
                    return theResource;
                // Canonicalizing makes the file match the canonical keys of customizedFiles.
                theFile = theFile.getCanonicalFile();
                File newFile = customizedFiles.get(theFile);
                if (newFile != null)
                {
                    // The default resource is closed before a replacement is returned in its
                    // place.
                    theResource.close();
                    if ("/iiziApp.html".equals(pathInContext)) // Requested HTML application
                    {
                        // For the application page, a per-application variant of the replacement
                        // is preferred, with the replacement itself as the fallback.
                        File idealFile = findCustomizedAppHtml(newFile);
                        return Resource.newResource(idealFile != null ? idealFile : newFile);
                    }
                    return Resource.newResource(newFile);
                }
                else if ("/iiziApp.html".equals(pathInContext)) // Requested HTML application
                {
                    File idealFile = findCustomizedAppHtml(theFile);
                    if (idealFile != null)
                    {
                        theResource.close();
                        return Resource.newResource(idealFile);
                    }
                }
            }
            catch (IOException xIO)
            {
            }
        }
        // After an IOException while resolving files, the default resource is returned unchanged.
        return theResource;
    }

    // Looks up the customized application HTML from the "app" and "lang" query parameters
    // of the request that is being served by the current thread.
    private File findCustomizedAppHtml(File newFile)
    {
        // Relies on doGet having stored the request for this thread; a call outside such a request
        // logs an error and yields null.
        HttpServletRequest request;
        synchronized (threadRequests)
        {
            request = threadRequests.get(Thread.currentThread());
        }
        if (request == null)
        {
            ILog.SEVERE(getClass(), "getCustomizedAppHTML failed: HttpServletRequest not found in sessionMap");
            return null;
        }
        String queryString = request.getQueryString();
        if (queryString == null || queryString.isEmpty())
            return null;
        String application = null;
        String language = null;
        // Parses the query by hand: "app=My%20App&lang=sv" yields application "My App" and
        // language "sv". Tokens without '=' or with other names are skipped, and the loop ends as
        // soon as both values are set.
        StringTokenizer st1 = new StringTokenizer(queryString, "&");
        tokens:
        while (st1.hasMoreTokens())
        {
            String token = st1.nextToken();
            if (token.isEmpty())
                continue;
            int i = token.indexOf('=');
            if (i < 0)
                continue;
            switch (token.substring(0, i))
            {
            case "app":
                application = URLDecoder.decode(token.substring(i + 1), StandardCharsets.UTF_8);
                if (language != null)
                    break tokens;
                break;
            case "lang":
                language = URLDecoder.decode(token.substring(i + 1), StandardCharsets.UTF_8);
                if (application != null)
                    break tokens;
                break;
            }
        }
        // Without an app parameter no variant is looked up; language may still be null when it is
        // passed on.
        if (application == null)
            return null;
        newFile = externalBrowserPages.getCustomizedAppHTML(newFile, application, language);
        return (newFile);
    }
}
