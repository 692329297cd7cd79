/*
 * Builds and caches up to four build variants of one HTML page: local or remote, crossed with
 * development or production. Each variant, a Config, either uses precompiled output files found
 * beside the page or transforms the page to collect its CSS, JS and AMD source lists, its settings
 * and its compressed HTML. loadConfig is the entry point. It drops every cached Config when the
 * page's timestamp or length changes, then creates the requested one lazily. Production variants
 * recompile CSS and JS when source timestamps change, and register each output with the web server
 * compression object as a redirection for the build file name. writeAll saves the outputs plus a
 * .dat listing, which a later Config reads back when it finds the files precompiled.
 */
package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds the per-page state that every Config reaches through its owner field: the page file, its
 * directory, the build file prefix, the source resolver, the compression target and the cached
 * Config array.
 */
public class HTMLSourceInfo {

    /**
     * One build variant of the page. Its public lists, settings and source are fixed at
     * construction; the compression outputs change later. getMinifiedCSS, getCompressedJS and
     * releaseFiles synchronize on the Config while they change those outputs.
     */
    public class Config {
        public final boolean isLocal;
        public final boolean isDevel;
        /**
         * Stays null for precompiled configs and for configs built without compression;
         * getCompressedHTML and writeAll throw when it is null.
         */
        public final String  source;  // final HTML source

        /**
         * For a precompiled config these hold the .dat entries, read only with compression,
         * followed by the build file name. For a production build they come from the transformed
         * page.
         */
        public final List<String> cssList;
        public final List<String> jsList;
        public final List<String> amdList;
        public final Map<String, String> settings;

        // source paths with '$' variables resolved
        private List<String> resolvedCssList;
        /**
         * Assigned only in the compression branch of the constructor, so they are null for
         * precompiled configs and for configs built without compression.
         */
        private List<String> resolvedJsList;

        // timestamps of the source files, used to detect modifications
        private final HashMap<File, Long> cssTimestamps = new HashMap<>();
        /**
         * Keys are canonical files, so two spellings of one path count as a duplicate in
         * registerSource.
         */
        private final HashMap<File, Long> jsTimestamps = new HashMap<>();
        /**
         * Unlike the CSS and JS maps, this one is also updated entry by entry in getCompressedJS,
         * which recompiles each changed AMD source on its own.
         */
        private final HashMap<File, Long> amdTimestamps = new HashMap<>();

        // computed from css info. We use it, plus timestamps to get compressed css
        private File           minifiedCssFile;
        /**
         * Opened on each new minified file and closed together with that file's deletion in
         * closeAndDelete or releaseFiles.
         */
        private FileInputStream minifiedCssStream; // held open while the file is in use

        // compressed js and corresponding stream
        private File           compressedJsFile;
        /**
         * Maps each AMD source file to its separately compressed output, so unchanged sources are
         * not recompiled.
         */
        private final HashMap<File, File> compressedJsParts = new HashMap<>();  // cache the individual files we compiled

        private FileInputStream compressedJsStream; // held open while the file is in use

        private File compressedHtmlFile;
        /**
         * True when the final HTML build file already existed at construction; all getters then
         * return the existing build files instead of compiling.
         */
        final boolean isPrecompiled;

        /**
         * For a page named index.html and a local development config this is
         * "index-build-local-dev.", which gives file names such as "index-build-local-dev.css".
         */
        final String fileBase;  // base to construct file names
        private File cssFile, cssGzFile;
        private File jsFile,  jsGzFile;
        private File htmlFile, htmlGzFile;
        /**
         * Written by writeAll and read by readCachedInfo. It has the sections #CSS, #JS and #AMD,
         * each ended by a blank line, then #Settings with the key and the value on separate lines.
         */
        private File datFile;  // contains the css, js and amd files and the settings used in the config

        /**
         * The enclosing instance; through it the Config reaches the page, its directory, the
         * resolver and the compression target.
         */
        final HTMLSourceInfo owner;

