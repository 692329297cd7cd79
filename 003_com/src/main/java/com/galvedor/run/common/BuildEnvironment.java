package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.IWebServiceEngine;
import com.galvedor.PropProgressMonitor;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Collect and provide access to various classes, directories and parameters that contribute
 * to a uniform build environment.
 * <p>
 * Prior to use it can be initialized as required.
 * <p>
 * Instantiation of this class should be done by the static method {@link #getInstance(String, ICommonJobCreator, IPropProgressMonitor, IPrintAdapter, boolean, boolean, boolean)}.
 * Use of this method has the following benefits:
 * <ul>
 * <li>Everything is put in place for the environment to be used to execute programs or generate build scripts</li>
 * <li>Provides the environment description (environment variables) to all components that require this for their execution.</li>
 * <li>Provides methods for verifying and updating the installation as required</li>
 * <li>Executes the verification immediately and prevents the construction of the object if this gives a different result than {@link BuildReply#OK OK}.</li>
 * </ul>
 */
public class BuildEnvironment
{
    /** Indicates of the operating system is MS-Windows */
    public static final boolean isWindows;

    /** Indicates of the operating system is Apple macOS. If {@link #isWindows} is {@code true} this is {@code false} */
    public static final boolean isMac;

    /** Indicates of the operating system is Linux. If {@link #isWindows} is {@code true} this is {@code false} */
    public static final boolean isLinux;

    /** Indicates whether the architecture is Apple Silicon / ARM64 (as opposed to x64) */
    public static final boolean isARM64;

    /** The version of Node to be used for building */
    static final String NODE_VERSION     = "24.20.0";

    /** The version of npm to be used for building */
    static final String NPM_VERSION      = "12.0.2";

    /** The version of Cordova to be used for building */
    static final String CORDOVA_VERSION  = "13.0.0";

    /** The version of the Gradle build tool */
    static final String GRADLE_VERSION   = "9.7.1";

    /** The version of the Android SDK command-line tools */
    static final String SDKTOOLS_VERSION = "15859902";

    /** The path separator character of the OS */
    public static final char sep;

    /** The path separator character used in PATH definitions of the OS */
    public static final char pathSep;

    /** The OS-dependent line separator character */
    public static final String lineSep;

    /** The file extension name for executables */
    public static final String EXE_EXT;

    /** The file extension name for BAT-files */
    public static final String BAT_EXT;

    /** The file extension name for CMD-files */
    public static final String CMD_EXT;

    /** Name of the Node.js executable */
    private static final String nodeExecutableName;

    /** Name of the NPM (NodeJS package manager) executable */
    private static final String npmExecutableName;

    /** The path to the NodeJS executable */
    static String nodeExecutablePath;

    /** The path to the NPM (NodeJS package manager) executable */
    static String npmExecutablePath;

    /** The path to the Cordova executable */
    private static String cordovaExecutablePath;

    /* *************************************************************************************
     * NOTE: The following paths will be null if not running on a MAC
     * *************************************************************************************/

    /** Path to the 'bin' directory of the homebrew installation, or {@code null} */
    private static String homebrewBinDir;

    /** Path to the 'sbin' directory of the homebrew installation, or {@code null} */
    private static String homebrewSbinDir;

    /** The directory of the installed Ruby executable, or {@code null} */
    private static String rubyDir;

    /** The binary directory of the installed Ruby executable or Ruby installation, or {@code null} */
    private static String rubyBinDir;

    /** The directory into which Ruby Gems have been installed */
    private static String gemBinDir;

    /** Set of file permissions for executables */
    static final Set<PosixFilePermission> executablePermissions = PosixFilePermissions.fromString("rwxr-x---");

    /** The iOS minimum deployment target version */
    public static final String TARGET_IOS_VERSION = "15.0";

    /** Array of NPM modules to install for minifying the application content */
    static final String[] minifierModules = new String[] {
        "readline-sync@1.4.10",
        "html-minifier-terser@7.2.0",
        "lightningcss@1.33.0",
        "svgo@4.1.0",
        "terser@5.51.0"
    };

    /** Array of additional NPM modules to install for iOS minification */
    static final String[] minifierModulesWithIos;

    /** Array of NPM modules that Cordova needs */
    private static final String[] cordovaModules;

    static
    {
        boolean mac = false;
        boolean linux = false;
        String exeExt = "";
        String batExt = "";
        String cmdExt = "";
        String nodeExe = "node";
        String npmExe = "npm";

        sep = File.separatorChar;
        pathSep = File.pathSeparatorChar;

        isWindows = (sep == '\\');
        lineSep = (isWindows ? "\r\n" : "\n");

        if ( isWindows )
        {
            exeExt = ".exe";
            batExt = ".bat";
            cmdExt = ".cmd";
            nodeExe = "node.exe";
            npmExe = "npm.cmd";
        }
        else
        {
            mac = System.getProperty("os.name").toLowerCase().startsWith("mac");
            linux = !mac;
        }

        isMac = mac;
        isLinux = linux;

        String arch = System.getProperty("os.arch", "").toLowerCase();
        isARM64 = arch.equals("arm64") || arch.equals("aarch64");

        EXE_EXT = exeExt;
        BAT_EXT = batExt;
        CMD_EXT = cmdExt;
        nodeExecutableName = nodeExe;
        npmExecutableName = npmExe;
        minifierModulesWithIos = Arrays.copyOf(minifierModules, minifierModules.length + 1);
        minifierModulesWithIos[minifierModules.length] = "ios-deploy";

        cordovaModules = (isMac ?
            new String[] { "ios-deploy", "cordova@" + CORDOVA_VERSION } :
            new String[] { "cordova@" + CORDOVA_VERSION }
        );
    }

    /**
     * Return a command-line to run the Cordova executable with update notifications turned off.
     * On Windows the command is run through {@code cmd.exe /c}.
     */
    static List<String> cordovaCommand(final String...arguments)
    {
        final List<String> command = new ArrayList<>();
        if ( isWindows )
        {
            command.add("cmd.exe");
            command.add("/c");
        }
        command.add(cordovaExecutablePath);
        command.add("--no-update-notifier");
        for (final String arg : arguments) {
            command.add(arg);
        }
        return command;
    }

    /** Names of Windows environment variables that should be part of a process environment */
    private static final String windowsEnvVarNames[] = new String[] {
        "SystemRoot", "SystemDrive", "windir",
        "ComSpec", "OS", "COMPUTERNAME", "ALLUSERSPROFILE", "NUMBER_OF_PROCESSORS",
        "PROCESSOR_ARCHITECTURE", "PROCESSOR_IDENTIFIER", "PROCESSOR_LEVEL", "PROCESSOR_REVISION",
        "CommonProgramFiles", "CommonProgramFiles(x86)", "CommonProgramW6432",
        "ProgramData", "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432",
        "PROMPT", "PSModulePath"
    };

    /**
     * The OS-specific directory ("windows", "mac" or "linux") under the output directory
     */
    final File osDir;

    /**
     * Root directory containing the Java installation.
     * <p>
     * This field will be set by the {@code getJavaEnvironment} method. It will be {@code null} if Java has not been initialized.
     */
    File jdkDir;

    /**
     * The Java binary directory {@link #jdkDir} + {@code "/bin"}.
     * <p> This field will be set by the {@code getJavaEnvironment} method. It will be {@code null} if Java has not been initialized
     * */
    File jdkBinDir;

    /** The path/name of the Java executable, fixed value: {@link #jdkBinDir} + {@code "/java"} */
    String javaExecutablePath;

    /** The path/name of the Java Jar-tool executable, fixed value: {@link #jdkBinDir} + {@code "/jar"} */
    File jarFile;

    /** The path/name of the Java key tool executable, fixed value: {@link #jdkBinDir} + {@code "/keytool"} */
    File keytoolFile;

    /** The Java version string */
    String javaVersion;

    /** The Node.js directory */
    final File nodeDir;

    /** The Node binary directory which is {@link #nodeDir} on Windows and {@link #nodeDir} + {@code "/bin"} on unix systems */
    final File nodeBinDir;

    /** The Node modules directory */
    final File nodeModulesDir;

    /** The NPM cache directory */
    private final File npmCacheDir;

    /**
     * The NPM global node modules directory. This is identical to {@link #nodeModulesDir} for now.
     */
    private final File globalNodeModulesDir;

    /**
     * The npm user-configuration file: {@link #nodeDir}/{@code .npmrc}.
     *
     * <p>Referenced explicitly via {@code NPM_CONFIG_USERCONFIG} (see {@link #writeNpmrc}).
     */
    private final File npmrcFile;

    /** The NodeJS version */
    String nodeVersion;

    /** The NPM version */
    String npmVersion;

    /** The Cordova version */
    String cordovaVersion;

    /** The Gradle directory */
    File gradleDir;

    /** The Gradle version */
    String gradleVersion;

    /** The Android SDK root directory, {@code null} if not used */
    File androidSdkDir;

    /** A reference to the job-interface creator */
    private final ICommonJobCreator jobCreator;

    /** The root output directory for installation and building. This is the root parent of all in us sub-directories */
    public final File output;

    /** The directory used as application data directory ({@code APPDATA} on Windows) when executing external processes */
    private final File appDataDir;

    /** The root directory to use as a 'virtual' home-directory when executing external processes */
    public final File homeDir;

    /** The {@code PATH} entries for the current environment (Windows PATH separator is {@code ';'}, on Unix-based systems {@code ':'} */
    private final ArrayList<File> pathEntries = new ArrayList<>();

    /** The environment variables to use */
    private final LinkedHashMap<String, String> environmentVars = new LinkedHashMap<>();

    /** The temporary directory to be used for various operations */
    public final File tempDir;

    /**
     * A cache of the {@link #environmentVars} field for quick retrieval/copying, valid only if this
     * is not {@code null}. Otherwise the environment variables are empty and need to be created first.
     */
    private Map<String,String> cachedEnvironmentVars;

    /**
     * Internal method to find the 'bin' directory of Ruby's {@code gem} and set {@link #gemBinDir} to that directory
     * and add it to the process (PATH) environment.
     */
    private static void initRubyToolchain()
    {
        if ( gemBinDir != null ) {
            return;
        }

        final String path = System.getenv("PATH");

        File homebrewRoot = new File("/opt/homebrew/opt");
        if ( ! homebrewRoot.isDirectory() ) {
            homebrewRoot = new File("/usr/local/opt");
            if ( ! homebrewRoot.isDirectory() ) {
                throw new RuntimeException(
                    "Cannot find homebrew directory: it's neither '/opt/homebrew/opt' (Apple Silicon) or '/usr/local/opt' (Intel)"
                );
            }
        }

        File file = homebrewRoot.getParentFile();
        homebrewBinDir = (new File(file, "bin")).getPath();
        homebrewSbinDir = (new File(file, "sbin")).getPath();

        String partPath = homebrewBinDir + ":" + homebrewSbinDir + ":" + path;
        File home = new File(homebrewRoot, "ruby");

        if ( ! home.isDirectory() )
        {
            throw new RuntimeException("Ruby not installed: cannot find directory \"" + home + "\"");
        }

        rubyDir      = home.getPath();
        file         = new File(home, "bin");
        rubyBinDir   = file.getPath();
        partPath     = rubyBinDir + ":" + rubyDir + ":" + partPath;

        file = new File(rubyDir, "lib");
        if ( ! file.isDirectory() ) {
            throw new RuntimeException("Cannot find ruby's 'lib' directory: \"" + file + "\"");
        }
        file = new File(rubyDir, "include");
        if ( ! file.isDirectory() ) {
            throw new RuntimeException("Cannot find ruby's 'include' directory: \"" + file + "\"");
        }

        // Find Ruby gem's 'bin' directory
        String gemCmd = rubyBinDir + "/gem environment gemdir";
        try
        {
            ProcessBuilder pb = new ProcessBuilder(gemCmd.split(" ")).redirectErrorStream(true);
            pb.environment().put("PATH", partPath);

            Process process = pb.start();
            try ( InputStream in = process.getInputStream() )
            {
                process.waitFor();

                byte []buffer = new byte[256];
                final int numRead = in.read(buffer);
                String str = new String(buffer, 0, numRead).trim();

                // Found something that suggests ruby isn't properly installed!
                if ( str.isEmpty() ) {
                    throw new RuntimeException("Found gem's environment directory empty!");
                }

                // Prepend gem bin directory to path
                file = new File(str, "bin");
                if ( ! file.isDirectory() ) {
                    throw new RuntimeException("Found gem's environment directory \"" + str + "\", but the 'bin' subdirectory is not found: \"" + file + "\"");
                }

                gemBinDir = file.getPath();
                partPath = gemBinDir + ":" + partPath;
                ILog.WARNING(BuildEnvironment.class, "Gem's environment binary directory = " + gemBinDir);
            }

            // Get Ruby version
            gemCmd = rubyBinDir + "/ruby -v";
            pb = new ProcessBuilder(gemCmd.split(" ")).redirectErrorStream(true);
            pb.environment().put("PATH", partPath);

            process = pb.start();
            try ( InputStream in = process.getInputStream() )
            {
                process.waitFor();
                byte []buffer = new byte[256];
                final int numRead = in.read(buffer);
                String str = new String(buffer, 0, numRead).trim();

                // Found something that suggests ruby isn't properly installed!
                if ( str.isEmpty() ) {
                    throw new RuntimeException("Found Ruby's version empty!");
                }

                ILog.WARNING(BuildEnvironment.class, "Ruby version = " + str);
            }

            // Get Ruby gem version
            gemCmd = rubyBinDir + "/gem -v";
            pb = new ProcessBuilder(gemCmd.split(" ")).redirectErrorStream(true);
            pb.environment().put("PATH", partPath);

            process = pb.start();
            try ( InputStream in = process.getInputStream() )
            {
                process.waitFor();
                byte[] buffer = new byte[256];
                final int numRead = in.read(buffer);
                String str = new String(buffer, 0, numRead).trim();

                // Found something that suggests ruby isn't properly installed!
                if ( str.isEmpty() ) {
                    throw new RuntimeException("Found gem's version empty!");
                }

                ILog.WARNING(BuildEnvironment.class, "Gem version = " + str);
            }

            // Get CocoaPods version
            gemCmd = gemBinDir + "/pod --version";
            pb = new ProcessBuilder(gemCmd.split(" ")).redirectErrorStream(true);
            pb.environment().put("PATH", partPath);
            pb.environment().put("LANG", "en_US.UTF-8");

            process = pb.start();
            try ( InputStream in = process.getInputStream() )
            {
                process.waitFor();
                byte[] buffer = new byte[1024];
                final int numRead = in.read(buffer);
                String str = new String(buffer, 0, numRead).trim();

                // Found something that suggests ruby isn't properly installed!
                if ( str.isEmpty() ) {
                    throw new RuntimeException("Found pod's version empty!");
                }

                ILog.WARNING(BuildEnvironment.class, "Pod (CocoaPods) version = " + str);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new RuntimeException("Failed executing command: \"" + gemCmd + "\"\nPATH = " + partPath);
        }
    }

    /**
     * Helper method to get the version from the output of the given command (as produced by the invokation of external programs such as java, node etc.).
     * <p>
     * The approach is as follows: the output is split into lines, and each line except the last is analyzed:
     * <ol>
     * <li>strip leading/trailing spaces</li>
     * <li>if the first character is a 'v', then remove that character</li>
     * <li>if the resulting entry is empty, continue with the next line</li>
     * <li>if the first character is a digit between '1' and '9' inclusive, the we have a
     *     version, otherwise continue with the next line.</li>
     * </ol>
     * The last remaining line will be stripped (including a leading 'v') and returned as the resulting version string
     *
     * @param versionCommandOutput The command-output from which to parse the version string
     * @return The version string.
     */
    public static String getVersionFromCommand(String versionCommandOutput)
    {
        versionCommandOutput = versionCommandOutput.trim();
        while( true )
        {
            int pos = versionCommandOutput.indexOf('\n');

            if ( pos < 0 )
            {
                // The last remaining line is returned as the version
                String lastLine = versionCommandOutput.trim();
                return (lastLine.startsWith("v") ? lastLine.substring(1).trim() : lastLine);
            }

            String lineOfInterest = versionCommandOutput.substring(0, pos).trim();

            if ( lineOfInterest.startsWith("v") ) {
                lineOfInterest = lineOfInterest.substring(1);
            }

            if ( ! lineOfInterest.isEmpty() )
            {
                char cc = lineOfInterest.charAt(0);
                if ( cc >= '1' && cc <= '9' ) {
                    return lineOfInterest;
                }
            }

            versionCommandOutput = versionCommandOutput.substring(pos + 1).trim();
        }
    }

    /**
     * Constructor which creates all directories below the output directory that this class depends on.
     *
     * @param outputDir An optional 'installation directory' for the Operating System-specific objects needed by this class. All OS-specific objects will reside under this location
     * @param withJava Indicates whether to create the Gradle and Android SDK directories.
     * @param android Not used.
     * @param jobCreator A handle to a job-creator to instantiate external processes, download tools etc.
     * @param printAdapter A handle to a print adapter to be used for these operations
     * @throws IOException In case of an error occurring while interacting with the file- and operating system
     */
    public BuildEnvironment(final File outputDir, boolean withJava, boolean android, final ICommonJobCreator jobCreator, final IPrintAdapter printAdapter) throws IOException
    {
        // Use good old path for installation for now
        File commonDir = (outputDir != null ? outputDir : new File((isWindows ? "/iiziBuildInstall" : System.getProperty("user.home") + "/" + "iiziBuildInstall")));

        this.output = commonDir;
        this.jobCreator = jobCreator;

        commonDir = commonDir.getCanonicalFile();
        try
        {
            if ( ! commonDir.isDirectory() ) {
                printAdapter.println("Creating build root directory " + commonDir);
                Files.createDirectories(commonDir.toPath());
            }

            osDir = new File(commonDir, (isWindows ? "windows" : (isMac ? "mac" : "linux")));
            if ( ! osDir.isDirectory() ) {
                printAdapter.println("Creating OS directory " + osDir);
                Files.createDirectory(osDir.toPath());
            }

            tempDir = new File(commonDir, "temp");
            if ( ! tempDir.isDirectory() ) {
                printAdapter.println("Creating temporary directory " + tempDir);
                Files.createDirectory(tempDir.toPath());
            }

            File homeDir = new File(commonDir, "home");
            if ( ! homeDir.isDirectory() ) {
                printAdapter.println("Creating home directory for building " + homeDir);
                Files.createDirectory(homeDir.toPath());
            }

            if ( isWindows )
            {
                homeDir = new File(homeDir, "appdata");
                if ( ! homeDir.isDirectory() )
                {
                    printAdapter.println("Creating Windows application data directory " + homeDir);
                    Files.createDirectory(homeDir.toPath());
                }
            }

            // On Windows, there is the fake user-profile 'appdata' sub-directory
            this.appDataDir = homeDir;

            // Default is the home-directory itself, on Windows this is replaced by the 'appdata' sub-folder
            this.homeDir = homeDir;

            // On macOS: symlink the user's keychain and provisioning profiles into the sandbox home
            if ( isMac ) {
                createKeychainSymlinks(printAdapter);
            }

            nodeDir = (new File(osDir, "node")).getCanonicalFile();

            // Always create Node.js installation directory
            if ( ! nodeDir.isDirectory() ) {
                printAdapter.println("Creating Node.js directory " + nodeDir);
                Files.createDirectory(nodeDir.toPath());
            }

            // Create if needed: bin directory
            nodeBinDir = (isWindows ? nodeDir : new File(nodeDir, "bin")).getCanonicalFile();
            if ( ! nodeBinDir.isDirectory() ) {
                printAdapter.println("Creating Node binary directory " + nodeBinDir);
                Files.createDirectories(nodeBinDir.toPath());
            }

            // Create if needed, Node modules directory
            nodeModulesDir = (isWindows ? new File(nodeBinDir, "node_modules") : new File(nodeDir, "lib/node_modules")).getCanonicalFile();
            if ( ! nodeModulesDir.isDirectory() ) {
                printAdapter.println("Creating Node modules directory " + nodeModulesDir);
                Files.createDirectories(nodeModulesDir.toPath());
            }

            // Create if needed, NPM cache directory
            npmCacheDir = new File(commonDir, "npm-cache");
            if ( ! npmCacheDir.isDirectory() ) {
                printAdapter.println("Creating NPM cache directory " + npmCacheDir);
                Files.createDirectory(npmCacheDir.toPath());
            }

            globalNodeModulesDir = nodeModulesDir; // For now

            // The npm user-configuration file, written by writeNpmrc
            npmrcFile = new File(nodeDir, ".npmrc").getCanonicalFile();

            // Create if needed the npm global node modules directory
            if ( ! globalNodeModulesDir.isDirectory() ) {
                printAdapter.println("Creating NPM global node modules directory " + globalNodeModulesDir);
                Files.createDirectories(globalNodeModulesDir.toPath());
            }

            writeNpmrc(printAdapter);

            // Only create Android-specific directories if needed
            if ( withJava )
            {
                // Create if needed, Gradle directory
                gradleDir = new File(commonDir, "common" + sep + "gradle");
                if ( ! gradleDir.isDirectory() ) {
                    printAdapter.println("Creating Gradle directory " + gradleDir);
                    Files.createDirectories(gradleDir.toPath());
                }

                androidSdkDir = new File(osDir, "android" + sep + "SDK");
                if ( ! androidSdkDir.isDirectory() ) {
                    printAdapter.println("Creating Android SDK directory " + androidSdkDir);
                    Files.createDirectories(androidSdkDir.toPath());
                }
            }
        }
        catch (InvalidPathException e) {
            throw new IOException("Invalid path", e);
        }
    }

    /**
     * Write the npm user-configuration file {@link #npmrcFile} used for every build on this machine.
     *
     * <p>The file sets {@code prefix} to {@link #nodeDir} and {@code cache} to the NPM cache directory,
     * both written with forward slashes. A write failure is only logged as a warning.
     */
    private void writeNpmrc(final IPrintAdapter printer)
    {
        String nodeDirString = this.nodeDir.getPath().replace('\\', '/');
        String npmCacheString  = this.npmCacheDir.getPath().replace('\\', '/');

        StringBuilder b = new StringBuilder();
        b.append("; npm configuration for the private IIZI Node installation.").append(lineSep)
         .append("; (C) Copyright Example Corp, 2026. All rights reserved.").append(lineSep)
         .append(";").append(lineSep)
         .append("; GENERATED by com.galvedor.run.common.BuildEnvironment.writeNpmrc(..) --").append(lineSep)
         .append("; do NOT edit, it is overwritten on every build.").append(lineSep)
         .append(";").append(lineSep)
         .append("; Referenced through the NPM_CONFIG_USERCONFIG environment variable;").append(lineSep)
         .append("; that also shadows any per-user '~/.npmrc' on this machine.").append(lineSep)
         .append(";").append(lineSep)
         .append("; NOTE 1: forward slashes are deliberate -- npm's ini parser treats a").append(lineSep)
         .append(";         backslash as an escape character.").append(lineSep)
         .append("; NOTE 2: this controls where npm INSTALLS only. It does NOT affect how").append(lineSep)
         .append(";         Node RESOLVES modules: CommonJS 'require' needs NODE_PATH,").append(lineSep)
         .append(";         ESM 'import' needs a 'node_modules' in the parent chain.").append(lineSep)
         .append("; NOTE 3: NEVER put an auth token in this file.").append(lineSep)
         .append(lineSep)
         .append("prefix=").append(nodeDirString).append(lineSep)
         .append("cache=").append(npmCacheString).append(lineSep);

        boolean success = false;
        try ( final FileWriter writer = new FileWriter(npmrcFile) )
        {
            writer.append(b);
            success = true;
        }
        catch (IOException e)
        {
            ILog.WARNING(BuildEnvironment.class, "Failed writing npm configuration \"" + this.npmrcFile + "\": " + e.getMessage() + " \u2014 npm will fall back to its own defaults");
        }

        if ( success )
        {
            if ( printer != null ) {
                printer.println("Wrote npm configuration " + this.npmrcFile);
            }

            ILog.INFO(BuildEnvironment.class, "npm configuration written to \"" + this.npmrcFile +
                "\": prefix=" + nodeDirString + ", cache=" + npmCacheString + ", global node_modules=" + this.globalNodeModulesDir);
        }
    }

    /**
     * Create a symlink from our sandbox's {@code Library/Keychains} to the
     * user's real {@code ~/Library/Keychains}, and another symlink for
     * {@code Library/MobileDevice/Provisioning Profiles}, for iOS signing and device deployment.
     *
     * <p>The symlinks are created idempotently: if one already exists, it is left unchanged.
     * Failures are only logged as warnings.</p>
     *
     * @param printAdapter the print adapter for diagnostics
     */
    private void createKeychainSymlinks(final IPrintAdapter printAdapter)
    {
        final String userHome = System.getProperty("user.home");
        if ( userHome == null || userHome.isEmpty() ) {
            ILog.WARNING(BuildEnvironment.class, "user.home is not set; cannot create macOS keychain symlinks \u2014 iOS code signing will fail");
            return;
        }

        try {
            // ── Keychains ────────────────────────────────────────────────────────────
            File userKeychains = new File(userHome, "Library" + sep + "Keychains");
            if ( userKeychains.isDirectory() )
            {
                // Create sandbox Library directory if needed
                File sandboxLibrary = new File(homeDir, "Library");
                if ( ! sandboxLibrary.exists() ) {
                    printAdapter.println("Creating sandbox Library directory " + sandboxLibrary);
                    Files.createDirectories(sandboxLibrary.toPath());
                }

                // Symlink: sandboxHome/Library/Keychains -> ~/Library/Keychains
                File sandboxKeychains = new File(sandboxLibrary, "Keychains");
                if ( ! Files.exists(sandboxKeychains.toPath(), LinkOption.NOFOLLOW_LINKS) ) {
                    Files.createSymbolicLink(sandboxKeychains.toPath(), userKeychains.toPath());
                    printAdapter.println("Created keychain symlink: " + sandboxKeychains + " -> " + userKeychains);
                    ILog.WARNING(BuildEnvironment.class, "Created Phase 1 keychain symlink: " + sandboxKeychains + " -> " + userKeychains);
                }
            }
            else
            {
                ILog.WARNING(BuildEnvironment.class, "User's real keychain directory not found: " + userKeychains.getPath() + " \u2014 iOS code signing will fail");
            }

            // ── Provisioning Profiles ────────────────────────────────────────────────
            File userProvProfiles = new File(userHome, "Library" + sep + "MobileDevice" + sep + "Provisioning Profiles");
            if ( ! userProvProfiles.exists() ) {
                try {
                    Files.createDirectories(userProvProfiles.toPath());
                    ILog.INFO(BuildEnvironment.class, "Created user's provisioning profiles directory: " + userProvProfiles);
                }
                catch (IOException e) {
                    ILog.WARNING(BuildEnvironment.class, "Could not create " + userProvProfiles + ": " + e.getMessage());
                }
            }
            if ( userProvProfiles.isDirectory() )
            {
                // Create sandbox MobileDevice directory if needed
                File sandboxMobileDevice = new File(homeDir, "Library" + sep + "MobileDevice");
                if ( ! sandboxMobileDevice.exists() ) {
                    printAdapter.println("Creating sandbox MobileDevice directory " + sandboxMobileDevice);
                    Files.createDirectories(sandboxMobileDevice.toPath());
                }

                // Symlink: sandboxHome/Library/MobileDevice/Provisioning Profiles -> ~/Library/MobileDevice/Provisioning Profiles
                File sandboxProvisioning = new File(sandboxMobileDevice, "Provisioning Profiles");
                if ( ! Files.exists(sandboxProvisioning.toPath(), LinkOption.NOFOLLOW_LINKS) ) {
                    Files.createSymbolicLink(sandboxProvisioning.toPath(), userProvProfiles.toPath());
                    printAdapter.println("Created provisioning profiles symlink: " + sandboxProvisioning + " -> " + userProvProfiles);
                    ILog.WARNING(BuildEnvironment.class, "Created Phase 1 provisioning profiles symlink: " + sandboxProvisioning + " -> " + userProvProfiles);
                }
            }
        }
        catch (IOException | UnsupportedOperationException e) {
            ILog.WARNING(BuildEnvironment.class, "Failed to set up macOS keychain symlinks: " + e.getMessage() + " \u2014 iOS code signing may fail");
        }
    }

    /**
     * Attempt to find a Git installation on the machine.
     *
     * <p>Search order:
     * <ol>
     * <li>{@code GIT_HOME} environment variable. The value may point at the Git install root OR
     *     at any sub-directory of it ({@code cmd}, {@code mingw64\bin}, {@code usr\bin}, ...);
     *     it is normalised to the root.</li>
     * <li>Fallback to scanning the system {@code PATH} for any directory containing {@code git.exe}
     *     under an ancestor that also contains {@code cmd\git.exe}.</li>
     * </ol>
     *
     * @return The Git installation root directory (contains {@code cmd\}),
     *         or {@code null} if no Git installation could be found
     */
    private static File findGitHome()
    {
        // 1. Try GIT_HOME environment variable
        final String gitHomeEnv = System.getenv("GIT_HOME");
        if ( gitHomeEnv != null && ! gitHomeEnv.isEmpty() )
        {
            final File candidate = new File(gitHomeEnv);
            // GIT_HOME may point at any sub-directory of the install root: walk up to the root
            final File resolved = findGitRoot(candidate);
            if ( resolved != null )
            {
                try
                {
                    if ( ! candidate.getCanonicalPath().equalsIgnoreCase(resolved.getCanonicalPath()) )
                    {
                        ILog.WARNING(BuildEnvironment.class, "GIT_HOME is set to '" + gitHomeEnv
                            + "' which is not a Git install root; corrected to '" + resolved.getCanonicalPath()
                            + "' for this build (please update your GIT_HOME environment variable to point at the install root)");
                    }
                }
                catch (IOException e) {
                    // ignore, resolved is good enough
                }
                return resolved;
            }
            ILog.WARNING(BuildEnvironment.class, "GIT_HOME is set to '" + gitHomeEnv
                + "' but neither it nor any of its ancestors looks like a Git for Windows installation"
                + " (no 'cmd\\git.exe' found within 5 levels up); will search system PATH instead");
            // Fall through to PATH-based discovery
        }

        // 2. Scan system PATH for any directory containing git.exe that resolves to a Git install root
        final String systemPath = System.getenv("PATH");
        if ( systemPath != null )
        {
            final String[] entries = systemPath.split(Pattern.quote(File.pathSeparator));
            for ( final String entry : entries )
            {
                if ( entry.isEmpty() ) {
                    continue;
                }
                final File dir = new File(entry);
                if ( dir.isDirectory() && (new File(dir, "git" + EXE_EXT)).isFile() )
                {
                    final File resolved = findGitRoot(dir);
                    if ( resolved != null )
                    {
                        ILog.INFO(BuildEnvironment.class, "GIT_HOME was not set; synthesized from system PATH: '"
                            + resolved.getPath() + "' (located via PATH entry '" + entry + "')");
                        return resolved;
                    }
                }
            }
        }

        // 3. Nothing found
        return null;
    }

    /**
     * Starting at {@code from}, walk up to 5 parent levels looking for a directory that contains
     * {@code cmd\git.exe}. Return the matching directory (i.e. the Git install root) or
     * {@code null} if no such ancestor exists.
     *
     * @param from The directory to start from
     * @return The Git install root, or {@code null}
     */
    private static File findGitRoot(File from)
    {
        if ( from == null ) {
            return null;
        }

        File dir = from;
        for ( int i = 0; i < 5 && dir != null; i++, dir = dir.getParentFile() )
        {
            if ( dir.isDirectory() && (new File(dir, "cmd" + sep + "git" + EXE_EXT)).isFile() )
            {
                return Utilities.getCanonicalFile(dir);
            }
        }
        return null;
    }

    /**
     * Get the current output directory
     * @return The root output directory used for installation and building.
     */
    public File getOutputDirectory() {
        return output;
    }

    /**
     * Helper method to produce the environment setup that will accompany build-related processes and tools accordingly
     * We collect here the environment variables that we may deem interesting for the build process and programs involved.
     * This is an essential part of the build process. This is achieved by performing the following steps:
     * <ol>
     * <li>Execute this step only if no environment-related instance fields have been initialized. This results in the {@link #environmentVars} set being populated. Instance variable {@link #cachedEnvironmentVars} indicates this.</li>
     * <li>Set environment variable {@code HOME} pointing to the root of our synthetic home-directory {@link #homeDir}</li>
     * <li>Only on Windows: set environment variables {@code HOMEDRIVE} (only if {@link #homeDir} is under a drive letter, e.g. {@code "K:\\a"} and {@code HOMEPATH} (for {@code "K:\\a"}, this will be {@code "\a"})).</li>
     * <li>Only on Windows: set environment variable {@code APPDATA} to point to the {@link #appDataDir} directory and {@code USERPROFILE} to {@link #homeDir}.</li>
     * <li>If not on Windows, copy all environment variable from the OS into the internal set of variables; if on Windows, copy a selected set of environment variable from the OS into the internal set of variables</li>
     * <li>Set environment variable {@code NODE_HOME} to point to the Node.js directory</li>
     * <li>Set environment variable {@code NPM_CONFIG_CACHE} to point to the NPM cache directory</li>
     * <li>Add the Node.js binary directory {@link #nodeBinDir} to the PATH</li>
     * <li>Add the Node.js module directory {@link #nodeModulesDir} to the PATH</li>
     * <li>On macOS:
     *     <ol>
     *     <li>Prepend directories {@link #gemBinDir}, {@link #rubyBinDir}, {@link #rubyDir}, {@link #homebrewBinDir} and {@link #homebrewSbinDir} to the PATH</li>
     *     <li>Set environment variable {@code LDFLAGS} to {@code "-L" + rubyDir + "/lib"}</li>
     *     <li>Set environment variable {@code CPPFLAGS} to {@code "-I" + rubyDir + "/include"}</li>
     *     <li>Set environment variables {@code LC_CTYPE} and {@code LANG}</li>
     *     <li>Execute external Unix command {@code "xcode-select", "-print-path"} to locate the Xcode installation, which is added to the PATH</li>
     *     </ol>
     * </li>
     * <li>If not on Windows, ensure that path entries {@code "/bin"} and {@code "/sbin"} exist in the PATH and keep only existing directories</li>
     * <li>Set environment variable {@code PATH} to the {@link #pathEntries} entries joined by {@code ';'} on Windows or by {@code ':'} on unix systems.</li>
     * <li>Remove any environment variable that is non-uppercase, equal to {@code "PATH"} and uppercase representation equals {@code "PATH"}, e.g. {@code "path"}.</li>
     * <li>Create a cache of these variables stored in {@link #cachedEnvironmentVars}. All further references to the environment variables should use this cache.</li>
     * <li>On return, if a non-{@code null} output {@link java.util.Map} was provided, the set of environment variables will be copied into that map.</li>
     * </ol>
     *
     * @param outputTarget An optional (mutable) {@link java.util.Map} instance that will receive the generated set of environment variables.
     * @param logInfo Not used: the generated environment is always logged when it is created
     * @return A reply describing the outcome of this operation. If this result is not {@link BuildReply#OK}, the output parameter has not been modified.
     * @see BuildEnvironment
     */
    public BuildReply getExternalProcessEnvironment(final Map<String,String> outputTarget, final boolean logInfo)
    {
        BuildReply rc = BuildReply.OK;

        if ( cachedEnvironmentVars == null )
        {
            final String fakeHomePath = homeDir.getPath();

            // Point HOME to the virtual home directory
            environmentVars.put("HOME", fakeHomePath);

            // Windows-specific environment variables
            if ( isWindows )
            {
                // Emulate real home directory in appdata
                if ( fakeHomePath.length() > 3 && fakeHomePath.charAt(1) == ':' && fakeHomePath.charAt(2) == '\\' )
                {
                    environmentVars.put("HOMEDRIVE", fakeHomePath.substring(0, 2));
                    environmentVars.put("HOMEPATH", fakeHomePath.substring(2));    // Will be something like \a
                }

                // Use our virtual application data directory
                environmentVars.put("APPDATA", appDataDir.getPath());
                environmentVars.put("USERPROFILE", fakeHomePath);
            }

            Map<String, String> systemEnv = System.getenv();

            if ( isWindows )
            {
                String windirValue = systemEnv.get("WINDIR");
                if ( windirValue == null )
                {
                    final Set<String> keys = systemEnv.keySet();
                    final Iterator<String> iter = keys.iterator();
                    String tmpKey;
                    while( iter.hasNext() ) {
                        tmpKey = iter.next();
                        if ( tmpKey.equalsIgnoreCase("WINDIR") )
                        {
                            windirValue = systemEnv.get(tmpKey);
                            break;
                        }
                    }
                }

                if ( windirValue == null ) {
                    return new BuildReply(BuildRC.EnvironmentError, "The Windows system environment variable 'WINDIR' was not found");
                }

                File windirDir = new File(windirValue);
                if ( ! windirDir.isDirectory() ) {
                    return new BuildReply(BuildRC.EnvironmentError, "The Windows system environment variable 'windir' was not found: " + windirDir.getAbsolutePath());
                }

                File system32 = new File(windirDir, "System32");
                if ( ! system32.isDirectory() ) {
                    return new BuildReply(BuildRC.EnvironmentError, "The Windows System32 directory was not found: " + system32.getAbsolutePath());
                }

                // Prepare the PATH entries for Windows
                pathEntries.add(Utilities.getCanonicalFile(windirDir));
                pathEntries.add(Utilities.getCanonicalFile(system32));
                pathEntries.add(Utilities.getCanonicalFile(new File(system32, "wbem")));

                // Setup some environment variables
                environmentVars.put("WINDIR", windirValue);
                environmentVars.put("PATHEXT", ".COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH;.MSC");

                // Retrieve a set of system-specific environment variables for Windows and add them to our set of environment variables
                for ( final String windowsEnvVarName : windowsEnvVarNames )
                {
                    String varKey = windowsEnvVarName;
                    String varValue = systemEnv.get(varKey);

                    if ( varValue == null )
                    {
                        final Set<String> keys = systemEnv.keySet();
                        final Iterator<String> iter = keys.iterator();
                        String tmpKey;

                        while( iter.hasNext() )
                        {
                            tmpKey = iter.next();
                            if ( tmpKey.equalsIgnoreCase(windowsEnvVarName) )
                            {
                                varKey = tmpKey;
                                varValue = systemEnv.get(tmpKey);
                                break;
                            }
                        }
                    }

                    if ( varValue != null ) {
                        environmentVars.put(varKey, varValue);
                    }
                }
            }
            else
            {
                // For non-Windows OS: add the complete set of environment variables
                for ( final Map.Entry<String,String> entry : systemEnv.entrySet() )
                {
                    // Names are upper-cased; only the first instance of each name is kept
                    environmentVars.putIfAbsent(entry.getKey().toUpperCase(), entry.getValue());
                }
            }

            // Add or override environment variables for Node.js
            environmentVars.put("NODE_HOME", this.nodeDir.getPath());
            environmentVars.put("NPM_CONFIG_CACHE", this.npmCacheDir.getPath());

            // Prevent Git from ever prompting for credentials on an unattended CI agent
            environmentVars.put("GIT_TERMINAL_PROMPT", "0");      // disable Git's own terminal prompt
            environmentVars.put("GCM_INTERACTIVE",     "never");  // disable GCM-core's GUI dialog

            // Add node binary paths to paths first
            addPathEntries( this.nodeBinDir, this.nodeModulesDir);

            if ( ! isWindows ) // On all other systems than Windows
            {
                LinkedHashSet<String> otherPaths = new LinkedHashSet<>();

                // The private installation entries come first on the PATH
                String existingPath = environmentVars.get("PATH");
                if ( existingPath != null ) {
                    otherPaths.addAll( Arrays.asList(existingPath.split(":")));
                }

                // Add mac-specific paths needed for building when working on this platform
                if ( BuildEnvironment.isMac )
                {
                    initRubyToolchain();

                    otherPaths.add(gemBinDir);
                    otherPaths.add(rubyBinDir);
                    otherPaths.add(rubyDir);

                    otherPaths.add(homebrewBinDir);
                    otherPaths.add(homebrewSbinDir);

                    environmentVars.put("LDFLAGS",   "-L" + rubyDir + "/lib");
                    environmentVars.put("CPPFLAGS", "-I" + rubyDir + "/include");

                    environmentVars.put("LC_CTYPE", "UTF-8");
                    environmentVars.put("LANG", "en-US.UTF-8");

                    try
                    {
                        // Make /usr/bin available on the PATH for 'xcode-select'
                        File usrBinDir = new File("/usr/bin");
                        addPathEntries(usrBinDir);

                        String xcodePath = "<unknown>";

                        // Retrieve the XCode path for the currently selected xcode installation
                        final StringBuilder xcodePathOutBuf = new StringBuilder();
                        final int rcXcodePath = new CommonJobs(IPropProgressMonitor.NULL, null, true).exec(
                            true,                 // Launch as daemon
                            usrBinDir,            // Working directory
                            environmentVars, // The process environment
                            xcodePathOutBuf,      // Process output
                            "/usr/bin/xcode-select", "-print-path"
                        );

                        // Retrieve the resulting path to xcodebuild (if succeeded)
                        xcodePath = xcodePathOutBuf.toString().trim();

                        if ( rcXcodePath != 0 ) {
                            return new BuildReply(BuildRC.XCODE_Path, "Failed getting the path to 'xcodebuild' using '/usr/bin/xcode-select -print-path': RC = " + rcXcodePath + ", xcode-select path: " + xcodePath);
                        }

                        File file = new File(xcodePath);
                        if ( ! file.isDirectory() ) {
                            return new BuildReply(BuildRC.XCODE_Path, "Failed getting the path to 'xcodebuild' using '/usr/bin/xcode-select -print-path': RC = " + rcXcodePath + ", xcode-select path: '" + file + "' is not a directory");
                        }

                        otherPaths.add(xcodePath);
                    }
                    catch (Exception e) {
                        return new BuildReply(BuildRC.XCODE_Path, "Failed getting the path to 'xcodebuild' using '/usr/bin/xcode-select -print-path': exception: " + e);
                    }
                }

                // Guaranteed minimum standard paths for running on Unix-based systems
                otherPaths.add("/bin");
                otherPaths.add("/sbin");

                // Retrieve the standard 'PATH' entries for this process itself
                String systemPath = System.getenv("PATH");
                if ( systemPath != null ) {
                    otherPaths.addAll(Arrays.asList(systemPath.split(":")));
                }

                LinkedHashSet<String> expandedSet = new LinkedHashSet<>();

                // Expect that only existing directories are put on the PATH!
                for ( final String tempEntry :  otherPaths ) {
                    final File file = Utilities.getCanonicalFile(tempEntry);
                    if ( file.isDirectory() ) {
                        expandedSet.add(file.getPath());
                    }
                }

                String path = expandedSet.stream().collect(Collectors.joining(":"));
                environmentVars.put("PATH", path);
            }

            // Ensure there is not present a case sensitive entry 'path' in an exact upper-case set of environment
            // This can imply that future operations will result in duplicate values for the 'PATH' variable
            // both 'path' and 'PATH' referencing the same environment variable in upper-case
            for ( Iterator<String> envVarNameIter = environmentVars.keySet().iterator(); envVarNameIter.hasNext(); )
            {
                final String envVarName = envVarNameIter.next();
                if ( envVarName.equals("PATH") ) {
                    continue;
                }
                if ( envVarName.equalsIgnoreCase("PATH") ) {
                    envVarNameIter.remove();
                    continue;
                }
            }

            this.cachedEnvironmentVars = new HashMap<>(environmentVars);

            final ArrayList<String> keyList = new ArrayList<>(this.cachedEnvironmentVars.keySet());
            keyList.sort(Utilities.COLLATOR);

            final StringBuilder b = new StringBuilder("Environment:");
            for ( final String key : keyList ) {
                b.append("\n - ").append(key).append(" = ").append(this.cachedEnvironmentVars.get(key));
            }
            ILog.INFO(CommonBuilder.class, b.toString());
        }

        if ( outputTarget != null ) {
            outputTarget.putAll(cachedEnvironmentVars);
        }

        return rc;
    }

    /**
     * Helper method to add requested entries to this environment's PATH entries.
     * <p>
     * For each entry that is already present on the PATH it is not added a second time.
     * New entries are inserted at the front of the PATH in the given order, and the {@code PATH} environment variable is updated.
     *
     * @param entries The entries to merge into the current PATH
     */
    private void addPathEntries(final File...entries)
    {
        int pos = 0;

        for ( final File entry : entries )
        {
            File file = Utilities.getCanonicalFile(entry);

            boolean found = false;
            for ( File tempFile : pathEntries )
            {
                if ( tempFile.equals(file) )
                {
                    found = true;
                    break;
                }
            }
            if ( ! found ) {
                pathEntries.add(pos++, file);
            }
        }

        // Update PATH accordingly
        String path = pathEntries.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator));
        environmentVars.put("PATH", path);
    }

    /**
     * Helper method to setup the Java environment for installed Java SDK
     * @param settings A reference to the client-supplied runtime builder settings.
     * @param jobCreator The creator class for generating external processes such as external downloading.
     * @param monitor A reference to a metering progress monitor
     * @param verbose Logging flag passed to the job executing {@code java -version}.
     * @return An instance of BuildReply specifying the outcome
     * @throws IOException In case anything goes wrong during an IO operation such as creating or probing a directory, normally amounts to an IOException thrown by the entity queried.
     */
    public BuildReply getJavaEnvironment(
        final RuntimeBuilderSettings settings,
        final ICommonJobCreator jobCreator,
        final IPropProgressMonitor monitor,
        final boolean verbose
    )
		throws IOException
    {
        // Always allow Windows-standard programs
        if ( isWindows )
        {
            final File powershellDir = new File("C:/Windows/System32/WindowsPowerShell/v1.0").getAbsoluteFile();
            if ( powershellDir.isDirectory() ) {
                addPathEntries(powershellDir);
            }
        }

        String dirStr;
        if ( settings == null || settings.jdk_path == null )
        {
            int javaVersion = SystemConfig.javaVer;
            if ( System.getenv("JAVA_HOME") != null )
            {
                // The JDK specified in environment variable JAVA_HOME
                dirStr = System.getenv("JAVA_HOME");
            }
            else if ( javaVersion == 21 )
            {
                // The JDK directory is null: use the Java installation running this application
                dirStr = System.getProperty("java.home");
            }
            else
            {
                // Use the default Java 21 JDK location for this platform
                String defaultDir = isMac ?
                    "/Library/Java/JavaVirtualMachines/temurin-21.jdk/Contents/Home" :
                    "/java/x64/jdk21";

                dirStr = new File(defaultDir).getCanonicalPath();
                ILog.WARNING(
                    this.getClass(),
                    "No Java SDK specified in environment variable JAVA_HOME, and current version " + javaVersion + " is not supported, using Java JDK in path \"" + dirStr + "\" instead"
                );
            }
        }
        else {
            dirStr = settings.jdk_path;
        }

        // Find JDK installation directory
        jdkDir = new File(dirStr).getCanonicalFile();

        File javaBinDir = new File(jdkDir, "bin");
        if ( ! javaBinDir.isDirectory() ) {
            return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + javaBinDir.getPath() + "\" is not a JRE, not Java Development Kit (JDK)");
        }

        final File javaExecutable = new File(javaBinDir, "java" + EXE_EXT);
        if ( ! javaExecutable.canExecute() ) {
            return new BuildReply(BuildRC.Java_NotFound, "Java program \"" + javaExecutable.getPath() + "\" is not executable");
        }

        // Remember the path to the Java executable
        this.jdkBinDir = javaBinDir.getCanonicalFile();
        this.javaExecutablePath = javaExecutable.getCanonicalPath();

        // Need PATH variable and JAVA_HOME to reflect the current environment
        environmentVars.put("JAVA_HOME", jdkDir.getPath());
        addPathEntries( jdkDir, jdkBinDir);

        // Supported Java versions are 17 to 21, or 1.8
        int version = 0;

        javaVersionCheck: try
        {
            final StringBuilder versionDisplay = new StringBuilder();
            final ICommonJobs jobs = new CommonJobs(IPropProgressMonitor.NULL, null, verbose);
            final int returnCode = jobs.exec(false, jdkDir, environmentVars, versionDisplay, javaExecutablePath, "-version");
            if ( returnCode != 0 ) {
                return new BuildReply(BuildRC.JDK_VersionError, "Failed getting Java version, return code " + returnCode);
            }

            // Parse version: we expect either 1.x or nn.x
            String jdk = versionDisplay.toString();
            int pos1 = jdk.indexOf('\"');
            int pos2 = (pos1 >= 0 ? jdk.indexOf('\"', pos1 + 1) : -1);

            if ( pos2 < 0 ) {
                return new BuildReply(BuildRC.JDK_VersionError, "Failed parsing Java version, quoted delimited missing: " + jdk);
            }

            javaVersion = jdk.substring(pos1 + 1, pos2);
            if ( ! javaVersion.startsWith("1.") )
            {
                versionParse:
                {
                    try
                    {
                        pos1 = javaVersion.indexOf('.');
                        if ( pos1 <= 0 ) {
                            break versionParse;
                        }
                        version = Integer.parseInt(javaVersion.substring(0, pos1));
                    }
                    catch (Exception e) {
                        break versionParse;
                    }

                    if ( version > 21 || version < 17 ) {
                        return new BuildReply(BuildRC.JDK_VersionError, "Java version " + version + " is not supported for Android Gradle building, allowed Java version are 17 to 21");
                    }

                    // This version is supported
                    break javaVersionCheck;
                }

                return new BuildReply(BuildRC.JDK_VersionError, "failed parsing Java version, expected version to start with 'nn.': " + jdk);
            }

            // Parse the 'nn' of a '1.nn[.mm]' version
            try
            {
                pos1 = javaVersion.indexOf('.', 2);
                if ( pos1 > 0 ) {
                    version = Integer.parseInt(javaVersion.substring(2, pos1));
                }
                else {
                    version = Integer.parseInt(javaVersion.substring(2));
                }
            }
            catch (Exception e) {
                return new BuildReply(BuildRC.JDK_VersionError, "failed parsing Java version, expected version to as '1.nn[.mm]': " + jdk);
            }

            if ( version != 8 )
            {
                return new BuildReply(BuildRC.JDK_VersionError, "Only Java version 1.8 is supported for Java versions 1.x: " + javaVersion);
            }
        }
        catch (Exception e) {
            return new BuildReply(BuildRC.JDK_VersionError, "Failed to execute Java found in \"" + jdkBinDir.getPath() + "\": " + e.getMessage());
        }

        // The JDK 'bin' directory holds the Java tools
        File libDir = new File(jdkDir, "bin");

        libDir = Utilities.getCanonicalFile(libDir);
        if ( ! libDir.isDirectory() ) {
            return new BuildReply(BuildRC.Java_NotJDK, "Java tools directory \"" + libDir.getPath() + "\" is not found");
        }

        // We need the tools in bin to be present!
        this.jarFile = new File(libDir, "jar" + EXE_EXT);
        if ( ! this.jarFile.canExecute() ) {
            return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBinDir.getPath() + "\" is not a Java Development Kit (JDK): expected to find executable \"" + this.jarFile.getPath() + "\"");
        }

        this.keytoolFile = new File(libDir, "keytool" + EXE_EXT);
        if ( ! this.keytoolFile.canExecute() ) {
            return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBinDir.getPath() + "\" is not a Java Development Kit (JDK): expected to find executable \"" + this.keytoolFile.getPath() + "\"");
        }

	    if ( CommonBuilder.DEBUG ) {
	        System.out.println("Using Java version " + version + " (" + javaVersion + ")");
	    }

        return BuildReply.OK;
    }

    /**
     * Initialize the process environment.
     *
     * Prepare for process invocation by setting up the environment variables and PATH entries for
     * temporary files, Node.js, NPM, Cordova, Gradle, the Android SDK and Git.
     * @param verbose Not used
     * @return An instance of BuildReply indicating the outcome
     */
    public BuildReply initialize(boolean verbose)
		throws IOException
    {
        String temp = this.tempDir.getPath();
        this.environmentVars.put("TEMP", temp);
        this.environmentVars.put("TMPDIR", temp);

        temp = this.nodeModulesDir.getPath();
        this.environmentVars.put("NODE_PATH", temp);

        // NPM: read the build's own configuration file, not the per-user npmrc
        this.environmentVars.put("NPM_CONFIG_USERCONFIG", this.npmrcFile.getPath());

        if ( this.androidSdkDir != null && this.gradleDir != null )
        {
            String androidHome  = androidSdkDir.getPath();
            environmentVars.put("ANDROID_HOME", androidHome);
            environmentVars.put("ANDROID_AAPT_IGNORE", "!.svn:!.git:!.ds_store:!*.scc:.*:!CVS:!thumbs.db:!picasa.ini:!*~");

            // Build environment for Gradle
            String gradleDirString = gradleDir.getPath();
            String javaHome = jdkDir.getPath();

            environmentVars.put("GRADLE_HOME", gradleDirString);
            environmentVars.put("GRADLE_USER_HOME", gradleDirString);
            environmentVars.put("GRADLE_OPTS", "-Dgradle.user.home=" + gradleDirString + " -Dorg.gradle.daemon=false -Dorg.gradle.java.home=" + javaHome);

            addPathEntries(new File(gradleDir, "bin"));
        }

        // Prepare the paths to Node.js and NPM
        nodeExecutablePath = new File(nodeBinDir, nodeExecutableName).getPath();
        npmExecutablePath  = new File(nodeBinDir, npmExecutableName).getAbsolutePath();
        cordovaExecutablePath = new File(nodeBinDir, (isWindows ? "cordova.cmd" : "cordova")).getAbsolutePath();

        ILog.WARNING(getClass(), "Using cordova from executable: " + cordovaExecutablePath + ", node modules directory = " + nodeModulesDir);

        // Node binary and module directories on the PATH
        addPathEntries( nodeBinDir, nodeModulesDir);

        // Need Gradle to be able to build Android apps
        if ( gradleDir != null )
        {
            File gradleBinDir = new File(gradleDir, "bin");
            addPathEntries(gradleBinDir);
        }

        // Need the Android SDK only when the environment is initialized for Android
        if ( androidSdkDir != null )
        {
            // Ensure the SDK component's 'bin' and 'tools' directories entries are all present on the PATH
            File cmdlineBinDir = new File(androidSdkDir, "cmdline-tools" + sep + "latest");
            addPathEntries(
                cmdlineBinDir,
                new File(cmdlineBinDir, "bin"),
                new File(androidSdkDir, "tools"),
                new File(androidSdkDir, "tools" + sep + "bin"),
                new File(androidSdkDir, "platform-tools")
            );
        }

        // Use GIT_HOME if set
        String gitHomeString = System.getenv("GIT_HOME");

        if ( isWindows )
        {
            // Only on Windows: findGitHome() checks GIT_HOME and then searches the system PATH
            final File gitDir = findGitHome();
            if ( gitDir != null ) {
                gitHomeString = gitDir.getPath();
                environmentVars.put("GIT_HOME", gitHomeString);
            } else if (gitHomeString == null) {
                ILog.WARNING(BuildEnvironment.class, "Git was not found on this system. Cordova plugins fetched from GitHub URLs (e.g. cordova-plugin-firebasex-*) will fail to install. Install Git for Windows from https://git-scm.com/download/win \u2014 the installer adds Git to PATH automatically.");
            }
        }

        if ( gitHomeString != null )
        {
            // Add the system PATH entries located under the Git home directory
            final File gitHomeDir = new File(gitHomeString);
            if ( gitHomeDir.isDirectory() )
            {
                String gitHomePrefix;
                try {
                    gitHomePrefix = gitHomeDir.getCanonicalPath();
                } catch (IOException e) {
                    gitHomePrefix = gitHomeDir.getAbsolutePath();
                }

                final String systemPathVar = System.getenv("PATH");
                if ( systemPathVar != null )
                {
                    final ArrayList<File> gitPathEntries = new ArrayList<>();

                    for ( String piece : systemPathVar.split(Pattern.quote(File.pathSeparator)) )
                    {
                        if ( piece.isEmpty() ) {
                            continue;
                        }

                        final File dir = new File(piece);

                        // Resolve canonical path to handle symlinks, falling back to the absolute path
                        String pieceCanonical;
                        try {
                            pieceCanonical = dir.getCanonicalPath();
                        } catch (IOException e) {
                            pieceCanonical = dir.getAbsolutePath();
                        }

                        // startsWith: all Git entries are restricted to the GIT_HOME path
                        boolean include;
                        if ( isWindows ) {
                            include = pieceCanonical.toLowerCase().startsWith(gitHomePrefix.toLowerCase());
                        } else {
                            include = pieceCanonical.startsWith(gitHomePrefix);
                        }

                        // Check if it is a directory (only include it if it is)
                        if ( include && dir.isDirectory() ) {
                            gitPathEntries.add(dir);
                        }
                    }

                    if ( ! gitPathEntries.isEmpty() ) {
                        addPathEntries(gitPathEntries.toArray(new File[gitPathEntries.size()]));
                        ILog.INFO(BuildEnvironment.class, "Added " + gitPathEntries.size() + " Git PATH entries from GIT_HOME='" + gitHomeString + "'");
                    }
                }
            }
            else {
                ILog.WARNING(BuildEnvironment.class, "GIT_HOME is set to '" + gitHomeString + "' but directory does not exist");
            }
        }

        // Retrieve the environment variables generated into the process environment target
        cachedEnvironmentVars = null;

        return getExternalProcessEnvironment( null, true);
    }

    /**
     * Action method to download and install the Node.js package with the requested version.
     * <p>
     * After downloading and installing the appropriate Node installation, this method rewrites the npm configuration
     * and prints the resulting NPM setup.
     * <p>
     * The method uses the current configuration, such as the temporary directory {@link #tempDir}, for downloading and extracting the archive.
     * @param monitor A reference to a metering progress monitor to which feedback can be given during the download- and installation operation
     * @param printAdapter A reference to a print-adapter to be used for printing as background operations are executed
     * @param verbose Logging flag passed to the NPM jobs.
     * @return An instance of BuildReply indicating the outcome of this process
     */
    private BuildReply installNode(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter, final boolean verbose)
    {
        try
        {
            // Construct the URL to the Node archive to download the version that we want to install
            // The download host: the setting "iizi.build.nodejs.url" points it at another one
            final String nodeDist = System.getProperty("iizi.build.nodejs.url", "https://nodejs.org/dist");
            final String nodeUrlString =
                isWindows ? nodeDist + "/v" + NODE_VERSION + "/node-v" + NODE_VERSION + "-win-x64.zip" :
                (
                    isMac ?
                        (isARM64 ?
                            nodeDist + "/v" + NODE_VERSION + "/node-v" + NODE_VERSION + "-darwin-arm64.tar.gz" :
                            nodeDist + "/v" + NODE_VERSION + "/node-v" + NODE_VERSION + "-darwin-x64.tar.gz"
                        ) :
                        (isARM64 ?
                            nodeDist + "/v" + NODE_VERSION + "/node-v" + NODE_VERSION + "-linux-arm64.tar.xz" :
                            nodeDist + "/v" + NODE_VERSION + "/node-v" + NODE_VERSION + "-linux-x64.tar.xz"
                        )
                    )
                ;

            ILog.INFO(getClass(), "Downloading Node.js from " + nodeUrlString + " to " + this.nodeDir);

            // Note: here we implicitly presume that the installation succeeds.
            jobCreator
                .createNewJob(monitor, printAdapter, false) // Turn off verbose logging
                .downloadExtractArchive(this.jarFile, this.tempDir, nodeUrlString, this.nodeDir);

            // Locate the sub-directory to the extracted Node.js installation
            final File[] nodeChildren = this.nodeDir.listFiles();
            if ( nodeChildren == null ) {
                throw new IOException("Failed reading directory " + this.nodeDir);
            }

            if ( nodeChildren.length != 1 ) {
                throw new IOException("The extracted Node.js directory was expected to contain a single subdirectory: " + this.nodeDir);
            }

            // Move the contents of the Node.js installation up one level
            final File nodeInstallDir = nodeChildren[0];
            final File[] installFiles = nodeInstallDir.listFiles();
            if ( installFiles == null ) {
                throw new IOException("Failed reading directory " + nodeInstallDir);
            }

            for ( final File child : installFiles ) {
                Files.move(child.toPath(), (new File(this.nodeDir, child.getName())).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            Files.delete(nodeInstallDir.toPath());

            // Re-write the npm user-configuration file after the extraction
            writeNpmrc(printAdapter);
        }
        catch (IOException | InvalidPathException | InterruptedException e)
        {
            ILog.SEVERE(this.getClass(), "Failed downloading and installing Node.js", e);
            return new BuildReply(BuildRC.NodeJS_DownloadInstallError, "Failed downloading and installing Node.js: " + e);
        }

        final StringBuilder npmRootOutput      = new StringBuilder();
        final StringBuilder npmPrefixBuf       = new StringBuilder();
        final StringBuilder npmCacheBuf        = new StringBuilder();
try {
        // Echo the node standard output directory when installation succeeds
        jobCreator.createNewJob(monitor, printAdapter, verbose).execNPM(
            true,
            this.nodeDir,
            environmentVars,
            npmRootOutput,
            this.npmExecutablePath, "root"
        );

        // Print where NPM will install packages
        jobCreator.createNewJob(monitor, printAdapter, verbose).execNPM(
            true,
            this.nodeDir,
            environmentVars,
            npmPrefixBuf,
            this.npmExecutablePath, "config", "get", "prefix"
        );

        // Print where NPM has it's download cache
        jobCreator.createNewJob(monitor, printAdapter, verbose).execNPM(
            true,
            this.nodeDir,
            environmentVars,
            npmCacheBuf,
            this.npmExecutablePath, "config", "get", "cache"
        );

        printAdapter.println(
            "Node and NPM setup:\n\n" +
            "npm root              = " + npmRootOutput + "\n" +
            "npm config get prefix = " + npmPrefixBuf + "\n" +
            "npm config get cache  = " + npmCacheBuf + "\n\n" +
            "NODE_HOME             = " + environmentVars.get("NODE_HOME") + "\n" +
            "NODE_PATH             = " + environmentVars.get("NODE_PATH") + "\n" +
            "NPM_CONFIG_PREFIX     = " + environmentVars.get("NPM_CONFIG_PREFIX") + "\n" +
            "NPM_CONFIG_USERCONFIG = " + environmentVars.get("NPM_CONFIG_USERCONFIG") + "\n" +
            "\n" +
            "PATH                  = " + environmentVars.get("PATH") + "\n" +
            "\n"
        );
} catch (final Throwable t) {
    t.printStackTrace(System.err);
    throw new RuntimeException("ERROR", t);
}
        return BuildReply.OK;
    }

    /**
     * Action method for downloading and installing Gradle on our local system.
     * <p>
     * The method uses the current configuration (e.g. temporary directory) for downloading and extracting the archive.
     * @param monitor A reference to a metering progress monitor to which feedback can be given during the download- and installation operation
     * @param printAdapter A reference to a print-adapter to be used for printing as background operations are executed
     * @param verbose Logging flag passed to the download job.
     * @return An instance of BuildReply indicating the outcome of this process
     */
    private BuildReply installGradle(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter, final boolean verbose)
    {
        if ( gradleDir == null ) {
            return BuildReply.OK;
        }

        try
        {
            // Construct the URL to the platform independent Gradle
            // The download host: the setting "iizi.build.gradle.url" points it at another one
            final String gradleUrlString = System.getProperty("iizi.build.gradle.url", "https://services.gradle.org/distributions") + "/gradle-" + GRADLE_VERSION + "-bin.zip";
            ILog.INFO(getClass(), "Downloading Gradle from " + gradleUrlString);

            // Note: here we implicitly presume that the installation succeeds.
            jobCreator
                .createNewJob(monitor, printAdapter, verbose)
                .downloadExtractArchive(this.jarFile, this.tempDir, gradleUrlString, this.gradleDir);

            // Locate the sub-directory to the extracted Gradle installation
            final File[] gradleChildren = this.gradleDir.listFiles();
            if ( gradleChildren == null ) {
                throw new IOException("Failed reading directory " + this.gradleDir.getPath());
            }

            if ( gradleChildren.length != 1 ) {
                throw new IOException("The extracted Gradle directory was expected to contain a single subdirectory: " + this.gradleDir.getPath());
            }

            // Move the contents of the Gradle installation up one level
            final File gradleInstallDir = gradleChildren[0];
            final File[] installFiles = gradleInstallDir.listFiles();
            if ( installFiles == null ) {
                throw new IOException("Failed reading directory " + gradleInstallDir.getPath());
            }

            for ( final File f : installFiles ) {
                Files.move(f.toPath(), (new File(this.gradleDir, f.getName())).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            Files.delete(gradleInstallDir.toPath());
        }
        catch (IOException | InvalidPathException | InterruptedException e)
        {
            ILog.SEVERE(this.getClass(), "Failed downloading and installing Gradle", e);
            return new BuildReply(BuildRC.Gradle_DownloadInstallError, "Failed downloading and installing Gradle: " + e);
        }

        return BuildReply.OK;
    }

    /**
     * Helper method to check the versions of Node.js, NPM, Gradle and Cordova, installing them if not present.
     * <p>
     * The method uses the current configuration (e.g. temporary directory) as well as any third-party
     * utilities for extracting the downloaded archive.
     * @param monitor A reference to a metering progress monitor to which feedback can be given during the download- and installation operation
     * @param printAdapter A reference to a print-adapter to be used for printing as background operations are executed
     * @param verbose When {@code true}, the steps performed are logged; also passed to the jobs.
     * @return An instance of BuildReply indicating the outcome of this process
     */
    public BuildReply getVersions(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter, final boolean verbose)
    {
        String failureContext = "Cannot check Node version";
        BuildRC failureRc = BuildRC.NodeJS_NotFound;
        StringBuilder outputCapture = new StringBuilder();

        try
        {
            // Install Node.js if its executable is not present
            if ( ! (new File(nodeExecutablePath)).canExecute() )
            {
                final BuildReply rc = installNode(monitor.newSubMonitor(1), printAdapter, verbose);
                if ( ! rc.equals(BuildReply.OK) ) {
                    return rc;
                }
            }
            else {
                monitor.setWorked(1);
            }

            // Check NodeJS version first
            if ( verbose ) {
                ILog.INFO(CommonBuilder.class, "Checking Node.js presence");
            }

            // Be on the safe side: we test again for the presence of Node in the Node binary directory
            File f = new File(nodeBinDir, nodeExecutableName);
            f = f.getCanonicalFile();
            if ( ! f.canExecute() )
            {
                // Download and install latest Node.js package manager
                final BuildReply rc = installNode(monitor, printAdapter, verbose);
                if ( ! rc.equals(BuildReply.OK) ) {
                    return rc;
                }
            }

            // Check Node version installed
            if ( verbose ) {
                ILog.INFO(CommonBuilder.class, "Checking Node.js version");
            }

            ICommonJobs jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);
            int rc = jobs.exec(false, nodeBinDir, cachedEnvironmentVars, outputCapture, nodeExecutablePath, "--version");
            if ( rc == 0 )
            {
                nodeVersion = getVersionFromCommand(outputCapture.toString());
                if ( ! NODE_VERSION.equals(nodeVersion) ) {
                    throw new Exception("expected Node version " + NODE_VERSION + " but got " + nodeVersion);
                }
            }
            else {
                throw new Exception("return code = " + rc);
            }

            // Check NPM version next
            if ( verbose ) {
                ILog.INFO(CommonBuilder.class, "Checking NPM version");
            }

            failureContext = "Cannot check NPM version";
            failureRc = BuildRC.NPM_NotFound;

            outputCapture.setLength(0);
            jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);
            rc = jobs.execNPM(false, nodeBinDir, cachedEnvironmentVars, outputCapture, npmExecutablePath, "--version");

            if ( rc == 0 )
            {
                npmVersion = getVersionFromCommand(outputCapture.toString());
                if ( (NPM_VERSION.compareTo(npmVersion)) > 0 ) {
                    ILog.WARNING(getClass(), "Using NPM version " + npmVersion + " instead of ideally " + NPM_VERSION);
                }
            }
            else {
                throw new Exception("return code = " + rc);
            }

            // Check Gradle version next
            if ( gradleDir != null )
            {
                final File gradleBinDir = new File(gradleDir, "bin");
                final String gradleExeName = "gradle" + BAT_EXT;
                final File gradleExe = new File(gradleBinDir, gradleExeName);

                if ( ! gradleBinDir.isDirectory() || ! gradleExe.canExecute() )
                {
                    // Download and install latest Gradle package manager
                    final BuildReply gradleRC = installGradle(monitor, printAdapter, verbose);
                    if ( ! gradleRC.equals(BuildReply.OK) ) {
                        return gradleRC;
                    }
                }

                // Check properly installed Gradle
                if ( verbose ) {
                    ILog.INFO(CommonBuilder.class, "Checking Gradle version");
                }

                failureContext = "Cannot check Gradle version";
                failureRc = BuildRC.Gradle_NotFound;

                outputCapture.setLength(0);
                jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);
                if ( isWindows ) {
                    rc = jobs.exec(false, gradleDir, cachedEnvironmentVars, outputCapture, "cmd.exe", "/c", "bin\\gradle.bat", "-version");
                } else {
                    rc = jobs.exec(false, gradleDir, cachedEnvironmentVars, outputCapture, "bin/gradle", "-version");
                }
                if ( rc == 0 )
                {
                    gradleVersion = null;
                    String gradleLines[] = outputCapture.toString().replace("\r\n", "\n").split("\n");
                    for ( final String gradleLine : gradleLines )
                    {
                        if ( gradleLine.startsWith("Gradle ") )
                        {
                            String ver = gradleLine.substring(7).trim();
                            if ( ! ver.isEmpty() )
                            {
                                final char cc = ver.charAt(0);
                                if ( cc >= '0' && cc <= '9' )
                                {
                                    final StringBuilder buf = new StringBuilder();
                                    for ( char c : ver.toCharArray() )
                                    {
                                        if ( c == '.' || (c >= '0' && c <= '9') )
                                        {
                                            buf.append(c);
                                        }
                                    }
                                    gradleVersion = buf.toString();
                                    break;
                                }
                            }
                        }
                    }

                    if ( gradleVersion == null ) {
                        throw new Exception("cannot find Gradle version: " + outputCapture);
                    }

                    if ( ! GRADLE_VERSION.equals(gradleVersion) ) {
                        throw new Exception("expected Gradle version " + GRADLE_VERSION + " but got " + gradleVersion);
                    }
                }
                else {
                    throw new Exception("return code = " + rc);
                }
            }
            else {
                monitor.worked(1);
            }

            // Check Cordova version next
            if ( verbose ) {
                ILog.INFO(CommonBuilder.class, "Checking for Cordova presence");
            }

            File file = new File(cordovaExecutablePath);
            if ( ! file.isFile() )
            {
                ILog.INFO(getClass(), "Installing required Cordova modules for building");

                ILog.WARNING(getClass(), "Node executable = " + nodeExecutablePath);
                ILog.WARNING(getClass(), "Path = " + cachedEnvironmentVars.get("PATH"));

                for ( final String moduleName : cordovaModules )
                {
                    final String[] parameters = new String[] { npmExecutablePath, "install", "-g", moduleName };
                    if ( verbose ) {
                        ILog.INFO(CommonBuilder.class, "Installing NPM module " + moduleName, (Object[]) parameters);
                    }

                    failureContext = "Failed installing NPM module: " + moduleName;
                    failureRc = BuildRC.Cordova_InstallError;

                    outputCapture.setLength(0);
                    jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);
                    rc = jobs.execNPM(false, nodeBinDir, cachedEnvironmentVars, outputCapture, parameters);
                    if ( rc != 0 ) {
                        throw new Exception("return code = " + rc);
                    }
                }
            }

            if ( verbose ) {
                ILog.INFO(CommonBuilder.class, "Checking Cordova version");
            }

            failureContext = "Cannot check Cordova version";
            failureRc = BuildRC.Cordova_VersionError;

            outputCapture.setLength(0);
            jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);
            rc = jobs.exec(false, nodeBinDir, cachedEnvironmentVars, outputCapture, cordovaCommand("--version"));
            cordovaVersion = getVersionFromCommand(outputCapture.toString());
            if ( cordovaVersion == null || ! cordovaVersion.startsWith(CORDOVA_VERSION) ) {
                throw new Exception("expected Cordova version " + CORDOVA_VERSION + " but got " + cordovaVersion);
            }

            // Turn off Cordova's automatic save of package.json file(s)
            failureContext = "Cannot turn off Cordova auto-save";
            failureRc = BuildRC.Cordova_VersionError;

            outputCapture.setLength(0);
            jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);
            rc = jobs.exec(false, nodeBinDir, cachedEnvironmentVars, outputCapture, cordovaCommand("config", "set", "autosave", "false"));
            if ( rc != 0 ) {
                throw new Exception("return code = " + rc);
            }
        }
        catch (Exception e)
        {
            // Return fatal error if any of the above fail for whatever reason
            final String displayedOutput = (outputCapture.length() > 0 ? "\n" + outputCapture : "");
            return new BuildReply(failureRc, "Failed checking program version, " + failureContext + ": " + e.getMessage() + displayedOutput);
        }
        finally {
            monitor.done();
        }

        ILog.INFO(CommonBuilder.class, "Build program versions: Java = " + javaVersion + ", Node = " + nodeVersion + ", NPM = " + npmVersion + ", Gradle = " + gradleVersion + ", Cordova = " + cordovaVersion);

        return BuildReply.OK;
    }

    /**
     * Helper method for checking the Android SDK command-line tools and packages,
     * downloading and installing them as needed.
     *
     * @param monitor A reference to a metering progress monitor to which feedback can be given during the download- and installation operation
     * @param printAdapter A reference to a print-adapter to be used for printing as background operations are executed
     * @param verbose Logging flag passed to the jobs (forced to {@code true} in debug mode).
     * @return An instance of BuildReply indicating the outcome of this process
     */
    public BuildReply checkAndroidEnvironment(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter, final boolean verbose)
    {
        final boolean debug = CommonBuilder.DEBUG;

        boolean logAll = (debug || verbose);
        String errContext = null;
        ArrayList<String> args = null;

        if ( isWindows ) {
            args = new ArrayList<>();
            args.add("cmd.exe");
            args.add("/c");
        }

        String binPath = (new File(androidSdkDir, "cmdline-tools" + sep + "latest" + sep + "bin" + sep + "sdkmanager" + BAT_EXT)).getPath();

        if ( args != null ) {
            args.add(binPath);
        }
        else {
            args = new ArrayList<>();
            args.add(binPath);
        }

        StringBuilder outputCapture = new StringBuilder();
        errContext = "Checking Android environment";

        try
        {
            // Setup repositories files in the virtual home directory
            File f = new File(homeDir, ".android");
            errContext = "Failed creating Android configuration directory " + f.getPath();
            if ( ! f.exists() ) {
                Files.createDirectories(f.toPath());
            }

            f = new File(f, "repositories.cfg");
            errContext = "Failed creating Android repository configuration  " + f.getPath();
            if ( ! f.isFile() ) {
                Files.createFile(f.toPath());
            }

            // Setup repositories files a second time in the user's real home directory:
            // "$HOME/.android" (Mac/Unix) or "%USERPROFILE%/.android" (Windows)
            f = new File((isWindows ? System.getenv("USERPROFILE") + "\\.android" : System.getProperty("user.home") + "/.android"));
            errContext = "Failed creating Android configuration directory " + f.getPath();
            if ( ! f.exists() ) {
                Files.createDirectories(f.toPath());
            }
            f = new File(f, "repositories.cfg");
            errContext = "Failed creating Android repository configuration  " + f.getPath();
            if ( ! f.isFile() ) {
                Files.createFile(f.toPath());
            }

            errContext = "Checking Android environment";

            // If Android "cmdline-tools" do not exist, download them, otherwise assume they are there (local caching)
            f = new File(androidSdkDir, "cmdline-tools" + sep + "latest" );
            if ( ! f.isDirectory() )
            {
                // The download host: the setting "iizi.build.android.url" points it at another one
                final String androidRepository = System.getProperty("iizi.build.android.url", "https://dl.google.com/android/repository");
                final String urlString = (isWindows ? 
                    androidRepository + "/commandlinetools-win-" + SDKTOOLS_VERSION + "_latest.zip" :
                    (isMac ?
                        androidRepository + "/commandlinetools-mac-" + SDKTOOLS_VERSION + "_latest.zip" :
                        androidRepository + "/commandlinetools-linux-" + SDKTOOLS_VERSION + "_latest.zip"
                    ))
                ;

                errContext = "Failed downloading and extracting Android command-line tools from " + urlString;

                ILog.INFO(getClass(), "Downloading and extracting Android command-line tools from " + urlString);

                File baseDir = new File(androidSdkDir, "cmdline-tools");

                jobCreator
                    .createNewJob(monitor.newSubMonitor(1), printAdapter, logAll)
                    .downloadExtractArchive(this.jarFile, this.tempDir, urlString, baseDir);

                File src = new File(baseDir, "cmdline-tools");

                ILog.INFO(
                    getClass(),
                    "Moving Android command-line tools from \"" + src + "\" to \"" + f + "\""
                );

                Files.move(src.toPath(), f.toPath());
            }
            else {
                monitor.worked(1);
            }

            ILog.INFO(getClass(), "Updating Android command-line SDK Manager");
            errContext = "Failed updating Android command-line SDK Manager";

            // Update the Android SDK Manager
            List<String> newArgs = new ArrayList<>(args);
            newArgs.add("--update");

            ICommonJobs jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, logAll);
            int rc = jobs.exec(debug, androidSdkDir, environmentVars, outputCapture, newArgs);
            if ( rc != 0 ) {
                throw new Exception("return code = " + rc);
            }

            // Check Android SDK base directories
            boolean updateAndroidSdk = (
                ! new File(androidSdkDir, "build-tools").isDirectory() ||
                ! new File(androidSdkDir, "extras").isDirectory() ||
                ! new File(androidSdkDir, "licenses").isDirectory() ||
                ! new File(androidSdkDir, "patcher").isDirectory() ||
                ! new File(androidSdkDir, "platform-tools").isDirectory() ||
                ! new File(androidSdkDir, "platforms").isDirectory()
            );

            if ( updateAndroidSdk )
            {
                File licenseHackFile = null, batFile = null;

                try
                {
                    ILog.INFO(getClass(), "Downloading Android command-line SDK packages (this is a lengthy process)");
                    errContext = "Failed SDK Manager license batch script file";

                    licenseHackFile = new File(this.tempDir, "yes-answer-64.txt");

                    try ( final PrintWriter w = new PrintWriter(new FileWriter(licenseHackFile)) )
                    {
                        int cnt = 64;
                        while( --cnt >= 0 ) {
                            w.println("Yes");
                        }
                    }

                    // Create temporary batch path file for agreeing to licenses
                    batFile = File.createTempFile("iizi-android-sdk", BAT_EXT, this.tempDir);

                    try ( final PrintWriter w = new PrintWriter(new FileWriter(batFile)) )
                    {
                        // Unix: add "#!/bin/sh" first
                        if ( ! isWindows ) {
                            w.println("#!/bin/sh");
                        }
                        w.println(
                            binPath + " " +
                            "\"platform-tools\" " +
                            "\"platforms;android-24\" " +
                            "\"platforms;android-36\" " +
                            "\"build-tools;36.0.0\" " +
                            "\"extras;google;m2repository\" " +
                            "\"extras;android;m2repository\" " +
                            "< " + licenseHackFile.getPath()
                        );
                    }
                    if ( ! isWindows )
                    {
                        // Make the batch script executable
                        Files.setPosixFilePermissions(batFile.toPath(), executablePermissions);
                    }

                    // Download Android packages
                    errContext = "Failed downloading Android SDK packages";

                    outputCapture.setLength(0);
                    args.clear();

                    if ( isWindows )
                    {
                        args.add("cmd.exe");
                        args.add("/c");
                    }

                    args.add(batFile.getPath());

                    jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, logAll);
                    rc = jobs.exec(debug, androidSdkDir, cachedEnvironmentVars, outputCapture, args);
                    if ( rc != 0 ) {
                        throw new Exception("return code = " + rc);
                    }

                    if ( outputCapture.length() > 0 ) {
                        outputCapture.append('\n');
                    }

                    String text = outputCapture.toString();
                    System.err.println("\n\n#########################\n   LICENSES  1\n#########################\n");
                    System.err.println(text);
                    System.err.println("\n#########################\n\n\n");

                    // Agree to Android licenses
                    ILog.INFO(getClass(), "Retrieving Android licenses");

                    try ( final PrintWriter w = new PrintWriter(new FileWriter(batFile)) )
                    {
                        // Unix: add "#!/bin/sh" first
                        if ( ! isWindows ) {
                            w.println("#!/bin/sh");
                        }
                        w.println(binPath + " --licenses < " + licenseHackFile.getPath());
                    }
                    if ( ! isWindows )
                    {
                        // Make the batch script executable
                        Files.setPosixFilePermissions(batFile.toPath(), executablePermissions);
                    }

                    errContext = "Failed retrieving Android licenses";

                    outputCapture.setLength(0);
                    jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, logAll);
                    rc = jobs.exec(debug, androidSdkDir, cachedEnvironmentVars, outputCapture, args);
                    if ( rc != 0 ) {
                        throw new Exception("return code = " + rc);
                    }

                    text = outputCapture.toString();
                    System.err.println("\n\n#########################\n   LICENSES  2\n#########################\n");
                    System.err.println(text);
                    System.err.println("\n#########################\n\n\n");
                }
                finally {
                    if ( licenseHackFile != null ) {
                        licenseHackFile.delete();
                    }
                    if ( batFile != null ) {
                        batFile.delete();
                    }
                }
            }
            else {
                monitor.setWorked(2);
            }
        }
        catch (Exception e)
        {
            String capture = (outputCapture.length() > 0 ? "\n" + outputCapture : "");
            return new BuildReply(BuildRC.Android_Error, errContext + ": " + e.getMessage() + capture);
        }
        finally {
            monitor.done();
        }

        ILog.INFO(CommonBuilder.class, "Android environment has been verified");

        return BuildReply.OK;
    }

    /**
     * Helper static method for instantiating a BuildEnvironment object according to the supplied arguments.
     * <p>
     * Use this instantiation method to make sure that a correctly initialized object will be received or an
     * appropriate error message given in the exception thrown in case of an error.
     *
     * @param outputDir An optional 'installation directory' for the Operating System-specific objects needed by this class. All OS-specific objects will reside under this location
     * @param jobCreator The creator class for generating external processes such as external downloading.
     * @param progressMonitor A reference to a metering progress monitor to which feedback can be given during the download- and installation operation
     * @param printAdapter A reference to a print-adapter to be used for printing as background operations are executed
     * @param installJava Indicates whether to set up the Java, Gradle and Android environment.
     * @param installAndroidSDK Passed on to the constructor.
     * @param fullInit Logging flag passed to the Java and Android environment checks.
     * @return The build-environment object if all creation steps succeeds.
     * @throws IOException In case of an error occurring during any stage of initialization.
     */
    public static BuildEnvironment getInstance(
        final String outputDir,
        ICommonJobCreator jobCreator,
        IPropProgressMonitor progressMonitor,
        final IPrintAdapter printAdapter,
        final boolean installJava,
        final boolean installAndroidSDK,
		final boolean fullInit
    )
        throws IOException
    {
        if ( progressMonitor == null ) {
            progressMonitor = IPropProgressMonitor.NULL;
        }

        // Use good old path for installation for now
        String commonDirString = (
            outputDir != null ? outputDir :
            (isWindows ? "/iiziBuildInstall" : System.getProperty("user.home") + "/iiziBuildInstall")
        );

        File commonDir = Utilities.getCanonicalFile(new File(commonDirString));
        if ( ! commonDir.isDirectory() )
        {
            progressMonitor.setTaskName("Creating build and installation directory " + commonDir.getPath());
            try {
                Files.createDirectories(commonDir.toPath());
            }
            catch (InvalidPathException e) {
                throw new IOException("Invalid path: " + commonDir);
            }
        }

        if ( jobCreator == null )
        {
            jobCreator = (monitor, printer, verbose) -> new CommonJobs(monitor, printer, verbose);
        }

        BuildReply rc;
        BuildEnvironment environment = new BuildEnvironment(commonDir, installJava, installAndroidSDK, jobCreator, printAdapter);

        if ( installJava ) {
            rc = environment.getJavaEnvironment(
                null, jobCreator, progressMonitor, fullInit
            );
        }
        else {
            rc = BuildReply.OK;
        }

        if ( rc.isOK() )
        {
            // Initialize the environment based on the results above
            rc = environment.initialize(true);
        }
        if ( rc.isOK() )
        {
            // Check and install the build programs
            rc = environment.getVersions(progressMonitor.newSubMonitor(5), printAdapter, true);
        }
        if ( rc.isOK() && installJava )
        {
            // Only if Android is supposed to be working
            if ( environment.androidSdkDir != null )
            {
                // We need the Android SDK if we are going to build with Gradle for Android apps
                rc = environment.checkAndroidEnvironment(progressMonitor.newSubMonitor(4), printAdapter, fullInit);
            }
        }

        if ( rc.isOK() )
        {
            // The process PATH takes only existing directories: take it again, with those that the installation has created
            environment.addPathEntries();
            environment.cachedEnvironmentVars = null;
        }

        if ( ! rc.isOK() ) {
            throw new IOException("Failed initializing build environment: " + rc);
        }

        return environment;
    }

    /**
     * Main entry-method for testing purposes
     * @param args Ignored
     */
    public static void main(String[] args)
    {
        final PropProgressMonitor progressMonitor = new PropProgressMonitor();
        progressMonitor.beginTask("Build environment", 5);

        IPrintAdapter printAdapter = new IPrintAdapter()
        {
            private boolean atLineStart = true;
            private void printPrefix()
            {
                final LocalTime now = LocalTime.now();
                System.out.print(
                    String.format(
                        "%02d:%02d:%02d.%03d  %s: ",
                        now.getHour(), now.getMinute(), now.getSecond(), now.getNano() / 1000000,
                        progressMonitor.getProgressDescription()
                    )
                );
            }

            @Override
            public void print(String text)
            {
                text = text.replace("\r\n", "\n").replace('\r', '\n');
                synchronized( System.out )
                {
                    if ( atLineStart ) {
                        printPrefix();
                        atLineStart = false;
                    }

                    text = text.replace("\n", "\n              ");
                    System.out.print(text);
                }
            }

            @Override
            public void println(String text) {
                print(text);
                println();
            }

            @Override
            public void println() {
                System.out.println();
                atLineStart = true;
            }
        };

        final HashMap<String,String> environment = new HashMap<>();

        // The downloads connect directly, with the proxy settings of the JVM
        RunMode.setWebServiceConfigurator(new IWebServiceEngine() {
            @Override
            public void configureProxy(HttpURLConnection conn) {
            }

            @Override
            public Proxy getProxy(URL url) {
                return Proxy.NO_PROXY;
            }
        });
        final ICommonJobCreator jobCreator = (monitor, printer, logInfo) -> new CommonJobs(monitor, printer, logInfo);

        try
        {
            BuildReply rc = BuildEnvironment.getInstance(null, jobCreator, progressMonitor, printAdapter, true, true, true).getExternalProcessEnvironment(environment, true);
            if ( rc.isOK() ) {
                ILog.INFO(BuildEnvironment.class, "Environment is successfully setup");
                System.out.println("\n\n***** BuildEnvironment setup completed successfully *****");
            }
            else {
                ILog.SEVERE(BuildEnvironment.class, "Environment failed setup: " + rc);
                System.out.println("\n\n***** BuildEnvironment setup completed with failure *****");
            }
        }
        catch ( final Throwable t ) {
            t.printStackTrace(System.err);
            System.out.println("\n\n***** BuildEnvironment setup completed with failure *****");
            System.exit(1);
        }
    }
}
