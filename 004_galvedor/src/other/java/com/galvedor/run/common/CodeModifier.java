/*
 * Generates the per-build files of a Cordova mobile app from project settings and bundled
 * resources: js/setup.js filled in from a template, js/msg.js with message tables, texts-utf8.txt,
 * config.xml and build.json. The first constructed instance finds the resources directory as the
 * folder holding resources/dojo.zip on the classpath. It keeps that folder in a static field,
 * which getFile, getZipFile, getLanguageStringsMap and writeSetupJs then read. writeTextFile
 * writes the texts file and returns the LanguageTexts list that writeMessagesJs consumes, and
 * loadTextFile reads the same format back. updateConfigXml loads config.xml into instance fields,
 * empties its root and rebuilds it through private DOM helpers that depend on those fields. Its
 * iOS usage texts use the static language cache only if getLanguageStringsMap already ran in this
 * process.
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Instances share the static resources directory and the language cache; configDocument and
 * rootElement belong to one instance and are set only by updateConfigXml.
 */
public class CodeModifier {
    /**
     * Pairs of an Info.plist usage-description key followed by its default text, read two entries
     * at a time, so the length must stay even; used both to extend the language strings map and to
     * emit iOS config-file entries.
     */
    private static final String[] iosUsageDescriptions = (new String[] {
            "NSLocationAlwaysUsageDescription",
            "The app would like to access your location, even when the screen is off.",
            "NSLocationWhenInUseUsageDescription",
            "The app would like to access your location when the screen is on and the app is displayed.",
            "NSContactsUsageDescription",
            "The app would like to access your contacts.",
            "NSCameraUsageDescription",
            "The app would like to access the camera.",
            "NSPhotoLibraryUsageDescription",
            "The app would like to access the photo library.",
            "NSMicrophoneUsageDescription",
            "The app would like to access the microphone."
    });
    /**
     * Lowercase, dash-separated locale codes that getDojoLanguageCode may return; region variants
     * count only where listed, such as pt-pt and zh-tw.
     */
    public static final String[] DOJO_LOCALES = {
                "ar", "az" , "bg", "bs", "ca", "cs", "da", "de", "el", "en", "es", "eu", "fi",
                "fr", "he", "hr", "hu", "id", "it", "ja", "kk", "ko", "mk", "nb", "nl",
                "pl", "pt", "pt-pt", "ro", "ru", "sk", "sl", "sr", "sv", "th", "tr", "uk", "zh", "zh-tw"
    };
    /**
     * Immutable lookup set built from DOJO_LOCALES; Set.of throws IllegalArgumentException at
     * class initialization if the array ever holds a duplicate.
     */
    public static final Set<String> dojoLocales = Set.of(DOJO_LOCALES);
    /**
     * Maps a locale to the closest code in dojoLocales, or null when none matches. It lowercases,
     * turns underscores into dashes, cuts everything from a second dash on, tries that, then tries
     * the part before the first dash. "pt_BR" becomes "pt-br", which is not listed, so "pt" is
     * returned; "ZH_TW" becomes "zh-tw" and is returned whole; "sr-Latn-RS" is cut to "sr-latn",
     * then "sr". A null argument throws NullPointerException, and an empty string returns null.
     */
    public static String getDojoLanguageCode(String lang) {
        lang = lang.toLowerCase().replace('_', '-');
        int i = lang.indexOf('-');
        // Requires i > 0, so a dash in first position is not treated as a separator and "-x" is
        // only looked up whole.
        if (i > 0) {
            int i2 = lang.indexOf('-', i + 1);
            if (i2 > 0) lang = lang.substring(0, i2);
        }
        if (dojoLocales.contains(lang)) return lang;
        if (i > 0) {
            lang = lang.substring(0, i);
            if (dojoLocales.contains(lang)) return lang;
        }
        return null;
    }    
    /** Resources directory. */
    private static File baseDirectory;
    /**
     * Filled by the first getLanguageStringsMap call and read by updateConfigXml for iOS usage
     * texts; stays null until that call, and no code here resets it.
     */
    private static LinkedHashMap<String, String> cachedLanguageStrings;
    /**
     * Config XML document.
     */
    private Document configDocument;
    /**
     * The WIDGET root element. 
     */
    private Element rootElement;
    /**
     * The default locale, may be undefined.
     */
    String defaultLocale;
    /**
     * The app name in the primary language, may be undefined. 
     */
    String appLocalizedName;
    
    /**
     * Works out baseDirectory only while it is still null, so the first instance fixes it for the
     * whole process. A missing resource, a URL that resolve rejects, or a URL that is not an
     * existing file each end in FileNotFoundException.
     */
    public CodeModifier() throws IOException {
        if (baseDirectory == null) {
            URL url = CodeModifier.class.getClassLoader().getResource("resources/dojo.zip");
            if (url == null) {
                String msg = "Cannot find resources URL";
                ILog.SEVERE(getClass(), msg);
                throw new FileNotFoundException(msg);
            }
            // resolve must yield a file: URL; the base version throws for any other protocol, so a
            // dojo.zip found inside a jar fails here unless a subclass maps it to a file.
            url = resolve(url);
            File fl = new File(URI.create(url.toString()));
            if (!fl.isFile()) {
                throw new FileNotFoundException(
                        "Failed locating \"resources/dojo.zip\" in classpath: URL(path='" + url.getFile() + "') = " + url);
            }
            // getCanonicalFile resolves ".." segments and links before the parent is taken, so
            // baseDirectory is the real folder that holds dojo.zip.
            baseDirectory = fl.getCanonicalFile().getParentFile();
            if (baseDirectory == null || !baseDirectory.isDirectory()) {
                String msg = "Cannot resources URL \"" + url + "\" points to missing directory '" +
                              baseDirectory.getPath() + "\"";
                ILog.SEVERE(getClass(), msg);
                throw new FileNotFoundException(msg);
            }
        }
    }

    /**
     * Allow subclass to intercept resource location.
     * @param url original URL.
     * @return resolved URL.
     */
    protected URL resolve(URL url) throws IOException {
        // Only file: URLs pass through unchanged; every other protocol is logged and rejected, and
        // subclasses override this to supply a file location.
        if ("file".equals(url.getProtocol())) return url;
        String msg = "Cannot resources URL \"" + url + "\" is not a file directory";
        ILog.SEVERE(getClass(), msg);
        throw new FileNotFoundException(msg);
    }

    /**
     * Return the classpath for the class.
     * @param cls Class object.
     * @return File object with classpath.
     * @throws IOException If class not found.
     */
    public File getClassPath(Class<?> cls) throws IOException {
        // Turns the class name into its resource path, so com.a.B becomes com/a/B. It then cuts
        // the URL path just before that name, so ".../classes/com/a/B.class" gives ".../classes/".
        // Because resolve accepts only file URLs unless overridden, this works for directory
        // classpath entries.
        String classFileName = cls.getName().replace('.','/');
        URL url = cls.getClassLoader().getResource(classFileName + ".class");
        url = resolve(url);
        String classPath = url.getFile();
        int i = classPath.indexOf(classFileName); 
        if (i < 0) throw new FileNotFoundException(
                "Failed locating the classpath to the class " + cls.getName());
        classPath = classPath.substring(0, i);
        File fl = new File(classPath);
        return fl.getCanonicalFile();
    }