        /**
         * Takes one of three paths. Existing build files are checked and optionally read from the
         * .dat file. Compression asked without build files transforms the page. Otherwise the
         * lists and settings stay empty and the source stays null.
         */
        private Config(boolean isLocal, boolean isDevel, boolean compress) throws IOException {
            this.owner = HTMLSourceInfo.this;

            ArrayList<String> cssList = new ArrayList<>();
            ArrayList<String> jsList = new ArrayList<>();
            ArrayList<String> amdList = new ArrayList<>();
            HashMap<String,String> settings = new HashMap<>();
            String source = null;

            this.isLocal = isLocal;
            this.isDevel = isDevel;
            // buildPrefix already ends with "-build-", so the name only needs the variant and a
            // trailing dot to which the extensions are added.
            this.fileBase  = owner.buildPrefix + (isLocal ? "local" : "remote") + '-' + (isDevel ? "dev" : "prod") + '.';
            this.cssFile   = new File(owner.parentDir, fileBase + "css");
            this.cssGzFile = new File(owner.parentDir, fileBase + "css.gz");
            this.jsFile    = new File(owner.parentDir, fileBase + "js");
            this.jsGzFile  = new File(owner.parentDir, fileBase + "js.gz");
            this.htmlFile  = new File(owner.parentDir, fileBase + "html");
            this.htmlGzFile= new File(owner.parentDir, fileBase + "html.gz");
            this.datFile   = new File(owner.parentDir, fileBase + "dat");

            // if the final HTML file exists, we'll assume everything is precompiled
            this.isPrecompiled = htmlFile.isFile();

            // The precompiled branch needs the css, js, html and dat build files; their gzip
            // copies are checked only when compression is asked.
            if (isPrecompiled) {
                // the precompiled files should all exist,
                // any one of these missing, we'll fail fast
                if ((!cssFile.isFile()) ||
                    (!jsFile.isFile()) ||
                    (!htmlFile.isFile()) ||
                    (!datFile.isFile())) {
                    // The nested conditional names the first missing file in the order css, js,
                    // html, dat.
                    throw new IOException("Inconsistencies in web resources: missing compressed/minified file "
                                          + (cssFile.isFile() ? jsFile.isFile() ? htmlFile.isFile() ? datFile.isFile() ? ""
                                                                                                    : datFile.getAbsolutePath()
                                                                                                    : htmlFile.getAbsolutePath()
                                                                                                    : jsFile.getAbsolutePath()
                                                                                                    : cssFile.getAbsolutePath()));
                }

                // the gzip files are also required when compression is asked
                File gzFile;
                // The assignments inside the condition leave gzFile set to the file being tested
                // when the check fails, so the message names the first missing gzip file in the
                // order css, js, html.
                if (compress && (((gzFile = cssGzFile) == null) || !gzFile.isFile() ||
                                 ((gzFile = jsGzFile)  == null) || !gzFile.isFile() ||
                                 ((gzFile = htmlGzFile)== null) || !gzFile.isFile()))
                    throw new IOException("Inconsistencies in web resources: missing compressed/minified/GZip file "
                                          + ((gzFile != null) ? gzFile.getAbsolutePath() : "Can't happen")
                                          );
                // Without compression the .dat file is not read, so the lists end up holding only
                // the build file names.
                if (compress) {
                    // read the .dat file
                    readCachedInfo(cssList, jsList, amdList, settings);
                }
                // The build file names go after any .dat entries, so for example cssList may end
                // with "index-build-remote-prod.css".
                cssList.add(cssFile.getName());
                jsList.add(jsFile.getName());
            }
            else if (compress) {
                // this is the case when there are no precompiled files, and
                // a compressed version is asked. We shall do our best to create
                // one, looking that all required are there.  The normalization
                // of HTML takes two steps: (1) transform to get CSS/JS, (2) use CSS/JS to get final HTML
                try {
                    // first step
                    source = TransformHTMLSource.getInstance().transform(owner.htmlFile, isLocal, true, false);
                    // The first-pass output is parsed to fill all four collections, settings
                    // included; the first argument is the transformed source string.
                    InfoFromSources.getInstance().getSources(source,
                                                             new BufferedReader(new StringReader(source)),
                                                             jsList, amdList, cssList, settings);
                    // Resolution happens before registerSource, which resolves each path again to
                    // find the file whose timestamp it records.
                    this.resolvedCssList = resolvePaths(cssList);
                    this.resolvedJsList  = resolvePaths(jsList);

                    // register the source timestamps
                    for (String css : cssList)
                        registerSource(cssTimestamps, css);
                    for (String js : jsList)
                        registerSource(jsTimestamps, js);
                    for (String amd : amdList)
                        registerSource(amdTimestamps, amd);

                    // second step
                    source = TransformHTMLSource.getInstance().transform(owner.htmlFile, isLocal, isDevel, true);

                    // for a production configuration, the CSS and JS lists come from the transformed source
                    if (!isDevel) {
                        // Only the public lists are replaced. resolvedCssList, resolvedJsList and
                        // the timestamp maps keep the first-pass sources that the compressors use.
                        // The AMD list from this parse is discarded, so amdList keeps the
                        // first-pass entries.
                        cssList = new ArrayList<>();
                        jsList  = new ArrayList<>();
                        ArrayList<String> transformedAmdList = new ArrayList<>();

                        // re-parse the transformed source, we don't need settings
                        InfoFromSources.getInstance().getSources(owner.htmlFile.getAbsolutePath(),
                                                                 new BufferedReader(new StringReader(source)),
                                                                 jsList, transformedAmdList, cssList, null);
                    }

                    // HTML compression...
                    source = Compressor.compressHTML(source);
                }
                catch (ParseException e) {
                    // ParseException is wrapped so that callers only deal with IOException, with
                    // the page path in the message.
                    throw new IOException("Failed processing file " + owner.htmlFile.getAbsolutePath(), e);
                }
            }

            // The lists are wrapped read-only here, so the .dat reader and the parser can fill
            // plain mutable lists earlier in the constructor.
            this.source = source;
            this.cssList = Collections.unmodifiableList(cssList);
            this.jsList  = Collections.unmodifiableList(jsList);
            this.amdList = Collections.unmodifiableList(amdList);
            this.settings= Collections.unmodifiableMap(settings);

        }

