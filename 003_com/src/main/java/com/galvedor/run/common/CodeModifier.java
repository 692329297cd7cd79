/*
 * Generates the files of a Cordova project for a runtime build from a settings object. It finds
 * the resources directory next to resources/dojo.zip on the classpath. From there it writes
 * js/setup.js from a template with settings substituted, texts-utf8.txt and js/msg.js from the
 * text tables, a rebuilt config.xml and build.json. Text tables go through writeTextFile, or back
 * through loadTextFile, into a list of LanguageTexts whose first entry is the default language,
 * and writeMessagesJs turns that list into JavaScript. resourcesDir and languageStringsCache are
 * static and shared by every instance, filled by the first successful constructor and the first
 * getLanguageStringsMap call. updateConfigXml stores the loaded document and its root in fields
 * that the private element helpers need, so those helpers work only inside or after that call.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.RuntimeBuilderUtilities;
import com.galvedor.text.KString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CodeModifier {
    /**
     * Set once by the first constructor that succeeds and reused by every later instance; getFile,
     * getZipFile, getLanguageStringsMap and, through getFile, writeSetupJs resolve their paths
     * against it.
     */
    private static File resourcesDir;
    /**
     * Filled on the first getLanguageStringsMap call with the message-file strings plus the plist
     * defaults; callers receive clones, and updateConfigXml reads it directly only if it has
     * already been filled.
     */
    private static LinkedHashMap<String, String> languageStringsCache;
    /**
     * In updateConfigXml, plist keys starting with this prefix are left out unless
     * settings.plugin_geolocation is set.
     */
    private static String locationKeyPrefix = "NSLocation";
    /**
     * Flat pairs: even indexes hold Info.plist usage-description keys and odd indexes their
     * fallback texts. Both loops that read it consume two entries per pass, so the length must
     * stay even.
     */
    private static final String[] defaultPlistDescriptions = {"NSLocationAlwaysUsageDescription", "The app would like to access your location, even when the screen is off.", "NSLocationWhenInUseUsageDescription", "The app would like to access your location when the screen is on and the app is displayed.", "NSLocationAlwaysAndWhenInUseUsageDescription", "The app would like to access your location when the screen is on or off and the app is displayed or started.", "NSContactsUsageDescription", "The app would like to access your contacts.", "NSCameraUsageDescription", "The app would like to access the camera.", "NSPhotoLibraryUsageDescription", "The app would like to access the photo library.", "NSMicrophoneUsageDescription", "The app would like to access the microphone."};
    /**
     * Lowercase, hyphenated codes accepted by getDojoLanguageCode; region forms such as pt-pt and
     * zh-tw are tried before the bare language.
     */
    public static final String[] DOJO_LOCALES = new String[]{"ar", "az", "bg", "bs", "ca", "cs", "da", "de", "el", "en", "es", "eu", "fi", "fr", "he", "hr", "hu", "id", "it", "ja", "kk", "ko", "mk", "nb", "nl", "pl", "pt", "pt-pt", "ro", "ru", "sk", "sl", "sr", "sv", "th", "tr", "uk", "zh", "zh-tw"};
    /**
     * Read at index settings.app_category minus one, so category 1 selects the first of these 21
     * entries and any value outside 1 to 21 adds no category preference.
     */
    static final String[] APP_CATEGORIES = new String[]{"public.app-category.business", "public.app-category.developer-tools", "public.app-category.education", "public.app-category.entertainment", "public.app-category.finance", "public.app-category.games", "public.app-category.graphics-design", "public.app-category.healthcare-fitness", "public.app-category.lifestyle", "public.app-category.medical", "public.app-category.music", "public.app-category.news", "public.app-category.photography", "public.app-category.productivity", "public.app-category.reference", "public.app-category.social-networking", "public.app-category.sports", "public.app-category.travel", "public.app-category.utilities", "public.app-category.video", "public.app-category.weather"};
    /**
     * Lookup set over DOJO_LOCALES; Set.of rejects duplicates, so a repeated code would fail class
     * initialization.
     */
    public static final Set<String> dojoLocales = Set.of(DOJO_LOCALES);
    /**
     * Loaded by updateConfigXml; createElement throws InternalError while this is still null.
     */
    private Document configDocument;
    /**
     * Root element of configDocument, which every helper that appends to the root writes into.
     */
    private Element widgetElement;
    /**
     * Taken from settings.default_locale in updateConfigXml; it selects the language of the name,
     * description, author and plist texts there.
     */
    String defaultLocale;
    /**
     * Localized app name for the default locale, assigned in updateConfigXml.
     */
    String appLocalizedName;

    /**
     * Maps a locale to a dojo locale or null. Underscores become hyphens and everything from a
     * second hyphen on is cut; the result is tried whole and then as its language part alone.
     * Example: "pt_PT" gives "pt-pt", which is in the set; "de_AT" gives "de-at", which is not, so
     * "de" is returned; "xx" returns null. A null argument throws NullPointerException.
     */
    public static String getDojoLanguageCode(String iziLocale) {
        String result = iziLocale.toLowerCase().replace('_', '-');
        int index = result.indexOf('-');
        // index > 0 ignores a leading hyphen, so "-x" is only tried whole and yields null.
        if (index > 0) {
            int secondIndex = result.indexOf('-', index + 1);
            if (secondIndex > 0) {
                // Keeps language and region only, e.g. "zh-tw-x" becomes "zh-tw".
                result = result.substring(0, secondIndex);
            }
        }

        // The first attempt keeps any region, so pt-pt and zh-tw match before pt and zh.
        if (dojoLocales.contains(result)) {
            return result;
        } else {
            if (index > 0) {
                // Falls back to the language part alone, e.g. "en-gb" becomes "en".
                result = result.substring(0, index);
                if (dojoLocales.contains(result)) {
                    return result;
                }
            }

            return null;
        }
    }

    /**
     * Resolves resourcesDir only when no earlier instance has done so. It locates
     * resources/dojo.zip through the class loader, requires a file URL through resolve, converts
     * the URL to a File and takes the canonical parent directory. Every failure throws
     * FileNotFoundException and leaves resourcesDir null, so the next construction tries again.
     */
    public CodeModifier() throws IOException {
        if (resourcesDir == null) {
            URL url = CodeModifier.class.getClassLoader().getResource("resources/dojo.zip");
            if (url == null) {
                ILog.SEVERE(this.getClass(), "Cannot find resources URL");
                throw new FileNotFoundException("Cannot find resources URL");
            } else {
                // resolve throws for any protocol other than file, such as an entry inside a jar,
                // because the resources are read as plain files from a directory.
                url = this.resolve(url);
                File file;
                try {
                    // toURI decodes escapes such as %20 in the path.
                    file = new File(url.toURI());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // If the URL is not a valid URI, its raw path is used without decoding.
                    file = new File(url.getFile());
                }
                if (!file.isFile()) {
                    throw new FileNotFoundException("Failed locating \"resources/dojo.zip\" in classpath: URL(path='" + url.getFile() + "') = " + url);
                } else {
                    // Canonicalizing first resolves symbolic links and relative segments, so the
                    // parent is the real directory that holds the archive.
                    resourcesDir = file.getCanonicalFile().getParentFile();
                    if (resourcesDir == null || !resourcesDir.isDirectory()) {
                        String errmsg = "Cannot resources URL \"" + url + "\" points to missing directory '" + resourcesDir.getPath() + "\"";
                        ILog.SEVERE(this.getClass(), errmsg);
                        throw new FileNotFoundException(errmsg);
                    }
                }
            }
        }
    }

    /**
     * Turns a classpath resource URL into one usable as a file path. This implementation accepts
     * only the file protocol and returns the URL unchanged; any other protocol is logged and
     * raises FileNotFoundException. Both the constructor and getClassPath send their URLs through
     * it, and a subclass may override it.
     */
    protected URL resolve(URL url) throws IOException {
        if (!"file".equals(url.getProtocol())) {
            String errmsg = "Cannot resources URL \"" + url + "\" is not a file directory";
            ILog.SEVERE(this.getClass(), errmsg);
            throw new FileNotFoundException(errmsg);
        } else {
            return url;
        }
    }

    /**
     * Returns the classpath root that holds clazz. It looks up the .class resource, sends its URL
     * through resolve, and cuts the path where the slash-separated class name starts. Example:
     * com.x.A at /opt/app/classes/com/x/A.class gives the canonical /opt/app/classes. The path
     * comes from URL.getFile, so percent escapes stay encoded.
     */
    public File getClassPath(Class<?> clazz) throws IOException {
        String classname = clazz.getName().replace('.', '/');
        String script = this.resolve(clazz.getClassLoader().getResource(classname + ".class")).getFile();
        int index = script.indexOf(classname);
        if (index < 0) {
            throw new FileNotFoundException("Failed locating the classpath to the class " + clazz.getName());
        } else {
            // Everything before the class name is the root directory, canonicalized to remove
            // relative segments.
            return (new File(script.substring(0, index))).getCanonicalFile();
        }
    }

    /**
     * Only joins pathname to resourcesDir; callers check whether the file exists.
     */
    public File getFile(String pathname) throws IOException {
        return new File(resourcesDir, pathname);
    }

    /**
     * The caller owns the returned ZipFile and must close it.
     */
    public ZipFile getZipFile(String pathname) throws IOException {
        return new ZipFile(this.getFile(pathname));
    }

    /**
     * Loads the language strings once and returns a new copy on every call, so a caller can change
     * its map without touching the cache. The settings of the first call fix which file is read:
     * internal builds use msg.js, and every other build, including a null settings, uses
     * msg-customized.js, both in www-js under resourcesDir. Later calls with other settings get
     * the cached data.
     */
    public Map<String, String> getLanguageStringsMap(RuntimeBuilderSettings settings) throws FileNotFoundException, IOException {
        if (languageStringsCache == null) {
            String filename = "www-js" + File.separatorChar;
            // A null settings counts as a non-internal build.
            filename = filename + (settings != null && settings.isInternalBuild() ? "msg.js" : "msg-customized.js");
            File languageFile = new File(resourcesDir, filename);
            if (!languageFile.isFile()) {
                String message = "Language file missing: " + languageFile.getPath();
                ILog.SEVERE(this.getClass(), message);
                throw new FileNotFoundException(message);
            }

            // Parsing is left to RuntimeBuilderUtilities, and the linked map keeps the order of
            // the entries it returns.
            LinkedHashMap<String, String> map = RuntimeBuilderUtilities.getLanguageStringsMap(languageFile);

            for (int i = 0; i < defaultPlistDescriptions.length; ++i) {
                // i moves on once here and once in the loop header, so each pass reads one key and
                // its text: pass one puts entries 0 and 1, and the next pass starts at 2. A plist
                // key already in the message file keeps its position but takes the default text.
                map.put(defaultPlistDescriptions[i++], defaultPlistDescriptions[i]);
            }

            // Assigned only after the map is complete, so an exception above leaves the cache null
            // and the next call retries.
            languageStringsCache = map;
        }

        // clone gives a shallow copy; the string values are immutable, so sharing them does not
        // link the copies, and the cast only narrows the declared type.
        return (Map<String, String>) languageStringsCache.clone();
    }

    /**
     * Writes js/setup.js by stripping the www-js/setup.js template and filling in placeholder
     * lines from a table of settings values. Every kept line is trimmed and appended with no
     * newline, so each template statement must be terminated explicitly for the joined script to
     * parse. Any existing output file is overwritten.
     */
    void writeSetupJs(File cordovaBaseDir, RuntimeBuilderSettings settings, String deepLinkUrl, String eventListeners) throws IOException {
        // Values are JavaScript source fragments, already quoted and escaped where needed, placed
        // verbatim after "key:".
        HashMap<String, String> variables = new HashMap();
        variables.put("version", "\"" + settings.build_version + "\"");
        // The build time in milliseconds, written as a bare number.
        variables.put("terminstamp", Long.toString(System.currentTimeMillis()));
        // The localized app name goes inside double quotes, with each double quote in it escaped.
        variables.put("PG", "\"" + settings.getLocalizedString(settings.app_locName, null).replace("\"", "\\\"") + "\"");
        variables.put("AI", "'" + settings.app_id + "'");
        // Backslashes are escaped before single quotes so the backslashes added for the quotes are
        // not doubled; String.valueOf turns a null into the text null.
        variables.put("UI", "'" + String.valueOf(settings.login_user).replace("\\", "\\\\").replace("'", "\\'") + "'");
        variables.put("PW", "'" + String.valueOf(settings.login_password).replace("\\", "\\\\").replace("'", "\\'") + "'");
        variables.put("GL", Boolean.toString(settings.plugin_geolocation));
        String urlscheme = settings.deepLink_urlscheme;
        // With no URL scheme the US key has no value, so its template line is dropped entirely.
        if (urlscheme != null && !urlscheme.isEmpty()) {
            variables.put("US", "\"" + urlscheme + "\"");
        }

        variables.put("UO", Integer.toString(settings.deepLink_op));
        // Server connection settings go into setup.js as one JSON object literal under CO.
        JSONObject json = new JSONObject();

        String serverAppJson;
        try {
            json.put("id", settings.srv_app_id);
            json.put("descr", settings.srv_app_descr);
            json.put("addr", settings.server_addr);
            json.put("port", settings.server_port);
            json.put("ssl", settings.server_secure);
            // toString(0) gives the JSON text without indentation or newlines, which suits the
            // single joined line.
            serverAppJson = json.toString(0);
        } catch (JSONException e) {
            ILog.SEVERE(this.getClass(), "Failed creating JSON server app settings", e);
            throw new IOException("Failed creating JSON server app settings", e);
        }

        variables.put("CO", serverAppJson);
        // The deep link URL is wrapped in single quotes without escaping, so it must not contain a
        // single quote.
        variables.put("DL", "'" + deepLinkUrl + "'");
        // Event listener code is placed as is, so it must already be valid JavaScript.
        variables.put("EL", eventListeners);
        variables.put("DEBUG", "false");
        Charset UTF8 = Utilities.UTF8;
        StringBuilder sb = new StringBuilder();
        // The template is read from the shared resources directory, not from the project.
        File infile = this.getFile("www-js/setup.js");
        File outfile = new File(cordovaBaseDir, "js" + File.separatorChar + "setup.js");

        // The template is read as UTF-8 and the reader is closed by try-with-resources.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infile), UTF8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();
                if (!trimmedLine.isEmpty() && !trimmedLine.startsWith("/*") && !trimmedLine.startsWith("*")) {
                    // A // +%%% line opens a section that is skipped up to and including the next
                    // // -%%% line; reaching end of file first raises EOFException.
                    if (trimmedLine.startsWith("// +%%%")) {
                        while (true) {
                            line = reader.readLine();
                            if (line == null) {
                                String message = "File " + infile.getPath() + ": EOF: expected '// -%%%' to be found";
                                ILog.SEVERE(this.getClass(), message);
                                throw new EOFException(message);
                            }

                            if (line.trim().startsWith("// -%%%")) {
                                break;
                            }
                        }
                    } else if (!trimmedLine.startsWith("//")) {
                        // Only non-comment code lines reach here. A line containing // $$$% is a
                        // placeholder of the form "key: default, // $$$%key%" and is replaced as a
                        // whole; any other line is appended unchanged.
                        int beginindex = trimmedLine.indexOf("// $$$%");
                        if (beginindex < 0) {
                            sb.append(trimmedLine);
                        } else {
                            String error = null;
                            if (!trimmedLine.endsWith("%")) {
                                error = "found beginning '// $$$%' but not ending '%'";
                            } else {
                                // The key is the text between the marker and the closing %, e.g.
                                // AI for "AI: null, // $$$%AI%".
                                String key = trimmedLine.substring(beginindex + "// $$$%".length(), trimmedLine.length() - 1);
                                // The line must start with the same key and a colon, which ties
                                // each marker to its own declaration; a mismatch fails with
                                // IOException.
                                if (!trimmedLine.startsWith(key + ":")) {
                                    error = "didn't find '" + key + ":' declaration";
                                } else {
                                    // A comma before the marker is carried over so the object
                                    // literal stays well formed: "AI: null, // $$$%AI%" becomes
                                    // AI:'myapp',.
                                    String separator = trimmedLine.substring(0, beginindex).trim().endsWith(",") ? "," : "";
                                    String value = variables.get(key);
                                    // A key missing from the table drops the whole line, default
                                    // included, as happens to US when no URL scheme is set.
                                    if (value != null) {
                                        sb.append(key).append(':').append(value).append(separator);
                                    }
                                }
                            }

                            if (error != null) {
                                String message = "File " + infile.getPath() + ": " + error + ", line = " + trimmedLine;
                                ILog.SEVERE(this.getClass(), message);
                                throw new IOException(message);
                            }
                        }
                    }
                }
            }
        }

        // Written in one step as UTF-8 bytes, replacing any earlier file.
        Files.write(outfile.toPath(), sb.toString().getBytes(UTF8));
    }

    /**
     * Writes js/msg.js, which assigns window.izRun.M: the default language's texts become
     * top-level properties, and under a there is one object per further language, keyed by its
     * code. It returns a JavaScript array literal of the languages that have a dojo locale, such
     * as ['en','de'], and appends the default language's dojo locale to sbDefaultDojoLocale. The
     * list must not be empty, and its first entry is taken as the default language, matching the
     * order writeTextFile and loadTextFile produce.
     */
    String writeMessagesJs(File cordovaBaseDir, List<LanguageTexts> languageTextsList, StringBuilder sbDefaultDojoLocale) throws IOException {
        String defaultLanguage = "";
        File outfile = new File(cordovaBaseDir, "js" + File.separatorChar + "msg.js");

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile), Utilities.UTF8))) {
            // An empty list throws IndexOutOfBoundsException here.
            LanguageTexts defaultLanguageTexts = languageTextsList.get(0);
            String lang = defaultLanguageTexts.languageCode != null ? defaultLanguageTexts.languageCode : "en";
            String iso639Locale = getDojoLanguageCode(lang);
            if (iso639Locale != null) {
                // A match on English becomes en-us, so en_GB also gives en-us; any other match,
                // e.g. pt-pt, is used as is.
                sbDefaultDojoLocale.append(iso639Locale.equals("en") ? "en-us" : iso639Locale);
                // Only languages that have a dojo locale join the returned list.
                defaultLanguage = "'" + lang + "'";
            } else {
                // Unknown default languages still get the en-us dojo locale but do not join the
                // returned list.
                sbDefaultDojoLocale.append("en-us");
            }

            // first turns true once an entry has been written, so commas go only between entries.
            boolean first = false;
            writer.write("window.izRun.M={");
            for (Map.Entry<String, String> entry : defaultLanguageTexts.texts.entrySet()) {
                if (first) {
                    writer.write(',');
                } else {
                    first = true;
                }

                // Keys are written as bare property names, so text-table names must be valid
                // JavaScript identifiers.
                writer.write(entry.getKey());
                writer.write(':');
                // Backslashes and then single quotes are escaped so the value fits a single-quoted
                // JavaScript string.
                writer.write("'" + entry.getValue().replace("\\", "\\\\").replace("'", "\\'") + "'");
            }

            // The further languages follow under a; with only one language the output ends a:{}}.
            writer.write(",a:{");
            int n = languageTextsList.size();

            for (int i = 1; i < n; ++i) {
                LanguageTexts languageTexts = languageTextsList.get(i);
                // Codes already carry hyphens from LanguageTexts, e.g. pt-BR, and are written as
                // quoted property names.
                lang = languageTexts.languageCode;
                iso639Locale = getDojoLanguageCode(lang);
                if (iso639Locale != null) {
                    if (!defaultLanguage.isEmpty()) {
                        defaultLanguage = defaultLanguage + ",";
                    }

                    defaultLanguage = defaultLanguage + "'" + lang + "'";
                }

                // The first further language is at index 1, so commas start from index 2.
                if (i > 1) {
                    writer.write(',');
                }

                // Reset so each language object opens without a leading comma.
                first = false;
                writer.write("'" + lang + "':{");

                // Every key of the default language is written; missing translations fall back to the default text.
                for (Map.Entry<String, String> entry : defaultLanguageTexts.texts.entrySet()) {
                    if (first) {
                        writer.write(',');
                    } else {
                        first = true;
                    }

                    String key = entry.getKey();
                    writer.write(key);
                    writer.write(':');
                    String text = languageTexts.texts.get(key);
                    if (text == null) {
                        text = entry.getValue();
                    }

                    writer.write("'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'");
                }

                writer.write('}');
            }

            // Closes the a object, the M object and the statement.
            writer.write("}};");
        }

        // Example: default en plus de and xx gives ['en','de']; if the default has no dojo locale,
        // the list holds only the others, or is [].
        return "[" + defaultLanguage + "]";
    }

    /**
     * Rebuilds config.xml in the project from the settings. It loads the file, keeps the root
     * element and its attributes, removes every child, appends new elements for identity, engines,
     * hooks, platforms, plugins, intents, access rules and preferences, and saves over the same
     * file. The saved elements appear in the order of the append calls below. On Android it also
     * writes proguard-custom.txt; the plist texts use languageStringsCache only if
     * getLanguageStringsMap ran before.
     */
    void updateConfigXml(File cordovaBaseDir, RuntimeBuilderSettings settings, boolean isAndroid, boolean isiOS) throws Exception {
        File configFile = new File(cordovaBaseDir, "config.xml");
        ILog.INFO(this.getClass(), "Processing configuration file: " + configFile);
        // Loading replaces any document kept from an earlier call, and the helpers below work on
        // this one.
        this.configDocument = XMLUtilities.loadXMLDocument(configFile);
        // The document element is the widget root that every root-level helper appends to.
        this.widgetElement = this.configDocument.getDocumentElement();
        if (this.widgetElement == null) {
            throw new Exception("Main 'widget' not found");
        } else {
            // The android prefix is declared on the root so the android: attributes written below
            // have a declared prefix in the saved XML.
            if (this.widgetElement.getAttribute("xmlns:android").isEmpty()) {
                this.widgetElement.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
            }

            // Every child node, text and comments included, is removed; the root's own attributes
            // stay until overwritten below.
            Node child = this.widgetElement.getFirstChild();

            while (child != null) {
                this.widgetElement.removeChild(child);
                child = this.widgetElement.getFirstChild();
            }

            // Android wins when both flags are set; a null id falls back to settings.app_id below.
            String build_id = isAndroid ? settings.app_id_android : (isiOS ? settings.app_id_ios : null);
            String proguard = "proguard-custom.txt";
            if (isAndroid) {
                // Written before the id is checked, replacing any existing file.
                try (PrintWriter output = new PrintWriter(new FileWriter(new File(cordovaBaseDir, proguard)))) {
                    output.println("# Custom ProGuard settings for R8 and Nexora.");
                    output.println("-dontwarn com.google.protobuf.**");
                    output.println("-dontwarn io.grpc.**");
                }
            }

            if (build_id == null) {
                build_id = settings.app_id;
            }

            // The chosen platform id also becomes the Android package name or the iOS bundle
            // identifier below.
            this.widgetElement.setAttribute("id", build_id);
            String build_version = settings.build_version;
            this.widgetElement.setAttribute("version", build_version);
            // defaultlocale comes straight from settings and selects the language of the name,
            // description and author texts.
            this.defaultLocale = settings.default_locale;
            this.widgetElement.setAttribute("defaultlocale", this.defaultLocale);
            this.appLocalizedName = settings.getLocalizedString(settings.app_locName, this.defaultLocale);
            this.appendElement(this.widgetElement, "name", new String[]{settings.app_name});
            this.appendElement(this.widgetElement, "description", new String[]{settings.getLocalizedString(settings.app_descr, this.defaultLocale)});
            // email and href become attributes, and the author name is added as its text.
            Element author = this.appendElement(this.widgetElement, "author", new String[]{"email", settings.author_email, "href", settings.author_href});
            author.appendChild(this.configDocument.createTextNode(settings.getLocalizedString(settings.author_name, this.defaultLocale)));

            StringTokenizer st;
            boolean es6PromisePluginAdded;
            if (isAndroid) {
                this.widgetElement.setAttribute("android-packageName", build_id);
                // The Android versionCode is derived from build_version, which must have exactly
                // three dot-separated parts.
                st = new StringTokenizer(build_version, ".");
                if (st.countTokens() != 3) {
                    throw new Exception("Application version is not in X.Y.Z form: " + build_version);
                }

                int major = 0;
                int minor = 0;
                int patch = 0;
                String token = "";
                // part and token are set before each parse so an error message names the part that
                // failed.
                String part = "major version number 'X'";

                try {
                    major = Integer.parseInt(token = st.nextToken());
                    if (major <= 0 || major > 99) {
                        throw new NumberFormatException("out of range (1-99): " + major);
                    }

                    part = "minor version 'Y'";
                    minor = Integer.parseInt(token = st.nextToken());
                    if (minor < 0 || minor > 99) {
                        throw new NumberFormatException("out of range (0-99): " + minor);
                    }

                    part = "patch version 'Z'";
                    patch = Integer.parseInt(token = st.nextToken());
                    if (patch < 0 || patch > 99) {
                        throw new NumberFormatException("out of range (0-99): " + patch);
                    }

                    // Each part gets two decimal digits: 2.5.13 gives 2*10000 + 5*100 + 13 =
                    // 20513, and the largest value, 99.99.99, gives 999999.
                    int version = major * 10000 + minor * 100 + patch;
                    this.widgetElement.setAttribute("android-versionCode", Integer.toString(version));
                } catch (NumberFormatException e) {
                    // Non-numeric tokens and out-of-range values both end here as one Exception
                    // naming the part.
                    throw new Exception("Failed parsing Android version '" + build_version + "', " + part + " (token='" + token + "'): " + e.getMessage());
                }

                this.appendElement(this.widgetElement, "engine", new String[]{"name", "android", "spec", "15.1.0"});
                // Records that es6-promise-plugin is already in the document, so the iOS branch
                // does not add it a second time.
                es6PromisePluginAdded = true;
                this.addPlugin("es6-promise-plugin", "4.2.2");
                // Types 1 and 2 are the same values for which createSource_Build_JSON writes a
                // release keystore.
                if (settings.build_target_types == 1 || settings.build_target_types == 2) {
                    this.addPlugin("cordova-plugin-proguard", "2.2.0");
                }
            } else {
                es6PromisePluginAdded = false;
            }

            if (isiOS) {
                this.widgetElement.setAttribute("ios-CFBundleIdentifier", build_id);
                // CFBundleVersion is the integer build_number, while the version attribute keeps
                // build_version.
                this.widgetElement.setAttribute("ios-CFBundleVersion", Integer.toString(settings.build_number));
                this.appendElement(this.widgetElement, "engine", new String[]{"name", "ios", "spec", "8.1.1"});
                if (!es6PromisePluginAdded) {
                    es6PromisePluginAdded = true;
                    this.addPlugin("es6-promise-plugin", "4.2.2");
                }
            }

            // This hook and the root preference are added whatever platforms are built.
            this.appendElement(this.widgetElement, "hook", new String[]{"type", "after_prepare", "src", "./scripts/compress.js"});
            this.addRootPreference("PreferredContentMode", "mobile");
            Element platform;
            if (isAndroid) {
                this.appendElement(this.widgetElement, "hook", new String[]{"type", "after_prepare", "src", "./scripts/after-prepare-fix-crashlytics-gradle.js"});
                this.addPreferences(this.widgetElement, "AndroidPersistentFileLocation", "Internal", "AndroidXEnabled", "true", "android-minSdkVersion", "24", "android-targetSdkVersion", "36", "AndroidInsecureFileModeEnabled", "false");
                // Any of the four fb_ flags turns on the Google services Gradle plugin; the same
                // condition later adds the firebasex plugins.
                if (settings.fb_analyticsCollection || settings.fb_performanceCollection || settings.fb_crashlyticsCollection || settings.fb_messaging) {
                    platform = this.appendElement(this.widgetElement, "config-file", new String[]{"target", "config.xml", "parent", "/*"});
                    this.addPreference(platform, "GradlePluginGoogleServicesEnabled", "true");
                }
            }

            // platform is reused as a scratch variable for each later section.
            platform = null;
            if (isAndroid) {
                String iconsDir = "icons/android/";
                platform = this.appendElement(this.widgetElement, "platform", new String[]{"name", "android"});
                this.addPreference(platform, "GradlePluginAndroid", "9.0.0");
                this.addPreference(platform, "GradlePluginGoogleServicesVersion", "4.4.2");
                this.addPreference(platform, "GradleVersion", "8.12");
                this.appendElement(platform, "content", new String[]{"src", "http://localhost/index.html"});
                this.appendElement(platform, "allow-intent", new String[]{"href", "market:*"});
                this.addPreference(platform, "android-manifest/application/activity/@android:windowSoftInputMode", "adjustPan");
                // Two manifest edits: a replace rule adds the max_aspect meta-data under
                // application, and a merge rule sets usesCleartextTraffic on the generated
                // manifest's application element.
                Element manifest = this.appendElement(platform, "config-file", new String[]{"target", "AndroidManifest.xml", "parent", "./application", "mode", "replace"});
                this.appendElement(manifest, "meta-data", new String[]{"android:name", "android.max_aspect", "android:value", "5.0"});
                manifest = this.appendElement(platform, "edit-config", new String[]{"file", "app/src/main/AndroidManifest.xml", "mode", "merge", "target", "/manifest/application"});
                this.appendElement(manifest, "application", new String[]{"android:usesCleartextTraffic", "true"});
                // Camera, barcode scanning or media all lead to the same block. An edit-config in
                // remove mode lists the storage and image and video permissions, and a config-file
                // in replace mode lists the audio permissions and the storage permissions limited
                // to maxSdkVersion 28.
                boolean storagePermissions = settings.plugin_camera || settings.plugin_barcode_scanner;
                boolean mediaPermissions = settings.plugin_media;
                if (storagePermissions || mediaPermissions) {
                    manifest = this.appendElement(platform, "edit-config", new String[]{"file", "app/src/main/AndroidManifest.xml", "mode", "remove", "target", "/manifest"});
                    this.appendElement(manifest, "uses-permission", new String[]{"android:name", "android.permission.READ_EXTERNAL_STORAGE"});
                    this.appendElement(manifest, "uses-permission", new String[]{"android:name", "android.permission.WRITE_EXTERNAL_STORAGE"});
                    this.appendElement(manifest, "uses-permission", new String[]{"android:name", "android.permission.READ_EXTERNAL_STORAGE", "android:maxSdkVersion", "28"});
                    this.appendElement(manifest, "uses-permission", new String[]{"android:name", "android.permission.WRITE_EXTERNAL_STORAGE", "android:maxSdkVersion", "28"});
                    this.appendElement(manifest, "uses-permission", new String[]{"android:name", "android.permission.READ_MEDIA_IMAGES"});
                    this.appendElement(manifest, "uses-permission", new String[]{"android:name", "android.permission.READ_MEDIA_VIDEO"});
                    Element parent = this.appendElement(platform, "config-file", new String[]{"target", "AndroidManifest.xml", "parent", "/*", "mode", "replace"});
                    this.appendElement(parent, "uses-permission", new String[]{"android:name", "android.permission.RECORD_AUDIO"});
                    this.appendElement(parent, "uses-permission", new String[]{"android:name", "android.permission.READ_MEDIA_AUDIO"});
                    this.appendElement(parent, "uses-permission", new String[]{"android:name", "android.permission.READ_EXTERNAL_STORAGE", "android:maxSdkVersion", "28"});
                    this.appendElement(parent, "uses-permission", new String[]{"android:name", "android.permission.WRITE_EXTERNAL_STORAGE", "android:maxSdkVersion", "28"});
                }

                String androidAdaptiveIcons = iconsDir + "adaptive";
                // Adaptive icons are used when icons/android/adaptive exists; a bgcolor.xml there
                // replaces the per-size background images with a colour resource.
                boolean adaptiveIcons = (new File(cordovaBaseDir, androidAdaptiveIcons)).isDirectory();
                boolean hasBgColor = adaptiveIcons && (new File(new File(cordovaBaseDir, androidAdaptiveIcons), "bgcolor.xml")).isFile();
                // An icon without a density is added first as the default.
                platform.appendChild(this.createElement("icon", new String[]{"src", iconsDir + "96.png"}));
                if (hasBgColor) {
                    this.appendElement(platform, "resource-file", new String[]{"src", androidAdaptiveIcons + "/bgcolor.xml", "target", "/app/src/main/res/values/colors.xml"});
                }

                // The three ICONS_ANDROID arrays are read in parallel by index, so the density and
                // size arrays need at least as many entries as ICONS_ANDROID_STANDARD. With a size
                // of 108 the foreground would be icons/android/adaptive/f108.png.
                for (int i = 0; i < RuntimeBuilderSettings.ICONS_ANDROID_STANDARD.length; ++i) {
                    Element icon = this.appendElement(platform, "icon", new String[]{"src", iconsDir + RuntimeBuilderSettings.ICONS_ANDROID_STANDARD[i], "density", RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_DENSITY[i]});
                    if (adaptiveIcons) {
                        String szicon = RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_SIZE[i] + ".png";
                        icon.setAttribute("foreground", androidAdaptiveIcons + "/f" + szicon);
                        icon.setAttribute("background", hasBgColor ? "@color/background" : androidAdaptiveIcons + "/b" + szicon);
                    }
                }
            }

            if (isiOS) {
                platform = this.appendElement(this.widgetElement, "platform", new String[]{"name", "ios"});
                // app_category is one-based: 1 selects the first category, and 0 or values past
                // the table add nothing.
                int categoryIndex = settings.app_category - 1;
                if (categoryIndex >= 0 && categoryIndex < APP_CATEGORIES.length) {
                    this.addPreference(platform, "ios-XCBuildConfiguration-INFOPLIST_KEY_LSApplicationCategoryType", APP_CATEGORIES[categoryIndex]).setAttribute("quote", "none");
                }

                this.appendElement(platform, "allow-navigation", new String[]{"href", "iz://iza/*"});
                this.appendElement(platform, "content", new String[]{"src", "iz://iza/index.html"});
                this.addRootPreferences("scheme", "iz", "hostname", "iza", "InspectableWebview", "true");
                this.addPreference(platform, "iosPersistentFileLocation", "Library");
                this.appendElement(platform, "allow-intent", new String[]{"href", "itms:*"});
                this.appendElement(platform, "allow-intent", new String[]{"href", "itms-apps:*"});
                // Each config-file writes one Info.plist key whose child element is its value:
                // UIStatusBarHidden is false and UIViewControllerBasedStatusBarAppearance is true.
                Element plistEntry = this.appendElement(platform, "config-file", new String[]{"platform", "ios", "target", "*-Info.plist", "parent", "UIStatusBarHidden"});
                this.appendElement(plistEntry, "false", new String[0]);
                plistEntry = this.appendElement(platform, "config-file", new String[]{"platform", "ios", "target", "*-Info.plist", "parent", "UIViewControllerBasedStatusBarAppearance"});
                this.appendElement(plistEntry, "true", new String[0]);
                this.addPreference(platform, "StatusBarOverlaysWebView", "false");
                this.addPreferences(platform, "SwiftVersion", "6.0", "UseSwiftLanguageVersion", "6.0", "deployment-target", "15.0");

                // Produces four preferences, one per name and build type, all with value 15.0 to
                // match deployment-target.
                for (String name : new String[]{"IPHONEOS_DEPLOYMENT_TARGET", "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET"}) {
                    for (String buildType : new String[]{"debug", "release"}) {
                        Element element = this.addPreference(platform, name, "15.0");
                        element.setAttribute("buildType", buildType);
                        element.setAttribute("quote", "none");
                    }
                }

                this.addPreferences(platform, "AllowBackForwardNavigationGestures", "false", "Allow3DTouchLinkPreview", "false", "Orientation", "all", "KeychainAccessibility", "WhenUnlocked");
                this.addPreferences(platform, "BackupWebStorage", "none", "AllowInlineMediaPlayback", "true");
                // Builds an NSAppTransportSecurity dictionary that sets NSAllowsArbitraryLoads to
                // true.
                Element dictParent = this.appendElement(platform, "config-file", new String[]{"platform", "ios", "target", "*-Info.plist", "parent", "NSAppTransportSecurity"});
                Element dict = this.appendElement(dictParent, "dict", new String[0]);
                this.appendElement(dict, "key", new String[0]).appendChild(this.configDocument.createTextNode("NSAllowsArbitraryLoads"));
                this.appendElement(dict, "true", new String[0]);
                TextTable textTable = settings.getTextTable();
                // Walks defaultPlistDescriptions two entries per pass; the iOS icons are appended
                // only when the walk ends, inside the exit branch.
                int i = 0;

                while (true) {
                    if (i >= defaultPlistDescriptions.length) {
                        for (String size : RuntimeBuilderSettings.ICONS_IOS) {
                            // Width and height are the file name up to its first dot, so every
                            // ICONS_IOS entry must contain a dot: 180.png gives 180.
                            String szicon = size.substring(0, size.indexOf('.'));
                            this.appendElement(platform, "icon", new String[]{"src", "icons/ios/" + size, "width", szicon, "height", szicon});
                        }
                        break;
                    }

                    String key = defaultPlistDescriptions[i++];
                    String defaultValue = defaultPlistDescriptions[i++];
                    // Location keys are left out when geolocation is off; continue still moves on
                    // because i has already advanced by two.
                    if (!settings.plugin_geolocation && key.startsWith(locationKeyPrefix)) {
                        continue;
                    } else {
                        String value = null;
                        // Text order of precedence: a non-empty entry for the default locale in
                        // the settings text table, then languageStringsCache, then the built-in
                        // default.
                        if (textTable != null) {
                            KStringProp prop = textTable.getKStringProp(key);
                            if (prop != null) {
                                KString kstr = prop.getKString();
                                if (kstr != null) {
                                    String text = kstr.getPLAINString(textTable, this.defaultLocale);
                                    if (!text.isEmpty()) {
                                        value = text;
                                    }
                                }
                            }
                        }

                        // The cache is read only if an earlier getLanguageStringsMap call filled
                        // it.
                        if (value == null) {
                            if (languageStringsCache != null) {
                                value = languageStringsCache.get(key);
                            }

                            if (value == null) {
                                value = defaultValue;
                            }
                        }

                        // One config-file per key, whose string child holds the chosen text.
                        Element string = this.appendElement(this.appendElement(platform, "config-file", new String[]{"platform", "ios", "target", "*-Info.plist", "parent", key}), "string", new String[0]);
                        string.appendChild(this.configDocument.createTextNode(value));
                    }
                }
            }

            // Plugin elements are appended in call order, each with name and spec.
            this.addPlugin("cordova-plugin-clear-data", "1.0.0");
            if (isiOS) {
                this.addPlugin("cordova-plugin-splashscreen", "6.0.2");
            }

            this.addPlugin("cordova-plugin-battery-status", "2.0.3");
            this.addPlugin("cordova-plugin-network-information", "3.1.0");
            if (settings.plugin_vibration) {
                this.addPlugin("cordova-plugin-vibration", "3.1.1");
            }

            this.addPlugin("cordova-plugin-file", "8.1.3");
            if (settings.plugin_camera || settings.plugin_barcode_scanner) {
                this.addPlugin("cordova-plugin-camera", "8.0.0");
            }

            this.addPlugin("cordova-plugin-device", "3.0.0");
            // The Device feature gets one param per platform being built.
            if (isAndroid || isiOS) {
                platform = this.appendElement(this.widgetElement, "feature", new String[]{"name", "Device"});
                if (isAndroid) {
                    this.appendElement(platform, "param", new String[]{"name", "android-package", "value", "org.apache.cordova.device.Device"});
                }

                if (isiOS) {
                    this.appendElement(platform, "param", new String[]{"name", "ios-package", "value", "CDVDevice"});
                }
            }

            this.addPlugin("cordova-plugin-dialogs", "2.0.2");
            if (settings.plugin_geolocation) {
                this.addPlugin("cordova-plugin-geolocation", "5.0.0");
            }

            this.addPlugin("cordova-plugin-inappbrowser", "7.0.0");
            if (isiOS) {
                this.addPlugin("cordova-plugin-statusbar", "4.0.0");
                // This plugin's spec is a path relative to the project, not a version number.
                this.addPlugin("cordova-plugin-appfile-handler", "./plugins-local/cordova-plugin-appfile-handler");
            }

            if (settings.plugin_media) {
                // addPlugin returns the plugin element, so the variable becomes its child.
                platform = this.addPlugin("cordova-plugin-media", "7.0.0");
                this.addVariable(platform, "KEEP_AVAUDIOSESSION_ALWAYS_ACTIVE", "YES");
                if (settings.plugin_media_capture) {
                    this.addPlugin("cordova-plugin-media-capture", "6.0.0");
                }
            }

            this.addPlugin("gdevelop-cordova-plugin-screen-orientation", "3.0.4-patch.2");
            String urlscheme = settings.deepLink_urlscheme;
            // The URL scheme plugin needs a non-negative deepLink_op as well as a scheme, while
            // the allow-intent for the scheme further down needs only the scheme.
            if (settings.deepLink_op >= 0 && urlscheme != null && !urlscheme.isEmpty()) {
                Element plugin = this.addPlugin("cordova-plugin-customurlscheme", "5.0.2");
                this.addVariable(plugin, "URL_SCHEME", urlscheme);
            }

            if (isAndroid || isiOS) {
                if (settings.plugin_native_settings) {
                    this.addPlugin("cordova-open-native-settings", "1.5.5");
                }

                if (settings.plugin_fingerprint) {
                    platform = this.addPlugin("cordova-plugin-fingerprint-aio", "6.0.1");
                    if (isiOS) {
                        this.addVariable(platform, "FACEID_USAGE_DESCRIPTION", "For Face ID authentication");
                    }
                }

                if (settings.plugin_barcode_scanner) {
                    platform = this.addPlugin("phonegap-plugin-barcodescanner-gradle7", "8.1.2");
                    if (isAndroid) {
                        this.addVariable(platform, "ANDROID_SUPPORT_V4_VERSION", "24.1.0");
                    }
                }

                if (settings.plugin_wifi) {
                    this.addPlugin("wifiwizard2", "3.1.1");
                }

                if (settings.plugin_flashlight) {
                    this.addPlugin("community-cordova-plugin-flashlight", "3.3.3");
                }

                // The core plugin comes first, followed by one plugin for each enabled feature.
                if (settings.fb_analyticsCollection || settings.fb_performanceCollection || settings.fb_crashlyticsCollection || settings.fb_messaging) {
                    platform = this.addPlugin("cordova-plugin-firebasex-core", "2.0.1");
                    if (isAndroid) {
                        this.addVariable(platform, "ANDROID_ICON_ACCENT", "#FF00FFFF");
                    }

                    if (isiOS) {
                        this.addVariable(platform, "IOS_STRIP_DEBUG", "true");
                    }

                    if (settings.fb_analyticsCollection) {
                        platform = this.addPlugin("cordova-plugin-firebasex-analytics", "2.0.0");
                        this.addVariable(platform, "FIREBASE_ANALYTICS_COLLECTION_ENABLED", "true");
                        this.addVariable(platform, "FIREBASE_ANALYTICS_WITHOUT_ADS", "true");
                        this.addVariable(platform, "GOOGLE_ANALYTICS_ADID_COLLECTION_ENABLED", "false");
                        this.addVariable(platform, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_STORAGE", "false");
                        this.addVariable(platform, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_USER_DATA", "false");
                        this.addVariable(platform, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_PERSONALIZATION_SIGNALS", "false");
                    }

                    if (settings.fb_performanceCollection) {
                        this.addVariable(this.addPlugin("cordova-plugin-firebasex-performance", "2.0.0"), "FIREBASE_PERFORMANCE_COLLECTION_ENABLED", "true");
                    }

                    if (settings.fb_crashlyticsCollection) {
                        // The value is always true here, since this branch runs only when the flag
                        // is set.
                        this.addVariable(this.addPlugin("cordova-plugin-firebasex-crashlytics", "2.0.0"), "FIREBASE_CRASHLYTICS_COLLECTION_ENABLED", Boolean.toString(settings.fb_crashlyticsCollection));
                    }

                    if (settings.fb_messaging) {
                        platform = this.addPlugin("cordova-plugin-firebasex-messaging", "2.0.2");
                        if (isAndroid) {
                            this.addVariable(platform, "ANDROID_ICON_ACCENT", "#FF00FFFF");
                        }

                        if (isiOS) {
                            this.addVariable(platform, "IOS_FCM_ENABLED", "true");
                            this.addVariable(platform, "IOS_ENABLE_CRITICAL_ALERTS_ENABLED", Boolean.toString(settings.iOS_criticalAlerts));
                        }
                    }
                }
            }

            if (urlscheme != null && !urlscheme.isEmpty()) {
                this.addAllowIntents(urlscheme + ":*");
            }

            // These allow-intent entries go on the root for every platform.
            this.addAllowIntents("http:*", "https:*", "tel:*", "sms:*", "mailto:*", "geo:*", "maps:*", "comgooglemaps:*", "facetime:*", "fb:*", "whatsapp:*","twitter:*", "pinterest:*", "instagram:*", "vnd.youtube:*", "yelp:*", "linkedin:*", "snapchat:*", "tumblr:*");

            // Plain access entries allow the origins inside the app; the entries below also carry
            // launch-external yes.
            this.addAccessOrigins("*", "cdvfile://*");
            this.addExternalAccessOrigins("https://tel:*", "https://sms:*", "https://mailto:*", "https://geo:*", "https://facetime:*", "https://maps:*", "https://comgooglemaps:*");
            // Root preferences for background, splash screen and touch behaviour; only
            // CameraUsesGeolocation depends on the settings.
            this.addRootPreferences("BackgroundColor", "0xFF000000", "SplashScreen", "none", "AutoHideSplashScreen", "true", "ShowSplashScreenSpinner", "false", "FadeSplashScreen", "false", "FadeSplashScreenDuration", "0", "SplashScreenDelay", "0", "SplashMaintainAspectRatio", "true", "SplashShowOnlyFirstTime", "true", "SplashScreenBackgroundColor", "#000000", "AndroidWindowSplashScreenAnimationDuration", "0", "AndroidWindowSplashScreenBackground", "#000000", "AndroidWindowSplashScreenAnimatedIcon", "icons/android/nodot.png", "AndroidWindowSplashScreenIconBackgroundColor", "#000000", "DisallowOverscroll", "true", "KeyboardDisplayRequiresUserAction", "false", "SuppressesLongPressGesture", "true", "Suppresses3DTouchGesture", "true", "CameraUsesGeolocation", settings.plugin_geolocation ? "true" : "false");
            // Saves over the same config.xml that was loaded.
            XMLUtilities.saveXMLDocument(this.configDocument, new File(cordovaBaseDir, "config.xml"));
        }
    }

    /**
     * Creates an element through createElement, appends it as the last child of parent and returns
     * it so callers can nest further elements; a null parent raises InternalError.
     */
    private Element appendElement(Element parent, String name, String... attributes) {
        if (parent == null) {
            throw new InternalError("parent is null");
        } else {
            Element child = this.createElement(name, attributes);
            parent.appendChild(child);
            return child;
        }
    }

    /**
     * A single value becomes the text content; otherwise the values are name/value attribute pairs.
     */
    private Element createElement(String name, String... attributes) {
        // Without a loaded document no element can be created, so the helpers fail until
        // updateConfigXml has run.
        if (this.configDocument == null) {
            throw new InternalError("document is null");
        } else {
            Element child = this.configDocument.createElement(name);
            // An empty array gives a bare element, which is how the plist true and false values
            // are written.
            if (attributes.length == 1) {
                child.appendChild(this.configDocument.createTextNode(attributes[0]));
            } else {
                int n = 0;

                while (n < attributes.length) {
                    // Arguments are evaluated left to right, so the first n++ yields the name and
                    // the second the value; an odd count above one throws
                    // ArrayIndexOutOfBoundsException.
                    child.setAttribute(attributes[n++], attributes[n++]);
                }
            }

            return child;
        }
    }

    /**
     * Appends a plugin element to the root and returns it so callers can add variables. A spec
     * starting with github: is put in front of the plugin name, so ("x", "github:a/b") gives name
     * github:a/b/x; any other spec, a version or a local path, goes into the spec attribute.
     */
    private Element addPlugin(String pluginName, String versionOrGitURL, String... variables) {
        Element result;
        if (versionOrGitURL.startsWith("github:")) {
            result = this.appendElement(this.widgetElement, "plugin", new String[]{"name", versionOrGitURL + "/" + pluginName});
        } else {
            result = this.appendElement(this.widgetElement, "plugin", new String[]{"name", pluginName, "spec", versionOrGitURL});
        }

        int n = 0;

        // Optional trailing arguments are read as name and value pairs, each becoming a variable
        // child.
        while (n < variables.length) {
            this.addVariable(result, variables[n++], variables[n++]);
        }

        return result;
    }

    /**
     * Shortcut for one preference on the root.
     */
    private void addRootPreference(String name, String value) {
        this.addPreferences(this.widgetElement, name, value);
    }

    private void addRootPreferences(String... nameValuePairs) {
        this.addPreferences(this.widgetElement, nameValuePairs);
    }

    /**
     * Returns the new preference element, unlike addPreferences, so callers can set extra
     * attributes such as buildType on it.
     */
    private Element addPreference(Element parent, String name, String value) {
        return this.appendElement(parent, "preference", new String[]{"name", name, "value", value});
    }

    /**
     * Appends one preference per name and value pair, in order, and returns parent; an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private Element addPreferences(Element parent, String... nameValuePairs) {
        int n = 0;
        int length = nameValuePairs.length;

        while (n < length) {
            this.appendElement(parent, "preference", new String[]{"name", nameValuePairs[n++], "value", nameValuePairs[n++]});
        }

        return parent;
    }

    /**
     * Returns parent rather than the variable, so several variables can be added to the same
     * plugin.
     */
    private Element addVariable(Element parent, String name, String value) {
        this.appendElement(parent, "variable", new String[]{"name", name, "value", value});
        return parent;
    }

    /**
     * Each href becomes its own allow-intent element on the root.
     */
    private void addAllowIntents(String... hrefs) {
        for (String href : hrefs) {
            this.appendElement(this.widgetElement, "allow-intent", new String[]{"href", href});
        }
    }

    private void addAccessOrigins(String... origins) {
        for (String origin : origins) {
            this.appendElement(this.widgetElement, "access", new String[]{"origin", origin});
        }
    }

    /**
     * Like addAccessOrigins, but each entry also sets launch-external to yes.
     */
    private void addExternalAccessOrigins(String... origins) {
        for (String origin : origins) {
            this.appendElement(this.widgetElement, "access", new String[]{"origin", origin, "launch-external", "yes"});
        }
    }

    /**
     * Writes texts-utf8.txt with the default text table first and each derived table after it, and
     * returns the same texts as LanguageTexts in that order for writeMessagesJs. Only an internal
     * build may lack a default table; its list then starts with the first derived table and is
     * empty if there is none.
     */
    public List<LanguageTexts> writeTextFile(File cordovaBaseDir, RuntimeBuilderSettings settings) throws IOException {
        TextTable defaultTextTable = settings.getTextTable();
        if (!settings.isInternalBuild() && defaultTextTable == null) {
            throw new IOException("Text table not defined");
        } else {
            ArrayList<LanguageTexts> languageTextsList = new ArrayList();
            File outfile = new File(cordovaBaseDir, "texts-utf8.txt");

            // Closed by try-with-resources; a table that fails validation leaves a partly written
            // file.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile), Utilities.UTF8))) {
                LanguageTexts languageTexts;
                // The default table must come first, because writeMessagesJs treats the first
                // entry as the default language.
                if (defaultTextTable != null) {
                    languageTexts = this.writeTextTable(writer, defaultTextTable);
                    languageTextsList.add(languageTexts);
                }

                for (TextTable derivedTextTable : settings.getDerivedTextTables()) {
                    languageTexts = this.writeTextTable(writer, derivedTextTable);
                    languageTextsList.add(languageTexts);
                }
            }

            return languageTextsList;
        }
    }

    /**
     * Writes one section, a colon line with the language code followed by one name TAB value line
     * per KString property, and collects the same pairs. A table without a language code, an HTML
     * text or a text with tags raises IOException.
     */
    private LanguageTexts writeTextTable(BufferedWriter writer, TextTable table) throws IOException {
        String languageCode = table.getLanguageCode();
        if (languageCode == null) {
            throw new IOException("No language code in text table " + table.getReferencePropName());
        } else {
            // The file keeps the code as given, while LanguageTexts stores it with hyphens;
            // loadTextFile applies the same conversion when reading.
            LanguageTexts languageTexts = new LanguageTexts(languageCode);
            // The colon line is the section marker that loadTextFile looks for.
            writer.write(":" + languageCode);
            writer.newLine();

            for (KStringProp prop : table.getProps(KStringProp.class)) {
                String name = prop.getPropName();
                KString text = prop.getKString();
                // Only plain, tag-free texts pass, since the value is written as raw text on one
                // line.
                if (text.isHTML()) {
                    throw new IOException("Text table " + table.getReferencePropName() + " contains a HTML text entry: " + name + " = " + text.getRawHTMLString());
                }

                if (text.getTags().length > 0) {
                    throw new IOException("Text table " + table.getReferencePropName() + " contains tags in entry: " + name + " = " + text.getRawString());
                }

                // The same raw plain value goes into the file and into the returned map.
                String value = text.getRawPLAINString();
                writer.write(name);
                writer.write('\t');
                writer.write(value);
                writer.newLine();
                languageTexts.texts.put(name, value);
            }

            return languageTexts;
        }
    }

    /**
     * Reads texts-utf8.txt in the format writeTextFile produces. A line starting with a colon
     * opens a new language, and every other line is split into name and value at its first tab. A
     * line before any marker or without a tab, including an empty line, raises IOException, and so
     * does a file with no marker at all.
     */
    public static List<LanguageTexts> loadTextFile(File cordovaBaseDir) throws IOException {
        File textFile = new File(cordovaBaseDir, "texts-utf8.txt");
        System.out.println("Loading localization text file " + textFile.getPath());
        LanguageTexts languageTexts = null;
        ArrayList<LanguageTexts> languageTextsList = new ArrayList();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), Utilities.UTF8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The text after the colon is the language code, and LanguageTexts turns
                // underscores into hyphens.
                if (line.startsWith(":")) {
                    languageTexts = new LanguageTexts(line.substring(1));
                    languageTextsList.add(languageTexts);
                } else {
                    if (languageTexts == null) {
                        throw new IOException("Texts not initialized in file " + textFile.getAbsolutePath());
                    }

                    int index = line.indexOf('\t');
                    if (index < 0) {
                        throw new IOException("Invalid text entry, missing tab delimiter: " + line);
                    }

                    // Splitting at the first tab keeps any later tabs in the value, and a repeated
                    // name replaces the earlier value.
                    languageTexts.texts.put(line.substring(0, index), line.substring(index + 1));
                }
            }
        }

        // Only a missing language marker fails; a marker with no entries still counts.
        if (languageTextsList.size() == 0) {
            throw new IOException("Text file " + textFile.getPath() + " did not contain any entries!");
        } else {
            return languageTextsList;
        }
    }

    /**
     * Writes build.json with Android and iOS signing settings and returns null on success or an
     * error message on failure instead of throwing. build_target_types 0 selects debug, 1 release
     * and 2 both; for Android each selected type gets a newly written .p12 keystore whose password
     * fills both storePassword and password.
     */
    public String createSource_Build_JSON(RuntimeBuilderSettings settings, File cordovaBaseDir, boolean verbose) {
        File configFile = new File(cordovaBaseDir, "build.json");

        try {
            // Any other value of build_target_types selects neither, leaving an empty android
            // object.
            boolean createDebug = settings.build_target_types == 0 || settings.build_target_types == 2;
            boolean createRelease = settings.build_target_types == 1 || settings.build_target_types == 2;
            JSONObject root = new JSONObject();
            if (settings.build_android) {
                JSONObject android = new JSONObject();
                root.put("android", android);
                if (createDebug) {
                    File file = new File(cordovaBaseDir, "android-debug.p12");
                    if (verbose) {
                        ILog.INFO(this.getClass(), "Creating Android keystore file " + file.getPath());
                    }

                    String password;
                    try {
                        // The returned password is written into the JSON entry below; true would
                        // select the release keystore.
                        password = settings.writeAndroidKeyStore(file, false);
                    } catch (Exception e) {
                        String message = "Failed creating Android debug KeyStore file \"" + file.getPath() + "\": " + e.getMessage();
                        ILog.SEVERE(this.getClass(), message);
                        // A keystore failure returns at once, so build.json is not written.
                        return message;
                    }

                    JSONObject debug = new JSONObject();
                    android.put("debug", debug);
                    debug.put("keystore", file.getName());
                    debug.put("storePassword", password);
                    debug.put("alias", RuntimeBuilderSettings.getAndroidDebugAlias());
                    debug.put("password", password);
                    debug.put("keystoreType", "");
                }

                if (createRelease) {
                    File file = new File(cordovaBaseDir, "android-release.p12");
                    if (verbose) {
                        ILog.INFO(this.getClass(), "Creating Android keystore file " + file.getPath());
                    }

                    String password;
                    try {
                        password = settings.writeAndroidKeyStore(file, true);
                    } catch (Exception e) {
                        String message = "Failed creating Android release KeyStore file \"" + file.getPath() + "\": " + e.getMessage();
                        ILog.SEVERE(this.getClass(), message);
                        return message;
                    }

                    JSONObject release = new JSONObject();
                    android.put("release", release);
                    release.put("keystore", file.getName());
                    release.put("storePassword", password);
                    release.put("alias", RuntimeBuilderSettings.getAndroidReleaseAlias());
                    release.put("password", password);
                    release.put("keystoreType", "");
                }
            }

            // iOS always gets both debug and release entries, whatever build_target_types is.
            if (settings.build_ios) {
                JSONObject ios = new JSONObject();
                root.put("ios", ios);
                JSONObject debug = new JSONObject();
                ios.put("debug", debug);
                debug.put("codeSignIdentity", "iPhone Developer");
                debug.put("developmentTeam", settings.iOS_debug_developmentTeam);
                debug.put("packageType", "development");
                debug.put("automaticProvisioning", true);
                JSONObject release = new JSONObject();
                ios.put("release", release);
                release.put("codeSignIdentity", "iPhone Developer");
                release.put("developmentTeam", settings.iOS_release_developmentTeam);
                release.put("packageType", "app-store-connect");
                release.put("automaticProvisioning", true);
            }

            Files.write(configFile.toPath(), root.toString(2).getBytes(Utilities.UTF8));
            return null;
        } catch (Throwable e) {
            String errmsg = "Failed creating the 'build.json' configuration file \"" + configFile.getPath() + "\": " + e.getMessage();
            ILog.SEVERE(this.getClass(), errmsg, e);
            return errmsg;
        }
    }

    /**
     * Texts of one language as pairs of name and text, built by writeTextTable and loadTextFile.
     */
    static class LanguageTexts {
        final String languageCode;
        /**
         * A HashMap, so the order of properties in msg.js follows hashing, not the order of the
         * text file.
         */
        final HashMap<String, String> texts;

        private LanguageTexts(String languageCode) {
            this.texts = new HashMap();
            // Codes are stored with hyphens, so pt_BR becomes pt-BR; a null code throws
            // NullPointerException.
            this.languageCode = languageCode.replace('_', '-');
        }
    }
}
