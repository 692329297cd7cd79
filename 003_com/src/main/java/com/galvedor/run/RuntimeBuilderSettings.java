package com.galvedor.run;

import com.galvedor.SystemConfig;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.text.KString;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of an iiziRun (Cordova) app build: the app, its texts and icons, the platforms and plugins,
 * the server it connects to and the signing.
 */
public class RuntimeBuilderSettings {
    /** Android launcher icons in 'icons/android/', by density. */
    public static final String[] ICONS_ANDROID_STANDARD = {"36.png", "48.png", "72.png", "96.png", "144.png", "192.png"};
    /**
     * Six densities matching ICONS_ANDROID_STANDARD and ICONS_ANDROID_ADAPTIVE_SIZE by index; for
     * example, mdpi goes with 48.png and size 108.
     */
    public static final String[] ICONS_ANDROID_ADAPTIVE_DENSITY = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    /** Sizes of the adaptive icon layers 'icons/android/adaptive/f&lt;size&gt;.png' and 'b&lt;size&gt;.png', by density. */
    public static final String[] ICONS_ANDROID_ADAPTIVE_SIZE = {"81", "108", "162", "216", "324", "432"};
    /** iOS icons in 'icons/ios/', named by their size in pixels. */
    public static final String[] ICONS_IOS = {"20.png", "29.png", "40.png", "58.png", "60.png", "76.png", "80.png", "87.png",
        "120.png", "152.png", "167.png", "180.png", "1024.png"};

    /**
     * Alias of the debug key in the key store written by writeAndroidKeyStore.
     */
    private static final String ANDROID_DEBUG_ALIAS = "androiddebugkey";
    private static final String ANDROID_RELEASE_ALIAS = "iizirun";

    // app
    public String app_id;
    /** App ID for Android and iOS, null for {@link #app_id} */
    public String app_id_android;
    public String app_id_ios;
    public String app_name;
    public KString app_locName;
    public KString app_descr;
    /** App Store category, 1-based, 0 for none */
    public int app_category;
    public KString author_name;
    public String author_email;
    public String author_href;
    /**
     * Also the language in which the author name of the release certificate is resolved.
     */
    public String default_locale = "en";
    /** Version X.Y.Z */
    public String build_version = "1.0.0";
    /** iOS bundle version */
    public int build_number = 1;

    // build
    public boolean build_android;
    public boolean build_ios;
    /** 0 = debug, 1 = release, 2 = both */
    public int build_target_types;
    /** Android release output: 0 = APK, 1 = bundle (AAB), 2 = both */
    public int build_android_release;
    /** JDK used for the Android build, null for the default one */
    public String jdk_path;
    public String iOS_debug_developmentTeam;
    public String iOS_release_developmentTeam;

    // plugins
    public boolean plugin_barcode_scanner;
    public boolean plugin_camera;
    public boolean plugin_fingerprint;
    public boolean plugin_flashlight;
    public boolean plugin_geolocation;
    public boolean plugin_media;
    public boolean plugin_media_capture;
    public boolean plugin_native_settings;
    public boolean plugin_vibration;
    public boolean plugin_wifi;
    public boolean fb_analyticsCollection;
    public boolean fb_crashlyticsCollection;
    public boolean fb_messaging;
    public boolean fb_performanceCollection;
    public boolean iOS_criticalAlerts;

    // deep link: operation (-1 = none) and URL scheme
    public int deepLink_op = -1;
    public String deepLink_urlscheme;

    // server app the iiziRun app starts
    public String srv_app_id;
    public String srv_app_descr;
    public String server_addr;
    public int server_port;
    public boolean server_secure;
    public String login_user;
    public String login_password;

    /** The build settings properties (loader colors: backgroundColor, backgroundGradient, textColor) */
    public final IPropCnr props;

    private final TextTable textTable;
    private final File assetsSubdirectory;
    private final File outputDirectory;
    private final boolean internalBuild;

    /**
     * @param props the build settings properties
     * @param textTable the text table of the app texts in the default language, can be null for an internal build
     * @param assetsSubdirectory the directory of the assets (icons, Firebase configuration files)
     * @param outputDirectory the build directory
     * @param internalBuild true for the iiziRun Custom build, false for a customized app
     */
    public RuntimeBuilderSettings(IPropCnr props, TextTable textTable, File assetsSubdirectory, File outputDirectory, boolean internalBuild) {
        this.props = props;
        this.textTable = textTable;
        this.assetsSubdirectory = assetsSubdirectory;
        this.outputDirectory = outputDirectory;
        this.internalBuild = internalBuild;
    }