        // called by base object on release, to clean temporary files
        synchronized void releaseFiles() {
            // manage minifiedCss objects
            File oldMinifiedCssFile = minifiedCssFile;
            // The fields are cleared before the old objects are closed and deleted, so later calls
            // see no output and rebuild it.
            minifiedCssFile = null;

            FileInputStream oldMinifiedCssStream = minifiedCssStream;
            minifiedCssStream = null;
            if (oldMinifiedCssStream != null) {
                try {
                    oldMinifiedCssStream.close();
                } catch (IOException e) {
                }
            }
            // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
            if ((oldMinifiedCssFile != null) && oldMinifiedCssFile.isFile())
                if (!oldMinifiedCssFile.delete())
                    oldMinifiedCssFile.deleteOnExit();

            // manage compressedJs objects
            File oldCompressedJsFile = compressedJsFile;
            compressedJsFile = null;

            FileInputStream oldCompressedJsStream = compressedJsStream;
            compressedJsStream = null;
            if (oldCompressedJsStream != null) {
                try {
                    oldCompressedJsStream.close();
                } catch (IOException e) {
                }
            }
            if ((oldCompressedJsFile != null) && oldCompressedJsFile.isFile())
                if (!oldCompressedJsFile.delete())
                    oldCompressedJsFile.deleteOnExit();

            // delete the parts as well
            for (File f : compressedJsParts.values()) {
                if (f.isFile())
                    if (!f.delete())
                        f.deleteOnExit();
            }

            // The temporary HTML file from getCompressedHTML is deleted, or scheduled for deletion
            // at exit if deleting fails.
            File oldCompressedHtmlFile = compressedHtmlFile;
            if (oldCompressedHtmlFile != null) {
                if (oldCompressedHtmlFile.isFile())
                    if (!oldCompressedHtmlFile.delete())
                        oldCompressedHtmlFile.deleteOnExit();
            }
        }

