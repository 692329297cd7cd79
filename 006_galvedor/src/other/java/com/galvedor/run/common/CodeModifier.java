/*
 * Prepares the generated files of a hybrid mobile app build from build settings. It rewrites a
 * JavaScript setup template, writes a localized message table, rebuilds a Cordova config.xml for
 * Android and/or iOS, writes and reads a tab-separated text file per language, and writes a
 * build.json signing file. Templates are found next to resources/dojo.zip on the classpath; the
 * constructor resolves that directory once into a static field that getFile and the
 * language-string loader use. writeTextFile or loadTextFile produces the LocaleTexts list that
 * writeMessagesJs consumes, with the default language first. writeConfigXml keeps the DOM document
 * and root element in instance fields that every element helper needs, and it reads the static
 * language-string cache only if getLanguageStringsMap ran earlier.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
     * Directory containing resources/dojo.zip, shared by all instances. It is set by the first
     * successful constructor and never reset, so later constructions skip the classpath lookup.
     */
    private static File resourceDir;
    /**
     * Cache filled by the first getLanguageStringsMap call. writeConfigXml falls back to it for
     * iOS usage texts only when it is already non-null.
     */
    private static LinkedHashMap<String, String> languageStrings;

    /**
     * Flat key/default pairs, so the length must stay even. Each loop over it reads two entries
     * per step, and an odd length would make the second read run past the end.
     */
    private static final String[] usageDescriptions = {
        "NSLocationAlwaysUsageDescription", "The app would like to access your location, even when the screen is off.",
        "NSLocationWhenInUseUsageDescription", "The app would like to access your location when the screen is on and the app is displayed.",
        "NSContactsUsageDescription", "The app would like to access your contacts.",
        "NSCameraUsageDescription", "The app would like to access the camera.",
        "NSPhotoLibraryUsageDescription", "The app would like to access the photo library.",
        "NSMicrophoneUsageDescription", "The app would like to access the microphone."
    };

    /**
     * Language tags that getDojoLanguageCode accepts. They are lowercase with hyphens, because the
     * lookup lowercases the input and converts underscores first.
     */
    public  static final String[] DOJO_LOCALES = {
        "ar","az","bg","bs","ca","cs","da","de","el","en","es","eu","fi","fr","he",
        "hr","hu","id","it","ja","kk","ko","mk","nb","nl","pl","pt","pt-pt","ro",
        "ru","sk","sl","sr","sv","th","tr","uk","zh","zh-tw"};

    /**
     * Set view of DOJO_LOCALES that gives constant-time membership checks and cannot be modified
     * by callers.
     */
    public static final Set<String> dojoLocales = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(DOJO_LOCALES)));
    
    /**
     * Maps a language tag to a supported Dojo locale, or returns null, trying language-region
     * first and then the language alone. For example, "pt_PT" becomes "pt-pt" and matches
     * directly. "zh-Hant-TW" is cut to "zh-hant", misses, then falls back to "zh". "en_US" misses
     * as "en-us" and returns "en", and "xx" returns null.
     */
    public static String getDojoLanguageCode(String language) {
        String tag = language.toLowerCase().replace('_', '-');
        int idx = tag.indexOf('-');
        // Keeps only the first two subtags, so a third part such as a script or variant never
        // blocks the two-part match.
        if (idx > 0) {
            int idx2 = tag.indexOf('-', idx + 1);
            if (idx2 > 0) {
                tag = tag.substring(0, idx2);
            }
        }
        // check if exists
        if (dojoLocales.contains(tag)) {
            return tag;
        }
        // The fallback needs a hyphen after at least one character, so a tag that starts with a
        // hyphen is not cut.
        if (idx > 0) {
            // cut the country part
            tag = tag.substring(0, idx);
            if (dojoLocales.contains(tag)) {
                return tag;
            }
        }
        return null;
    }
    
    /**
     * Resolves the resource directory only while the static field is still null. Any failure
     * throws before the assignment, so a later construction retries the lookup.
     */
    public CodeModifier() throws IOException {
        if (resourceDir == null) {
            URL dojoZipURL = CodeModifier.class.getClassLoader().getResource("resources/dojo.zip");
            if (dojoZipURL == null) {
                ILog.SEVERE(getClass(), "Cannot find resources URL");
                throw new FileNotFoundException("Cannot find resources URL");
            }
            dojoZipURL = resolve(dojoZipURL);
            // Going through URI decodes escaped characters such as %20 in the path, which the raw
            // URL string would keep.
            File resourceFile = new File(URI.create(dojoZipURL.toString()));
            if (!resourceFile.isFile()) {
                throw new FileNotFoundException("Failed locating \"resources/dojo.zip\" in classpath: URL(path='" +
                        dojoZipURL.getFile() + "') = " + dojoZipURL);
            }
            // The canonical form removes symbolic links and relative parts, so getFile builds
            // paths from the real directory.
            resourceDir = resourceFile.getCanonicalFile().getParentFile();
            if (resourceDir == null || !resourceDir.isDirectory()) {
                String msg = "Cannot resources URL \"" + dojoZipURL + "\" points to missing directory '" +
                    resourceDir.getPath() + "\"";
                ILog.SEVERE(getClass(), msg);
                throw new FileNotFoundException(msg);
            }
        }
    }

    /**
     * Accepts only file: URLs and returns them unchanged; a resource packed in a jar has a jar:
     * URL and is refused here. Because the method is protected, a subclass can replace this
     * mapping.
     */
    protected URL resolve(URL url) throws IOException {
        if (!"file".equals(url.getProtocol())) {
            String msg = "Cannot resources URL \"" + url + "\" is not a file directory";
            ILog.SEVERE(getClass(), msg);
            throw new FileNotFoundException(msg);
        }
        return url;
    }

    /**
     * Derives the classpath root that holds a class by cutting the URL of its .class file at the
     * package path. For example, ".../build/classes/com/x/Foo.class" for com.x.Foo yields
     * ".../build/classes". It needs a file: URL, since resolve rejects any other kind.
     */
    public File getClassPath(Class<?> cl) throws IOException {
        String resource = cl.getName().replace('.', '/');
        URL clURL = resolve(cl.getClassLoader().getResource(resource + ".class"));
        String url = clURL.getFile();
        int idx = url.indexOf(resource);
        if (idx < 0) {
            throw new FileNotFoundException("Failed locating the classpath to the class " + cl.getName());
        }
        String path = url.substring(0, idx);
        return new File(path).getCanonicalFile();
    }

    /**
     * The path is taken relative to the resource directory; whether the file exists is not checked
     * here.
     */
    public File getFile(String resourcePath) throws IOException {
        return new File(resourceDir, resourcePath);
    }

    public ZipFile getZipFile(String resourcePath) throws IOException {
        File file = getFile(resourcePath);
        return new ZipFile(file);
    }

    /**
     * Builds the shared language map once. The settings choose the source file only on that first
     * call: msg.js for internal builds, and msg-customized.js otherwise or for null settings.
     * Later calls return the cached content whatever settings they pass.
     */
    public Map<String,String> getLanguageStringsMap(RuntimeBuilderSettings settings) throws FileNotFoundException, IOException {
        if (languageStrings == null) {
            String fLanguage = "www-js" + File.separatorChar;
            fLanguage += ((settings != null && settings.isInternalBuild()) ? "msg.js" : "msg-customized.js");
            File fileLanguage = new File(resourceDir, fLanguage);
            if (!fileLanguage.isFile()) {
                String msg = "Language file missing: " + fileLanguage.getPath();
                ILog.SEVERE(getClass(), msg);
                throw new FileNotFoundException(msg);
            }
            LinkedHashMap<String,String> run_lang_tmp = RuntimeBuilderUtilities.getLanguageStringsMap(fileLanguage);
            // The usage-description defaults are put after the file's entries, so they replace any
            // same-named keys read from the file.
            for(int i=0; i < usageDescriptions.length;) {
                run_lang_tmp.put(usageDescriptions[i++], usageDescriptions[i++]);
            }
            languageStrings = run_lang_tmp;
        }
        // return a safe copy of the build map    
        return (Map<String,String>)languageStrings.clone();
    }

    /**
     * DOM document loaded by writeConfigXml. createElement throws InternalError while it is null,
     * so the element helpers work only during or after that method.
     */
    private Document doc;
    /**
     * The config root element; it is also the fixed parent used by the plugin, root preference,
     * intent and access helpers.
     */
    private Element root;
    /**
     * Both fields are set by writeConfigXml from the settings, and defaultLocale is the locale
     * used there for the localized strings and usage texts.
     */
    String defaultLocale;
    String localizedAppName;


    /**
     * Fills the placeholders in the setup.js template and writes the result to js/setup.js under
     * outputDir. The map holds ready-to-emit JavaScript literals. PG is double-quoted with inner
     * quotes escaped; AI, UI and PW go through jsSingleQuote; CO is a compact JSON object; EL is
     * inserted as given; terminstamp is the current time in milliseconds.
     */
    void writeSetupJs(File outputDir, RuntimeBuilderSettings settings, String diffUrl, String eventListeners) throws IOException {
        Map<String,String> codeChanges = new HashMap<>();
        codeChanges.put("version", "\"" + settings.build_version + "\"");
        codeChanges.put("terminstamp", Long.toString(System.currentTimeMillis()));
        codeChanges.put("PG", "\"" + settings.getLocalizedString(settings.app_locName, null).replace("\"", "\\\"") + "\"");
        codeChanges.put("AI", jsSingleQuote(settings.app_id));
        codeChanges.put("UI", jsSingleQuote(settings.login_user));
        codeChanges.put("PW", jsSingleQuote(settings.login_password));
        String _US = settings.deepLink_urlscheme;
        // US is added only for a non-empty scheme; a missing key makes its template line disappear
        // from the output.
        if (_US == null || _US.isEmpty()) {
        } else {
            codeChanges.put("US", "\"" + _US + "\"");
        }
        codeChanges.put("UO", Integer.toString(settings.deepLink_op));
        JSONObject json = new JSONObject();
        String cfg_servers;
        try {
            json.put("id", settings.srv_app_id);
            json.put("descr", settings.srv_app_descr);
            json.put("addr", settings.server_addr);
            json.put("port", settings.server_port);
            json.put("ssl", settings.server_secure);
            // toString(0) gives JSON without indentation, so the value stays on one line like the
            // rest of the output.
            cfg_servers = json.toString(0);
        } catch (JSONException ex) {
            ILog.SEVERE(getClass(), "Failed creating JSON server app settings", ex);
            throw new IOException("Failed creating JSON server app settings", ex);
        }
        codeChanges.put("CO", cfg_servers);
        codeChanges.put("DL", "'" + diffUrl + "'");
        codeChanges.put("EL", eventListeners);
        codeChanges.put("DEBUG", "false");
        // do processing
        String code;
        Charset charset = Utilities.UTF8;
        StringBuilder sb = new StringBuilder();
        File fileSrc = getFile("www-js/setup.js");
        File fileDest = new File(outputDir, "js" + File.separatorChar + "setup.js");
        // Output lines are trimmed and joined without line breaks, so the result is a single line.
        // That is why every comment line must be dropped: a kept // would turn everything after it
        // into a comment.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileSrc), charset))) {
            for (;;) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                line = line.trim();
                // Lines starting with "*" are treated as block-comment bodies, so template code
                // must not start a line with "*".
                if (line.isEmpty() || line.startsWith("/*") || line.startsWith("*")) {
                    continue; // ignore comments and empty lines
                }
                // Everything from a "// +%%%" line to the next "// -%%%" line is skipped, both
                // markers included. Reaching the end of the file first raises EOFException.
                if (line.startsWith("// +%%%")) {
                    // ensure we have the EOB
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("// -%%%")) {
                            break;
                        }
                    }
                    if (line == null) {
                        String msg = "File " + fileSrc.getPath() + ": EOF: expected '// -%%%' to be found";
                        ILog.SEVERE(getClass(), msg);
                        throw new EOFException(msg);
                    }
                    continue;
                }
                if (line.startsWith("//")) {
                    continue;
                }
                // Only lines that contain the marker are substituted; all other code is appended
                // unchanged.
                int idx2 = line.indexOf("// $$$%");
                if (idx2 < 0) {
                    sb.append(line);
                    continue;
                }
                String error = null;
                if (!line.endsWith("%")) {
                    error = "found beginning '// $$$%' but not ending '%'";
                } else {
                    // The key sits between the 7-character marker and the final "%", and the line
                    // must declare that same key before the marker. For example, the line version:
                    // "0", // $$$%version% gives the key "version" and a prefix ending in ",".
                    // With build_version 1.2.3, the output is version:"1.2.3",
                    String keyFind = line.substring(idx2 + 7, line.length() - 1);
                    if (!line.startsWith(keyFind + ":")) {
                        error = "didn't find '" + keyFind + ":' declaration";
                    } else {
                        String separator = "";
                        String prefix = line.substring(0, idx2).trim();
                        // The template's own default value is discarded; only its trailing comma
                        // is kept, so the object literal stays well-formed.
                        if (prefix.endsWith(",")) {
                            separator = ",";
                        }
                        code = codeChanges.get(keyFind);
                        // When the map has no value for the key, nothing is appended, so the
                        // template property is removed rather than kept with its default.
                        if (code != null) {
                            sb.append(keyFind).append(':').append(code).append(separator);
                        }
                    }
                }
                if (error != null) {
                    String msg = "File " + fileSrc.getPath() + ": " + error +
                            ", line = " + line;
                    ILog.SEVERE(getClass(), msg);
                    throw new IOException(msg);
                }
            }
        }
        code = sb.toString();
        Files.write(fileDest.toPath(), code.getBytes(charset));
    }

    /**
     * Wraps a value as a JavaScript single-quoted string. Backslashes are doubled before quotes
     * are escaped; the other order would double the backslash just added. For example, a\b's
     * becomes 'a\\b\'s'. A null value becomes 'null' through String.valueOf.
     */
    private static String jsSingleQuote(String s) {
        return "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Texts of one language, keyed by entry name.
     */
    static class LocaleTexts {
      final String languageCode;
      final HashMap<String,String> texts = new HashMap<>();

      private LocaleTexts(String languageCode) {
        // Underscores become hyphens, so "pt_BR" is stored as "pt-BR"; a null code throws here.
        this.languageCode = languageCode.replace('_', '-');
      }
    }
    
    /**
     * Writes js/msg.js as one JavaScript statement. The default texts become the properties of
     * window.izRun.M, and every other language goes under M.a, keyed by its code. The list must
     * hold at least one entry, and index 0 is taken as the default language. The default's Dojo
     * locale is appended to default_msgs_applang, with "en" widened to "en-us".
     */
    String writeMessagesJs(File outputDir, List<LocaleTexts> localesTexts, StringBuilder default_msgs_applang) throws IOException {
        String locales = "";
        File fileMessages = new File(outputDir,
                "js" + File.separatorChar + "msg.js");
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(fileMessages), Utilities.UTF8))) {
            // write default texts
            LocaleTexts defaultTexts = localesTexts.get(0);
            String defaultLang = defaultTexts.languageCode;
            if (defaultLang == null) {
              defaultLang = "en";
            }
            String dojoLocale = getDojoLanguageCode(defaultLang);
            // An unsupported default language adds "en-us" to the buffer but is left out of the
            // returned list.
            if (dojoLocale != null) {
                // valid
                default_msgs_applang.append(dojoLocale.equals("en") ? "en-us" : dojoLocale);
                locales = "'" + defaultLang + "'";
            } else {
                default_msgs_applang.append("en-us");
            }
            boolean b_written = false;
            bw.write("window.izRun.M={");
            for (Map.Entry<String,String> entry_defaultLocaleText : defaultTexts.texts.entrySet()) {
              if (b_written) bw.write(',');
              else
                b_written = true;
              // userStringNameId
              bw.write(entry_defaultLocaleText.getKey());
              bw.write(':');
              // default locale string value in single quotes
              bw.write("'".concat(entry_defaultLocaleText.getValue().replace("\\", "\\\\").replace("'", "\\'")).concat("'"));
            }
            bw.write(',');
            // write other locales except the default one
            bw.write("a:{");
            int localesNb = localesTexts.size();
            // Other languages are written even when Dojo does not support them; only the returned
            // list is filtered.
            for (int localeIndex = 1; localeIndex < localesNb; ++localeIndex) {            
                LocaleTexts localeTexts = localesTexts.get(localeIndex);
                // add the locale
                String localeLang = localeTexts.languageCode;
                dojoLocale = getDojoLanguageCode(localeLang);
                if (dojoLocale != null) {
                    // is valid
                    if (!locales.isEmpty()) {
                        locales += ",";
                    }
                    locales += "'" + localeLang + "'";
                }
                // append the texts
                if (localeIndex > 1) {
                  bw.write(',');
                }
                // write the locale texts
                boolean b_written_locale = false;
                bw.write("'" + localeLang + "':{");
                // write in the order of the default locale texts
                for (Map.Entry<String,String> entry_defaultLocaleText : defaultTexts.texts.entrySet()) {
                  if (b_written_locale) bw.write(','); else b_written_locale = true;
                  String s_userStringName = entry_defaultLocaleText.getKey();
                  // userStringNameId
                  bw.write(s_userStringName);
                  bw.write(':');
                  // get the specific locale text
                  String s_userString = localeTexts.texts.get(s_userStringName);
                  if (s_userString == null) {                    
                      s_userString = entry_defaultLocaleText.getValue();
                  }
                  // single quote the string
                  bw.write("'".concat(s_userString.replace("\\", "\\\\").replace("'", "\\'")).concat("'"));
                }
                bw.write('}'); // ends the language obj
            }
            bw.write("}};"); // ends the language 'a' + the user strings 'M'
        }
        // Returns a JavaScript array literal of the codes Dojo supports. For example, default "en"
        // plus an extra "fr" gives "['en','fr']", and an unsupported default with no extras gives
        // "[]".
        return "[" + locales + "]";
    }

    /**
     * Rebuilds outputDir/config.xml in place. It keeps the root element and its attributes,
     * removes all its children, and appends fresh identity, engine, plugin, intent, access,
     * preference and per-platform elements before saving to the same file. Elements appear in the
     * order of the calls below. When both flags are set, the Android bundle id is used.
     */
    void writeConfigXml(File outputDir, RuntimeBuilderSettings settings, boolean android, boolean ios) throws Exception {
        doc = XMLUtilities.loadXMLDocument(new File(outputDir, "config.xml"));
        root = doc.getDocumentElement();
        if (root == null) {
            throw new Exception("Main 'widget' not found");
        }
        // The android prefix is declared because later elements carry android:-qualified attribute
        // names.
        if (root.getAttribute("xmlns:android").isEmpty()) {
            root.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
        }
        // delete all nodes
        for (Node node = root.getFirstChild(); node != null; node = root.getFirstChild()) {
            root.removeChild(node);
        }
        String bundleId = android ? settings.app_id_android
                : ios ? settings.app_id_ios
                : null;
        if (bundleId == null) {
            // generic
            bundleId = settings.app_id;
        }
        root.setAttribute("id", bundleId);
        String version = settings.build_version;
        root.setAttribute("version", version);
        defaultLocale = settings.default_locale;
        root.setAttribute("defaultlocale", defaultLocale);
        localizedAppName = settings.getLocalizedString(settings.app_locName, defaultLocale);
        appendElement(root, "name", settings.app_name); // TODO: should be localized...
        appendElement(root, "description",
                settings.getLocalizedString(settings.app_descr, defaultLocale));
        appendElement(root, "author",
                "email", settings.author_email,
                "href", settings.author_href)
                .appendChild(doc.createTextNode(
                        settings.getLocalizedString(settings.author_name, defaultLocale)));
        if (android) {
            root.setAttribute("android-packageName", bundleId);
            // StringTokenizer drops empty tokens, so "1..2" counts two tokens and fails the X.Y.Z
            // check.
            StringTokenizer st = new StringTokenizer(version, ".");
            if (st.countTokens() != 3) {
                throw new Exception("Application version is not in X.Y.Z form: " + version);
            }
            String tmp = "";
            // tmp and tmp_msg track the part being parsed, so the rethrown message names the
            // failing token.
            String tmp_msg = "major version number 'X'";
            try {
                tmp = st.nextToken();
                int vx = Integer.parseInt(tmp);
                if (vx <= 0 || vx > 99) {
                    throw new NumberFormatException("out of range (1-99): " + vx);
                }
                tmp_msg = "minor version 'Y'";
                tmp = st.nextToken();
                int vy = Integer.parseInt(tmp);
                if (vy < 0 || vy > 99) {
                    throw new NumberFormatException("out of range (0-99): " + vy);
                }
                tmp_msg = "patch version 'Z'";
                tmp = st.nextToken();
                int vz = Integer.parseInt(tmp);
                if (vz < 0 || vz > 99) {
                    throw new NumberFormatException("out of range (0-99): " + vz);
                }
                // Each part is kept to two digits, so the code grows with the version: 2.5.13
                // gives 2*10000 + 5*100 + 13 = 20513. X starts at 1, so the code is at least
                // 10000.
                root.setAttribute("android-versionCode", Integer.toString(vx * 10000 + vy * 100 + vz));
            } catch (NumberFormatException nfe) {
                throw new Exception("Failed parsing Android version '" + version + "', " +
                        tmp_msg + " (token='" + tmp + "'): " + nfe.getMessage());
            }
            appendElement(root, "engine",
                    "name", "android",
                    "spec", "11.0.0");
            // release or both build target types
            if (settings.build_target_types == 1
                    || settings.build_target_types == 2) {
                createPluginElement("cordova-plugin-proguard", "2.2.0");
            }
        }
        if (ios) {
            root.setAttribute("ios-CFBundleIdentifier", bundleId);
            appendElement(root, "engine",
                    "name", "ios",
                    "spec", "6.2.0");
        }
        appendElement(root, "hook", "type", "after_prepare", "src", "./scripts/compress.js");
        addRootPreference("PreferredContentMode", "mobile");
        if (android) {
            appendPreferences(root,
                    "AndroidPersistentFileLocation", "Internal",
                    "AndroidXEnabled", "true",
                    "android-minSdkVersion", "22",
                    "android-targetSdkVersion", "33");
            
            if (settings.plugin_firebase) {
                // appendElement returns the new config-file element, so the preference is placed
                // inside it.
                appendPreference(appendElement(root, "config-file", "target", "config.xml", "parent", "/*"), "GradlePluginGoogleServicesEnabled", "true");
            }
        }
        if (ios) {
            createPluginElement("cordova-plugin-splashscreen", "6.0.2");
        }
        
        // always needed
        createPluginElement("cordova-plugin-battery-status", "2.0.3");
        createPluginElement("cordova-plugin-network-information", "3.0.0");
        createPluginElement("cordova-plugin-statusbar", "3.0.0"); 

        if (settings.plugin_vibration) {
            createPluginElement("cordova-plugin-vibration", "3.1.1");
        }
        
        // always needed
        createPluginElement("cordova-plugin-file", "7.0.0"); 

        if (settings.plugin_camera
                || settings.plugin_barcode_scanner) {
            createPluginElement("cordova-plugin-camera", "6.0.0");
        }
        
        // always needed
        createPluginElement("cordova-plugin-device", "2.1.0");
        if (android || ios) {
            Element feature_device = appendElement(root, "feature", "name", "Device");
            if (android) {
                appendElement(feature_device, "param", "name", "android-package", "value", "org.apache.cordova.device.Device");
            }
            if (ios) {
                appendElement(feature_device, "param", "name", "ios-package", "value", "CDVDevice");
            }
        }
        
        // always needed
        createPluginElement("cordova-plugin-dialogs", "2.0.2");
        
        if (settings.plugin_geolocation) {
            createPluginElement("cordova-plugin-geolocation", "4.1.0");
        }
        
        // always needed
        createPluginElement("cordova-plugin-inappbrowser", "5.0.0");
        if (ios) {
            createPluginElement("cordova-plugin-add-swift-support", "2.0.2");
            createPluginElement("cordova-plugin-ionic-webview", "5.0.0");
        }
        if (settings.plugin_media) {
            // appendVariable returns the plugin element itself, not the new variable.
            Element cordova_plugin_media = createPluginElement("cordova-plugin-media", "6.1.0");
            appendVariable(cordova_plugin_media, "KEEP_AVAUDIOSESSION_ALWAYS_ACTIVE", "YES");
            // Media capture is added only together with the media plugin.
            if (settings.plugin_media_capture) {
                createPluginElement("cordova-plugin-media-capture", "4.0.0");
            }
        }
        
        // always needed
        createPluginElement("cordova-plugin-screen-orientation", "3.0.2");

        String _US = settings.deepLink_urlscheme;
        // The URL-scheme plugin needs both a non-negative deep-link operation and a non-empty
        // scheme; the matching allow-intent below needs only the scheme.
        if (settings.deepLink_op < 0 || _US == null || _US.isEmpty()) {
        } else {
            appendVariable(createPluginElement("cordova-plugin-customurlscheme", "5.0.2"),
                    "URL_SCHEME", _US);
        }

        if (android || ios) {
            // add necessary device infra plugins: native_settings, flashlight,
            // firebase, fingerprint & wifi plugins
            if (settings.plugin_native_settings) {
                createPluginElement("cordova-open-native-settings", "1.5.5");
            }
            if (settings.plugin_fingerprint) {
                Element e_fp = createPluginElement("cordova-plugin-fingerprint-aio", "5.0.1");
                if (ios) {
                    appendVariable(e_fp, "FACEID_USAGE_DESCRIPTION", "For Face ID authentication");
                }
            }
            if (settings.plugin_barcode_scanner) {
                Element e_bc = createPluginElement("phonegap-plugin-barcodescanner-gradle7", "8.1.2");
                if (android) {
                    appendVariable(e_bc, "ANDROID_SUPPORT_V4_VERSION", "24.1.0");
                }
            }
            if (settings.plugin_wifi) {
                createPluginElement("wifiwizard2", "3.1.1");
            }
            if (settings.plugin_flashlight) {
                createPluginElement("cordova-plugin-flashlight", "3.2.0");
            }
            
            if (settings.plugin_firebase) {
                Element firebase = createPluginElement("cordova-plugin-firebasex", "16.0.0");
                if (ios && settings.iOS_criticalAlerts) {
                    appendVariable(firebase, "IOS_ENABLE_APPLE_SIGNIN", "false");
                }
                if (ios && settings.iOS_criticalAlerts) {
                    appendVariable(firebase, "IOS_ENABLE_CRITICAL_ALERTS_ENABLED", "true");
                }
                if (settings.fb_analyticsCollection) {
                    appendVariable(firebase, "FIREBASE_ANALYTICS_COLLECTION_ENABLED", "true");
                }
                if (settings.fb_performanceCollection) {
                    appendVariable(firebase, "FIREBASE_PERFORMANCE_COLLECTION_ENABLED", "true");
                }
                if (settings.fb_crashlyticsCollection) {
                    appendVariable(firebase, "FIREBASE_CRASHLYTICS_COLLECTION_ENABLED", "true");
                }
            }
        }
        
        // For example, the scheme "myapp" allows "myapp:*".
        if (_US != null && !_US.isEmpty()) {
            addAllowIntents(_US + ":*");
        }
        addAllowIntents(
                "http:*",
                "https:*",
                "tel:*",
                "sms:*",
                "mailto:*",
                "geo:*",
                "maps:*",
                "comgooglemaps:*",
                "facetime:*",
                // social additions
                "fb:*", // facebook
                "whatsapp:*",
                "twitter:*",
                "pinterest:*",
                "instagram:*",
                "vnd.youtube:*",
                "yelp:*",
                "linkedin:*",
                "snapchat:*",
                "tumblr:*");
        addAccessOrigins(
                "*",
                "cdvfile://*");
        addExternalAccessOrigins(
                "https://tel:*",
                "https://sms:*",
                "https://mailto:*",
                "https://geo:*",
                "https://facetime:*",
                "https://maps:*",
                "https://comgooglemaps:*");
        addRootPreferences(
                "SplashScreen", "none",
                "AutoHideSplashScreen", "true",
                "ShowSplashScreenSpinner", "false",
                "FadeSplashScreen", "false",
                "FadeSplashScreenDuration", "0",
                "SplashScreenDelay", "0",
                "SplashMaintainAspectRatio", "true",
                "SplashShowOnlyFirstTime", "true",
                "SplashScreenBackgroundColor", "#000000",
                "DisallowOverscroll", "true",
                "KeyboardDisplayRequiresUserAction", "false",
                "SuppressesLongPressGesture", "true",
                "Suppresses3DTouchGesture", "true",
                "CameraUsesGeolocation", "true"
        );

        Element platform;

        if (android) {
            platform = appendElement(root, "platform",
                    "name", "android");
            appendElement(platform, "content",
                    "src", "http://localhost/index.html"); // only on android....
            appendElement(platform, "allow-intent",
                    "href", "market:*");
            appendPreference(platform, "android-manifest/application/activity/@android:windowSoftInputMode", "adjustPan"); // each activity
            appendElement(
                    appendElement(platform, "config-file",
                    "target", "AndroidManifest.xml",
                    "parent", "./application",
                    "mode", "replace"),
                    "meta-data",
                    "android:name", "android.max_aspect",
                    "android:value", "5.0");
            // allow cleartext 'http' traffic
            appendElement(
                    appendElement(platform, "edit-config",
                    "file", "app/src/main/AndroidManifest.xml",
                    "mode", "merge",
                    "target", "/manifest/application"),
                    "application",
                    "android:usesCleartextTraffic", "true");
            String iconsBase = "icons/android/";
            String adaptiveIconsBase = iconsBase + "adaptive";
            // Adaptive icons are used only when the icons/android/adaptive directory already
            // exists in outputDir. A bgcolor.xml file in it switches the background to a color
            // resource.
            boolean supportAdaptiveIcons = new File(outputDir, adaptiveIconsBase).isDirectory();
            boolean adaptiveIconsBgColor = false;
            if (supportAdaptiveIcons) {
                File bgColorFile = new File(new File(outputDir, adaptiveIconsBase), "bgcolor.xml");
                adaptiveIconsBgColor = bgColorFile.isFile();
            }
            Element icon96 = createElement("icon", "src", iconsBase + "96.png");
            // The 96-pixel icon carries no density attribute and is appended before the
            // density-specific icons.
            platform.appendChild(icon96);
            // add the extra background when building
            if (adaptiveIconsBgColor) {
                appendElement(platform, "resource-file",
                        "src", adaptiveIconsBase + "/bgcolor.xml",
                        "target", "/app/src/main/res/values/colors.xml");
            }
            // The three icon arrays are read with the same index, so the density and size arrays
            // must be at least as long as the standard list. Each icon gets a foreground of
            // f<size>.png and, without bgcolor.xml, a background of b<size>.png, both from the
            // adaptive directory.
            for (int i = 0; i < RuntimeBuilderSettings.ICONS_ANDROID_STANDARD.length; ++i) {
                Element icon = appendElement(platform, "icon",
                        "src", iconsBase + RuntimeBuilderSettings.ICONS_ANDROID_STANDARD[i],
                        "density", RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_DENSITY[i]);
                if (supportAdaptiveIcons) {
                    String ext = RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_SIZE[i] + ".png";
                    icon.setAttribute("foreground", adaptiveIconsBase + "/f" + ext);
                    // "@color/background" refers to the color that the resource-file element above
                    // copies into colors.xml.
                    icon.setAttribute("background", (adaptiveIconsBgColor ? "@color/background" :
                            adaptiveIconsBase + "/b" + ext));
                }
            }
        }
        if (ios) {
            platform = appendElement(root, "platform",
                    "name", "ios");
            appendElement(platform, "allow-navigation",
                    "href", "iz://iza/*");
            // Content is served from the iz scheme and the iza host, which match the iosScheme and
            // Hostname preferences set just below.
            appendElement(platform, "content",
                    "src", "iz://iza/index.html");
            addRootPreferences(
                    "iosScheme", "iz",
                    "Hostname", "iza",
                    "WKSuspendInBackground", "false",
                    "AudioCanMix", "true",
                    "CordovaWebViewEngine", "CDVWKWebViewEngine");
            appendElement(
                    appendElement(platform, "feature",
                    "name", "CDVWKWebViewEngine"),
                    "param",
                    "name", "ios-package",
                    "value", "CDVWKWebViewEngine");
            appendPreference(platform, "iosPersistentFileLocation", "Library");
            appendElement(platform, "allow-intent",
                    "href", "itms:*");
            appendElement(platform, "allow-intent",
                    "href", "itms-apps:*");
            appendElement(
                    appendElement(platform, "feature",
                    "name", "StatusBar"),
                    "param",
                    "name", "ios-package",
                    "value", "CDVStatusBar",
                    "onload", "true");
            // Called with no attributes, appendElement creates an empty <true/> element, the plist
            // form of a boolean.
            appendElement(
                    appendElement(platform, "config-file",
                    "platform", "ios",
                    "target", "*-Info.plist",
                    "parent", "UIStatusBarHidden"),
                    "true");
            appendElement(
                    appendElement(platform, "config-file",
                    "platform", "ios",
                    "target", "*-Info.plist",
                    "parent", "UIViewControllerBasedStatusBarAppearance"),
                    "false");

            // IOS special preferences
            appendPreferences(platform,
                    "SwiftVersion", "5",
                    "UseSwiftLanguageVersion", "5",
                    "deployment-target", "12.0");
            // The same preference is appended twice, because appendPreference returns the new
            // element and each copy needs its own buildType.
            Element ioscfg = appendPreference(platform, "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET", "12.0");
            ioscfg.setAttribute("buildType", "debug");
            ioscfg.setAttribute("quote", "none");
            ioscfg = appendPreference(platform, "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET", "12.0");
            ioscfg.setAttribute("buildType", "release");
            ioscfg.setAttribute("quote", "none");
            appendPreferences(platform,
                    "AllowBackForwardNavigationGestures", "false",
                    "Allow3DTouchLinkPreview", "false",
                    "Orientation", "all",
                    "KeychainAccessibility", "WhenUnlocked"
                    );

            Element e_libswift = appendPreference(platform, "ios-XCBuildConfiguration-ENABLE_BITCODE", "YES");
            e_libswift.setAttribute("quote", "none");
            appendPreferences(platform,
                "BackupWebStorage", "none",
                "AllowInlineMediaPlayback", "true");
            Element atsDict = appendElement(
                    appendElement(platform, "config-file",
                    "platform", "ios",
                    "target", "*-Info.plist",
                    "parent", "NSAppTransportSecurity"),
                    "dict");
            appendElement(atsDict, "key").appendChild(doc.createTextNode("NSAllowsArbitraryLoads"));
            appendElement(atsDict, "true");
            // usage descriptions: text table entry, else language strings, else built-in default
            TextTable textTable = settings.getTextTable();
            // Walks the key/default pairs of usageDescriptions two entries at a time.
            for (int i = 0; i < usageDescriptions.length;) {
                String usageKey = usageDescriptions[i++];
                String defaultText = usageDescriptions[i++];
                String usageText = null;
                if (textTable != null) {
                    KStringProp kStringProp = textTable.getKStringProp(usageKey);
                    if (kStringProp != null) {
                        KString kString = kStringProp.getKString();
                        if (kString != null) {
                            String plainString = kString.getPLAINString(textTable, defaultLocale);
                            if (!plainString.isEmpty()) {
                                usageText = plainString;
                            }
                        }
                    }
                }
                if (usageText == null) {
                    // languageStrings is non-null only if getLanguageStringsMap ran earlier;
                    // otherwise the built-in default is used.
                    if (languageStrings != null) {
                        usageText = languageStrings.get(usageKey);
                    }
                    if (usageText == null) {
                        usageText = defaultText;
                    }
                }
                appendElement(
                        appendElement(platform, "config-file",
                        "platform", "ios",
                        "target", "*-Info.plist",
                        "parent", usageKey),
                        "string").appendChild(doc.createTextNode(usageText));
            }
            for (String iconFile : RuntimeBuilderSettings.ICONS_IOS) {
                // the file name starts with the icon size
                String size = iconFile.substring(0, iconFile.indexOf('.'));
                appendElement(platform, "icon",
                        "src", "icons/ios/" + iconFile,
                        "width", size,
                        "height", size);
            }
        }
        
        // Overwrites the config.xml that was loaded at the start.
        XMLUtilities.saveXMLDocument(doc, new File(outputDir, "config.xml"));
    }
    
    /**
     * Creates a child through createElement and appends it to the given parent, returning the
     * child so calls can nest. A null parent raises InternalError.
     */
    private Element appendElement(Element element, String name, String... vali) {
        if (element == null) {
            throw new InternalError("parent is null");
        }
        Element ef = createElement(name, vali);
        element.appendChild(ef);
        return ef;
    }
    
    /**
     * Interprets the varargs by count. Exactly one value becomes the element's text, and zero
     * values give an empty element. Two or more values are read as name/value attribute pairs,
     * which must come in even numbers, or the last read runs past the end.
     */
    private Element createElement(String name, String... vali) {
        if (doc == null) {
            throw new InternalError("document is null");
        }
        Element ef = doc.createElement(name);
        if (vali.length == 1) {
            ef.appendChild(doc.createTextNode(vali[0]));
        } else {
            for (int i = 0; i < vali.length;) {
                ef.setAttribute(vali[i++], vali[i++]);
            }
        }
        return ef;
    }
    
    /**
     * Adds a plugin element under the root. The optional opts are name/value pairs added as
     * variable children, so they must come in even numbers.
     */
    private Element createPluginElement(String id, String spec, String... opts) {
        Element x = appendElement(root, "plugin",
                "name", id,
                "spec", spec);
        int i = 0;
        while (i < opts.length) {
            // add 'variable' child
            appendVariable(x, opts[i++], opts[i++]);
        }
        return x;
    }
    
    private void addRootPreference(String name, String value) {
        appendPreferences(root, name, value);
    }
    
    private void addRootPreferences(String... namevalues) {
        appendPreferences(root, namevalues);
    }
    
    /**
     * Returns the new preference element, unlike appendPreferences and appendVariable, which
     * return the parent.
     */
    private Element appendPreference(Element root, String name, String value) {
        return appendElement(root, "preference",
                "name", name,
                "value", value);
    }
    
    /**
     * Adds one preference per name/value pair and returns the parent for chaining; an odd count
     * fails on the last read.
     */
    private Element appendPreferences(Element root, String... namevalues) {
        for (int i = 0, len = namevalues.length; i < len;) {
            appendElement(root, "preference",
                    "name", namevalues[i++],
                    "value", namevalues[i++]);
        }
        return root;
    }
    
    /**
     * Returns the parent, so several variables can be added to the same element in a chain.
     */
    private Element appendVariable(Element root, String name, String value) {
        appendElement(root, "variable",
                "name", name,
                "value", value);
        return root;
    }
    
    private void addAllowIntents(String... hrefs) {
        for (String href : hrefs) {
            appendElement(root, "allow-intent",
                    "href", href);
        }
    }
    
    private void addAccessOrigins(String... origins) {
        for (String origin : origins) {
            appendElement(root, "access",
                    "origin", origin);
        }
    }
    
    /**
     * Each origin also gets launch-external="yes", unlike the plain access rules above.
     */
    private void addExternalAccessOrigins(String... origins) {
        for (String origin : origins) {
            appendElement(root, "access",
                    "origin", origin,
                    "launch-external", "yes");
        }
    }