    /**
     * Resolves a relative path against the static baseDirectory without checking that the file
     * exists; baseDirectory is set once a constructor has succeeded.
     */
    public File getFile(String pathInResources) throws IOException {
        return new File(baseDirectory, pathInResources);
    }
    
    /**
     * The caller owns the returned ZipFile and must close it; a missing file or a file that is not
     * a zip throws.
     */
    public ZipFile getZipFile(String pathInResources) throws IOException {
        File fl = getFile(pathInResources);
        return new ZipFile(fl);
    }
    
    /**
     * Return a map of strings translations used by the dialogs code.
     * @param settings project settings.
     * @throws FileNotFoundException if file missing.
     * @throws IOException for any I/O error reading the file.
     */
    public Map<String,String> getLanguageStringsMap(RuntimeBuilderSettings settings)
            throws FileNotFoundException, IOException {
        // Loaded once per process. The settings of the first call pick msg.js for internal builds
        // and msg-customized.js otherwise, with null settings counting as not internal; later
        // calls ignore settings completely.
        if (cachedLanguageStrings == null) {
            String dojoDir = "www-js" + File.separatorChar;
            String dialogsFnm = dojoDir + (settings != null && settings.isInternalBuild() ? "msg.js" : "msg-customized.js");
            File fl = new File(baseDirectory, dialogsFnm);
            if (!fl.isFile()) {
                String err = "Language file missing: " + fl.getPath(); 
                ILog.SEVERE(getClass(), err);
                throw new FileNotFoundException(err);
            }
            LinkedHashMap<String,String> map = RuntimeBuilderUtilities.getLanguageStringsMap(fl);
            // Adds each usage-description key with its default text after the file's strings,
            // advancing i twice per pass; a key the file already holds is overwritten with the
            // default text.
            for (int i = 0; i < iosUsageDescriptions.length; ) {
                map.put(iosUsageDescriptions[i++], iosUsageDescriptions[i++]);
            }
            cachedLanguageStrings = map;
        }
        // Returns a shallow copy, so callers can add or remove entries without changing the shared
        // cache.
        return (Map<String,String>)cachedLanguageStrings.clone();
    }