        // resolves the paths that contain '$' variables
        private List<String> resolvePaths(List<String> sourceList) {
            // A path without '$' is kept as given, for example "lib/a.js". A path with '$' is
            // replaced by the path of the file the resolver returns.
            ArrayList<String> al = new ArrayList<>();

            for (String path : sourceList)
                al.add((path.indexOf('$') < 0)
                       ? path
                       : sourceResolver.resolveSourcePath(path).getPath());

            return Collections.unmodifiableList(al);
        }

        private void registerSource(HashMap<File, Long> m, String path) throws IOException {
            // The canonical form makes different spellings of one file map to the same key, so
            // putIfAbsent can detect duplicates.
            File f = sourceResolver.resolveSourcePath(path).getCanonicalFile();

            long lastModified = f.lastModified();

            // File.lastModified returns 0 for a missing file, so both checks reject a source that
            // is not present.
            if ((!f.exists()) || (lastModified <= 0)) // last modified is 0 when file does not exist
                throw new FileNotFoundException("File " + f.getAbsolutePath() + " is not found");

            // putIfAbsent returns the earlier timestamp when the file was already registered, and
            // that is treated as an error.
            Long v = m.putIfAbsent(f, lastModified);
            if (null != v)
                throw new IOException("File " + f.getAbsolutePath() + " is added twice");
        }

        /**
         * Either argument may be null. A stream is closed quietly, and a file that fails to delete
         * is scheduled for deletion at exit.
         */
        private void closeAndDelete(FileInputStream s, File f) {
            if (s != null)
                try {
                    s.close();
                } catch (IOException e) {
                }
            if ((f != null) && f.isFile())
                if (!f.delete())
                    f.deleteOnExit();
        }

        /**
         * Every entry gets the current timestamp. A source that has disappeared returns 0 and
         * makes the method throw, leaving the entries after it unchanged.
         */
        private void refreshTimestamps(HashMap<File, Long> m) throws FileNotFoundException {
            // refresh the stored timestamps
            for (Entry<File, Long> e : m.entrySet()) {
                File srcFile = e.getKey();
                long lastModified = srcFile.lastModified();
                if (lastModified <= 0)
                    throw new FileNotFoundException("File " + srcFile.getAbsolutePath() + " not found anymore");

                // reset the timestamp
                e.setValue(lastModified);
            }
        }

        /**
         * Stops at the first timestamp that differs, then refreshes all entries, so a second call
         * returns false unless a file changed again. A deleted source reads as 0, counts as
         * modified, and then makes refreshTimestamps throw.
         */
        private boolean isModified(HashMap<File, Long> m) throws FileNotFoundException {
            // check first if any file was modified
            boolean modified = false;
            for (Entry<File, Long> e : m.entrySet()) {
                File srcFile = e.getKey();
                long lastModified = srcFile.lastModified();

                if (lastModified != e.getValue()) {
                    if (InfoFromSources.debug)
                        System.err.println("File " + srcFile.getAbsolutePath() + " has been modified");
                    modified = true;
                    break;
                }
            }

            // if modification found, refresh cache and return true
            if (modified) {
                refreshTimestamps(m);
                return true;
            }

            return false;
        }

        /**
         * Returns the existing build file when precompiled and refuses development configs.
         * Otherwise it recompiles only on the first call or when a CSS source timestamp changed.
         */
        public synchronized File getMinifiedCSS() throws IOException {
            // if this is a precompiled config, we already have it
            if (isPrecompiled)
                return cssFile;

            if (isDevel)
                throw new IOException("Configuration is Development and will not produce minified CSS");

            File oldMinifiedCssFile = null;
            FileInputStream oldMinifiedCssStream = null;

            // On the first call nothing is compiled yet, so the null check below forces
            // compilation even when isModified returns false.
            boolean modified = isModified(cssTimestamps);
            if (modified) {
                // register these, but delete them after the new ones are compiled
                oldMinifiedCssFile = minifiedCssFile;
                oldMinifiedCssStream = minifiedCssStream;
            }

            if ((minifiedCssFile == null) || modified) {
                // The compressor gets the resolved first-pass CSS paths, and its output is
                // registered as the content served for the CSS build file name.
                minifiedCssFile = Compressor.getInstance(owner.parentDir).invokeCSSCompressor(owner.htmlFile, resolvedCssList);
                minifiedCssStream = new FileInputStream(minifiedCssFile);
                // register the css file as redirect
                owner.compression.addFileRedirection(cssFile.getName(), minifiedCssFile);
            }
            // Both arguments are null when nothing was modified, so this only cleans up a replaced
            // output.
            closeAndDelete(oldMinifiedCssStream, oldMinifiedCssFile);
            return minifiedCssFile;
        }

