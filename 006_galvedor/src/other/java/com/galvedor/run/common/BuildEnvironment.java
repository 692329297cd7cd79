/*
 * Prepares a self-contained build toolchain under one root directory: a Java JDK, Node.js with npm
 * and Cordova, and optionally Gradle and the Android SDK, downloading whatever is missing. The
 * constructor lays out the directory tree. getJavaEnvironment picks and checks a JDK, and
 * initialize fills a private environment map and PATH list. getVersions and
 * checkAndroidEnvironment then install and verify each tool by running it as a child process with
 * that environment. getInstance runs these steps in that order and throws IOException on the first
 * non-OK BuildReply; the node, npm and cordova paths are static, so every instance sees the values
 * from the latest initialize call.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Platform flags and tool paths are static and shared; the directory layout, JDK details, detected
 * versions and environment map belong to each instance.
 */
public class BuildEnvironment {


    /**
     * Set once in the static block below; exactly one of isWindows, isMac and isLinux is true.
     */
    public static final boolean isWindows;
    public static final boolean isMac;
    public static final boolean isLinux;
    /**
     * Both architecture flags are fixed at false, so installNode picks the x64 Node.js archive on
     * macOS and on Linux.
     */
    public static final boolean isAarch64 = false;
    public static final boolean isARM64 = false;

    /**
     * Platform separators: backslash and semicolon on Windows, slash and colon elsewhere.
     */
    public static final char sep = File.separatorChar;
    public static final char pathSep = File.pathSeparatorChar;

    /**
     * Suffixes appended to tool names. All three are empty strings outside Windows, so for example
     * "gradle" + BAT_EXT names the plain shell launcher there.
     */
    public static final String EXE_EXT;
    public static final String BAT_EXT;
    public static final String CMD_EXT;

    /**
     * File names of the node and npm launchers inside nodeBinDir, chosen per platform in the
     * static block.
     */
    private final static String nodeExeName;
    private final static String npmExeName;
    /**
     * Filled in by initialize and null until then, so getVersions and cordovaCommand depend on
     * initialize having run first. Because they are static, a later instance's initialize replaces
     * them for all instances.
     */
    private static String nodePath;
    static String npmPath;
    private static String cordovaPath;

    /**
     * Owner read/write/execute, group read/execute, nothing for others; used to make the generated
     * SDK Manager scripts executable on POSIX systems.
     */
    private final static Set<PosixFilePermission> dirPermissions = PosixFilePermissions.fromString("rwxr-x---");

    static {
        // returnTemp becomes the macOS flag: false on Windows, otherwise whether os.name starts
        // with "mac", ignoring case.
        boolean returnTemp;
        String exeExt = "";
        String batExt = "";
        String cmdExt = "";
        String nodeExe = "node";
        String npmExe = "npm";

        // A backslash file separator is taken as the sign of Windows.
        isWindows = sep == '\\';
        if (isWindows) {
            exeExt = ".exe";
            batExt = ".bat";
            cmdExt = ".cmd";
            nodeExe = "node.exe";
            npmExe = "npm.cmd";
            returnTemp = false;
        } else {
            returnTemp = System.getProperty("os.name").toLowerCase().startsWith("mac");

        }
        isMac = returnTemp;
        // Any system that is neither Windows nor macOS is treated as Linux.
        isLinux = !isWindows && !returnTemp;

        EXE_EXT = exeExt;
        BAT_EXT = batExt;
        CMD_EXT = cmdExt;
        nodeExeName = nodeExe;
        npmExeName = npmExe;
    }

    /**
     * Builds the argument list for one cordova run. On Windows the cordova.cmd script is run
     * through cmd.exe /c; then come the cordova path, two flags that suppress telemetry and update
     * notices, and the caller's arguments. For example, cordovaCommand("--version") on Linux
     * yields [cordovaPath, --no-telemetry, --no-update-notifier, --version]. cordovaPath is set by
     * initialize, so calling this earlier puts null into the list.
     */
    static List<String> cordovaCommand(String... args) {
        List<String> list = new ArrayList<>();
        if (BuildEnvironment.isWindows) {
            list.add("cmd.exe");
            list.add("/c");
        }
        list.add(cordovaPath);
        list.add("--no-telemetry");
        list.add("--no-update-notifier");
        for (String arg : args) {
            list.add(arg);
        }
        return list;
    }

    /**
     * Root for platform-specific tools, named windows, mac or linux under the output directory.
     */
    final File platformDir;

    /**
     * Set by getJavaEnvironment. jarTool is the value the install steps below hand to
     * downloadExtractArchive.
     */
    File jdkDir;
    File jdkBinDir;
    String javaExecutable;
    File jarTool;
    File keytoolTool;
    String javaVersion;

    /**
     * nodeBinDir is nodeDir itself on Windows and nodeDir/bin elsewhere, which is where the
     * flattened Node.js archive puts node and npm.
     */
    final File nodeDir;
    final File nodeBinDir;
    /**
     * Versions parsed by getVersions and logged at its end.
     */
    String nodeVersion;
    String npmVersion;
    String cordovaVersion;

    /**
     * gradleDir and androidSdkDir are null unless the constructor was asked to include the Android
     * SDK. A null androidSdkDir makes initialize skip the Android variables and makes getInstance
     * skip the Android check.
     */
    final File gradleDir;
    String gradleVersion;

    final File androidSdkDir;

    /**
     * npm packages installed globally, in this order, when the cordova launcher is missing; on
     * macOS ios-deploy comes first.
     */
    private static final String[] cordovaNpmModules;