//========================================
// Handle text file
//========================================
    public List<LocaleTexts> writeTextFile(File outputDir, RuntimeBuilderSettings settings) throws IOException {
        // Writes texts-utf8.txt with one block per table: a ":code" header line, then one
        // name<TAB>value line per entry. The primary table comes first, so index 0 of the returned
        // list is the default language that writeMessagesJs expects. Internal builds may lack it,
        // and then the first derived table takes that place.
        TextTable textTable = settings.getTextTable();
        // Only non-internal builds require a primary text table.
        if ((!settings.isInternalBuild()) && textTable == null) {
            throw new IOException("Text table not defined");
        }
        ArrayList<LocaleTexts> localesTexts = new ArrayList<>();
        File fileTexts = new File(outputDir, "texts-utf8.txt");
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(fileTexts), Utilities.UTF8))) {

            if (textTable != null) {
                localesTexts.add(writeLanguageTable(bw, textTable));
            }

            // write derived tables
            TextTable[] derivedTextTables = settings.getDerivedTextTables();
            for (TextTable tt : derivedTextTables) {
              localesTexts.add(writeLanguageTable(bw, tt));
            }
        }
        
        return localesTexts;
    }

    /**
     * Writes one language block and returns the same entries in memory. Entries that are HTML or
     * that carry tags are refused with an IOException naming the table and entry.
     */
    private LocaleTexts writeLanguageTable(BufferedWriter bw, TextTable textTable) throws IOException {
        // the language code
        String languageCode = textTable.getLanguageCode();
        if (languageCode == null) {
          throw new IOException("No language code in text table " + textTable.getReferencePropName());
        }
        LocaleTexts localeTexts = new LocaleTexts(languageCode);
        bw.write(":" + languageCode);
        bw.newLine();
        for (KStringProp prop : textTable.getProps(KStringProp.class)) {
          String name = prop.getPropName();
          KString kString = prop.getKString();
          if (kString.isHTML()) {
            throw new IOException("Text table " + textTable.getReferencePropName() +
                    " contains a HTML text entry: " + name + " = " + kString.getRawHTMLString());
          }
          if (kString.getTags().length > 0) {
            throw new IOException("Text table " + textTable.getReferencePropName() +
                    " contains tags in entry: " + name + " = " + kString.getRawString());
          }
          // The raw plain text is written as is. loadTextFile splits each line at its first tab
          // and ends the value at the line break, so names must not contain tabs and values must
          // not contain line breaks if they are to read back the same.
          String value = kString.getRawPLAINString();
          bw.write(name);
          bw.write('\t');
          bw.write(value);
          bw.newLine();
          localeTexts.texts.put(name, value);
        }
        return localeTexts;
    }
    
    /**
     * Loads the localized texts written by {@link #writeTextFile}, one entry per language.
     */
    public static List<LocaleTexts> loadTextFile(File inputDir) throws IOException {
        File fileTexts = new File(inputDir, "texts-utf8.txt");
        System.out.println("Loading localization text file " + fileTexts.getPath());
        LocaleTexts localeTexts = null;
        ArrayList<LocaleTexts> localesTexts = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileTexts), Utilities.UTF8))) {
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // A line starting with ":" opens a new language; entry lines before the first
                // header raise IOException.
                if (line.startsWith(":")) {
                    // locale name
                    localeTexts = new LocaleTexts(line.substring(1));
                    localesTexts.add(localeTexts);
                    continue;
                }
                if (localeTexts == null) {
                    throw new IOException("Texts not initialized in file " + fileTexts.getAbsolutePath());
                }
                // put the localized text
                int idx = line.indexOf('\t');
                if (idx < 0) {
                    throw new IOException("Invalid text entry, missing tab delimiter: " + line);
                }
                localeTexts.texts.put(line.substring(0, idx), line.substring(idx + 1));
            }
        }
        // A file without any header line is refused, which guarantees the index 0 entry that
        // writeMessagesJs needs.
        if (localesTexts.size() == 0) {
            throw new IOException("Text file " + fileTexts.getPath() +
                " did not contain any entries!");
        }
        return localesTexts;
    }

    /**
     * Writes build.json into tempDir with signing sections for each requested platform. It returns
     * null on success or an error message on failure, and never throws, because every Throwable is
     * caught and logged. build_target_types 0 gives debug only, 1 gives release only, and 2 gives
     * both; any other value leaves the platform objects empty.
     */
    public String createSource_Build_JSON(RuntimeBuilderSettings settings, File tempDir, boolean DEBUG) {
        File fileJSON = new File(tempDir, "build.json");
        try {
            JSONObject jsrootconfig = new JSONObject();
            int _buildTarget = settings.build_target_types;
            boolean append_debug = (_buildTarget == 0)
                    || (_buildTarget == 2);
            boolean append_release = (_buildTarget == 1)
                    || (_buildTarget == 2);
            if (settings.build_android) {
              // prepare config inside file
              JSONObject jsconfig = new JSONObject();
              jsrootconfig.put("android", jsconfig);
              File fileKeyStore;
              String keyStorePass;
              // The keystore is written into tempDir and only its file name is stored, so it sits
              // next to build.json. The returned password serves as both the store password and
              // the key password.
              if (append_debug) {
                fileKeyStore = new File(tempDir, "android-debug.p12");
                if (DEBUG) {
                  ILog.INFO(getClass(), "Creating Android keystore file " + fileKeyStore.getPath());
                }
                try {
                  keyStorePass = settings.writeAndroidKeyStore(fileKeyStore, false);
                } catch (Exception e) {
                  String msg = "Failed creating Android debug KeyStore file \"" +
                          fileKeyStore.getPath() + "\": " + e.getMessage();
                  ILog.SEVERE(getClass(), msg);
                  // Returning here means build.json is not written.
                  return msg;
                }
                JSONObject jsdebug = new JSONObject();
                jsconfig.put("debug", jsdebug);
                jsdebug.put("keystore", fileKeyStore.getName());
                jsdebug.put("storePassword", keyStorePass);
                jsdebug.put("alias", RuntimeBuilderSettings.getAndroidDebugAlias());
                jsdebug.put("password", keyStorePass);
                jsdebug.put("keystoreType", "");
              }
              if (append_release) {
                fileKeyStore = new File(tempDir, "android-release.p12");
                if (DEBUG) {
                  ILog.INFO(getClass(), "Creating Android keystore file " + fileKeyStore.getPath());
                }
                try {
                  keyStorePass = settings.writeAndroidKeyStore(fileKeyStore, true);
                } catch (Exception e) {
                  String msg = "Failed creating Android release KeyStore file \"" +
                          fileKeyStore.getPath() + "\": " + e.getMessage();
                  ILog.SEVERE(getClass(), msg);
                  return msg;
                }
                JSONObject jsrelease = new JSONObject();
                jsconfig.put("release", jsrelease);
                jsrelease.put("keystore",  fileKeyStore.getName());
                jsrelease.put("storePassword", keyStorePass);
                jsrelease.put("alias", RuntimeBuilderSettings.getAndroidReleaseAlias());
                jsrelease.put("password", keyStorePass);
                jsrelease.put("keystoreType", "");
              }
            }
            if (settings.build_ios) {
              // prepare config inside file
              JSONObject jsconfig = new JSONObject();
              jsrootconfig.put("ios", jsconfig);
              // iOS needs no keystore: both sections use automatic provisioning with the team id
              // from the settings, and release switches the package type to app-store.
              if (append_debug) {
                JSONObject jsdebug = new JSONObject();
                jsconfig.put("debug", jsdebug);
                jsdebug.put("codeSignIdentity", "iPhone Developer");
                jsdebug.put("developmentTeam", settings.iOS_debug_developmentTeam);
                jsdebug.put("packageType", "development");
                jsdebug.put("automaticProvisioning", true);
              }
              if (append_release) {
                JSONObject jsrelease = new JSONObject();
                jsconfig.put("release", jsrelease);
                jsrelease.put("codeSignIdentity", "iPhone Developer");
                jsrelease.put("developmentTeam", settings.iOS_release_developmentTeam);
                jsrelease.put("packageType", "app-store");
                jsrelease.put("automaticProvisioning", true);
              }
            }
            // finally create the source 'build.json' file
            Files.write(fileJSON.toPath(),
                jsrootconfig.toString(2).getBytes(
                    Utilities.UTF8));
            // Null tells the caller that the file was written.
            return null;
        } catch (Throwable t) {
            String msg = "Failed creating the 'build.json' configuration file \"" +
                    fileJSON.getPath() + "\": " + t.getMessage();
            ILog.SEVERE(getClass(), msg, t);
            return msg;
        }
    }
}
