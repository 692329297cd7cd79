package com.galvedor.js.build;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Keeps the source information of the HTML pages of the web server and builds their compressed forms, which the web
 * server then serves through its file redirections.
 */
public class HTMLSourcesManager {

    /**
     * A single shared manager. It is replaced, along with its cached source infos, when the
     * compression or source resolver changes.
     */
    private static HTMLSourcesManager instance;

    /**
     * @return the manager of the web server's compression and source resolver (a new one when they change)
     */
    public static synchronized HTMLSourcesManager getInstance(IWebServerCompression compression, ISourceResolver sourceResolver) {
        // This compares by identity, so an equal but distinct object still creates a new manager.
        if (instance == null || instance.compression != compression || instance.sourceResolver != sourceResolver)
            instance = new HTMLSourcesManager(compression, sourceResolver);
        return instance;
    }

    private final IWebServerCompression compression;
    private final ISourceResolver sourceResolver;
    private final HashMap<File, HTMLSourceInfo> sourceInfos = new HashMap<>();

    private HTMLSourcesManager(IWebServerCompression compression, ISourceResolver sourceResolver) {
        this.compression = compression;
        this.sourceResolver = sourceResolver;
    }

    public synchronized HTMLSourceInfo getHTMLSourceInfo(File htmlFile) throws IOException {
        // The canonical file is the key, so different paths to the same page share one
        // HTMLSourceInfo.
        File file = htmlFile.getCanonicalFile();
        HTMLSourceInfo info = sourceInfos.get(file);
        if (info == null) {
            info = new HTMLSourceInfo(compression, sourceResolver, file);
            sourceInfos.put(file, info);
        }
        return info;
    }

    /**
     * Builds the production configurations (minified CSS, compressed JS and HTML) of the pages of the root directory
     * that have a sources block and, if compressNormalHTML, the compressed form of the other pages.
     * A page that fails is logged and left as is.
     */
    public void compressHTMLFiles(File rootDirectory, IWebServerCompression compression, boolean compressNormalHTML) throws IOException {
        // listFiles returns null when the path is not a directory or can't be read.
        File[] pages = rootDirectory.listFiles((dir, name) -> name.endsWith(".html") && !name.contains("-build-"));
        if (pages == null)
            throw new FileNotFoundException("The web server root directory \"" + rootDirectory + "\" is not found");
        for (File page : pages) {
            try {
                String html = Files.readString(page.toPath(), StandardCharsets.UTF_8);
                if (html.contains(TransformHTMLSource.SOURCES)) {
                    HTMLSourceInfo info = getHTMLSourceInfo(page);
                    // Builds the two configurations that differ only in the first loadConfig flag.
                    info.loadConfig(false, false, true).getCompressedHTML();
                    info.loadConfig(true, false, true).getCompressedHTML();
                }
                else if (compressNormalHTML) {
                    // The page name as suffix keeps the ".html" ending. The file has to last as
                    // long as the redirection, so it is deleted only when the JVM exits.
                    File compressed = File.createTempFile("iiziCompress", page.getName());
                    compressed.deleteOnExit();
                    Files.writeString(compressed.toPath(), Compressor.compressHTML(html), StandardCharsets.UTF_8);
                    // Registers the redirection with the compression parameter, which may differ
                    // from the manager's own field.
                    compression.addFileRedirection(page.getCanonicalFile(), compressed);
                }
            }
            catch (IOException e) {
                // Only IOException is caught here; any other exception propagates and stops the
                // remaining pages.
                ILog.SEVERE(getClass(), "Failed compressing the web page \"" + page + "\", it is served as is", e);
            }
        }
    }

}