    /**
     * Windows system variables copied from the current process into the child environment. On
     * Windows no other inherited variable is carried over.
     */
    private final static String[] windowsEnvVars;
    static {
        cordovaNpmModules = isMac
                ? new String[]{"ios-deploy", "cordova-custom-config", "cordova@11.1.0"}
                : new String[]{"cordova-custom-config", "cordova@11.1.0"};

        windowsEnvVars = new String[]{"SystemRoot", "SystemDrive", "windir", "ComSpec", "OS", "COMPUTERNAME", "ALLUSERSPROFILE", "NUMBER_OF_PROCESSORS", "PROCESSOR_ARCHITECTURE",
                "PROCESSOR_IDENTIFIER", "PROCESSOR_LEVEL", "PROCESSOR_REVISION", "CommonProgramFiles", "CommonProgramFiles(x86)",
                "CommonProgramW6432", "ProgramData", "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "PROMPT", "PSModulePath"};
    }

    /**
     * Extracts the version from a tool's version output. Every line except the last is trimmed and
     * loses one leading 'v', and the first such line that starts with a digit 1 to 9 is taken.
     * Otherwise the text after the last newline is used, again without a leading 'v'. Example:
     * "npm notice x\nv9.5.0\n" trims to two lines; the first starts with 'n' and is skipped, and
     * the remaining "v9.5.0" has no newline, so the result is "9.5.0".
     */
    public static String getVersionFromCommand(String out) {
        String s = out.trim();
        for (; ; ) {
            int nl = s.indexOf('\n');

            if (nl < 0)
                break;

            String start = s.substring(0, nl).trim();
            if (start.startsWith("v"))
                start = start.substring(1);
            if (!start.isEmpty()) {
                char c = start.charAt(0);
                if (c >= '1' && c <= '9') {
                    s = start;
                    break;
                }
            }

            s = s.substring(nl + 1).trim();
        }

        s = s.trim();
        if (s.startsWith("v"))
            s = s.substring(1).trim();

        return s;
    }

    /**
     * Compares dotted versions numerically, part by part, and treats a missing part as 0. So "9.5"
     * equals "9.5.0", and "10.1" is greater than "9.5.0" because 10 > 9 in the first part. The
     * result is negative, zero or positive, as with Integer.compare.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * Reads only the leading digits of part i, so "0-beta" counts as 0 and "3rc1" as 3. An index
     * past the end, or a part with no leading digit, gives 0.
     */
    private static int versionPart(String[] parts, int i) {
        int n = 0;
        if (i < parts.length) {
            for (char c : parts[i].toCharArray()) {
                if (c < '0' || c > '9')
                    break;
                n = n * 10 + (c - '0');
            }
        }
        return n;
    }

    /**
     * output keeps the File as given or defaulted, while every subdirectory below is built from
     * its canonical form.
     */
    public final File output;
    private final ICommonJobCreator jobCreator;
    /**
     * Set only on Windows; null elsewhere.
     */
    private final File windowsAppDataDir;
    public final File homeDir;
    /**
     * PATH entries in search order. updatePath prepends new canonical entries and rebuilds PATH
     * from this list.
     */
    private final ArrayList<File> pathDirs = new ArrayList<>();
    /**
     * Variables for child processes, kept in insertion order. Filled by getJavaEnvironment,
     * initialize and getExternalProcessEnvironment before being copied into cachedEnvironment.
     */
    private final LinkedHashMap<String, String> environment = new LinkedHashMap<>();
    public final File tempDir;

    /**
     * Creates only the directories that are missing and prints each one it creates: the platform
     * directory, temp and home under the root; appdata under home on Windows; node under the
     * platform directory; and, when includeAndroidSdk is set, common/gradle and android/SDK. An
     * InvalidPathException from the file system is rethrown as an IOException.
     */
    public BuildEnvironment(File output, boolean includeAndroidSdk, boolean install, ICommonJobCreator jobCreator, IPrintAdapter printAdapter) throws IOException {
        // A null output falls back to the default root: a root-relative path on Windows, or a
        // directory under the user's home elsewhere.
        if (output == null) {
            String path;
            if (BuildEnvironment.isWindows) {
                path = "/iiziBuildInstall";
            } else {
                String home = System.getProperty("user.home");
                path = home + "/iiziBuildInstall";
            }
            this.output = output = new File(path);
        } else
            this.output = output;
        this.jobCreator = jobCreator;
        // Canonicalizing resolves relative parts, so every directory field set below is absolute.
        output = output.getCanonicalFile();
        try {

            // Additional directories: common, Windows, Linux/Mac, Android

            if (!output.isDirectory()) {
                printAdapter.println("Creating build root directory " + output);
                // createDirectories also creates any missing parents of the root.
                Files.createDirectories(output.toPath());
            }

            platformDir = new File(output, BuildEnvironment.isWindows ? "windows" : BuildEnvironment.isMac ? "mac" : "linux");
            if (!platformDir.isDirectory()) {
                printAdapter.println("Creating OS directory " + platformDir);
                // createDirectory makes one level only; its parent, the output root, exists by
                // this point.
                Files.createDirectory(platformDir.toPath());
            }

            tempDir = new File(output, "temp");
            if (!tempDir.isDirectory()) {
                printAdapter.println("Creating temporary directory " + tempDir);
                Files.createDirectory(tempDir.toPath());
            }

            homeDir = new File(output, "home");
            if (!homeDir.isDirectory()) {
                printAdapter.println("Creating home directory for building " + homeDir);
                Files.createDirectory(homeDir.toPath());
            }

            File winAppDataDir = null;
            if (BuildEnvironment.isWindows) {
                winAppDataDir = new File(homeDir, "appdata");
                if (!winAppDataDir.isDirectory()) {
                    printAdapter.println("Creating Windows application data directory " + winAppDataDir);
                    Files.createDirectory(winAppDataDir.toPath());
                }
            }
            windowsAppDataDir = winAppDataDir;

            // Node.js lives under the platform directory, so each operating system keeps its own
            // download.
            nodeDir = new File(platformDir, "node");
            if (!nodeDir.isDirectory()) {
                printAdapter.println("Creating Node.js directory " + nodeDir);
                Files.createDirectory(nodeDir.toPath());
            }
            nodeBinDir = BuildEnvironment.isWindows ? nodeDir : new File(nodeDir, "bin");

            File gradle = null;
            File sdkDir = null;
            if (includeAndroidSdk) {
                // Gradle is shared by all platforms under common, while the SDK lives under the
                // platform directory. createDirectories also makes the intermediate android
                // directory.
                gradle = new File(output, "common" + BuildEnvironment.sep + "gradle");
                if (!gradle.isDirectory()) {
                    printAdapter.println("Creating Gradle directory " + gradle);
                    Files.createDirectories(gradle.toPath());
                }
                sdkDir = new File(platformDir, "android" + BuildEnvironment.sep + "SDK");
                if (!sdkDir.isDirectory()) {
                    printAdapter.println("Creating Android SDK directory " + sdkDir);
                    Files.createDirectories(sdkDir.toPath());
                }
            }
            gradleDir = gradle;
            androidSdkDir = sdkDir;

        } catch (InvalidPathException e) {
            throw new IOException("Invalid path", e);
        }
    }

    public File getOutputDirectory() {
        return output;
    }

    /**
     * Snapshot of environment, made on the first successful getExternalProcessEnvironment call;
     * later changes to environment do not reach it. getVersions and the SDK install steps pass it
     * to child processes, so initialize, which ends by building it, must run before them.
     */
    private Map<String, String> cachedEnvironment;

    /**
     * Builds the child environment on the first call and copies it into map when map is not null.
     * HOME, and on Windows HOMEDRIVE, HOMEPATH, APPDATA and USERPROFILE, point into the build
     * home. On Windows only the system directories and the listed system variables are carried
     * over; elsewhere every inherited variable is copied under an upper-cased name. An
     * EnvironmentError reply means nothing was cached, so a later call tries again.
     */
    public BuildReply getExternalProcessEnvironment(Map<String, String> map, boolean print) {

        if (cachedEnvironment == null) {

            // HOME and Windows-specific

            String home = homeDir.getPath();
            environment.put("HOME", home);
            if (BuildEnvironment.isWindows) {
                // Splits a drive-letter path such as C:\b\home into HOMEDRIVE "C:" and HOMEPATH
                // "\b\home". Other forms, such as UNC paths starting with two backslashes, leave
                // both unset.
                if (home.length() > 3 && home.charAt(1) == ':' && home.charAt(2) == '\\') {
                    environment.put("HOMEDRIVE", home.substring(0, 2));
                    environment.put("HOMEPATH", home.substring(2));
                }
                environment.put("APPDATA", windowsAppDataDir.getPath());
                environment.put("USERPROFILE", home);
            }

            // Get current environment

            Map<String, String> currentEnvironment = System.getenv();

            // First the environment variables and paths

            if (BuildEnvironment.isWindows) {

                // An exact-case lookup comes first, then a case-insensitive scan of all keys.
                String winDir = currentEnvironment.get("WINDIR");
                if (winDir == null) {
                    for (String key : currentEnvironment.keySet()) {
                        if (key.equalsIgnoreCase("WINDIR")) {
                            winDir = currentEnvironment.get(key);
                            break;
                        }
                    }
                }
                if (winDir == null)
                    return new BuildReply(BuildRC.EnvironmentError, "The Windows system environment variable 'WINDIR' was not found");

                File winDirFile = new File(winDir);
                if (!winDirFile.isDirectory())
                    return new BuildReply(BuildRC.EnvironmentError, "The Windows system environment variable 'windir' was not found: " + winDirFile.getAbsolutePath());

                File system32 = new File(winDirFile, "System32");
                if (!system32.isDirectory())
                    return new BuildReply(BuildRC.EnvironmentError, "The Windows System32 directory was not found: " + system32.getAbsolutePath());

                // These three directories are appended at the end of the PATH list, behind any
                // tool directories already inserted by getJavaEnvironment or initialize.
                pathDirs.add(Utilities.getCanonicalFile(winDirFile));
                pathDirs.add(Utilities.getCanonicalFile(system32));
                pathDirs.add(Utilities.getCanonicalFile(new File(system32, "wbem")));
                environment.put("WINDIR", winDir);
                // PATHEXT is fixed rather than inherited; it lists the extensions Windows tries
                // for command names given without one.
                environment.put("PATHEXT", ".COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH;.MSC");

                // When a variable exists only under a different case, it is stored under the
                // spelling the current environment uses.
                for (String key : windowsEnvVars) {
                    String entryKey = key;
                    String entryValue = currentEnvironment.get(key);
                    if (entryValue == null) {
                        for (String k : currentEnvironment.keySet()) {
                            if (k.equalsIgnoreCase(key)) {
                                entryKey = k;
                                entryValue = currentEnvironment.get(k);
                                break;
                            }
                        }
                    }
                    if (entryValue != null) {
                        environment.put(entryKey, entryValue);
                    }
                }

            } else {
                // putIfAbsent keeps HOME and the other values set above. When two inherited keys
                // differ only in case, whichever the map yields first wins.
                for (Map.Entry<String, String> entry : currentEnvironment.entrySet()) {
                    environment.putIfAbsent(entry.getKey().toUpperCase(), entry.getValue());
                }
            }

            // Then the PATH

            this.updatePath();

            if (!BuildEnvironment.isWindows) {

                // Outside Windows, PATH becomes the build's own directories followed by the
                // inherited PATH. Without Android this is, for example,
                // /b/linux/node/bin:/b/jdk:/b/jdk/bin:/usr/bin, because each updatePath call
                // inserted its directories ahead of the earlier ones.
                String path = System.getenv("PATH");
                if (BuildEnvironment.isMac) {
                	// macOS child processes get a UTF-8 character locale.
                	environment.put("LC_CTYPE", "UTF-8");
                	environment.put("LANG", "en-US.UTF-8");
                }
                path = environment.get("PATH") + ':' + path;
                environment.put("PATH", path);
            }

            // The printed variables are sorted with Utilities.COLLATOR, one per line.
            if (print) {
                ArrayList<String> keys = new ArrayList<>(environment.keySet());
                keys.sort(Utilities.COLLATOR);
                StringBuilder listBuilder = new StringBuilder("Environment:");
                for (String key : keys)
                    listBuilder.append("\n - ").append(key).append(" = ").append(environment.get(key));
                ILog.INFO(CommonBuilder.class, listBuilder.toString());
            }

            // A plain HashMap copy, so its iteration order no longer follows insertion order.
            cachedEnvironment = new HashMap<>(environment);
        }
        if (map != null)
            map.putAll(cachedEnvironment);
        return BuildReply.OK;
    }

    /**
     * Inserts each canonical file at the front of the PATH list, in argument order, skipping any
     * already present, then rewrites PATH from the whole list. Example: list [A, B] and
     * updatePath(C, A, D) give [C, D, A, B], so directories added by a later call are searched
     * before earlier ones. Called with no arguments, it only rebuilds PATH.
     */
    private void updatePath(File... files) {
        int insertAt = 0;
        for (File file : files) {
            file = Utilities.getCanonicalFile(file);
            boolean add = true;
            for (File path : pathDirs) {
                if (path.equals(file)) {
                    add = false;
                    break;
                }
            }
            if (add)
                pathDirs.add(insertAt++, file);
        }
        String path = pathDirs.stream()
                .map(File::getPath)
                .collect(Collectors.joining(File.pathSeparator));
        environment.put("PATH", path);
    }

    /**
     * Chooses a JDK, checks that its version is 1.8 or 9 to 11, and records its paths. The choice
     * is settings.jdk_path when given; otherwise the running JVM's java.home if its version starts
     * with 11. or 1.8.; otherwise a fixed JDK 11 location, with a warning. JAVA_HOME and the JDK
     * directories go into the environment before java -version runs, so that check already uses
     * them. Failures return a reply with a Java or JDK code rather than throwing.
     */
    public BuildReply getJavaEnvironment(RuntimeBuilderSettings settings, ICommonJobCreator jobCreator, IPropProgressMonitor monitor, boolean print) throws IOException {

        String java_home = null;
        if (settings != null && settings.jdk_path != null)
            java_home = settings.jdk_path;
        else {
            String javaVersion = System.getProperty("java.version");
            // Any running version other than 11.x or 1.8.x, such as 17.0.2, switches to the fixed
            // path. Windows and Linux share the same path string.
            if (!javaVersion.startsWith("11.") && !javaVersion.startsWith("1.8.")) {
                String dir;
                if (BuildEnvironment.isMac)
                    dir = "/Library/Java/JavaVirtualMachines/temurin-11.jdk/Contents/Home";
                else
                    dir = "/java/x64/jdk11";
                java_home = new File(dir).getCanonicalPath();

                ILog.WARNING(getClass(), "No Java SDK specified, and current version " + javaVersion + " is not supported, using Java JDK in path \"" + java_home + "\" instead");
            } else
                java_home = System.getProperty("java.home");
        }

        jdkDir = new File(java_home).getCanonicalFile();
        File jdkBin = new File(jdkDir, "bin");

        if (!jdkBin.isDirectory())
            return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBin.getPath() + "\" is not a JRE, not Java Development Kit (JDK)");
        // canExecute is false both for a missing file and for one without execute permission.
        File jdkJavaFile = new File(jdkBin, "java" + BuildEnvironment.EXE_EXT);
        if (!jdkJavaFile.canExecute())
            return new BuildReply(BuildRC.Java_NotFound, "Java program \"" + jdkJavaFile.getPath() + "\" is not executable");

        jdkBinDir = jdkBin.getCanonicalFile();
        javaExecutable = jdkJavaFile.getCanonicalPath();
        environment.put("JAVA_HOME", jdkDir.getPath());
        this.updatePath(jdkDir, jdkBinDir);

        // Verify Java version now

        int majorJavaVersion = 0;
        try {
            StringBuilder stdout = new StringBuilder();
            // Runs with a fresh CommonJobs and the null progress monitor rather than jobCreator,
            // and captures the output in stdout.
            CommonJobs jobs = new CommonJobs(IPropProgressMonitor.NULL, null, print);
            int rc = jobs.exec(false, jdkBinDir, environment, stdout, javaExecutable, "-version");
            if (rc != 0)
                return new BuildReply(BuildRC.JDK_VersionError, "Failed getting Java version, return code " + rc);

            String version = stdout.toString();
            // The version is the first double-quoted text: openjdk version "11.0.18" gives
            // 11.0.18. With no closing quote, the reply is a version error.
            int q1 = version.indexOf('"');
            int q2 = version.indexOf('"', q1 + 1);
            if (q2 < 0) {
                return new BuildReply(BuildRC.JDK_VersionError, "Failed parsing Java version, quoted delimited missing: " + version);
            }
            javaVersion = version.substring(q1 + 1, q2);

            // Old-style versions read as 1.major: in "1.8.0_362" the dot at index 3 ends the
            // number, so "8" is parsed. Any value other than 8 is rejected.
            if (javaVersion.startsWith("1.")) {
                try {
                    int sep = javaVersion.indexOf('.', 2);
                    String rest;
                    if (sep > 0)
                        rest = javaVersion.substring(2, sep);
                    else
                        rest = javaVersion.substring(2);
                    majorJavaVersion = Integer.parseInt(rest);
                } catch (Exception e) {
                    return new BuildReply(BuildRC.JDK_VersionError, "failed parsing Java version, expected version to as '1.nn[.mm]': " + version);
                }
                if (majorJavaVersion != 8)
                    return new BuildReply(BuildRC.JDK_VersionError, "Only Java version 1.8 is supported for Java versions 1.x: " + javaVersion);
            } else {
                // New-style versions parse the digits before the first dot, so "11.0.18" gives 11.
                // A version with no dot, such as "17", fails parsing and returns the same error as
                // a malformed string.
                try {
                    int sep = javaVersion.indexOf('.');
                    if (sep > 0)
                        majorJavaVersion = Integer.parseInt(javaVersion.substring(0, sep));
                    else
                        throw new Exception("failed parsing Java version, expected version to start with 'nn.': " + version);
                } catch (Exception e) {
                    return new BuildReply(BuildRC.JDK_VersionError, "failed parsing Java version, expected version to start with 'nn.': " + version);
                }
                // The accepted range is 9 to 11 inclusive.
                if (majorJavaVersion > 11 || majorJavaVersion < 9)
                    return new BuildReply(BuildRC.JDK_VersionError, "Java version " + majorJavaVersion + " is not supported for Android Gradle building, allowed Java versions are 1.8 or 9 to 11");
            }
        } catch (Exception e) {
            return new BuildReply(BuildRC.JDK_VersionError, "Failed to execute Java found in \"" + jdkBinDir.getPath() + "\": " + e.getMessage());
        }

        // jar and keytool must also be present and executable in the JDK's bin directory.
        File jdkToolsDir = new File(jdkDir, "bin");
        jdkToolsDir = Utilities.getCanonicalFile(jdkToolsDir);
        if (!jdkToolsDir.isDirectory())
            return new BuildReply(BuildRC.Java_NotJDK, "Java tools directory \"" + jdkToolsDir.getPath() + "\" is not found");

        jarTool = new File(jdkToolsDir, "jar" + EXE_EXT);
        if (!jarTool.canExecute())
            return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBinDir.getPath() + "\" is not a Java Development Kit (JDK): expected to find executable \"" + jarTool.getPath() + "\"");