        /**
         * Same flow as getMinifiedCSS for the combined JS bundle, then checks each AMD source on
         * its own, recompiling the changed ones and deleting outputs that were replaced.
         */
        public synchronized File getCompressedJS() throws IOException {
            // if this is a precompiled config, we already have it
            if (isPrecompiled)
                return jsFile;

            if (isDevel)
                throw new IOException("Configuration is Development and will not produce compressed JS");

            File oldCompressedJsFile = null;
            FileInputStream oldCompressedJsStream = null;

            boolean modified = isModified(jsTimestamps);
            if (modified) {
                // register these, but delete them after the new ones are compiled
                oldCompressedJsFile = compressedJsFile;
                oldCompressedJsStream = compressedJsStream;
            }

            if ((compressedJsFile == null) || modified) {
                // The bundle list is copied because resolvedJsList is read-only; remove drops only
                // the first equal entry of each of the two exact strings.
                ArrayList<String> newList = new ArrayList<>(resolvedJsList);
                newList.remove("iz/dojoenv.js");
                newList.remove("common/dojo.js");
                compressedJsFile = Compressor.getInstance(owner.parentDir).invokeJSCompressor(owner.htmlFile, newList, Compressor.Level.SIMPLE);

                // register the js file as redirect
                owner.compression.addFileRedirection(jsFile.getName(), compressedJsFile);
            }

            // here iterate the AMD's, and check their modification, and recompile the ones that changed
            HashSet<File> prevJsParts = new HashSet<>(compressedJsParts.values());

            Iterator<Entry<File, Long>> i = amdTimestamps.entrySet().iterator();
            while (i.hasNext()) {
                Entry<File, Long> e = i.next();
                File f = e.getKey();
                long lastModified = f.lastModified();
                // if file not modified, we check the cache to see if we have anything compiled
                if (lastModified == e.getValue()) {
                    File cf = compressedJsParts.get(f);
                    if ((cf != null) && cf.isFile()) {
                        prevJsParts.remove(cf);
                        continue;
                    }
                }
                ArrayList<String> al = new ArrayList<>();
                al.add(f.getAbsolutePath());
                // Each AMD source is compressed alone, as a one-element list holding its absolute
                // path.
                File cf = Compressor.getInstance(owner.parentDir).invokeJSCompressor(f, al, Compressor.Level.SIMPLE);
                // The timestamp is stored only after the compressor returns, so a failing compile
                // is retried on the next call.
                e.setValue(lastModified);
                compressedJsParts.put(f, cf);
                // register the js file as redirect
                owner.compression.addFileRedirection(f, cf);
            }
            // delete the previous parts that are no longer used
            for (File f : prevJsParts)
                if (f.isFile())
                    if (!f.delete())
                        f.deleteOnExit();

            closeAndDelete(oldCompressedJsStream, oldCompressedJsFile);
            return compressedJsFile;
        }

        /**
         * Writes the compressed source to a temporary file once and returns that same file on
         * later calls; the page source never changes for a given Config.
         */
        public File getCompressedHTML() throws IOException {
            // if this is a precompiled config, we already have it
            if (isPrecompiled)
                return htmlFile;

            if (isDevel)
                throw new IOException("Configuration is Development and will not produce compressed HTML");

            if (source == null)
                throw new IOException("HTML source is null");

            File tmp = null;
            if (compressedHtmlFile == null) {
                String htmlName = htmlFile.getName();
                // The HTML build file name is used as the temporary file's suffix.
                tmp = File.createTempFile("iiziCompress", htmlName);
                try (FileWriter fr = new FileWriter(tmp)) {
                    fr.write(source);
                    fr.close();
                    compressedHtmlFile = tmp;
                    // tmp is set to null once the field owns the file, so the finally block
                    // deletes the temporary file only when writing failed.
                    tmp = null;
                    // register the html file as redirect
                    owner.compression.addFileRedirection(htmlName, compressedHtmlFile);
                }
                finally {
                    closeAndDelete(null, tmp);
                }
            }

            return compressedHtmlFile;
        }