    /**
     * Create the "js/setup.js" file.
     * @param buildDirectory directory where file is copied.
     * @param settings project settings.
     * @param errorCallback embedded error callback.
     * @throws IOException for file I/O error.
     */
    void writeSetupJs(File buildDirectory, RuntimeBuilderSettings settings, 
                      String callbacks, String errorCallback) throws IOException {
        // Maps template keys to values that are already JavaScript literals, quoted where needed,
        // because they are pasted into the output unchanged; build_version "1.2.3", for example,
        // is stored with its double quotes.
        HashMap<String,String> map = new HashMap<>();
        String str = "\"" + settings.build_version + "\"";
        map.put("version", str);
        // Build time in milliseconds, inserted as an unquoted number.
        map.put("terminstamp", Long.toString(System.currentTimeMillis()));
        // Localized app name with no locale argument; only double quotes are escaped before the
        // value is wrapped in double quotes, and backslashes are left as they are.
        str = settings.getLocalizedString(settings.app_locName, null).replace("\"","\\\"");
        str = '\"' + str + '\"';
        map.put("PG", str);
        // Single-quoted values pass through escapeJsSingleQuoted; a null setting becomes the text
        // 'null', since concatenating null prints "null".
        str = "'" + escapeJsSingleQuoted(settings.app_id) + "'";
        map.put("AI", str);
        str = "'" + escapeJsSingleQuoted(settings.login_user) + "'";
        map.put("UI", str);
        str = "'" + escapeJsSingleQuoted(settings.login_password) + "'";
        map.put("PW", str);
        // US is added only for a non-empty scheme; without it the template's US line disappears,
        // because keys missing from the map produce no output.
        str = settings.deepLink_urlscheme;
        if (str != null && !str.isEmpty()) {
            str = '\"' + str + '\"';
            map.put("US", str);
        }
        // unconditional as key is mandatory
        map.put("UO", Integer.toString(settings.deepLink_op));
        // The server connection settings become a JSON object literal stored under CO; a
        // JSONException is logged and rethrown as IOException, so callers deal with one exception
        // type.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", settings.srv_app_id);
            obj.put("descr", settings.srv_app_descr);
            obj.put("addr", settings.server_addr);
            obj.put("port", settings.server_port);
            obj.put("ssl", settings.server_secure);
            str = obj.toString(0);
        } catch (JSONException e) {
            String err = "Failed creating JSON server app settings";
            ILog.SEVERE(getClass(), err, e);
            throw new IOException(err, e);
        }
        map.put("CO", str);
        // callbacks is wrapped in single quotes without escaping, while errorCallback goes in raw,
        // so the caller must pass text that is valid JavaScript there.
        map.put("DL", "'" + callbacks + "'");
        map.put("EL", errorCallback);
        map.put("DEBUG", "false");
        Charset charset = Utilities.UTF8;
        StringBuilder builder = new StringBuilder();
        File srcFile = getFile("www-js/setup.js");
        File targetFile = new File(buildDirectory, "js" + File.separatorChar + "setup.js");
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(srcFile), charset))) {
            // Each kept line is trimmed and appended with no line separator, so setup.js comes out
            // as one line, and a template line must not rely on a line break to end it.
            for (;;) {
                String line = reader.readLine();
                if (line == null) break;
                line = line.trim();
                // Skip empty or comment
                if (line.isEmpty() || line.startsWith("/*") || line.startsWith("*")) continue;
                // Skip copy of lines bounded by "// +%%%" ... "// -%%%"
                if (line.startsWith("// +%%%")) {
                    // Reads and discards lines up to the closing "// -%%%" marker; reaching end of
                    // file first throws EOFException. Markers don't nest, so an inner "// +%%%" is
                    // simply discarded.
                    for (;;) {
                        String line2 = reader.readLine();
                        if (line2 == null) {
                            String err = "File " + srcFile.getPath() + ": EOF: expected '// -%%%' to be found";
                            ILog.SEVERE(getClass(), err);
                            throw new EOFException(err);
                        }
                        line2 = line2.trim();
                        if (line2.startsWith("// -%%%")) break;
                    }
                    continue;
                }
                // Skip other lines that begin with //
                if (line.startsWith("//")) continue;
                // Lines without the "// $$$%" marker are copied as they are. Placeholder lines
                // have the form "key: default, // $$$%key%".
                int i = line.indexOf("// $$$%");
                if (i < 0) {
                    builder.append(line);
                    continue;
                }
                String err = null;
                // Example: for "version: 0, // $$$%version%" the key runs from after the
                // seven-character marker to before the final "%", giving "version". The line
                // starts with "version:", and the part before the marker, trimmed, is "version:
                // 0,", which ends with a comma. The output is therefore version:"1.2.3", with the
                // template's default value replaced.
                if (!line.endsWith("%")) {
                    err = "found beginning '// $$$%' but not ending '%'";
                } else {
                    String key = line.substring(i + 7, line.length() - 1);
                    // The key named in the marker must match the key that starts the line; a
                    // mismatch raises IOException instead of substituting into the wrong property.
                    if (!line.startsWith(key + ":")) {    // line must begin with the key declaration
                        err = "didn't find '" + key + ":' declaration";
                    } else {
                        // Preserve comma after.
                        String suffix = "";
                        line = line.substring(0, i).trim();
                        if (line.endsWith(",")) suffix = ",";
                        // Copy line.
                        str = map.get(key);
                        // A key missing from the map drops the whole line, including its comma.
                        if (str != null) builder.append(key).append(':').append(str).append(suffix);
                    }
                }
                if (err != null) {
                    err = "File " + srcFile.getPath() + ": " + err + ", line = " + line;
                    ILog.SEVERE(getClass(), err);
                    throw new IOException(err);
                }
            }
        }
        // Writes the collected text as UTF-8 to js/setup.js; the js directory must already exist
        // in the build directory, or Files.write throws.
        Files.write(targetFile.toPath(), builder.toString().getBytes(charset));
    }

    /**
     * Doubles backslashes before escaping quotes. The reverse order would double the backslash
     * added for each quote, turning a'b into a\\'b instead of a\'b. Null input gives null.
     */
    private static String escapeJsSingleQuoted(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Write the msg.js file to the buildDirectory.
     * @param buildDirectory root directory of the built APP.
     * @param textFile loaded text table.
     * @param dojoLanguageCode for Dojo framework, may be null.
     * @return JavaScript array of the Dojo locales.
     */
    String writeMessagesJs(File buildDirectory, List<LanguageTexts> textFile, StringBuilder dojoLanguageCode) throws IOException {
        // Appends the Dojo code of the primary language to dojoLanguageCode and returns a
        // JavaScript array text of the language codes that have a Dojo locale. The file takes the
        // form window.izRun.M={key:'text',...,a:{'fr':{key:'text',...}}}; and each key is written
        // as an unquoted property name.
        String addonLocales = "";
        File targetFile = new File(buildDirectory, "js" + File.separatorChar + "msg.js");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(targetFile), Utilities.UTF8))) {
            // 1) Write primary languages
            LanguageTexts primary = textFile.get(0);
            // The first list entry is the primary language, and its key set drives every addon
            // table; the list must not be empty. A null code falls back to "en".
            String lang = primary.languageCode;
            if (lang == null) lang = "en";
            String code;
            // Dojo "en" is widened to "en-us", and an unsupported primary language also gives
            // "en-us" but is left out of the returned list. The list keeps the original code, so a
            // primary "fr-FR" appends "fr" here while the list gets 'fr-FR'.
            code = getDojoLanguageCode(lang);
            if (code != null) {
                dojoLanguageCode.append(code.equals("en") ? "en-us": code);
                addonLocales = "'" + lang + "'";
            } else {
                dojoLanguageCode.append("en-us");
            }
            boolean subsequent = false;
            writer.write("window.izRun.M={");
            // Key order follows the HashMap in LanguageTexts and so has no fixed order; subsequent
            // places a comma before every entry but the first.
            for (Iterator<Map.Entry<String,String>> itr = primary.texts.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry<String,String> entry = itr.next();
                if (subsequent) writer.write(',');
                else subsequent = true;
                writer.write(entry.getKey());
                writer.write(':');
                // Backslashes are doubled before single quotes are escaped, for the same reason as
                // in escapeJsSingleQuoted.
                String value = entry.getValue().replace("\\","\\\\").replace("'","\\'");
                writer.write("'" + value + "'");
            }
            // 2) Write addon languages
            writer.write(",a:{");
            // Each further language becomes a property of the "a" object. Its code joins the
            // returned list only when a Dojo locale matches; if the primary had none, addonLocales
            // is still empty and the first match is added without a leading comma. Primary "en"
            // with addons "fr" and "xx" returns ['en','fr'], while all three tables are written.
            for (int i = 1, size = textFile.size(); i < size; ++i) {
                lang = textFile.get(i).languageCode;
                code = getDojoLanguageCode(lang);
                if (code != null) {
                    if (!addonLocales.isEmpty()) addonLocales += ',';
                    addonLocales += "'" + lang + "'";
                }
                // A comma separates addon objects but is not written before the first, which has i
                // == 1.
                if (i > 1) writer.write(',');
                LanguageTexts texts = textFile.get(i);
                // Write locale code. i.e. 'fr':
                subsequent = false;
                writer.write("'" + lang + "':{");
                // Iterates the primary keys, not the addon's own, so every addon table has the
                // same keys. Missing translations fall back to the primary text, and keys present
                // only in the addon are dropped.
                for (Iterator<Map.Entry<String,String>> itr = primary.texts.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry<String,String> entry = itr.next();
                    if (subsequent) writer.write(',');
                    else subsequent = true;
                    String key = entry.getKey();
                    writer.write(key);
                    writer.write(':');
                    String v = texts.texts.get(key);
                    if (v == null) v = entry.getValue();
                    v = v.replace("\\","\\\\").replace("'","\\'");
                    writer.write("'" + v + "'");
                }
                writer.write('}');
            }
            // Closes the "a" object and then the M object; with only a primary language the file
            // ends in ",a:{}}};".
            writer.write("}};");
        }
        return '[' + addonLocales + ']';
    }

    /**
     * Create the "config.xml" file.
     * @param buildDirectory build directory.
     * @param settings project setting.
     * @param isAndroid true to configure the Android platform.
     * @param isIOS true to configure the iOS platform.
     * @throws Exception for general file I/O error or DOM error.
     */
    void updateConfigXml(File buildDirectory, RuntimeBuilderSettings settings, boolean isAndroid, boolean isIOS) throws Exception {
        // Rebuilds config.xml in place. The loaded document and its root go into the fields that
        // the private helpers (appendElement, createElement, addPlugin, addPreferences and the
        // rest) require, so this method must run before any of them. All root children are
        // removed, so the old file contributes only root attributes that are not overwritten here,
        // such as namespace declarations.
        File configXmlFile = new File(buildDirectory, "config.xml");
        ILog.INFO(getClass(), "Processing configuration file: " + configXmlFile);
        // Load document
        configDocument = XMLUtilities.loadXMLDocument(configXmlFile);
        // Clear old config
        rootElement = configDocument.getDocumentElement();
        if (rootElement == null) {
            throw new Exception("Main 'widget' not found");
        }
        // Attributes written below use the android: prefix, for example android:name on meta-data,
        // so the namespace is declared whenever it is missing.
        if (rootElement.getAttribute("xmlns:android").isEmpty()) {
            // scheme missing
            rootElement.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
        }
        // Remove previous entries
        for (Node child = rootElement.getFirstChild(); child != null;
             child = rootElement.getFirstChild()) {
            // getFirstChild is read again after each removal because the child list shrinks; text
            // nodes and comments are removed along with elements.
            rootElement.removeChild(child);
        }
        /* HEADER *****************************************************************************************************/
        Element parent = rootElement; 
        // Attributes:
        String str;
        // A platform-specific id wins when set; null falls back to app_id. When both flags are
        // true, the Android id is used for the whole file.
        if (isAndroid) {
            str = settings.app_id_android;
        } else if (isIOS) {
            str = settings.app_id_ios;
        } else {
            str = null;
        }
        if (str == null) str = settings.app_id;
        String appID = str;
        parent.setAttribute("id", appID);
        String appVersion = settings.build_version;
        parent.setAttribute("version", appVersion);
        // defaultLocale is stored in a field and chooses the language of the localized description
        // and author here, and of the iOS usage texts further down.
        defaultLocale = settings.default_locale;
        parent.setAttribute("defaultlocale", defaultLocale);
        appLocalizedName = settings.getLocalizedString(settings.app_locName, defaultLocale);
        // Elements:
        appendElement(parent, "name", settings.app_name);
        appendElement(parent, "description", settings.getLocalizedString(settings.app_descr, defaultLocale));
        // With an even argument list appendElement only sets attributes, so the localized author
        // name is appended as a separate text child.
        appendElement(parent, "author", "email", settings.author_email, "href", settings.author_href
                ).appendChild(configDocument.createTextNode(
                        settings.getLocalizedString(settings.author_name, defaultLocale)));
        /* BUILD-TARGET **********************************************************************************************/
        boolean coreBuiltinSet = false;
        if (isAndroid) {
            // Android package name
            parent.setAttribute("android-packageName", appID);
            // Version code computed from the X.Y.Z version
            int a = 0, b = 0, c = 0;
            // StringTokenizer skips empty tokens, so "1..2" has two tokens and is rejected just
            // like "1.2".
            StringTokenizer tokenizer = new StringTokenizer(appVersion, ".");
            if (tokenizer.countTokens() != 3) {
                throw new Exception("Application version is not in X.Y.Z form: " + appVersion);
            }
            str = "";
            // errorPart and str track the step in progress, so the message names the failing part;
            // "2.x.0" reports the minor version 'Y' with token 'x'.
            String errorPart = "major version number 'X'";
            try {
                str = tokenizer.nextToken();
                a = Integer.parseInt(str);
                if (a <= 0 || a > 99) {
                    throw new NumberFormatException("out of range (1-99): " + a);
                }

                errorPart = "minor version 'Y'";
                str = tokenizer.nextToken();
                b = Integer.parseInt(str);
                if (b < 0 || b > 99) {
                    throw new NumberFormatException("out of range (0-99): " + b);
                }

                errorPart = "patch version 'Z'";
                str = tokenizer.nextToken();
                c = Integer.parseInt(str);
                if (c < 0 || c > 99) {
                    throw new NumberFormatException("out of range (0-99): " + c);
                }
                // Each part gets two decimal digits: "2.5.13" gives 2*10000 + 5*100 + 13 = 20513.
                // The 0–99 checks keep the parts from overlapping, and since X starts at 1 the
                // code is at least 10000.
                parent.setAttribute("android-versionCode", Integer.toString(a * 10000 + b * 100 + c));
            } catch (NumberFormatException e) {
                throw new Exception("Failed parsing Android version '" + appVersion + "', " + errorPart +
                                    " (token='" + str + "'): " + e.getMessage());
            }
            // Engines and plugins.
            appendElement(parent, "engine", "name", "android", "spec", "12.0.1");
            // Records that the promise plugin is already present, so the iOS branch does not add
            // it a second time when both platforms are built.
            coreBuiltinSet = true;
            // addPlugin always appends to rootElement, so plugins appear in the file in call
            // order. Every call here passes an empty array, and variables are attached afterwards
            // with addVariable on the returned element.
            addPlugin("es6-promise-plugin", "4.2.2", 
                      new String[0]); // push to bottom of list
            // Target types 1 and 2 are the values that produce release signing in
            // createSource_Build_JSON, so proguard is added only for builds that include a
            // release.
            if (settings.build_target_types == 1 ||
                settings.build_target_types == 2) {
                addPlugin("cordova-plugin-proguard", "2.2.0", 
                        /* plugin specific variables: */
                        new String[0]);
            }
        }
        if (isIOS) {
            // iOS bundle identifier
            parent.setAttribute("ios-CFBundleIdentifier", appID);
            // Engines and plugins.
            appendElement(parent, "engine", "name", "ios", "spec", "7.0.1");
            // Only matters when iOS is built without Android; otherwise the flag set above
            // prevents a duplicate plugin element.
            if (!coreBuiltinSet) { // set only once
                addPlugin("es6-promise-plugin", "4.2.2", 
                          new String[0]); // push to bottom of list
            }
        }
        appendElement(parent, "hook", "type", "after_prepare", "src", "./scripts/compress.js");
        // Limit to phone content mode
        addWidgetPreference("PreferredContentMode", "mobile");
        // The AndroidPersistentFileLocation line makes sure files are not written to external memory
        if (isAndroid) {
            // set minimum android version
            addPreferences(parent, "AndroidPersistentFileLocation", "Internal",
                                   "AndroidXEnabled", "true",
                                   "android-minSdkVersion", "22",     // Android 5.1
                                   "android-targetSdkVersion", "33"); // Android 13
            // Android only; the firebasex plugin it belongs with is added further down, under the
            // same setting.
            if (settings.plugin_firebase) {
                Element cfElement = appendElement(parent, "config-file", "target", "config.xml", "parent", "/*");
                addPreference(cfElement, "GradlePluginGoogleServicesEnabled", "true");
            }
        }
        /* PLUGINS and ENGINES *****************************************************************************************/
        addPlugin("cordova-plugin-clear-data", "1.0.0", 
                /* plugin specific variables: */
                new String[0]);
        if (isIOS) {
            addPlugin("cordova-plugin-splashscreen", "6.0.2", 
                    /* plugin specific variables: */
                    new String[0]);
        }
        addPlugin("cordova-plugin-battery-status", "2.0.3", 
                /* plugin specific variables: */
                new String[0]);
        addPlugin("cordova-plugin-network-information", "3.0.0", 
                /* plugin specific variables: */
                new String[0]);
        addPlugin("cordova-plugin-statusbar", "4.0.0", 
                /* plugin specific variables: */
                new String[0]);
        if (settings.plugin_vibration) {
            addPlugin("cordova-plugin-vibration", "3.1.1", 
                    /* plugin specific variables: */
                    new String[0]);
        }
        addPlugin("cordova-plugin-file", "8.0.1", 
                /* plugin specific variables: */
                new String[0]);
        // The camera plugin is also pulled in when only barcode scanning is enabled.
        if (settings.plugin_camera || settings.plugin_barcode_scanner) {
            addPlugin("cordova-plugin-camera", "7.0.0", 
                    /* plugin specific variables: */
                    new String[0]);
        }
        // Device info plugin; its feature only for Android and iOS
        addPlugin("cordova-plugin-device", "2.1.0", 
                /* plugin specific variables: */
                new String[0]);
        // The Device feature element is written only for Android or iOS, with one param for each
        // of those platforms being built.
        if (isAndroid || isIOS) {
            Element feature = appendElement(parent, "feature", "name", "Device");
            if (isAndroid) {
                appendElement(feature, "param", "name", "android-package", "value", "org.apache.cordova.device.Device");
            }
            if (isIOS) {
                appendElement(feature, "param", "name", "ios-package", "value", "CDVDevice");
            }
        }
        addPlugin("cordova-plugin-dialogs", "2.0.2", 
                /* plugin specific variables: */
                new String[0]);
        if (settings.plugin_geolocation) {
            addPlugin("cordova-plugin-geolocation", "5.0.0", 
                    /* plugin specific variables: */
                    new String[0]);
        }
        addPlugin("cordova-plugin-inappbrowser", "6.0.0", 
                /* plugin specific variables: */
                new String[0]);
        if (isIOS) {
            addPlugin("cordova-plugin-add-swift-support", "2.0.2", 
                    /* plugin specific variables: */
                    new String[0]);
            addPlugin("cordova-plugin-ionic-webview", "5.0.1", 
                    /* plugin specific variables: */
                    new String[0]);
        }
        addWidgetPreference("InspectableWebview", "true"); // iOS developer mode
        if (settings.plugin_media) {
            // addPlugin returns the plugin element, so variables can be attached to it as
            // children.
            Element media = addPlugin("cordova-plugin-media", "7.0.0", 
                    /* plugin specific variables: */
                    new String[0]);
            addVariable(media, "KEEP_AVAUDIOSESSION_ALWAYS_ACTIVE", "YES");
            if (settings.plugin_media_capture) {
                addPlugin("cordova-plugin-media-capture", "5.0.0", 
                        /* plugin specific variables: */
                        new String[0]);
            }
        }
        // allows orientation lock via screen.orientation.lock()
        addPlugin("cordova-plugin-screen-orientation", "3.0.4", 
                /* plugin specific variables: */
                new String[0]);
        String urlscheme = settings.deepLink_urlscheme;
        // The plugin needs deepLink_op >= 0 and a non-empty scheme, while the matching
        // allow-intent further down needs only the scheme.
        if (settings.deepLink_op >= 0 && urlscheme != null && !urlscheme.isEmpty()) {
            addVariable(
                addPlugin("cordova-plugin-customurlscheme", "5.0.2", 
                    /* plugin specific variables: */
                    new String[0]),
                "URL_SCHEME", urlscheme);
        }
        // These optional native plugins are considered only when Android or iOS is built, whatever
        // their settings say.
        if (isAndroid || isIOS) {
            if (settings.plugin_native_settings) {
                addPlugin("cordova-open-native-settings", "1.5.5", 
                          new String[0]);
            }
            if (settings.plugin_fingerprint) {
                Element fp = addPlugin("cordova-plugin-fingerprint-aio", "5.0.1", 
                          new String[0]);
                if (isIOS) {
                    addVariable(fp, "FACEID_USAGE_DESCRIPTION", "For Face ID authentication");
                }                    
            }
            if (settings.plugin_barcode_scanner) {
                Element bs = addPlugin("phonegap-plugin-barcodescanner-gradle7", "8.1.2", 
                          new String[0]);
                if (isAndroid) {
                    addVariable(bs, "ANDROID_SUPPORT_V4_VERSION", "24.1.0");
                }
            } 
            if (settings.plugin_wifi) {
                addPlugin("wifiwizard2", "3.1.1", 
                          new String[0]);
            }
            if (settings.plugin_flashlight) {
                addPlugin("community-cordova-plugin-flashlight", "3.3.3", 
                          new String[0]);
            }
            if (settings.plugin_firebase) {
                Element fb = addPlugin("cordova-plugin-firebasex", "16.3.0", 
                          new String[0]);
                if (settings.fb_analyticsCollection) {
                    addVariable(fb, "FIREBASE_ANALYTICS_COLLECTION_ENABLED", "true");
                }
                if (settings.fb_performanceCollection) {
                    addVariable(fb, "FIREBASE_PERFORMANCE_COLLECTION_ENABLED", "true");
                }
                if (settings.fb_crashlyticsCollection) {
                    addVariable(fb, "FIREBASE_CRASHLYTICS_COLLECTION_ENABLED", "true");
                }
                if (isIOS) {
                    addVariable(fb, "IOS_ENABLE_APPLE_SIGNIN", "false");
                    addVariable(fb, "IOS_ENABLE_CRITICAL_ALERTS_ENABLED", Boolean.toString(settings.iOS_criticalAlerts));
                }
            }
        }
        /* WIDGET PREFERENCES *******************************************************************************************/
        // Intents:
        if (urlscheme != null && !urlscheme.isEmpty()) {
            // A scheme "myapp", for example, gives allow-intent href "myapp:*".
            addAllowIntents(urlscheme + ":*"); 
        }
        addAllowIntents("http:*");
        addAllowIntents("https:*");
        addAllowIntents("tel:*");     // phone
        addAllowIntents("sms:*");     // phone & ipad
        addAllowIntents("mailto:*");  // Mail client
        addAllowIntents("geo:*");     // Map
        addAllowIntents("maps:*");    // Map
        addAllowIntents("comgooglemaps:*");   // ios Map
        addAllowIntents( "facetime:*" );
        addAllowIntents( "fb:*" );
        addAllowIntents( "whatsapp:*" );
        addAllowIntents( "twitter:*" );
        addAllowIntents( "pinterest:*" );
        addAllowIntents( "instagram:*" );
        addAllowIntents( "vnd.youtube:*" );
        addAllowIntents( "yelp:*" );
        addAllowIntents( "linkedin:*" );
        addAllowIntents( "snapchat:*" );
        addAllowIntents( "tumblr:*" );
        // Access
        addAccessOrigins("*");
        addAccessOrigins("cdvfile://*");
        // These origins carry launch-external="yes" from addExternalAccessOrigins, unlike the
        // plain access origins just above.
        addExternalAccessOrigins("https://tel:*");
        addExternalAccessOrigins("https://sms:*");
        addExternalAccessOrigins("https://mailto:*");
        addExternalAccessOrigins("https://geo:*");
        addExternalAccessOrigins("https://facetime:*");
        addExternalAccessOrigins("https://maps:*");
        addExternalAccessOrigins("https://comgooglemaps:*");
        // Preferences that apply to all platforms
        addWidgetPreferences(
                "SplashScreen", "none",
                "AutoHideSplashScreen", "true",
                "ShowSplashScreenSpinner", "false", // plugin cordova-plugin-splashscreen
                "FadeSplashScreen", "false", // plugin cordova-plugin-splashscreen
                "FadeSplashScreenDuration", "0", // plugin cordova-plugin-splashscreen
                "SplashScreenDelay", "0", // plugin cordova-plugin-splashscreen
                "SplashMaintainAspectRatio", "true", // plugin cordova-plugin-splashscreen
                "SplashShowOnlyFirstTime", "true", // plugin cordova-plugin-splashscreen
                "SplashScreenBackgroundColor", "#000000", // plugin cordova-plugin-splashscreen
                "cdv_splashscreen_background", "#000000", // plugin cordova-plugin-splashscreen
                "AndroidWindowSplashScreenAnimationDuration", "0", // plugin cordova-plugin-splashscreen
                "AndroidWindowSplashScreenBackground", "#000000", // plugin cordova-plugin-splashscreen
                "AndroidWindowSplashScreenAnimatedIcon", "icons/android/nodot.png", // plugin cordova-plugin-splashscreen
                "AndroidWindowSplashScreenIconBackgroundColor", "#000000", // plugin cordova-plugin-splashscreen
                "DisallowOverscroll", "true",
                "KeyboardDisplayRequiresUserAction", "false", // for iOS; allows keyboard display without user click
                "SuppressesLongPressGesture", "true", // for iOS; disables the magnifier
                "Suppresses3DTouchGesture", "true", // for iOS; disables Peek&Pop
                "CameraUsesGeolocation", "true" // geolocation for camera API
                );
        // Platform-specific preferences: Android:
        Element platform = null;
        // The Android platform block holds the content source, manifest edits and icons. In the
        // icon loop the three RuntimeBuilderSettings arrays are indexed in parallel, so the two
        // adaptive arrays need at least as many entries as ICONS_ANDROID_STANDARD.
        if (isAndroid) {
            platform = appendElement(parent, "platform", "name", "android");
            appendElement(platform, "content", "src", "http://localhost/index.html");
            appendElement(platform, "allow-intent", "href", "market:*");
            addPreference(platform, "android-manifest/application/activity/@android:windowSoftInputMode", "adjustPan");
            Element e1 = appendElement(platform, "config-file", "target", "AndroidManifest.xml", "parent", "./application", "mode", "replace");
            appendElement(e1, "meta-data", "android:name", "android.max_aspect", "android:value", "5.0");
            e1 = appendElement(platform, "edit-config", "file", "app/src/main/AndroidManifest.xml", 
                    "mode", "merge", "target", "/manifest/application");
            // Allows HTTP communication
            appendElement(e1, "application", "android:usesCleartextTraffic", "true");
            // Default icon
            String ICONDIR = "icons/android/";
            String adaptiveIconPath = ICONDIR + "adaptive";
            // Adaptive icons are used only if icons/android/adaptive exists in the build
            // directory. A bgcolor.xml there switches the background from per-size images to
            // @color/background, copied into colors.xml by the resource-file element.
            boolean useAdaptiveIcons = new File(buildDirectory, adaptiveIconPath).isDirectory();
            boolean isBackgroundColor = new File(new File(buildDirectory, adaptiveIconPath), "bgcolor.xml").isFile();
            platform.appendChild(createElement("icon", "src", ICONDIR + "96.png"));
            if (isBackgroundColor) appendElement(platform, "resource-file", "src", adaptiveIconPath + "/bgcolor.xml", "target", "/app/src/main/res/values/colors.xml");
            for (int i = 0; i < RuntimeBuilderSettings.ICONS_ANDROID_STANDARD.length; ++i) {
                Element eIcon = appendElement(platform, "icon", "src", 
                                             ICONDIR + RuntimeBuilderSettings.ICONS_ANDROID_STANDARD[i], "density", 
                                             RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_DENSITY[i]);
                if (useAdaptiveIcons) {
                    // For a size entry S the foreground becomes adaptive/fS.png, and the
                    // background becomes adaptive/bS.png unless bgcolor.xml provides the color.
                    String adaptiveIconSrc = RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_SIZE[i] + ".png";
                    eIcon.setAttribute("foreground", adaptiveIconPath + "/f" + adaptiveIconSrc);
                    if (isBackgroundColor) eIcon.setAttribute("background", "@color/background"); else eIcon.setAttribute("background", adaptiveIconPath + "/b" + adaptiveIconSrc);
                }
            }
        }
        // Platform-specific preferences: iOS:
        if (isIOS) {
            // iOS content is served from scheme "iz", host "iza", matching the iosScheme and
            // Hostname preferences added just below.
            platform = appendElement(parent, "platform", "name", "ios");
            appendElement(platform, "allow-navigation", "href", "iz://iza/*");
            appendElement(platform, "content", "src", "iz://iza/index.html");
            // These preferences go to the root element, not to the ios platform element, because
            // addWidgetPreferences always targets rootElement.
            addWidgetPreferences(
                // iOS Ionic WebView:
                "iosScheme", "iz", 
                "Hostname", "iza",
                "WKSuspendInBackground", "false", // keep running in background
                "AudioCanMix", "true",
                "CordovaWebViewEngine", "CDVWKWebViewEngine");
            Element f = appendElement(appendElement(platform, "feature", "name", "CDVWKWebViewEngine"
                                          ), "param", "name", "ios-package", "value", "CDVWKWebViewEngine");
            addPreference(platform, "iosPersistentFileLocation", "Library");
            appendElement(platform, "allow-intent", "href", "itms:*");
            appendElement(platform, "allow-intent", "href", "itms-apps:*");
            f = appendElement(appendElement(platform, "feature", "name", "StatusBar"
                    ), "param", "name", "ios-package", "value", "CDVStatusBar");
            f.setAttribute("onload", "true");
            // appendElement with only a tag name creates an empty element of that name, here
            // "true" or "false", which becomes the plist boolean value.
            appendElement(appendElement(platform, "config-file", "platform", "ios", "target", "*-Info.plist", "parent", "UIStatusBarHidden"), "true");
            appendElement(appendElement(platform, "config-file", "platform", "ios", "target", "*-Info.plist", "parent", "UIViewControllerBasedStatusBarAppearance"), "false");
            // Swift and deployment target settings
            addPreferences(platform, "SwiftVersion", "5.9", "UseSwiftLanguageVersion", "5.9",
                          "deployment-target", "12.0");
            // Writes four preference elements, one for each attribute name and build type, each
            // carrying its buildType and quote="none".
            for (String attribute : new String[] {"IPHONEOS_DEPLOYMENT_TARGET", "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET"}) {
                for (String buildType: new String[] {"debug", "release"}) {
                    f = addPreference(platform, attribute, "12.0");
                    f.setAttribute("buildType", buildType);
                    f.setAttribute("quote", "none");
                }
            }
            addPreferences(platform, "AllowBackForwardNavigationGestures", "false");
            addPreferences(platform, "Allow3DTouchLinkPreview", "false");
            addPreferences(platform, "Orientation", "all");
            addPreferences(platform, "KeychainAccessibility", "WhenUnlocked");
            // Configure settings to not use Bitcode
            f = addPreference(platform, "ios-XCBuildConfiguration-ENABLE_BITCODE", "NO");
            f.setAttribute("quote", "none");
            addPreferences(platform, "BackupWebStorage", "none");
            addPreferences(platform, "AllowInlineMediaPlayback", "true");
            // Allow non-HTTPS to be loaded
            f = appendElement(appendElement(platform, "config-file", "platform", "ios", "target", "*-Info.plist", "parent", "NSAppTransportSecurity"), "dict");
            // appendElement gets no text argument here, so the key text is added as a separate
            // child and the value is an empty "true" element.
            appendElement(f, "key").appendChild(configDocument.createTextNode( "NSAllowsArbitraryLoads"));
            appendElement(f, "true");
            TextTable tt = settings.getTextTable();
            // The text for each usage key is chosen in this order: the project text table entry,
            // rendered for defaultLocale, when non-empty; then the cached language strings, if
            // getLanguageStringsMap ran earlier; then the default from iosUsageDescriptions.
            for (int i = 0; i < iosUsageDescriptions.length; ) {
                String key = iosUsageDescriptions[i++];
                String defaultText = iosUsageDescriptions[i++];
                String text = null;
                if (tt != null) {
                    KStringProp kp = tt.getKStringProp(key);
                    if (kp != null) {
                        KString kStr = kp.getKString();
                        if (kStr != null) {
                            str = kStr.getPLAINString(tt, defaultLocale);
                            if (!str.isEmpty()) text = str;
                        }
                    }
                }
                if (text == null) {
                    if (cachedLanguageStrings != null) text = cachedLanguageStrings.get(key);
                    if (text == null) text = defaultText;
                }
                f = appendElement(appendElement(
                            platform, "config-file", "platform", "ios", "target", "*-Info.plist", "parent", key),
                        "string");
                f.appendChild(configDocument.createTextNode(text));
            }
            // Application icons.
            for (String icon : RuntimeBuilderSettings.ICONS_IOS) {
                // The part of the file name before the first dot gives both width and height, so a
                // name such as 60.png yields 60; a name without a dot makes substring throw.
                str = icon.substring(0, icon.indexOf('.'));
                appendElement(platform, "icon", "src", "icons/ios/" + icon, "width", str, "height", str);
            }
        }
        /* WRITE NEW XML ***********************************************************************************************/
        XMLUtilities.saveXMLDocument(configDocument, new File(buildDirectory, "config.xml"));
    }

    /**
     * Append a new Element to a parent Element. 
     * @param parentElement parent element.
     * @param tagName name of element.
     * @param args 1) may be child character data, in case of one args[] array entry,
     *             2) may contain attribute name/value in case of multiple array entries.
     * @return the new Element.
     * @throws InternalError if {@link #configDocument} or parent=null.
     */
    private Element appendElement(Element parentElement, String tagName, String... args) {
        // Builds the element through createElement and appends it; a null parent fails at once
        // with InternalError instead of inside the DOM.
        if (parentElement == null) {
            throw new InternalError("parent is null");
        }
        Element element = createElement(tagName, args);
        parentElement.appendChild(element);
        return element;
    }

    /**
     * Create a new Element. 
     * @param tagName name of element.
     * @param args 1) may be child character data, in case of one args[] array entry,
     *             2) may contain attribute name/value in case of multiple array entries.
     * @return the new Element.
     * @throws InternalError if {@link #configDocument}=null.
     */
    private Element createElement(String tagName, String... args) {
        if (configDocument == null) {
            throw new InternalError("document is null");
        }
        Element element = configDocument.createElement(tagName);
        // The argument count picks the form. One argument becomes a text child; zero or an even
        // count sets name/value attribute pairs in order. An odd count above one throws
        // ArrayIndexOutOfBoundsException when it reaches the last name.
        if (args.length == 1) {
            element.appendChild(configDocument.createTextNode(args[0]));
        } else {
            for (int i = 0; i < args.length; ) {
                element.setAttribute(args[i++], args[i++]);
            }
        }
        return element;
    }

    /**
     * Add a new 'plugin' element to the root element.
     * @param name the Ionic or Cordova plugin name.
     * @param spec plugin spec, or branch:version.
     * @param variablesNameValue plugin variables, if any.
     * @return the new Element.
     */
    private Element addPlugin(String name, String spec, String... variablesNameValue) {
        Element plugin;
        // A spec starting with "github:" is merged into the name as spec/name with no spec
        // attribute, so "github:owner" and "plug" give name "github:owner/plug"; any other spec
        // becomes its own attribute.
        if (spec.startsWith("github:")) {
            plugin = appendElement(rootElement, "plugin", "name", spec + '/' + name);
        } else {
            plugin = appendElement(rootElement, "plugin", "name", name, "spec", spec);
        }
        // Variables come as name/value pairs taken two at a time, so the array length must be
        // even.
        for (int i = 0; i < variablesNameValue.length; ) {
            addVariable(plugin, variablesNameValue[i++], variablesNameValue[i++]);
        }
        return plugin;
    }

    /**
     * Add a new 'preference' of a widget to the root element.
     * @param name name of preference
     * @param value value of preference
     */
    private void addWidgetPreference(String name, String value) {
        addPreferences(rootElement, name, value);
    }

    /**
     * Add new 'preference's of a widget to the root element.
     * @param varArgsNameValue name/value pair(s)
     */
    private void addWidgetPreferences(String... varArgsNameValue) {
        addPreferences(rootElement, varArgsNameValue);
    }

    /**
     * Add new 'preference' of a parent element.
     * @param parent parent element
     * @param name name of preference
     * @param value value of preference
     */
    private Element addPreference(Element parent, String name, String value) {
        // Returns the new preference element, so callers can add attributes such as buildType or
        // quote.
        return appendElement(parent, "preference", "name", name, "value", value);
    }

    /**
     * Add new 'preference's of a parent element.
     * @param parent parent element
     * @param varArgsNameValue name/value pair(s)
     * @return parent node for command chaining
     */
    private Element addPreferences(Element parent, String... varArgsNameValue) {
        // Consumes name/value pairs two at a time and returns the parent, not the last preference
        // created.
        for (int i = 0, m = varArgsNameValue.length; i < m; ) {
            appendElement(parent, "preference", "name", varArgsNameValue[i++], "value", varArgsNameValue[i++]);
        }
        return parent;
    }

    /**
     * Add new 'variable' to a parent element.
     * @param plugin parent element
     * @param name name of variable
     * @param value value of variable
     * @return reference to parent element for call chaining
     */
    private Element addVariable(Element plugin, String name, String value) {
        // Returns the plugin rather than the variable, so one call can be nested inside another,
        // as the customurlscheme call does.
        appendElement(plugin, "variable", "name", name, "value", value);
        return plugin;
    }

    /**
     * Add new 'allow-intent' href elements.
     * @param hrefs one or several HREF values
     */
    private void addAllowIntents(String... hrefs) {
        for (String href : hrefs) {
            appendElement(rootElement, "allow-intent", "href", href);
        }
    }

    /**
     * Add new 'access' origin elements.
     * @param hrefs one or several origin values
     */
    private void addAccessOrigins(String... hrefs) {
        for (String href : hrefs) {
            appendElement(rootElement, "access", "origin", href);
        }
    }

    /**
     * Add new 'access' origin elements launched externally.
     * @param hrefs one or several origin values
     */
    private void addExternalAccessOrigins(String... hrefs) {
        // Each href becomes its own access element on the root with launch-external="yes"; an
        // empty argument list adds nothing.
        for (String href : hrefs) {
            appendElement(rootElement, "access", "origin", href, "launch-external", "yes");
        }
    }

    /**
     * Write the language strings of all languages to the texts-utf8.txt file.
     * @param buildDirectory directory where to write it too.
     * @param settings      project settings
     * @return list of entries
     * @throws IOException when output can't be written to file system.
     */
    public List<LanguageTexts> writeTextFile(File buildDirectory, RuntimeBuilderSettings settings) throws IOException {
        // Writes texts-utf8.txt and returns the same texts as LanguageTexts, primary first and
        // then each derived table. Only internal builds may lack a primary table, and then the
        // list starts with a derived table or is empty. The file holds a ":code" header per
        // language, followed by one "key<TAB>text" line per entry, which loadTextFile reads back.
        TextTable primary = settings.getTextTable();
        if (!settings.isInternalBuild() && primary == null) {
            throw new IOException("Text table not defined");
        }
        ArrayList<LanguageTexts> texts = new ArrayList<>();
        File fl = new File(buildDirectory, "texts-utf8.txt");
        try (BufferedWriter bw =
                     new BufferedWriter(
                         new OutputStreamWriter(new FileOutputStream(fl), Utilities.UTF8))) {
            LanguageTexts entry;
            if (primary != null) {
                entry = writeLanguageTable(bw, primary);
                texts.add(entry);
            }
            for (TextTable tt : settings.getDerivedTextTables()) {
                entry = writeLanguageTable(bw, tt);
                texts.add(entry);
            }
        }
        return texts;
    }

    /**
     * Write one single language text table to the output stream.
     * @param encoded target stream.
     * @param tt text table to write.
     */
    private LanguageTexts writeLanguageTable(
    BufferedWriter encoded,
    TextTable tt) throws IOException {
        // A table without a language code aborts with IOException; tables written before it remain
        // in the file.
        String locale = tt.getLanguageCode();
        if (locale == null)
            throw new IOException("No language code in text table " + tt.getReferencePropName());
        // The entry stores the code with dashes, while the header keeps the code as the table
        // returns it; loadTextFile applies the same normalisation on reading.
        LanguageTexts entries = new LanguageTexts(locale);
        encoded.write(':' + locale);
        encoded.newLine();
        List<KStringProp> props = tt.getProps(KStringProp.class);
        for (KStringProp prop : props) {
            String key = prop.getPropName();
            KString value = prop.getKString();
            // Only plain texts without tags are accepted; an HTML or tagged entry aborts with
            // IOException naming the table and the key.
            if (value.isHTML())
                throw new IOException("Text table " + tt.getReferencePropName() +
                                      " contains a HTML text entry: " + key + " = " + value.getRawHTMLString());
            if (value.getTags().length > 0)
                throw new IOException("Text table " + tt.getReferencePropName() +
                                      " contains tags in entry: " + key + " = " + value.getRawString());
            // The raw plain text is written as it is. Reading splits at the first tab, so a tab
            // inside the text survives a round trip while the key itself must not contain one.
            String plain = value.getRawPLAINString();
            encoded.write(key);
            encoded.write('\t');
            encoded.write(plain);
            encoded.newLine();
            entries.texts.put(key, plain);
        }
        return entries;
    }

    /**
     * Loads the language texts from texts-utf8.txt
     * @param buildDirectory directory where the texts file is located
     * @return list of texts per language.
     */
    public static List<LanguageTexts> loadTextFile(File buildDirectory) throws IOException {
        // Reads the format that writeTextFile produces. A ":code" line starts a new LanguageTexts,
        // and every other line must be key TAB text and belongs to the latest header. A line
        // before the first header, or any line without a tab (an empty line included), throws
        // IOException. A repeated key replaces the earlier text, and a repeated header starts a
        // second entry for the same language.
        File fl = new File(buildDirectory, "texts-utf8.txt");
        System.out.println("Loading localization text file " + fl.getPath());
        LanguageTexts currentLanguage = null;
        ArrayList<LanguageTexts> texts = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fl), Utilities.UTF8))) {
            String key;
            int tab;
            for (;;) {
                key = reader.readLine();
                if (key == null) break;
                if (key.startsWith(":")) {
                    currentLanguage = new LanguageTexts(key.substring(1));
                    texts.add(currentLanguage);
                    continue;
                }
                if (currentLanguage == null) {
                    throw new IOException("Texts not initialized in file " + fl.getAbsolutePath());
                }
                tab = key.indexOf('\t');
                if (tab < 0) {
                    throw new IOException("Invalid text entry, missing tab delimiter: " + key);
                }
                currentLanguage.texts.put(key.substring(0, tab), key.substring(tab + 1));
            }
        }
        // A file with no header line produces an empty list and is rejected, so a successful call
        // always returns at least one language, which writeMessagesJs relies on.
        if (texts.size() == 0) {
            throw new IOException("Text file " + fl.getPath() + " did not contain any entries!");
        }
        return texts;
    }
    
    /**
     * Texts of one language. languageCode always uses dashes, so "pt_BR" is stored as "pt-BR"; the
     * HashMap gives no fixed key order, and msg.js follows that order.
     */
    static class LanguageTexts {
        final String languageCode;
        final HashMap<String,String> texts = new HashMap<>();
        
        private LanguageTexts(String languageCode) {
            languageCode = languageCode.replace('_','-');
            this.languageCode = languageCode;
        }
    }        

    /**
     * Create the App signing JSON configuration file.
     * @param settings project settings
     * @return null on success, or else the error text.
     */
    public String createSource_Build_JSON(RuntimeBuilderSettings settings, File buildDirectory, boolean massages) {
        // Writes build.json with signing settings for each platform being built. It reports
        // problems through the return value, not exceptions: null means success, and otherwise the
        // message is returned after being logged. massages only switches the INFO log lines.
        File fl = new File(buildDirectory, "build.json");
        try {
            JSONObject obj = new JSONObject();
            // build_target_types selects the signing sets: 0 debug only, 1 release only, 2 both;
            // any other value writes platform objects with no signing entries.
            int tt = settings.build_target_types;
            boolean isDebugSigning = 
                         (tt == 0 || tt == 2);
            boolean isReleaseSigning = 
                         (tt == 1 || tt == 2);
            JSONObject signingInfo;
            // Android 
            if (settings.build_android) {
                JSONObject platform = new JSONObject();
                obj.put("android", platform);
                if (isDebugSigning) {
                    File f = new File(buildDirectory, "android-debug.p12");
                    if (massages) ILog.INFO(getClass(), 
                            "Creating Android keystore file " + f.getPath());
                    String err;
                    try {
                        // writeAndroidKeyStore creates the keystore file, and the string it
                        // returns is written as both storePassword and password. An exception ends
                        // the method with an error message before build.json is written.
                        err = settings.writeAndroidKeyStore(f, false);
                    } catch (Exception e) {
                        err = "Failed creating Android debug KeyStore file \"" +
                                f.getPath() + "\": " + e.getMessage();
                        ILog.SEVERE(getClass(), err);
                        return err;
                    }
                    signingInfo = new JSONObject();
                    platform.put("debug", signingInfo);
                    signingInfo.put("keystore", f.getName());
                    signingInfo.put("storePassword", err);
                    signingInfo.put("alias", RuntimeBuilderSettings.getAndroidDebugAlias());
                    signingInfo.put("password", err);
                    signingInfo.put("keystoreType", "");
                }
                if (isReleaseSigning) {
                    File f = new File(buildDirectory, "android-release.p12");
                    if (massages) ILog.INFO(getClass(), 
                            "Creating Android keystore file " + f.getPath());
                    String err;
                    try {
                        err = settings.writeAndroidKeyStore(f, true);
                    } catch (Exception e) {
                        err = "Failed creating Android release KeyStore file \"" +
                                f.getPath() + "\": " + e.getMessage();
                        ILog.SEVERE(getClass(), err);
                        return err;
                    }
                    signingInfo = new JSONObject();
                    platform.put("release", signingInfo);
                    signingInfo.put("keystore", f.getName());
                    signingInfo.put("storePassword", err);
                    signingInfo.put("alias", RuntimeBuilderSettings.getAndroidReleaseAlias());
                    signingInfo.put("password", err);
                    signingInfo.put("keystoreType", "");
                }
            }
            if (settings.build_ios) {
                JSONObject platform = new JSONObject();
                obj.put("ios", platform);
                // iOS entries have no keystore; they name the development team and turn on
                // automatic provisioning, with packageType development for debug and app-store for
                // release.
                if (isDebugSigning) {
                    signingInfo = new JSONObject();
                    platform.put("debug", signingInfo);
                    signingInfo.put("codeSignIdentity", "iPhone Developer");
                    signingInfo.put("developmentTeam", settings.iOS_debug_developmentTeam);
                    signingInfo.put("packageType", "development");
                    signingInfo.put("automaticProvisioning", true);
                }
                if (isReleaseSigning) {
                    signingInfo = new JSONObject();
                    platform.put("release", signingInfo);
                    signingInfo.put("codeSignIdentity", "iPhone Developer");
                    signingInfo.put("developmentTeam", settings.iOS_release_developmentTeam);
                    signingInfo.put("packageType", "app-store");
                    signingInfo.put("automaticProvisioning", true);
                }
            }
            // Writes the JSON with an indent of 2; any Throwable from building or writing it,
            // including errors from the JSON calls above, becomes the returned message.
            Files.write(fl.toPath(), obj.toString(2).getBytes(Utilities.UTF8));
        } catch (Throwable th) {
            String err = "Failed creating the 'build.json' configuration file \"" +
                    fl.getPath() + "\": " + th.getMessage();
            ILog.SEVERE(getClass(), err, th);
            return err;
        }
        return null;
    }

}