        keytoolTool = new File(jdkToolsDir, "keytool" + EXE_EXT);
        if (!keytoolTool.canExecute())
            return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBinDir.getPath() + "\" is not a Java Development Kit (JDK): expected to find executable \"" + keytoolTool.getPath() + "\"");

        if (CommonBuilder.DEBUG)
            System.out.println("Using Java version " + majorJavaVersion + " (" + javaVersion + ")");

        return BuildReply.OK;
    }

    /**
     * Adds the temp, npm, Android and Gradle variables and the tool directories to PATH and sets
     * the static node, npm and cordova paths. It then builds and caches the full environment
     * through getExternalProcessEnvironment and returns that reply. Because the cache is made
     * here, variables or PATH entries added afterwards do not reach child processes that use
     * cachedEnvironment.
     */
    public BuildReply initialize(boolean print) throws IOException {

        String tmp = tempDir.getPath();
        environment.put("TEMP", tmp);
        environment.put("TMPDIR", tmp);

        // npmrc config

        environment.put("NODE_HOME", nodeDir.getPath());
        // Both npm configuration variables point at the npm package directory inside the Node.js
        // install.
        String npmrcPath = new File(nodeDir, "node_modules" + BuildEnvironment.sep + "npm").getAbsolutePath();
        environment.put("NPM_CONF_USERCONFIG", npmrcPath);
        environment.put("NPM_CONF_GLOBALCONFIG", npmrcPath);

        // Android environment

        if (androidSdkDir != null) {
            String sdk = androidSdkDir.getPath();
            environment.put("ANDROID_HOME", sdk);
            environment.put("ANDROID_SDK_ROOT", sdk);
            environment.put("ANDROID_AAPT_IGNORE", "!.svn:!.git:!.ds_store:!*.scc:.*:!CVS:!thumbs.db:!picasa.ini:!*~");

            // Gradle turns ORG_GRADLE_PROJECT_ variables into project properties named after the
            // suffix, here the minimum SDK, compile SDK and build-tools versions.
            environment.put("ORG_GRADLE_PROJECT_cdvMinSdkVersion", "22");  //ANDROID API 22, 5.1 'Lollipop'
            environment.put("ORG_GRADLE_PROJECT_cdvCompileSdkVersion", "android-33");  //ANDROID API 33, 13.0 'Tiramisu'
            environment.put("ORG_GRADLE_PROJECT_cdvBuildToolsVersion", "33.0.2");

            // GRADLE_HOME

            String gradle = gradleDir.getPath();
            // GRADLE_HOME and GRADLE_USER_HOME both point at the build's Gradle directory.
            // GRADLE_OPTS repeats the user home and turns off the Gradle daemon, so no background
            // Gradle process is left running.
            environment.put("GRADLE_HOME", gradle);
            environment.put("GRADLE_USER_HOME", gradle);
            environment.put("GRADLE_OPTS", "-Dgradle.user.home=" + gradle + " -Dorg.gradle.daemon=false");

            // Gives Cordova the same Gradle 7.6 distribution archive that installGradle downloads.
            environment.put("CORDOVA_ANDROID_GRADLE_DISTRIBUTION_URL", "https://services.gradle.org/distributions/gradle-7.6-bin.zip");

            // gradle/bin goes in first; the later Android updatePath call lists it again and skips
            // it as a duplicate.
            this.updatePath(new File(gradleDir, "bin"));
        }


        // ----------------------------------------------------------------------
        // Node, NPM, Cordova
        // ----------------------------------------------------------------------

        nodePath = new File(nodeBinDir, nodeExeName).getPath();
        npmPath = new File(nodeBinDir, npmExeName).getPath();
        // CMD_EXT is empty outside Windows, so there this names the plain cordova script in the
        // bin directory.
        cordovaPath = new File(nodeBinDir, "cordova" + BuildEnvironment.CMD_EXT).getPath();

        this.updatePath(nodeBinDir);

        // ----------------------------------------------------------------------
        // Android
        // ----------------------------------------------------------------------

        if (androidSdkDir != null)
            this.updatePath(
                    new File(gradleDir, "bin"),
                    new File(androidSdkDir, "cmdline-tools" + BuildEnvironment.sep + "latest"),
                    new File(androidSdkDir, "cmdline-tools" + BuildEnvironment.sep + "latest" + BuildEnvironment.sep + "bin"),
                    new File(androidSdkDir, "tools"),
                    new File(androidSdkDir, "tools" + BuildEnvironment.sep + "bin"),
                    new File(androidSdkDir, "platform-tools")
            );

        // ----------------------------------------------------------------------

        return getExternalProcessEnvironment(null, print);
    }

    /**
     * Downloads the Node.js 18.14.1 archive for this platform into nodeDir and flattens it. The
     * archive's single top-level directory, such as node-v18.14.1-linux-x64, has its entries moved
     * up into nodeDir, replacing entries of the same name, and is then deleted, so bin/node ends
     * up under nodeBinDir. If nodeDir holds anything besides that directory, the single-entry
     * check fails. I/O, path and interruption failures are logged and returned as
     * NodeJS_DownloadInstallError.
     */
    private BuildReply installNode(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean print) {
        try {

            String nodeDownload;
            String nodeVersion = "18.14.1";

            if (isWindows) {
                nodeDownload = "https://nodejs.org/dist/v" + nodeVersion + "/node-v" + nodeVersion + "-win-x64.zip";
            } else {
                if (isMac) {
                    if (isAarch64) {
                        nodeDownload = "https://nodejs.org/dist/v" + nodeVersion + "/node-v" + nodeVersion + "-darwin-arm64.tar.gz";
                    } else {
                        nodeDownload = "https://nodejs.org/dist/v" + nodeVersion + "/node-v" + nodeVersion + "-darwin-x64.tar.gz";
                    }
                } else {
                    if (isARM64) {
                    	nodeDownload = "https://nodejs.org/dist/v" + nodeVersion + "/node-v" + nodeVersion + "-linux-arm64.tar.xz";
                    }
                    else {// we do assume linux-x64 platform...
                    	nodeDownload = "https://nodejs.org/dist/v" + nodeVersion + "/node-v" + nodeVersion + "-linux-x64.tar.xz";
                    }
                }
            }

            ILog.INFO(this.getClass(), "Downloading Node.js from " + nodeDownload + " to " + nodeDir);

            // A fresh job from jobCreator does the download and extraction, using jarTool and
            // staging files in tempDir.
            ICommonJobs jobs = jobCreator.createNewJob(monitor, printAdapter, print);
            jobs.downloadExtractArchive(this.jarTool, this.tempDir, nodeDownload, nodeDir);

            File[] list = nodeDir.listFiles();
            if (list == null)
                throw new IOException("Failed reading directory " + nodeDir);
            if (list.length != 1)
                throw new IOException("The extracted Node.js directory was expected to contain a single subdirectory: " + nodeDir);
            File dir = list[0];
            list = dir.listFiles();
            if (list == null)
                throw new IOException("Failed reading directory " + dir);
            for (File file : list) {
                Path from = file.toPath();
                Path to = new File(nodeDir, file.getName()).toPath();
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.delete(dir.toPath());

        } catch (IOException | InvalidPathException | InterruptedException e) {
            ILog.SEVERE(this.getClass(), "Failed downloading and installing Node.js", e);
            return new BuildReply(BuildRC.NodeJS_DownloadInstallError, "Failed downloading and installing Node.js: " + e);
        }
        return BuildReply.OK;
    }

    /**
     * Follows the same download-and-flatten steps as installNode for the Gradle 7.6 binary
     * distribution into gradleDir, so gradle-7.6/bin ends up as gradleDir/bin. Failures become a
     * Gradle_DownloadInstallError reply.
     */
    private BuildReply installGradle(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean print) {
        try {
            String gradleVersion = "7.6";
            String gradleDownload = "https://services.gradle.org/distributions/gradle-" + gradleVersion + "-bin.zip";

            ILog.INFO(this.getClass(), "Downloading Gradle from " + gradleDownload);

            ICommonJobs jobs = jobCreator.createNewJob(monitor, printAdapter, print);
            jobs.downloadExtractArchive(this.jarTool, tempDir, gradleDownload, gradleDir);

            File[] list = gradleDir.listFiles();
            if (list == null)
                throw new IOException("Failed reading directory " + gradleDir.getPath());
            if (list.length != 1)
                throw new IOException("The extracted Gradle directory was expected to contain a single subdirectory: " + gradleDir.getPath());
            File dir = list[0];
            list = dir.listFiles();
            if (list == null)
                throw new IOException("Failed reading directory " + dir.getPath());
            for (File file : list) {
                Path from = file.toPath();
                Path to = new File(gradleDir, file.getName()).toPath();
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.delete(dir.toPath());

        } catch (IOException | InvalidPathException | InterruptedException e) {
            ILog.SEVERE(this.getClass(), "Failed downloading and installing Gradle", e);
            return new BuildReply(BuildRC.Gradle_DownloadInstallError, "Failed downloading and installing Gradle: " + e);
        }
        return BuildReply.OK;
    }

    /**
     * Installs and checks each tool in order: Node.js exactly 18.14.1, npm at least 9.5.0 (updated
     * globally when older), Gradle exactly 7.6 when gradleDir is set, and Cordova exactly 11.1.0,
     * then turns off Cordova's autosave setting. Every child process runs in nodeBinDir or
     * gradleDir with cachedEnvironment, so initialize must have run first. The first failure ends
     * the method with a reply built from the current step's code and message plus any captured
     * output, and the monitor is marked done either way.
     */
    public BuildReply getVersions(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean print) {


        // msg and rc are updated before each step, so the catch block reports the step that
        // failed; they start with the Node.js check.
        String msg = "Cannot check Node version";
        BuildRC rc = BuildRC.NodeJS_NotFound;
        StringBuilder output = new StringBuilder();
        try {

            // A missing or non-executable node launcher triggers a download that counts as one
            // unit of progress; otherwise that unit is marked done.
            if (!new File(nodePath).canExecute()) {
                BuildReply reply = this.installNode(monitor.newSubMonitor(1), printAdapter, print);
                if (!reply.equals(BuildReply.OK))
                    return reply;
            } else
                monitor.setWorked(1);

            if (print)
                ILog.INFO(CommonBuilder.class, "Checking Node.js presence");

            // ****************************************************************************************

            if (!new File(nodeBinDir, nodeExeName).getCanonicalFile().canExecute()) {

                // If the canonical launcher path still cannot be executed, Node.js is installed
                // again using the whole monitor.
                BuildReply reply = this.installNode(monitor, printAdapter, print);
                if (!reply.equals(BuildReply.OK))
                    return reply;
            }

            if (print)
                ILog.INFO(CommonBuilder.class, "Checking Node.js version");

            int rc2 = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
            .exec(false, nodeBinDir, cachedEnvironment, output, nodePath, "--version");
            if (rc2 != 0)
                throw new Exception("return code = " + rc2);
            // The reported version must match exactly, so 18.14.2 also fails.
            nodeVersion = getVersionFromCommand(output.toString());
            if (!"18.14.1".equals(nodeVersion))
                throw new Exception("expected Node version 18.14.1 but got " + nodeVersion);

            if (print)
                ILog.INFO(CommonBuilder.class, "Checking NPM version");

            msg = "Cannot check NPM version";
            rc = BuildRC.NPM_NotFound;
            // output is cleared before each command, so version parsing sees only that command's
            // text.
            output.setLength(0);
            rc2 = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                  .exec(false, nodeBinDir, cachedEnvironment, output, npmPath, "--location=global", "--version");
            if (rc2 != 0)
                throw new Exception("return code = " + rc2);
            npmVersion = getVersionFromCommand(output.toString());
            // 9.5.0 is the minimum: 9.4.9 triggers the update, while 9.5.0 and 10.2.4 pass. After
            // the global npm install the version is read again and must now reach the minimum.
            if (compareVersions(npmVersion, "9.5.0") < 0) {
                ILog.INFO(this.getClass(), "Attempting to update NPM version " + npmVersion + " to latest version");
                rc2 = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                      .exec(false, nodeBinDir, cachedEnvironment, output, npmPath, "--location=global", "install", "npm");
                if (rc2 != 0)
                    throw new Exception("return code = " + rc2);
                output.setLength(0);
                rc2 = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                      .exec(false, nodeBinDir, cachedEnvironment, output, npmPath, "--location=global", "--version");
                if (rc2 != 0)
                    throw new Exception("return code = " + rc2);
                npmVersion = getVersionFromCommand(output.toString());
                if (compareVersions(npmVersion, "9.5.0") < 0)
                    throw new Exception("expected NPM version 9.5.0 but got " + npmVersion);
            }

            // ****************************************************************************************

            if (this.gradleDir != null) {
                File gradleBin = new File(gradleDir, "bin");
                // BAT_EXT is empty outside Windows, so this checks bin/gradle. The download is
                // skipped only when the directory exists and the launcher is executable.
                String gradleExe = "gradle" + BuildEnvironment.BAT_EXT;
                File gradleFile = new File(gradleBin, gradleExe);
                if (!gradleBin.isDirectory() || !gradleFile.canExecute()) {

                    BuildReply reply = installGradle(monitor, printAdapter, print);
                    if (!reply.equals(BuildReply.OK))
                        return reply;
                }

                // ****************************************************************************************

                if (print)
                    ILog.INFO(CommonBuilder.class, "Checking Gradle version");

                msg = "Cannot check Gradle version";
                rc = BuildRC.Gradle_NotFound;
                output.setLength(0);
                ICommonJobs job = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print);
                // Gradle runs from gradleDir with a relative launcher path; on Windows the batch
                // file goes through cmd.exe /c.
                if (BuildEnvironment.isWindows)
                    rc2 = job.exec(false, gradleDir, cachedEnvironment, output, "cmd.exe", "/c", "bin\\gradle.bat", "-version");
                else
                    rc2 = job.exec(false, gradleDir, cachedEnvironment, output, "bin/gradle", "-version");
                if (rc2 != 0)
                    throw new Exception("return code = " + rc2);
                gradleVersion = null;
                // Finds the first line starting with "Gradle " whose remaining text starts with a
                // digit, and keeps only its digits and dots. "Gradle 7.6" gives 7.6, while "Gradle
                // 7.6-rc-1" would give 7.61 and fail the exact match below.
                for (String line : output.toString().replace("\r\n", "\n").split("\n")) {
                    if (line.startsWith("Gradle ")) {
                        line = line.substring(7).trim();
                        if (!line.isEmpty()) {
                            char c = line.charAt(0);
                            if (c >= '0' && c <= '9') {
                                StringBuilder s2 = new StringBuilder();
                                for (char c2 : line.toCharArray()) {
                                    if (c2 == '.' || (c2 >= '0' && c2 <= '9'))
                                        s2.append(c2);
                                }
                                gradleVersion = s2.toString();
                                break;
                            }
                        }
                    }
                }
                if (gradleVersion == null)
                    throw new Exception("cannot find Gradle version: " + output);
                if (!"7.6".equals(gradleVersion))
                    throw new Exception("expected Gradle version 7.6 but got " + gradleVersion);

            } else
                monitor.worked(1);

            // ****************************************************************************************

            if (print)
                ILog.INFO(CommonBuilder.class, "Checking for Cordova presence");

            File cordova = new File(cordovaPath);
            // The npm modules are installed only when the cordova launcher file is missing. Any
            // failed install stops the loop with Cordova_InstallError.
            if (!cordova.isFile()) {
                for (String module : BuildEnvironment.cordovaNpmModules) {
                    String[] args = {npmPath, "install", "--location=global", module};
                    if (print)
                        ILog.INFO(CommonBuilder.class, "Installing NPM module " + module, (Object[]) args);

                    msg = "Failed installing NPM module: " + module;
                    rc = BuildRC.Cordova_InstallError;
                    output.setLength(0);
                    rc2 = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                          .exec(false, nodeBinDir, cachedEnvironment, output, args);
                    if (rc2 != 0)
                        throw new Exception("return code = " + rc2);
                }
            }

            if (print)
                ILog.INFO(CommonBuilder.class, "Checking Cordova version");

            msg = "Cannot check Cordova version";
            rc = BuildRC.Cordova_VersionError;
            output.setLength(0);
            // The reported version must be exactly 11.1.0, the same version the install list
            // names.
            this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
            .exec(false, nodeBinDir, cachedEnvironment, output, BuildEnvironment.cordovaCommand("--version"));
            cordovaVersion = getVersionFromCommand(output.toString());
            if (!"11.1.0".equals(cordovaVersion))
                throw new Exception("expected Cordova version 11.1.0 but got " + cordovaVersion);

            // rc is not changed here, so a failure in this step reports the Cordova version error
            // code.
            msg = "Cannot turn off Cordova auto-save";
            output.setLength(0);
            rc2 = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                  .exec(false, nodeBinDir, cachedEnvironment, output, BuildEnvironment.cordovaCommand("config", "set", "autosave", "false"));
            if (rc2 != 0)
                throw new Exception("return code = " + rc2);

            // ****************************************************************************************

        } catch (Exception e) {
            // Captured output, when there is any, is appended after a newline.
            String s = output.length() > 0 ? "\n" + output : "";
            return new BuildReply(rc, "Failed checking program version, " + msg + ": " + e.getMessage() + s);
        } finally {
            monitor.done();
        }

        // Reached only when every step has passed.
        ILog.INFO(CommonBuilder.class, "Build program versions: Java = " + javaVersion +
                ", Node = " + nodeVersion + ", NPM = " + npmVersion + ", Gradle = " + gradleVersion + ", Cordova = " + cordovaVersion);

        // ****************************************************************************************

        return BuildReply.OK;
    }

    /**
     * Prepares the Android SDK under androidSdkDir. It creates empty repositories.cfg files in two
     * .android directories and downloads the command-line tools when cmdline-tools/latest is
     * missing, then runs sdkmanager --update. Unless all six expected SDK directories exist, it
     * installs platform-tools, platforms 22 and 33, build-tools 33.0.2 and two m2 repositories,
     * then accepts the licenses. Errors return Android_Error, prefixed with the step held in where
     * and followed by the captured output. The DEBUG flag forces printing on.
     */
    public BuildReply checkAndroidEnvironment(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean print) {
        if (CommonBuilder.DEBUG)
            print = true;

        // Get SDK command-line install

        String latest = null;
        ArrayList<String> sdkCommandArgs = new ArrayList<>();
        if (BuildEnvironment.isWindows) {
            sdkCommandArgs.add("cmd.exe");
            sdkCommandArgs.add("/c");
        }
        // Path to sdkmanager under cmdline-tools/latest/bin: sdkmanager.bat on Windows, plain
        // sdkmanager elsewhere. On Windows the command list starts with cmd.exe /c.
        String sdkManager = new File(this.androidSdkDir, "cmdline-tools" + BuildEnvironment.sep + "latest" + BuildEnvironment.sep + "bin" + BuildEnvironment.sep + "sdkmanager" + BuildEnvironment.BAT_EXT).getPath();
        sdkCommandArgs.add(sdkManager);

        StringBuilder stdout = stdout = new StringBuilder();
        // where names the current step and becomes the prefix of the error reply.
        String where = "Checking Android environment";
        try {

            // Setup SDK manager

            File androidCfgDir1 = new File(this.homeDir, ".android");
            where = "Failed creating Android configuration directory " + androidCfgDir1.getPath();
            if (!androidCfgDir1.exists()) {
                Files.createDirectories(androidCfgDir1.toPath());
            }

            File repoCfg1 = new File(androidCfgDir1, "repositories.cfg");
            where = "Failed creating Android repository configuration  " + repoCfg1.getPath();
            if (!repoCfg1.isFile()) {
                Files.createFile(repoCfg1.toPath());
            }

            // A second .android directory with its own repositories.cfg is prepared outside the
            // build home: under USERPROFILE on Windows, and at the path given as "~/.android"
            // elsewhere.
            File androidCfgDir2 = new File(BuildEnvironment.isWindows ? System.getenv("USERPROFILE") + "\\.android" : "~/.android");
            where = "Failed creating Android configuration directory " + androidCfgDir2.getPath();
            if (!androidCfgDir2.exists()) {
                Files.createDirectories(androidCfgDir2.toPath());
            }
            File repoCfg2 = new File(androidCfgDir2, "repositories.cfg");
            where = "Failed creating Android repository configuration  " + repoCfg2.getPath();
            if (!repoCfg2.isFile()) {
                Files.createFile(repoCfg2.toPath());
            }


            // ****************************************************************************************
            // If necessary, download and install Android command-line tools
            // ****************************************************************************************

            where = "Checking Android environment";
            File latestDir = new File(this.androidSdkDir, "cmdline-tools" + BuildEnvironment.sep + "latest");
            // The tools are downloaded only when cmdline-tools/latest is absent; otherwise one
            // progress unit is marked done.
            if (!latestDir.isDirectory()) {
                String toolsDownload;
                if (BuildEnvironment.isWindows)
                    toolsDownload = "https://dl.google.com/android/repository/commandlinetools-win-9123335_latest.zip";
                else if (BuildEnvironment.isMac)
                    toolsDownload = "https://dl.google.com/android/repository/commandlinetools-mac-9123335_latest.zip";
                else
                    toolsDownload = "https://dl.google.com/android/repository/commandlinetools-linux-9123335_latest.zip";

                where = "Failed downloading and extracting Android command-line tools from " + toolsDownload;
                ILog.INFO(this.getClass(), "Downloading and extracting Android command-line tools from " + toolsDownload);
                File cmdLineToolDir = new File(this.androidSdkDir, "cmdline-tools");
                ICommonJobs jobs = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print);
                // The archive extracts into cmdline-tools, and its top-level cmdline-tools
                // directory is then renamed to latest, giving the
                // cmdline-tools/latest/bin/sdkmanager path used above. Files.move fails if latest
                // already exists, which the check above rules out.
                jobs.downloadExtractArchive(this.jarTool, this.tempDir, toolsDownload, cmdLineToolDir);

                File toolsDir = new File(this.androidSdkDir, "cmdline-tools" + BuildEnvironment.sep + "cmdline-tools");
                ILog.INFO(this.getClass(), "Moving Android command-line tools from \"" + toolsDir + "\" to \"" + latestDir + "\"");
                Files.move(toolsDir.toPath(), latestDir.toPath());

            } else
                monitor.worked(1);


            // ****************************************************************************************
            // Install Android SDK packages
            // ****************************************************************************************

            ILog.INFO(this.getClass(), "Updating Android command-line SDK Manager");
            where = "Failed updating Android command-line SDK Manager";
            // Copies the base command, so the cmd.exe prefix and the sdkmanager path are reused.
            // This run uses the live environment map rather than cachedEnvironment.
            ArrayList<String> sdkManagerUpdateCommand = new ArrayList<>(sdkCommandArgs);
            sdkManagerUpdateCommand.add("--update");
            int rc = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                     .exec(CommonBuilder.DEBUG, this.androidSdkDir, environment, stdout, sdkManagerUpdateCommand);
            if (rc != 0)
                throw new Exception("return code = " + rc);

            // Skip the package download when the SDK directories are already present
            if (new File(this.androidSdkDir, "build-tools").isDirectory() &&
                    new File(this.androidSdkDir, "extras").isDirectory() &&
                    new File(this.androidSdkDir, "licenses").isDirectory() &&
                    new File(this.androidSdkDir, "patcher").isDirectory() &&
                    new File(this.androidSdkDir, "platform-tools").isDirectory() &&
                    new File(this.androidSdkDir, "platforms").isDirectory())
                monitor.setWorked(2);
            else {
                // Both temporary files are deleted in the finally block, whether the install
                // succeeds or not.
                File answerFile = null;
                File batchFile = null;
                try {
                    ILog.INFO(this.getClass(), "Downloading Android command-line SDK packages (this is a lengthy process)");

                    where = "Failed SDK Manager license batch script file";
                    // The answer file holds 64 lines of Y. It is fed to sdkmanager through
                    // standard-input redirection, so up to 64 license or confirmation prompts are
                    // answered yes.
                    answerFile = File.createTempFile("yes", ".answer", this.tempDir);
                    try (PrintWriter pw = new PrintWriter(new FileWriter(answerFile))) {
                        for (int _i = 64; --_i >= 0; ) {
                            pw.println("Y");
                        }
                    }
                    // The script has the .bat suffix on Windows and none elsewhere. Outside
                    // Windows a #!/bin/sh line is written first, and dirPermissions make the
                    // script executable for its owner.
                    batchFile = File.createTempFile("iizi-android-sdk", BuildEnvironment.BAT_EXT, this.tempDir);

                    try (PrintWriter pw = new PrintWriter(new FileWriter(batchFile))) {
                        if (!BuildEnvironment.isWindows)
                            pw.println("#!/bin/sh");
                        // One sdkmanager call installs every package. Each name is quoted so the
                        // semicolon inside it stays part of the argument.
                        pw.println(sdkManager + " \"platform-tools\" \"platforms;android-22\" \"platforms;android-33\" \"build-tools;33.0.2\" \"extras;google;m2repository\" \"extras;android;m2repository\" < " + answerFile.getPath());
                    }
                    if (!BuildEnvironment.isWindows)
                        Files.setPosixFilePermissions(batchFile.toPath(), BuildEnvironment.dirPermissions);

                    where = "Failed downloading Android SDK packages";
                    stdout.setLength(0);
                    ArrayList<String> sdkManagerInstallCommand = new ArrayList<>();
                    if (BuildEnvironment.isWindows) {
                        sdkManagerInstallCommand.add("cmd.exe");
                        sdkManagerInstallCommand.add("/c");
                    }
                    sdkManagerInstallCommand.add(batchFile.getPath());
                    // Runs the script from androidSdkDir with cachedEnvironment, through cmd.exe
                    // /c on Windows.
                    rc = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                         .exec(CommonBuilder.DEBUG, this.androidSdkDir, cachedEnvironment, stdout, sdkManagerInstallCommand);
                    if (rc != 0)
                        throw new Exception("return code = " + rc);
                    if (stdout.length() > 0)
                        stdout.append('\n');


                    // ****************************************************************************************
                    // Prepare Android development
                    // ****************************************************************************************

                    String licensesOut1 = stdout.toString();
                    // The install output goes to standard error between banner lines, whatever the
                    // print flag says.
                    System.err.println("\n\n#########################\n   LICENSES  1\n#########################\n");
                    System.err.println(licensesOut1);
                    System.err.println("\n#########################\n\n\n");

                    ILog.INFO(this.getClass(), "Retrieving Android licenses");
                    // The same script file is rewritten to run sdkmanager --licenses with the same
                    // answers, then run through the same command list.
                    try (PrintWriter pw = new PrintWriter(new FileWriter(batchFile))) {
                        if (!BuildEnvironment.isWindows)
                            pw.println("#!/bin/sh");
                        pw.println(sdkManager + " --licenses < " + answerFile.getPath());
                    }
                    if (!BuildEnvironment.isWindows)
                        Files.setPosixFilePermissions(batchFile.toPath(), BuildEnvironment.dirPermissions);

                    where = "Failed retrieving Android licenses";
                    stdout.setLength(0);
                    rc = this.jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, print)
                         .exec(CommonBuilder.DEBUG, this.androidSdkDir, cachedEnvironment, stdout, sdkManagerInstallCommand);
                    if (rc != 0)
                        throw new Exception("return code = " + rc);

                    String licensesOut2 = stdout.toString();

                    System.err.println("\n\n#########################\n   LICENSES  2\n#########################\n");
                    System.err.println(licensesOut2);
                    System.err.println("\n#########################\n\n\n");

                } finally {
                    if (answerFile != null)
                        answerFile.delete();
                    if (batchFile != null)
                        batchFile.delete();
                }
            }

        } catch (Exception e) {
            String so = stdout.length() > 0 ? "\n" + stdout : "";
            return new BuildReply(BuildRC.Android_Error, where + ": " + e.getMessage() + so);
        } finally {
            monitor.done();
        }

        ILog.INFO(CommonBuilder.class, "Android environment has been verified");
        return BuildReply.OK;
    }

    /**
     * Creates and checks a build environment rooted at path. A null path means the default root,
     * and a null jobCreator means a CommonJobs-based creator. Each step runs only if the previous
     * one replied OK: constructor, getJavaEnvironment when verify is set, initialize, getVersions
     * with five progress units, then checkAndroidEnvironment with four units when verify is set
     * and an SDK directory exists. Any non-OK reply becomes an IOException carrying the reply
     * text.
     */
    public static BuildEnvironment getInstance(String path, ICommonJobCreator jobCreator, IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean verify, boolean supportAndroid, boolean print) throws IOException {
        if (monitor == null)
            monitor = IPropProgressMonitor.NULL;

        // Create directories

        if (path == null) {
            if (BuildEnvironment.isWindows) {
                path = "/iiziBuildInstall";
            } else {
                String home = System.getProperty("user.home");
                path = home + "/iiziBuildInstall";
            }
        }
        File file = Utilities.getCanonicalFile(new File(path));
        if (!file.isDirectory()) {
            monitor.setTaskName("Creating build and installation directory " + file.getPath());
            try {
                Files.createDirectories(file.toPath());
            } catch (InvalidPathException e) {
                throw new IOException("Invalid path: " + file);
            }
        }

        if (jobCreator == null)
            jobCreator = (monitor2, printAdapter2, print2) -> new CommonJobs(monitor2, printAdapter2, print2);

        // verify goes into the constructor's includeAndroidSdk position and supportAndroid into
        // its install position, so verify decides whether the Gradle and SDK directories are set
        // up.
        BuildEnvironment env = new BuildEnvironment(file, verify, supportAndroid, jobCreator, printAdapter);
        BuildReply reply = verify ? env.getJavaEnvironment(null, jobCreator, monitor, print) : BuildReply.OK;
        if (reply.isOK())
            reply = env.initialize(true);
        if (reply.isOK())
            reply = env.getVersions(monitor.newSubMonitor(5), printAdapter, true);
        if (verify && reply.isOK()) {
            // Without an SDK directory, the Android check is skipped and the environment is
            // returned.
            if (env.androidSdkDir == null)
                return env;
            reply = env.checkAndroidEnvironment(monitor.newSubMonitor(4), printAdapter, print);
            if (reply.isOK())
                return env;
        }
        if (!reply.isOK())
            throw new IOException("Failed initializing build environment: " + reply);
        return env;
    }

    /**
     * Stand-alone entry point. It sets up the full environment at the default root with
     * verification and Android support, logs every variable, and prints a success or failure
     * banner; any exception is printed to standard error.
     */
    public static void main(String[] args) {

        // This local variable shadows the class name PropProgressMonitor, so later uses of that
        // name in this method mean this monitor instance.
        PropProgressMonitor PropProgressMonitor = new PropProgressMonitor();
        PropProgressMonitor.beginTask("Build environment", 5);

        // Print adapter that starts each output line with the time of day and the monitor's
        // current progress description. atLineStart records whether the next text begins a new
        // line.
        IPrintAdapter printAdapter = new IPrintAdapter() {
            private boolean atLineStart = true;
            private void printTimestampPrefix() {
                LocalTime now = LocalTime.now();
                // The prefix looks like "09:05:03.042  task: ". Nanoseconds divided by 1,000,000
                // give milliseconds, so 42,000,000 prints as 042.
                System.out.print(String.format("%02d:%02d:%02d.%03d  %s: ", now.getHour(), now.getMinute(), now.getSecond(), now.getNano() / 1000000,
                        PropProgressMonitor.getProgressDescription()));
            }
            @Override
            public void print(String s) {
                // Turns CRLF and bare CR into LF, then indents each embedded newline by the width
                // of the time and its two-space gap, so continuation lines line up under the text.
                s = s.replace("\r\n", "\n").replace('\r', '\n');
                // Holding the System.out lock keeps the prefix and the text of one call together
                // when several threads print.
                synchronized (System.out) {
                    if (atLineStart) {
                        this.printTimestampPrefix();
                        atLineStart = false;
                    }
                    System.out.print(s.replace("\n", "\n              "));
                }
            }
            @Override
            public void println(String s) {
                this.print(s);
                // Ending the line sets atLineStart, so the next print starts with a new timestamp.
                this.println();
            }
            @Override
            public void println() {
                System.out.println();
                this.atLineStart = true;
            }
        };

        Map<String, String> map = new HashMap<>();
        // The same CommonJobs factory that getInstance would supply for a null creator.
        ICommonJobCreator jobCreator = (monitor, printAdapter2, print) -> new CommonJobs(monitor, printAdapter2, print);
        try {

            BuildEnvironment env = BuildEnvironment.getInstance(null, jobCreator, PropProgressMonitor, printAdapter, true, true, true);

            // Copies the cached environment into map. A non-OK reply here produces a failure
            // banner rather than an exception.
            BuildReply reply = env.getExternalProcessEnvironment(map, true);
            if (!reply.isOK()) {
                ILog.SEVERE(BuildEnvironment.class, "Environment failed setup: " + reply);
                System.out.println("\n\n***** BuildEnvironment setup completed with failure *****");
            } else {
                ILog.INFO(BuildEnvironment.class, "Environment is successfully setup");
                System.out.println("\n\n***** BuildEnvironment setup completed successfully *****");
            }

        } catch (Throwable e) {
            e.printStackTrace(System.err);
            return;
        }
    }
}