        /**
         * Writes the build files in the order CSS, JS, HTML, dat, each output followed by its gzip
         * copy. It throws for development configs, and for any config whose source is null, which
         * means precompiled ones and ones built without compression.
         */
        void writeAll(boolean verbose) throws IOException {
            File f;
            File pathFile;
            // minify the css
            if (verbose)
                System.out.println(" - Minifying CSS");
            f = getMinifiedCSS();
            // pathFile names the path being converted: f until its conversion succeeds, then the
            // target, so the exception message names whichever path was invalid.
            pathFile = f;
            try {
                Path srcPath = f.toPath();
                pathFile = cssFile;
                Files.copy(srcPath, cssFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (InvalidPathException e) {
                throw new IOException("Invalid path \"" + pathFile.getPath() + "\"", e);
            }

            // create a gzip file for it
            if (verbose)
                System.out.println(" - Creating CSS Gzip");
            // The gzip copy is made from the build file just written, not from the temporary
            // output.
            Utilities.createOrUpdateGzip(cssFile);

            // compile the js
            if (verbose)
                System.out.println(" - Compressing JS");
            f = getCompressedJS();
            pathFile = f;
            try {
                Path srcPath = f.toPath();
                pathFile = jsFile;
                Files.copy(srcPath, jsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (InvalidPathException e) {
                throw new IOException("Invalid path \"" + pathFile.getPath() + "\"", e);
            }
            // create a gzip file for it
            if (verbose)
                System.out.println(" - Creating JS Gzip");
            Utilities.createOrUpdateGzip(jsFile);

            // save the compressed html file
            if (verbose)
                System.out.println(" - Compressed HTML");
            // Checked only after the CSS and JS build files have been written, so a null source
            // leaves those two files updated.
            if (source == null)
                throw new IOException("HTML source is null: " + htmlFile);
            try (PrintWriter fr = new PrintWriter(htmlFile)) {
                fr.println(source);
            }

            // create an html Gzip file for it
            if (verbose)
                System.out.println(" - Creating HTML Gzip");
            Utilities.createOrUpdateGzip(htmlFile);

            // write the dat file as well
            if (verbose)
                System.out.println(" - Writing AMD and settings information");
            // Each list section ends with a blank line, which readCachedInfo uses as the section
            // terminator. Settings are written as a key line followed by a value line, so both
            // must be single lines, and an empty key would end the section on reading.
            try (PrintWriter fr = new PrintWriter(datFile)) {
                fr.println("#CSS");
                for (String v : cssList)
                    fr.println(v);

                fr.println();
                fr.println("#JS");
                for (String v : jsList)
                    fr.println(v);

                fr.println();
                fr.println("#AMD");
                for (String v : amdList)
                    fr.println(v);

                fr.println();
                fr.println("#Settings");
                for (Map.Entry<String, String> me : settings.entrySet()) {
                    String k = me.getKey();
                    fr.println(k);
                    fr.println(me.getValue());
                }
            }
        }

        // only production configurations for remote are copied
        void replaceOriginalHtml(boolean verbose) throws IOException {
            // Only the remote production variant overwrites the page. That changes the page's
            // timestamp or length, so the next loadConfig discards all cached configs.
            if ((isDevel) || (isLocal))
                return;

            File dst = owner.htmlFile;
            if (verbose)
                System.out.println(" - Replacing original HTML with remote production version in " + dst);
            Files.copy(this.htmlFile.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // add a copy of the gz version
            dst = new File(owner.htmlFile.getCanonicalPath() + ".gz");
            if (verbose)
                System.out.println(" - Adding Gzip HTML file " + dst);
            Files.copy(this.htmlGzFile.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        /**
         * Parses the .dat layout written by writeAll into the given mutable lists and map. A
         * missing header or an early end of file throws EOFException, and any repeated entry
         * throws IOException.
         */
        private void readCachedInfo(List<String> cssList, List<String> jsList, List<String> amdList, Map<String,String> settings) throws IOException {
            try (BufferedReader bf = new BufferedReader(new FileReader(this.datFile))) {
                // first line identifies this as a DAT file
                String line = bf.readLine();
                if (line == null)
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " no CSS's found");
                if (!line.trim().equals("#CSS"))
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " (#CSS not found)");
                // List entries are trimmed, and the first empty line ends the section; reaching
                // end of file before that blank line is an error.
                while (true) {
                    line = bf.readLine();
                    if (line == null)
                        throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " no CSS's found");
                    line = line.trim();
                    if (line.isEmpty())
                        break;
                    if (cssList.contains(line))
                        throw new IOException("CSS " + line + " is defined twice in " + this.datFile);
                    cssList.add(line);
                }

                // now read the JS
                line = bf.readLine();
                if (line == null)
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " no JS's found");
                if (!line.trim().equals("#JS"))
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " (#JS not found)");

                while (true) {
                    line = bf.readLine();
                    if (line == null)
                        throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " no JS's found");
                    line = line.trim();
                    if (line.isEmpty())
                        break;
                    if (jsList.contains(line))
                        throw new IOException("JavaScript source " + line + " is defined twice in " + this.datFile);
                    jsList.add(line);
                }

                // now read the AMD
                line = bf.readLine();
                if (line == null)
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " no AMD's found");
                if (!line.trim().equals("#AMD"))
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " (#AMD not found)");

                while (true) {
                    line = bf.readLine();
                    if (line == null)
                        throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " no AMD's found");
                    line = line.trim();
                    if (line.isEmpty())
                        break;
                    if (amdList.contains(line))
                        throw new IOException("JavaScript AMD source " + line + " is defined twice in " + this.datFile);
                    amdList.add(line);
                }