    public static String getAndroidDebugAlias() {
        return ANDROID_DEBUG_ALIAS;
    }

    public static String getAndroidReleaseAlias() {
        return ANDROID_RELEASE_ALIAS;
    }

    public boolean isInternalBuild() {
        return this.internalBuild;
    }

    public File getAssetsSubdirectory() {
        return this.assetsSubdirectory;
    }

    public File getOutputDirectory() {
        return this.outputDirectory;
    }

    public TextTable getTextTable() {
        return this.textTable;
    }

    /**
     * @return the text tables of the other languages: those extending the text table, or its siblings named
     *         "name-lang" or "name_lang"
     */
    public List<TextTable> getDerivedTextTables() {
        List<TextTable> list = new ArrayList<>();
        // Without a text table, or a parent container of it, there are no derived tables.
        PropCnr parent = this.textTable == null ? null : this.textTable.getParent();
        if (parent != null) {
            String name = this.textTable.getPropName();
            for (TextTable table : parent.getProps(TextTable.class)) {
                // Compared by identity, so only the text table itself is skipped.
                if (table == this.textTable) {
                    continue;
                }
                String lang = table.getLanguageCode();
                // A table qualifies if it extends this one. It also qualifies if it has a language
                // code and is named after this one, e.g. "texts-de" or "texts_de" for "de".
                if (table.getExtendsContainer() == this.textTable
                        || (lang != null && (table.getPropName().equals(name + '-' + lang) || table.getPropName().equals(name + '_' + lang)))) {
                    list.add(table);
                }
            }
        }
        return list;
    }

    /**
     * @param text the text, can be null
     * @param languageCode the language, null for the default one of the text table
     * @return the plain text with its text table references resolved, "" for no text
     */
    public String getLocalizedString(KString text, String languageCode) {
        return text == null ? "" : text.getPLAINString(this.textTable, languageCode);
    }

    /**
     * Creates a PKCS#12 key store with a new RSA key pair and self-signed certificate for signing the Android app,
     * under the alias {@link #getAndroidDebugAlias()} or {@link #getAndroidReleaseAlias()}. It runs the JDK 'keytool'.
     *
     * @param file the key store file, replaced if present
     * @param release true for the release key, false for the debug key
     * @return the password of the key store and of its key
     */
    public String writeAndroidKeyStore(File file, boolean release) throws IOException, InterruptedException {
        SecureRandom random = new SecureRandom();
        // 57 characters: letters and digits without 0, 1, I, O and l. 24 picks give about 140
        // bits.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }

        String dname;
        if (release) {
            // The CN falls back from the app name to the app ID, then to "iiziRun". The
            // organization is added only when the author name is not empty.
            dname = "CN=" + escapeDN(this.app_name != null ? this.app_name : this.app_id != null ? this.app_id : "iiziRun");
            String author = getLocalizedString(this.author_name, this.default_locale);
            if (!author.isEmpty()) {
                dname += ",O=" + escapeDN(author);
            }
        } else {
            // The conventional distinguished name of Android debug certificates.
            dname = "CN=Android Debug,O=Android,C=US";
        }

        // Deleted first because keytool -genkeypair adds to an existing key store and fails when
        // the alias already exists.
        Files.deleteIfExists(file.toPath());
        // keytool of the Java runtime running this process, with the platform executable suffix
        // from EXE_EXT.
        File keytool = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool" + SystemConfig.EXE_EXT);
        // The password reaches keytool through an environment variable (the :env options), never
        // as an argument. The validity is 10000 days, about 27 years.
        ProcessBuilder pb = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-noprompt",
                "-keystore", file.getAbsolutePath(), "-storetype", "PKCS12",
                "-storepass:env", "IIZI_KEYSTORE_PASSWORD", "-keypass:env", "IIZI_KEYSTORE_PASSWORD",
                "-alias", release ? ANDROID_RELEASE_ALIAS : ANDROID_DEBUG_ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000", "-dname", dname);
        pb.environment().put("IIZI_KEYSTORE_PASSWORD", password.toString());
        // Merged so a single read drains all of keytool's output.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // All output is read before waitFor, so keytool cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int rc = process.waitFor();
        // A zero exit code is not enough; the key store file must also exist.
        if (rc != 0 || !file.isFile()) {
            throw new IOException("keytool failed, return code " + rc + (output.isEmpty() ? "" : ": " + output));
        }
        return password.toString();
    }

    /**
     * Trims the value, then backslash-escapes characters special in a distinguished name. For
     * example, "A, Inc." becomes "A\, Inc.".
     */
    private static String escapeDN(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (",+=\"\\<>;#".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