                line = bf.readLine();
                // Unlike the earlier headers, this line is read without a null check before the
                // comparison.
                if (!line.trim().equals("#Settings"))
                    throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " (#Settings not found)");

                while (true) {
                    String key = bf.readLine();
                    // Settings end at end of file or at the first empty key line. Keys and values
                    // are not trimmed, unlike list entries.
                    if ((null == key) || key.isEmpty())
                        break;
                    String val = bf.readLine();
                    if (null == val)
                        throw new EOFException("Invalid file format in " + owner.htmlFile.getAbsolutePath() + " (missing value setting)");

                    // put returns the earlier value for a key, so a non-null result means the key
                    // appeared twice.
                    String oldV = settings.put(key, val);
                    if (oldV != null)
                        throw new IOException("Setting " + key + " = \"" + val + "\" is defined twice (old = \"" + oldV + "\") in " + this.datFile);
                }
            }
        }

        // deletes the files associated with the configuration.
        // Source files are not removed
        void deleteOutputs(boolean verbose) throws IOException {
            // delete the css file
            deleteFile(cssFile,  cssGzFile, "Minified CSS", verbose);
            // delete the js file
            deleteFile(jsFile,   jsGzFile,  "Compressed JS", verbose);
            // deleteFile only reports failed deletions on standard error, so the variant's removal
            // goes on after a failure. IOException can come only from getCanonicalPath.
            deleteFile(htmlFile, htmlGzFile,"Compressed HTML",verbose);
            deleteFile(cssFile,  cssGzFile, "Minified CSS",   verbose);
            deleteFile(datFile,  null,      "Files listing and settings",  verbose);
        }

        /**
         * fg may be null, as for the dat file, which has no gzip copy; each file is handled only
         * if it exists.
         */
        private void deleteFile(File f, File fg, String desc, boolean verbose) throws IOException {
            if (f.exists()) {
                boolean v = f.delete();
                if (verbose)
                    System.out.println(" - " + desc + ": delete --> " + f + " --> OK = " + v);
                if (!v)
                    System.err.println("Failed deleting file " + f.getCanonicalPath());
            }
            if ((fg != null) && fg.exists()) {
                boolean v = fg.delete();
                if (verbose)
                    System.out.println(" - " + desc + ": delete --> " + fg + " --> OK = " + v);
                if (!v)
                    System.err.println("Failed deleting file " + fg.getCanonicalPath());
            }
        }

    }

    /**
     * Receives every redirection from build file name, or AMD source file, to the compressed
     * output that is served instead.
     */
    private final IWebServerCompression compression;
    private final ISourceResolver sourceResolver;

    /**
     * The page name up to its first dot plus "-build-"; every build file name of every Config
     * starts with it.
     */
    private final String buildPrefix;
    // these are used to invalidate cache information if any of them don't match
    private long lastModified, fileLength;

    private final File parentDir;
    private final File htmlFile;

    /**
     * Four slots indexed by loadConfig; the array is null until the first load and after the page
     * changes.
     */
    private Config[] configs;

    /**
     * For "main.page.html" the prefix becomes "main-build-". A name without a dot gives indexOf
     * -1, and substring then throws.
     */
    HTMLSourceInfo(IWebServerCompression compression, ISourceResolver sourceResolver, File htmlFile) throws FileNotFoundException {
        if (!htmlFile.isFile())
            throw new FileNotFoundException("File " + htmlFile.getAbsolutePath() + " is not found");
        this.compression = compression;
        this.sourceResolver = sourceResolver;
        this.htmlFile   = htmlFile;
        this.parentDir  = htmlFile.getParentFile();
        String filename = htmlFile.getName();
        int x = filename.indexOf('.');
        this.buildPrefix = filename.substring(0, x) + "-build-";
    }

    /**
     * Always asks for compression, so a production config returned from here has its CSS and JS
     * outputs brought up to date.
     */
    public Config getConfig(boolean isLocal, boolean isDevel) throws IOException {
        return loadConfig(isLocal, isDevel, true);
    }

    /**
     * Synchronized on the HTMLSourceInfo, so building and invalidating configs happen one caller
     * at a time; the Config methods synchronize separately on each Config.
     */
    synchronized Config loadConfig(boolean isLocal, boolean isDevel, boolean withCompression) throws IOException {
        long currentModified = this.htmlFile.lastModified();
        if (currentModified <= 0)
            throw new FileNotFoundException("File " + this.htmlFile.getAbsolutePath() + " is not found");
        long currentFileLength = this.htmlFile.length();

        // if the main HTML file was modified invalidate the cache
        if ((this.lastModified != currentModified) || (currentFileLength != this.fileLength)) {
            this.lastModified = currentModified;
            this.fileLength   = currentFileLength;
            // release whatever the configurations have been built
            if (configs != null) {
                for (Config c : configs)
                    if (c != null)
                        c.releaseFiles();
                configs  = null;
            }
        }

        if (configs == null)
            configs = new Config[4];

        // index of the configuration
        int i =   (isLocal ? 0 : 1)
                | (isDevel ? 0 : 2);
        Config c = configs[i];
        // withCompression only matters when the slot is empty, so a config first created without
        // compression is returned as it is on later calls that ask for compression.
        if (c == null)
            configs[i] = c = new Config(isLocal, isDevel, withCompression);

        // for a production configuration with compression, update the files as necessary
        if (withCompression && (!c.isPrecompiled) && (!isDevel)) {
            c.getMinifiedCSS();
            c.getCompressedJS();
        }

        return c;
    }

    /**
     * Checks for the same four production build files whose presence the Config constructor
     * requires; gzip files are not checked, and this does not look at or change the cached
     * configs.
     */
    public boolean isCompressedConfigPresent(boolean isLocal) {
        String prefix = this.buildPrefix + (isLocal ? "local" : "remote") + "-prod.";

        // if all files asked for are present, the configuration was built, and we assume it won't change
        File cssFile   = new File(this.parentDir, prefix + "css");
        File jsFile    = new File(this.parentDir, prefix + "js");
        File htmlFile  = new File(this.parentDir, prefix + "html");
        File datFile   = new File(this.parentDir, prefix + "dat");

        return  cssFile.isFile()   &&
                jsFile.isFile()    &&
                htmlFile.isFile()  &&
                datFile.isFile();
    }

}
