/*
 * Prepares a self-contained toolchain directory for app builds, plus the environment variables
 * that external build processes run with. The constructor lays out the directory tree.
 * getJavaEnvironment locates and checks a JDK, initialize adds the Node, npm, Gradle and Android
 * variables and PATH entries, and getExternalProcessEnvironment freezes everything into a cached
 * map. getVersions then installs or verifies Node.js, npm, Gradle and Cordova, and
 * checkAndroidEnvironment fetches the Android command-line tools, SDK packages and licenses.
 * getInstance runs these steps in that order and throws if any reply is not OK; the order matters
 * because later steps read the paths and the cached map that earlier steps set.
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
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class is used for managing the build environment.
 */
public class BuildEnvironment {
	/**
	 * Platform flags are fixed once in the static initializer, and exactly one of isWindows, isMac
	 * and isLinux is true.
	 */
	public static final boolean isWindows, isMac, isLinux, isARM64;
	public static final char sep = File.separatorChar, pathSep = File.pathSeparatorChar;
	/**
	 * Suffixes are empty strings outside Windows, so names such as "java" + EXE_EXT resolve
	 * correctly on every platform.
	 */
	public static final String EXE_EXT, BAT_EXT, CMD_EXT;
	private static final String nodeName, npmName;
	/**
	 * These paths are static and so shared by all instances. nodePath, npmPath and cordovaPath
	 * hold whatever the most recent initialize call set, and the Ruby and Homebrew paths are
	 * filled once by findRubyGemDir.
	 */
	private static String nodePath, cordovaPath, homebrewDir, rubyDir, gemBinDir;
	static String npmPath;
	/**
	 * The owner may read, write and execute, the group may read and execute, and others get
	 * nothing; this is applied to generated shell scripts.
	 */
	static final Set<PosixFilePermission> EXEC_PERMISSIONS = PosixFilePermissions.fromString("rwxr-x---");
	/**
	 * CORDOVA_MODULES is installed in array order by getVersions; WINDOWS_ENV_VARS names the
	 * system variables copied from the OS into the build environment on Windows.
	 */
	private static final String[] CORDOVA_MODULES, WINDOWS_ENV_VARS;

	static {
		String exe = "", bat = "", cmd = "";
		String nodeExe = "node";
		String npmExe = "npm";

		// Windows is detected from the file separator rather than os.name. Other systems count as
		// macOS when os.name starts with "mac" in any case, and as Linux otherwise.
		if ((isWindows = sep == '\\')) {
			exe = ".exe";
			bat = ".bat";
			cmd = ".cmd";
			nodeExe = "node.exe";
			npmExe = "npm.cmd";
			isLinux = isMac = false;
		}
		else
			isLinux = !(isMac = System.getProperty("os.name").toLowerCase().startsWith("mac"));

		// JVMs report 64-bit ARM as either "arm64" or "aarch64"; a missing property yields an
		// empty string and is treated as x64.
		final String osArch = System.getProperty("os.arch", "").toLowerCase();
		isARM64 = osArch.equals("arm64") || osArch.equals("aarch64");

		EXE_EXT = exe;
		BAT_EXT = bat;
		CMD_EXT = cmd;
		nodeName = nodeExe;
		npmName = npmExe;

		// ios-deploy is installed only on macOS, and the Cordova package is pinned to the version
		// that getVersions later requires.
		CORDOVA_MODULES = isMac ?  //
				new String[] { "ios-deploy", "cordova-custom-config", "cordova@12.0.0" } //
				: new String[] { "cordova-custom-config", "cordova@12.0.0" }; //

		// These names are matched against the OS environment case-insensitively in
		// getExternalProcessEnvironment, so the spelling here need not match the host's.
		WINDOWS_ENV_VARS = new String[] { "SystemRoot", "SystemDrive", "windir", "ComSpec", "OS", "COMPUTERNAME", //
				"ALLUSERSPROFILE", "NUMBER_OF_PROCESSORS", "PROCESSOR_ARCHITECTURE", "PROCESSOR_IDENTIFIER", //
				"PROCESSOR_LEVEL", "PROCESSOR_REVISION", "CommonProgramFiles", "CommonProgramFiles(x86)", //
				"CommonProgramW6432", "ProgramData", "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", //
				"PROMPT", "PSModulePath" };
	}

	/**
	 * Sets up the build environment in the default directory and reports whether it succeeded.
	 *
	 * @param args Not used
	 */
	public static void main(final String[] args) {
		// The five units match the sub-monitor that getInstance hands to getVersions.
		final PropProgressMonitor progress = new PropProgressMonitor();
		progress.beginTask("Build environment", 5);
		
		// Prefixes each new output line with a timestamp and the current progress description.
		// Continuation lines are indented by 14 spaces, which is the width of "HH:MM:SS.mmm" plus
		// its two trailing spaces.
		final IPrintAdapter printAdapter = new IPrintAdapter() {
			// Tracks whether the next text starts a new line and so needs a timestamp; println()
			// sets it and print clears it.
			private boolean	atLineStart = true;

			private void printTimestamp() {
				final LocalTime time = LocalTime.now();
				System.out
						.print(String.format("%02d:%02d:%02d.%03d  %s: ", 
								time.getHour(), 
								time.getMinute(),
								time.getSecond(),
								time.getNano() / 1000000,
								progress.getProgressDescription()));
			}

			public void print(final String text) {
				final String noNLText = text.replace("\r\n", "\n").replace('\r', 'n');
				
				// Locking System.out keeps a timestamp and its text together when several threads
				// print.
				synchronized (System.out) {
					if (atLineStart) {
						printTimestamp();
						atLineStart = false;
					}

					// Embedded newlines do not reset atLineStart, only println() does, so a
					// multi-line message gets a single timestamp.
					System.out.print(noNLText.replace("\n", "\n              "));
				}
			}

			@Override
			public void println(final String text) {
				print(text);
				println();
			}

			public void println() {
				System.out.println();
				atLineStart = true;
			}
		};

		// Receives a copy of the final process environment; main uses the call only to drive and
		// report the setup.
		final Map<String, String> envMap = new HashMap<>();
		final ICommonJobCreator jobCreator =
				(monitor, adapter, verbose) -> new CommonJobs(monitor, adapter, verbose);

		try {
			// A null root selects the default directory, and Java, Android and verbose output are
			// all requested, so this runs the full setup including the Android SDK check.
			final BuildEnvironment env = getInstance(null, jobCreator, progress, 
					printAdapter, true, true, true);

			// initialize inside getInstance has already built and cached the environment, so this
			// call only copies the cached map into envMap.
			final BuildReply envReply = env.getExternalProcessEnvironment(envMap, true);

			if (envReply.isOK()) {
				ILog.INFO(BuildEnvironment.class, "Environment is successfully setup");
				System.out.println("\n\n***** BuildEnvironment setup completed successfully *****");
			}
			else {
				ILog.SEVERE(BuildEnvironment.class, "Environment failed setup: " + envReply);
				System.out.println("\n\n***** BuildEnvironment setup completed with failure *****");
			}
		}
		
		catch (Throwable exc) {
			// getInstance throws IOException when any step fails, so setup failures normally end
			// here rather than in the else branch.
			exc.printStackTrace(System.err);
		}
	}
	
	/**
	 * osDir holds the per-OS tools (Node and the Android SDK), while gradleDir sits under a common
	 * directory shared by all OS layouts. gradleDir and androidSdkDir are null unless the
	 * constructor was asked for Android.
	 */
	final File osDir;
	/**
	 * These are set by getJavaEnvironment and stay null when that method is not called or fails
	 * before reaching them.
	 */
	File jdkDir, jdkBin;
	String javaPath;
	File jarExe;
	File keytoolExe;
	String javaVersion;
	final File nodeDir, nodeBinDir;
	String nodeVersion, npmVersion, cordovaVersion;
	final File gradleDir;
	String gradleVersion;
	final File androidSdkDir;
	private final ICommonJobCreator jobCreator;
	public final File output;
	private final File appDataDir;
	public final File homeDir;
	/**
	 * Directories for PATH, kept in order as canonical entries without duplicates; setPathEntries
	 * inserts new ones at the front.
	 */
	private final ArrayList<File> pathEntries = new ArrayList<>();
	/**
	 * Insertion order is kept so PATH rebuilding and the dump see keys in the order they were
	 * added; a later put overwrites an earlier value.
	 */
	private final LinkedHashMap<String, String> envVars = new LinkedHashMap<>();
	public final File tempDir;
	/**
	 * Snapshot of envVars taken on the first successful getExternalProcessEnvironment call. It is
	 * null until then, and getVersions passes it to every child process.
	 */
	private Map<String, String> processEnv;

	/**
	 * Creates each directory under the output root only if it is missing: the root, the OS
	 * subdirectory, temp, home, Windows appdata and Node. With needAndroid it also creates the
	 * shared Gradle directory and the per-OS Android SDK directory. needJava does not affect what
	 * is created here.
	 */
	public BuildEnvironment(File output, final boolean needJava, final boolean needAndroid,
			final ICommonJobCreator jobCreator, final IPrintAdapter printAdapter) throws IOException {

		// Without an output root, the same default as in getInstance is used: a root-level
		// directory on Windows and a directory under the user home elsewhere.
		if (output == null) {
			final String defOutDir = isWindows ? "/iiziBuildInstall" : (System.getProperty("user.home") + "/iiziBuildInstall");
			output = new File(defOutDir);
		}

		// The field keeps the file as given, while all subdirectories are built from its canonical
		// form.
		this.output = output;
		
		this.jobCreator = jobCreator;
		
	
		final File outDir = output.getCanonicalFile();

		try {
			if (!outDir.isDirectory()) {
				printAdapter.println("Creating build root directory " + outDir);
				// createDirectories also makes missing parents of the root; the subdirectories
				// below use createDirectory because their parent exists by then.
				Files.createDirectories(outDir.toPath());
			}

			osDir = new File(outDir, isWindows ? "windows" : isMac ? "mac" : "linux");

			if (!osDir.isDirectory()) {
				printAdapter.println("Creating OS directory " + osDir);
				Files.createDirectory(osDir.toPath());
			}
			
			tempDir = new File(outDir, "temp");
			
			if (!tempDir.isDirectory()) {
				printAdapter.println("Creating temporary directory " + tempDir);
				Files.createDirectory(tempDir.toPath());
			}

			homeDir = new File(outDir, "home");

			if (!homeDir.isDirectory()) {
				printAdapter.println("Creating home directory for building " + homeDir);
				Files.createDirectory(homeDir.toPath());
			}
			
			// getExternalProcessEnvironment points APPDATA here on Windows; other systems leave
			// appDataDir null and never read it.
			if (isWindows) {
				appDataDir = new File(homeDir, "appdata");

				if (!appDataDir.isDirectory()) {
					printAdapter.println("Creating Windows application data directory " + appDataDir);
					Files.createDirectory(appDataDir.toPath());
				}
			}
			else
				appDataDir = null;

			nodeDir = new File(osDir, "node");

			if (!nodeDir.isDirectory()) {
				printAdapter.println("Creating Node.js directory " + nodeDir);
				Files.createDirectory(nodeDir.toPath());
			}

			// The Windows Node archive puts node.exe at the top level, while other platforms keep
			// executables in bin.
			nodeBinDir = isWindows ? nodeDir : new File(nodeDir, "bin");

			// Locals stand in for the final fields so that each field can be assigned exactly once
			// after the conditional block.
			File gradleDir = null, androidDir = null;

			if (needAndroid) {
				gradleDir = new File(outDir, "common" + sep + "gradle");

				if (!gradleDir.isDirectory()) {
					printAdapter.println("Creating Gradle directory " + gradleDir);
					Files.createDirectories(gradleDir.toPath());
				}

				androidDir = new File(osDir, "android" + sep + "SDK");

				if (!androidDir.isDirectory()) {
					printAdapter.println("Creating Android SDK directory " + androidDir);
					Files.createDirectories(androidDir.toPath());
				}
			}

			this.gradleDir = gradleDir;
			this.androidSdkDir = androidDir;
		}
		catch (final InvalidPathException exc) {
			// InvalidPathException is unchecked; rethrowing it as IOException lets callers handle
			// every setup failure through the declared exception.
			throw new IOException("Invalid path", exc);
		}
	}
	
	public File getOutputDirectory() {
		return output;
	}

	/**
	 * @param outEnvironment         If non-null, the map into which to copy build environment
	 * @param verbose                Whether to log the environment
	 * @return                       Whether all went well
	 */
	public BuildReply getExternalProcessEnvironment(final Map<String, String> outEnvironment,
			final boolean verbose) {
		// The environment is built only once, and later calls reuse processEnv. If a Windows check
		// below returns an error, processEnv stays null and the next call builds again, with
		// envVars already partly filled.
		if (processEnv == null) {
			// Set up build environment
			
			final String homePath = homeDir.getPath();
			// HOME points at the private build home, so tools keep their configuration and caches
			// inside the build root.
			envVars.put("HOME", homePath);
			
			if (isWindows) {
				// Splits a drive-letter path: C:\build\home gives HOMEDRIVE C: and HOMEPATH
				// \build\home. UNC paths and other forms skip these two variables.
				if (homePath.length() > 3 && homePath.charAt(1) == ':' && homePath.charAt(2) == '\\') {
					envVars.put("HOMEDRIVE", homePath.substring(0, 2));
					envVars.put("HOMEPATH", homePath.substring(2));
				}
				
				envVars.put("APPDATA", appDataDir.getPath());
				envVars.put("USERPROFILE", homePath);
			}
			
			final Map<String, String> osEnvironment = System.getenv();
			
			if (isWindows) {
				// Set up Windows environment variables
				
				String winDir = osEnvironment.get("WINDIR");
				
				// Falls back to a case-insensitive scan of the keys when the exact spelling is
				// absent.
				if (winDir == null) {
					for (final String key : osEnvironment.keySet()) {
						if (key.equalsIgnoreCase("WINDIR")) {
							winDir = osEnvironment.get(key);
							break;
						}
					}
				}
				
				if (winDir == null) 
					return new BuildReply(BuildRC.EnvironmentError, //
							"The Windows system environment variable 'WINDIR' was not found");
				
				final File winDirFile = new File(winDir);
				
				if (!winDirFile.isDirectory())
					return new BuildReply(BuildRC.EnvironmentError, //
							"The Windows system environment variable 'windir' was not found: " //
									+ winDirFile.getAbsolutePath());
				
				final File system32dirFile = new File(winDirFile, "System32");
				
				if (!system32dirFile.isDirectory())
					return new BuildReply(BuildRC.EnvironmentError, //
							"The Windows System32 directory was not found: " + system32dirFile.getAbsolutePath());
				
				// On Windows the inherited PATH is not copied. PATH holds only the Windows,
				// System32 and wbem directories, appended after any tool directories that
				// setPathEntries already inserted at the front.
				pathEntries.add(Utilities.getCanonicalFile(winDirFile));
				pathEntries.add(Utilities.getCanonicalFile(system32dirFile));
				pathEntries.add(Utilities.getCanonicalFile(new File(system32dirFile, "wbem")));
				
				envVars.put("WINDIR", winDir);
				// PATHEXT lists the extensions that cmd.exe treats as executable, so scripts such
				// as npm.cmd resolve by their bare name.
				envVars.put("PATHEXT", ".COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH;.MSC");
				
				// Only the listed system variables pass through, and each copy keeps the key
				// spelling found in the OS environment.
				for (final String winEnvVar : WINDOWS_ENV_VARS) {
					String winEnvVal = osEnvironment.get(winEnvVar);
					String longWinEnvVar = winEnvVar;
					
					if (winEnvVal == null) {
						// Check for windows environment variable, case-insensitive
				
						for (final String key : osEnvironment.keySet()) {
							if (key.equalsIgnoreCase(winEnvVar)) {
								longWinEnvVar = key;
								winEnvVal = osEnvironment.get(key);
								break;
							}
						}
					}
					
					if (winEnvVal != null)
						envVars.put(longWinEnvVar, winEnvVal);
				}
			} 
			else {
				// Set up Unix-like environment variables
				
				for (final Map.Entry<String, String> entry : osEnvironment.entrySet()) {
					// Keys are upper-cased, and putIfAbsent keeps values already set, such as
					// HOME, JAVA_HOME or the PATH built by setPathEntries. When two OS keys differ
					// only by case, the first one seen wins.
					envVars.putIfAbsent(entry.getKey().toUpperCase(), entry.getValue());
				}
			}
			
			// Rebuilds PATH from pathEntries without adding entries. On Windows this is the final
			// PATH; elsewhere it is merged below.
			setPathEntries();
			
			// The final Unix PATH order is: on macOS the gem bin, Ruby and Homebrew opt
			// directories first, then /bin and /sbin, then the inherited PATH, then the tool
			// directories from pathEntries. The set drops repeated strings.
			if (!isWindows) {
				final LinkedHashSet <String> pathEntries = new LinkedHashSet<>();
				
				if (isMac) {
					// Find Homebrew Ruby Gem directory
		
					findRubyGemDir();
					// findRubyGemDir throws a RuntimeException if Homebrew, Ruby or gem is
					// missing, and that exception propagates out of this method.
					pathEntries.add(gemBinDir);
					pathEntries.add(rubyDir);
					pathEntries.add(homebrewDir);
					
					// Points the compiler and linker flags at the Ruby include and lib
					// directories, whose existence findRubyGemDir has checked.
					envVars.put("LDFLAGS", "-L" + rubyDir + "/lib");
					envVars.put("CPPFLAGS", "-I" + rubyDir + "/include");
					envVars.put("LC_CTYPE", "UTF-8");
					envVars.put("LANG", "en-US.UTF-8");
				}
				
				pathEntries.add("/bin");
				pathEntries.add("/sbin");
				
				// If local executables are needed, the directory should precede the above entries
				
				final String osPath = System.getenv("PATH");
				
				if (osPath != null) 
					pathEntries.addAll(Arrays.asList(osPath.split(":")));
			
				// envVars PATH now always holds the tool-directory list that setPathEntries built
				// just above, not the inherited value.
				final String myPath = envVars.get("PATH");
				
				if (myPath != null) 
					pathEntries.addAll(Arrays.asList(myPath.split(":")));
				
				// To avoid duplicates:
				
				final LinkedHashSet<String> canonicalPathEntries = new LinkedHashSet<>();
				
				// Canonicalizing collapses different spellings of one directory, and entries that
				// are not existing directories are dropped.
				for (final String path : pathEntries) {
					final File dir = Utilities.getCanonicalFile(path);
					
					if (dir.isDirectory())
						canonicalPathEntries.add(dir.getPath());
				}
				
				final String path = canonicalPathEntries.stream().collect(Collectors.joining(":"));
				envVars.put("PATH", path);
			}

			// Logs the variables sorted with Utilities.COLLATOR rather than in insertion order.
			if (verbose) {
				final ArrayList<String> envVarList = new ArrayList<>(envVars.keySet());
				envVarList.sort(Utilities.COLLATOR);
				final StringBuilder sb = new StringBuilder("Environment:");
				
				for (final String envVar : envVarList)
					sb.append("\n - ").append(envVar).append(" = ").append(envVars.get(envVar));
				
				ILog.INFO(CommonBuilder.class, sb.toString());
			}

			// This is a copy, so later changes to envVars, such as those from a later
			// getJavaEnvironment call, do not reach processEnv.
			processEnv = new HashMap<>(envVars);
		}
		
		// The copy into the caller's map happens on every call, whether the environment was just
		// built or cached.
		if (outEnvironment != null)
			outEnvironment.putAll(processEnv);

		return BuildReply.OK;
	}
	
	/**
	 * Duplicates are found by comparing canonical File objects. Example: with pathEntries [A, B],
	 * a call with (C, A, D) inserts C at 0, skips A and inserts D at 1, giving [C, D, A, B]. With
	 * no arguments the method only rebuilds PATH.
	 */
	private void setPathEntries(final File... files) {
		// New entries are inserted at the front, in the given order, unless already present
		
		int idx = 0;

		for (final File file : files) {
			final File canonical = Utilities.getCanonicalFile(file);

			boolean foundMine = false;

			for (final File pathEntry : pathEntries) {
				if (pathEntry.equals(canonical)) {
					foundMine = true;
					break;
				}
			}

			if (!foundMine)
				pathEntries.add(idx++, canonical);
		}
		
		// Build PATH environment variable
		
		final String path = pathEntries.stream().map(File::getPath) //
				.collect(Collectors.joining(File.pathSeparator));
		
		// PATH is overwritten on every call; on Unix, getExternalProcessEnvironment later merges
		// this value with the system directories.
		envVars.put("PATH", path);
	}

	/**
	 * Find and verify Java environment
	 * 
	 * @param runEnvironment Builder settings holding the JDK path [optional]
	 * @param jobCreator     Job creator
	 * @param monitor
	 * @param verbose        Whether to log details of the checks
	 * @throws IOException 
	 */
	public BuildReply getJavaEnvironment(final RuntimeBuilderSettings runEnvironment, final ICommonJobCreator jobCreator,
			final IPropProgressMonitor monitor, final boolean verbose) throws IOException {
		// The JDK comes from the settings when given. Otherwise the running JVM is used if its
		// major version is 17 or lower, and a fixed install location is used if not. For example,
		// java.version 21.0.2 has major 21, so the fixed path is taken.
		final String jdkPath;

		// Determine environment to set up

		if (runEnvironment != null && runEnvironment.jdk_path != null)
			jdkPath = runEnvironment.jdk_path;
		else {
			final String version = System.getProperty("java.version");

			if (Integer.parseInt(version.substring(0, version.indexOf('.'))) <= 17)
				jdkPath = System.getProperty("java.home");
			else {
				// Running Java version is > 17: use JDK 17 in a standard install location

				final String home = isMac ? //
						"/Library/Java/JavaVirtualMachines/temurin-17.jdk/Contents/Home" : //
						"/java/x64/jdk17";
				// Canonicalizing resolves links, so the warning shows the real path; whether the
				// directory exists is first checked through javaBin below.
				jdkPath = new File(home).getCanonicalPath();
				
				ILog.WARNING(getClass(), //
						"No Java SDK specified in environment variable JAVA_HOME, and current version " + version //
								+ " is not supported, using Java JDK in path \"" + jdkPath + "\" instead");
			}
		}

		jdkDir = new File(jdkPath).getCanonicalFile(); // Java home
		final File javaBin = new File(jdkDir, "bin"); // Java bin directory

		if (!javaBin.isDirectory())
			return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" 
					+ javaBin.getPath() + "\" is not a JRE, not Java Development Kit (JDK)");

		final File javaExe = new File(javaBin, "java" + EXE_EXT);

		if (!javaExe.canExecute())
			return new BuildReply(BuildRC.Java_NotFound, "Java program \"" 
					+ javaExe.getPath() + "\" is not executable");

		jdkBin = javaBin.getCanonicalFile();
		javaPath = javaExe.getCanonicalPath();
		
		// These are set before java -version runs, so the child process finds the chosen JDK first
		// in PATH.
		envVars.put("JAVA_HOME", jdkDir.getPath());
		setPathEntries(jdkDir, jdkBin);
		
		// Check Java version

		final int javaMajor;

		try {
			final StringBuilder out = new StringBuilder();

			// A one-off CommonJobs with a null monitor and no print adapter runs java -version
			// from jdkDir. It uses envVars directly, since processEnv may not exist yet, and
			// collects the output text in out.
			final int rc = new CommonJobs(IPropProgressMonitor.NULL, null, verbose).exec(false, 
					jdkDir, envVars, out, javaPath, "-version");

			if (rc != 0)
				return new BuildReply(BuildRC.JDK_VersionError, "Failed getting Java version, return code " + rc);

			final String resStr = out.toString();
			// The version is the first double-quoted token, so openjdk version "17.0.9" gives
			// 17.0.9. With no quote, startQuote is -1, the second search starts at 0 and also
			// returns -1, so the reply reports the missing quotes.
			final int startQuote = resStr.indexOf('"');
			final int endQuote = resStr.indexOf('"', startQuote + 1);

			if (endQuote < 0)
				return new BuildReply(BuildRC.JDK_VersionError, 
						"Failed parsing Java version, quoted delimited missing: " + resStr);

			javaVersion = resStr.substring(startQuote + 1, endQuote);

			// Old-style versions put the major number after "1.": for 1.8.0_392 the next dot is at
			// index 3, so subStr is "8". Only 8 is accepted.
			if (javaVersion.startsWith("1.")) {
				// Java version starts with "1."
				
				try {
					final int dot = javaVersion.indexOf('.', 2);
					final String subStr = dot <= 0 ? javaVersion.substring(2) : javaVersion.substring(2, dot);
					javaMajor = Integer.parseInt(subStr);

					if (javaMajor != 8)
						return new BuildReply(BuildRC.JDK_VersionError, 
								"Only Java version 1.8 is supported for Java versions 1.x: " + javaVersion);
				}
				
				catch (final Exception exc) {
					return new BuildReply(BuildRC.JDK_VersionError, 
							"failed parsing Java version, expected version to as '1.nn[.mm]': " + resStr);
				}
			}
			else {
				// Java version starts with "nn" subsystem of major version number
				
				try {
					// New-style versions start with the major number: 17.0.9 gives 17. Only 11 to
					// 17 inclusive pass.
					int dot = javaVersion.indexOf('.');

					if (dot <= 0)
						return new BuildReply(BuildRC.JDK_VersionError, 
								"failed parsing Java version, expected version to start with 'nn.': " + resStr);

					javaMajor = Integer.parseInt(javaVersion.substring(0, dot));
					
					if (javaMajor > 17 || javaMajor < 11)
						return new BuildReply(BuildRC.JDK_VersionError, "Java version " + javaMajor 
								+ " is not supported for Android Gradle building, allowed Java version are 11 to 17");
				}
				
				catch (final Exception e) {
					return new BuildReply(BuildRC.JDK_VersionError, 
							"failed parsing Java version, expected version to start with 'nn.': " + resStr);
				}
			}
		}
		
		catch (final Exception exc) {
			// Covers a failure to start the process and anything else thrown while running it.
			return new BuildReply(BuildRC.JDK_VersionError, 
					"Failed to execute Java found in \"" + jdkBin.getPath() + "\": " + exc.getMessage());
		}

		// Verify Java JDK present

		final File jdkBinDir = Utilities.getCanonicalFile(new File(jdkDir, "bin"));

		if (!jdkBinDir.isDirectory())
			return new BuildReply(BuildRC.Java_NotJDK, "Java tools directory \"" 
					+ jdkBinDir.getPath() + "\" is not found");

		// jarExe is later passed to every downloadExtractArchive call, and keytool must also be
		// present; both are required to treat the install as a full JDK.
		jarExe = new File(jdkBinDir, "jar" + EXE_EXT);

		if (!jarExe.canExecute())
			return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBin.getPath() //
					+ "\" is not a Java Development Kit (JDK): expected to find executable \"" 
							+ jarExe.getPath() + "\"");

		keytoolExe = new File(jdkBinDir, "keytool" + EXE_EXT);

		if (!keytoolExe.canExecute())
			return new BuildReply(BuildRC.Java_NotJDK, 
					"Java found in \"" + jdkBin.getPath()
							+ "\" is not a Java Development Kit (JDK): expected to find executable \""
							+ keytoolExe.getPath() + "\"");

		if (CommonBuilder.DEBUG)
			System.out.println("Using Java version " + javaMajor + " (" + javaVersion + ")");

		return BuildReply.OK;
	}

	/**
	 * Initialize and verify build environment
	 * 
	 * @param verbose Whether to log details of the checks
	 * @throws IOException 
	 */
	public BuildReply initialize(final boolean verbose) throws IOException {
		// The temp variables point inside the build root, and checkAndroidEnvironment also writes
		// its temporary files to tempDir.
		final String tmpPath = tempDir.getPath();
		envVars.put("TEMP", tmpPath);
		envVars.put("TMPDIR", tmpPath);

		// Set this project's Node directory

		final String nodeHome = nodeDir.getPath();
		envVars.put("NODE_HOME", nodeHome);
		envVars.put("NPM_HOME", nodeHome);

		// Both npm config variables name the npm module directory bundled with the Node install.
		final String npmConfPath = new File(nodeDir,	"node_modules" + sep + "npm").getAbsolutePath();
		envVars.put("NPM_CONF_USERCONFIG", npmConfPath);
		envVars.put("NPM_CONF_GLOBALCONFIG", npmConfPath);

		// The npm cache sits directly under the build root rather than under the OS directory, so
		// every OS layout under one root shares it.
		final File npmCacheDir = new File(output, "npm_cache").getCanonicalFile();

		if (!npmCacheDir.isDirectory())
			Files.createDirectories(npmCacheDir.toPath());

		envVars.put("NPM_CONFIG_CACHE", npmCacheDir.getPath());

		// Android variables are set only when the constructor created an SDK directory, and
		// gradleDir is non-null in exactly that case.
		if (androidSdkDir != null) {
			final String androidPath = androidSdkDir.getPath();
			envVars.put("ANDROID_HOME", androidPath);
			envVars.put("ANDROID_SDK_ROOT", androidPath);
			envVars.put("ANDROID_AAPT_IGNORE", "!.svn:!.git:!.ds_store:!*.scc:.*:!CVS:!thumbs.db:!picasa.ini:!*~");

			final String gradlePath = gradleDir.getPath();
			envVars.put("GRADLE_HOME", gradlePath);
			envVars.put("GRADLE_USER_HOME", gradlePath);
			// The Gradle user home and the daemon setting are also passed as system properties, so
			// each build runs without a daemon and keeps its caches under gradleDir.
			envVars.put("GRADLE_OPTS", "-Dgradle.user.home=" + gradlePath + " -Dorg.gradle.daemon=false");
			
			// Gradle bin is inserted first, then Node bin goes in front of it, and the later call
			// puts the Android directories ahead of both. The repeated Gradle bin in that call is
			// skipped because it is already present.
			setPathEntries(new File(gradleDir, "bin"));
		}
		
		// getVersions and buildCommand use these static paths; the files may not exist yet, since
		// getVersions installs Node and Cordova on demand.
		nodePath = new File(nodeBinDir, nodeName).getPath();
		npmPath = new File(nodeBinDir, npmName).getPath();
		cordovaPath = new File(nodeBinDir, "cordova" + CMD_EXT).getPath();
		
		setPathEntries(nodeBinDir);

		if (androidSdkDir != null)
			setPathEntries(new File(gradleDir, "bin"), //
					new File(androidSdkDir, "cmdline-tools" + sep + "latest"), //
					new File(androidSdkDir, "cmdline-tools" + sep + "latest" + sep + "bin"), //
					new File(androidSdkDir, "tools"), //
					new File(androidSdkDir, "tools" + sep + "bin"), //
					new File(androidSdkDir, "platform-tools"));
		
		// Builds and caches the process environment now, so later changes to envVars do not reach
		// the child processes that use processEnv.
		return getExternalProcessEnvironment(null, true);
	}

	/**
	 * Download and install Node JS for the current OS
	 * 
	 * @param monitor      Progress monitor
	 * @param printAdapter
	 * @param verbose
	 * @return             Whether good
	 */
	private BuildReply installNode(final IPropProgressMonitor monitor, 
			final IPrintAdapter printAdapter, final boolean verbose) {
		// This version must match the exact version that getVersions checks after installing.
		final String nodeVers = "20.17.0";
		final String nodeURL;

		// Windows gets a zip, macOS a tar.gz and Linux a tar.xz. macOS and Linux pick arm64 or x64
		// from isARM64, while Windows always uses x64.
		if (isWindows) {
			nodeURL = "https://nodejs.org/dist/v" + nodeVers + "/node-v" + nodeVers + "-win-x64.zip";
		}
		else if (isMac) {
			if (isARM64) {
				nodeURL = "https://nodejs.org/dist/v" + nodeVers + "/node-v" + nodeVers + "-darwin-arm64.tar.gz";
			}
			else {
				// Intel Mac
				nodeURL = "https://nodejs.org/dist/v" + nodeVers + "/node-v" + nodeVers + "-darwin-x64.tar.gz";
			}
		}
		else {
			// Some Linux distro
			
			if (isARM64) {
				nodeURL = "https://nodejs.org/dist/v" + nodeVers + "/node-v" + nodeVers + "-linux-arm64.tar.xz";
			}
			else {
				// x64
				nodeURL = "https://nodejs.org/dist/v" + nodeVers + "/node-v" + nodeVers + "-linux-x64.tar.xz";
			}
		}
		
		ILog.INFO(getClass(), "Downloading Node.js from " + nodeURL + " to " + nodeDir);

		try {
			// The archive is extracted into nodeDir, which the constructor created empty; the code
			// below expects exactly one top-level folder there.
			jobCreator.createNewJob(monitor, printAdapter, verbose) //
					.downloadExtractArchive(jarExe, tempDir, nodeURL, nodeDir);
			
			// Move everything up one directory
			
			final File[] nodeLevelDirs = nodeDir.listFiles();
			
			if (nodeLevelDirs == null)
				throw new IOException("Failed reading directory " + nodeDir);
			
			// Any other count, including files left from an earlier partial install, makes the
			// install fail.
			if (nodeLevelDirs.length != 1)
				throw new IOException("The extracted Node.js directory was expected to contain a single subdirectory: " 
						+ nodeDir);
			
			final File oneSubDir = nodeLevelDirs[0];
			
			final File[] subDirFiles = oneSubDir.listFiles();
			
			if (subDirFiles == null)
				throw new IOException("Failed reading directory " + oneSubDir);
			
			// Flattening makes nodeDir itself the Node root, as nodeBinDir and NODE_HOME assume;
			// REPLACE_EXISTING lets entries with the same name be overwritten.
			for (final File fileToMove : subDirFiles) {
				Files.move(fileToMove.toPath(), new File(nodeDir, fileToMove.getName()).toPath(), 
						StandardCopyOption.REPLACE_EXISTING);
			}
			
			// The folder is empty after the moves, so the delete succeeds; a non-empty folder
			// would throw and become an install error.
			Files.delete(oneSubDir.toPath());
		}
		
		catch (final IOException | InvalidPathException | InterruptedException exc) {
			ILog.SEVERE(getClass(), "Failed downloading and installing Node.js", exc);
			
			return new BuildReply(BuildRC.NodeJS_DownloadInstallError, //
					"Failed downloading and installing Node.js: " + exc);
		}

		return BuildReply.OK;
	}

	/**
	 * Download and install the required Gradle version
	 * 
	 * @param monitor      Progress monitor
	 * @param printAdapter
	 * @param verbose
	 * @return             Whether good
	 */
	private BuildReply installGradle(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter, final boolean verbose) {
		// This version must match the exact version that getVersions requires after installing.
		final String gradleURL = "https://services.gradle.org/distributions/gradle-8.10.1-bin.zip";

		try {
			ILog.INFO(getClass(), "Downloading Gradle from " + gradleURL);
			// Uses the same extract-and-flatten steps as installNode, applied to gradleDir, so
			// bin/gradle ends up directly under it.
			jobCreator.createNewJob(monitor, printAdapter, verbose).downloadExtractArchive(jarExe, tempDir, 
					gradleURL, gradleDir);
			
			// Move everything up one directory
			
			final File[] gradleLevelDirs = gradleDir.listFiles();
			
			if (gradleLevelDirs == null)
				throw new IOException("Failed reading directory " + gradleDir.getPath());
			
			if (gradleLevelDirs.length != 1)
				throw new IOException("The extracted Gradle directory was expected to contain a single subdirectory: " 
						+ gradleDir.getPath());
			
			final File oneSubDir = gradleLevelDirs[0];
			
			final File[] subDirFiles = oneSubDir.listFiles();
			
			if (subDirFiles == null)
				throw new IOException("Failed reading directory " + oneSubDir.getPath());
			
			for (final File fileToMove : subDirFiles) {
				Files.move(fileToMove.toPath(), new File(gradleDir, fileToMove.getName()).toPath(), 
						StandardCopyOption.REPLACE_EXISTING);
			}
			
			Files.delete(oneSubDir.toPath());
		}
		
		catch (final IOException | InvalidPathException | InterruptedException exc) {
			ILog.SEVERE(getClass(), "Failed downloading and installing Gradle", exc);
			
			return new BuildReply(BuildRC.Gradle_DownloadInstallError, //
					"Failed downloading and installing Gradle: " + exc);
		}

		return BuildReply.OK;
	}

	/**
	 * Results are cached in static fields: a non-null gemBinDir means an earlier call completed,
	 * so later calls return at once. Every failure is reported as a RuntimeException, and
	 * homebrewDir and rubyDir may already be set when a later check fails.
	 */
	private void findRubyGemDir() {
		if (gemBinDir != null)
			return;
		
		// Checks the Apple Silicon Homebrew prefix first, then the Intel one.
		File dir = new File("/opt/homebrew/opt");
		
		if (!dir.isDirectory()) {
			dir = new File("/usr/local/opt");
			
			if (!dir.isDirectory())
				throw new RuntimeException("Cannot find homebrew directory: it's neither '/opt/homebrew/opt' " //
						+ "(Apple Silicon) or '/usr/local/opt' (Intel)");
		}
		
		homebrewDir = dir.getPath();

		dir = new File(dir, "ruby");
		
		if (!dir.isDirectory())
			throw new RuntimeException("Ruby not installed: cannot find directory \"" + dir + "\"");

		rubyDir = dir.getPath();

		// Find 'gem' executable path
		
		File gemFile = new File(dir, "bin/gem");
		
		if (!gemFile.isFile() || !gemFile.canExecute())
			throw new RuntimeException("Cannot find gem executable: \"" + gemFile + "\"");

		final String gemPath = gemFile.getPath();
		
		try {
			// Asks gem for its installation directory, with stderr merged into the same stream
			// that is read below.
			final Process proc = new ProcessBuilder(gemPath, "environment", "gemdir") //
					.redirectErrorStream(true) //
					.start();
			
			try (final InputStream processOutputIn = proc.getInputStream()) {
				// After the process ends, a single read of up to 256 bytes is taken as the whole
				// output and trimmed to the directory path.
				proc.waitFor();

				final byte[] buf = new byte[256];
				final int len = processOutputIn.read(buf);
				final String gemDirShort = new String(buf, 0, len).trim();

				if (gemDirShort.isEmpty())
					throw new RuntimeException("Found gem's directory empty!");

				// The bin folder under the gem directory heads the macOS PATH built in
				// getExternalProcessEnvironment.
				dir = new File(gemDirShort + "/bin");

				if (!dir.isDirectory())
					throw new RuntimeException("Found gem's directory, but the 'bin' subdirectory is not found: \""
							+ dir + "\"");

				gemBinDir = dir.getPath();
			}
		} catch (final RuntimeException exc) {
			// RuntimeExceptions thrown above keep their own message. Any other failure, such as an
			// IOException from start or an interrupt, is replaced by a generic message naming the
			// command.
			throw exc;
		} catch (final Throwable exc) {
			throw new RuntimeException(
					"Failed locating gem's directory using command: \"" + gemPath + " environment gemdir\"");
		}

		// lib and include are checked because getExternalProcessEnvironment puts them into LDFLAGS
		// and CPPFLAGS.
		dir = new File(rubyDir, "lib");

		if (!dir.isDirectory())
			throw new RuntimeException("Cannot find ruby's 'lib' directory: \"" + dir + "\"");

		dir = new File(rubyDir, "include");

		if (!dir.isDirectory())
			throw new RuntimeException("Cannot find ruby's 'include' directory: \"" + dir + "\"");
	}

	/**
	 * Requires initialize to have run: it reads nodePath, npmPath and cordovaPath and passes
	 * processEnv to every child process. failMsg and exitCode are moved forward before each stage,
	 * so a thrown exception is reported with the stage that failed. The monitor is finished in the
	 * finally block whatever happens.
	 */
	public BuildReply getVersions(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter,
			final boolean verbose) {

		String failMsg = "Cannot check Node version";
		BuildRC exitCode = BuildRC.NodeJS_NotFound;
		final StringBuilder out = new StringBuilder();

		try {
			// Download and install Node.js if not present

			if (!new File(nodePath).canExecute()) {
				// One progress unit goes to the install; when Node is already present, that unit
				// is marked done instead.
				final BuildReply resp = installNode(monitor.newSubMonitor(1), printAdapter, verbose);

				if (!resp.equals(BuildReply.OK))
					return resp;
			}
			else
				monitor.setWorked(1);
			
			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking Node.js presence");

			// Checks again on the canonical path; if the file is still not executable, a second
			// install attempt uses the full monitor.
			File nodeFile = new File(nodeBinDir, nodeName);
			nodeFile = nodeFile.getCanonicalFile();

			if (!nodeFile.canExecute()) {
				final BuildReply installResponse = installNode(monitor, printAdapter, verbose);

				if (!installResponse.equals(BuildReply.OK))
					return installResponse;
			}
			
			// Check Node version to ensure the executable runs

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking Node.js version");

			// Running node --version proves the binary starts, and the parsed version must equal
			// the one installNode fetches.
			int rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) //
					.exec(false, nodeBinDir, processEnv, out, nodePath, "--version");

			if (rc != 0)
				throw new Exception("return code = " + rc);

			nodeVersion = getVersionFromCommand(out.toString());

			if (!"20.17.0".equals(nodeVersion))
				throw new Exception("expected Node version 20.17.0 but got " + nodeVersion);

			// Check NPM version to ensure it works

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking NPM version");

			failMsg = "Cannot check NPM version";
			exitCode = BuildRC.NPM_NotFound;
			out.setLength(0);

			rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) //
					.exec(false, nodeBinDir, processEnv, out, npmPath, "--location=global", "--version");

			if (rc != 0)
				throw new Exception("return code = " + rc);

			npmVersion = getVersionFromCommand(out.toString());

			// String compareTo is lexicographic, so the update runs when the reported version
			// sorts before 10.8.3; afterwards the version must equal 10.8.3 exactly.
			if ("10.8.3".compareTo(npmVersion) > 0) {
				out.setLength(0);
				ILog.INFO(getClass(), "Attempting to update NPM version " + npmVersion + " to latest version");

				rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) //
						.exec(false, nodeBinDir, processEnv, out, npmPath, "install", "--location=global", "npm");

				if (rc != 0)
					throw new Exception("return code = " + rc);

				out.setLength(0);
				rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) //
						.exec(false, nodeBinDir, processEnv, out, npmPath, "--location=global", "--version");

				if (rc != 0)
					throw new Exception("return code = " + rc);

				npmVersion = getVersionFromCommand(out.toString());

				if (!npmVersion.equals("10.8.3"))
					throw new Exception("expected NPM version 10.8.3 but got " + npmVersion);
			}

			// Gradle is handled only when the environment was built for Android; otherwise its
			// progress unit is counted as done.
			if (gradleDir != null) {
				File gradleBinDir = new File(gradleDir, "bin");
				// The launcher is gradle.bat on Windows and the gradle script elsewhere.
				final File gradleFile = new File(gradleBinDir, "gradle" + BAT_EXT);

				if (!gradleBinDir.isDirectory() || !gradleFile.canExecute()) {
					// Install Gradle

					final BuildReply response = installGradle(monitor, printAdapter, verbose);

					if (!response.equals(BuildReply.OK))
						return response;
				}

				if (verbose)
					ILog.INFO(CommonBuilder.class, "Checking Gradle version");

				failMsg = "Cannot check Gradle version";
				exitCode = BuildRC.Gradle_NotFound;
				out.setLength(0);
				final ICommonJobs gradleJob = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose);

				// The launcher runs by a path relative to gradleDir, through cmd.exe on Windows.
				if (isWindows)
					rc = gradleJob.exec(false, gradleDir, processEnv, out, "cmd.exe", "/c", 
							"bin\\gradle.bat", "-version");
				else
					rc = gradleJob.exec(false, gradleDir, processEnv, out, "bin/gradle", "-version");

				if (rc != 0)
					throw new Exception("return code = " + rc);

				gradleVersion = null;
				// Finds the first line like "Gradle 8.10.1". The text after "Gradle " must begin
				// with a digit, and then only digits and dots are kept, so 8.10.1 stays 8.10.1.
				final String[] lines = out.toString().replace("\r\n", "\n").split("\n");

				for (final String line : lines) {
					if (line.startsWith("Gradle ")) {
						final String numStr = line.substring(7).trim();

						if (!numStr.isEmpty()) {
							final char c0 = numStr.charAt(0);

							if (c0 >= '0' && c0 <= '9') {
								// May be gradle version

								final StringBuilder sb = new StringBuilder();

								for (final char c : numStr.toCharArray()) {
									if (c == '.' || (c >= '0' && c <= '9'))
										sb.append(c);
								}

								gradleVersion = sb.toString();
								break;
							}
						}
					}
				}

				if (gradleVersion == null)
					throw new Exception("cannot find Gradle version: " + out);

				if (!"8.10.1".equals(gradleVersion))
					throw new Exception("expected Gradle version 8.10.1 but got " + gradleVersion);
			}
			else
				monitor.worked(1);

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking for Cordova presence");

			final File cordovaExe = new File(cordovaPath);

			// If Cordova is not present, install it along with needed modules

			if (!cordovaExe.isFile()) {
				// Modules are installed only when the cordova script is missing. Each one is a
				// separate global npm install in CORDOVA_MODULES order, and any nonzero return
				// code aborts the loop.
				for (final String module : CORDOVA_MODULES) {
					final String[] args = new String[] { npmPath, "install", "--location=global", module };

					if (verbose)
						ILog.INFO(CommonBuilder.class,
								"Installing NPM module " + module, (Object[]) args);

					failMsg = "Failed installing NPM module: " + module;
					exitCode = BuildRC.Cordova_InstallError;
					out.setLength(0);

					rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose)
							.exec(false, nodeBinDir, processEnv, out, args);

					if (rc != 0)
						throw new Exception("return code = " + rc);
				}
			}

			// Check Cordova version

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking Cordova version");

			failMsg = "Cannot check Cordova version";
			exitCode = BuildRC.Cordova_VersionError;
			out.setLength(0);

			// Success of this step is decided by the version test below, which uses the text
			// parsed from the output.
			jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) 
					.exec(false, nodeBinDir, processEnv, out, buildCommand("--version"));
			cordovaVersion = BuildEnvironment.getVersionFromCommand(out.toString());

			// startsWith lets the reported version carry text after 12.0.0.
			if (cordovaVersion == null || !cordovaVersion.startsWith("12.0.0"))
				throw new Exception("expected Cordova version 12.0.0 but got " + cordovaVersion);

			// Turn off Cordova auto-save

			failMsg = "Cannot turn off Cordova auto-save";
			out.setLength(0);

			// Runs cordova config set autosave false through buildCommand, so it uses the same
			// cmd.exe wrapper and flags as the version check.
			rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) //
					.exec(false, nodeBinDir, processEnv, out, 
							buildCommand("config", "set", "autosave", "false"));

			if (rc != 0)
				throw new Exception("return code = " + rc);
		}

		catch (final Exception exc) {
			// Any output captured from the failing stage is appended to the reply message.
			final String excOut = out.length() > 0 ? "\n" + out : "";

			return new BuildReply(exitCode, "Failed checking program version, " + failMsg + ": " 
					+ exc.getMessage() + excOut);
		} finally {
			monitor.done();
		}

		// Reached only when every stage succeeded; javaVersion is null if getJavaEnvironment was
		// not run.
		ILog.INFO(CommonBuilder.class, "Build program versions: " 
				+ "Java = " + javaVersion 
				+ ", Node = " + nodeVersion 
				+ ", NPM = " + npmVersion 
				+ ", Gradle = " + gradleVersion 
				+ ", Cordova = " + cordovaVersion);
		return BuildReply.OK;
	}
	
	/**
	 * On Windows the .cmd script runs through cmd.exe /c; the telemetry and update-notifier flags
	 * follow, then the given args. On Linux, buildCommand("--version") gives [cordovaPath,
	 * --no-telemetry, --no-update-notifier, --version]. cordovaPath must already be set by
	 * initialize.
	 */
	static List<String> buildCommand(final String... args) {
		final ArrayList<String> command = new ArrayList<>();

		if (isWindows) {
			command.add("cmd.exe");
			command.add("/c");
		}

		command.add(cordovaPath);
		command.add("--no-telemetry");
		command.add("--no-update-notifier");

		for (final String arg : args)
			command.add(arg);

		return command;
	}

	/**
	 * Needs initialize and the Java check first, since it uses jarExe for extraction, and it needs
	 * a non-null androidSdkDir. The steps run in order: create the .android config files, fetch
	 * the command-line tools if missing and update the SDK manager. Packages and licenses are then
	 * installed unless all six SDK subdirectories already exist.
	 */
	public BuildReply checkAndroidEnvironment(final IPropProgressMonitor monitor,
			final IPrintAdapter printAdapter, boolean verbose) {
		if (Boolean.valueOf(CommonBuilder.DEBUG))
			verbose = true;

		String failMsg = "Checking Android environment";
		StringBuilder out = new StringBuilder();
		
		final ArrayList<String> sdkManagerArgs = new ArrayList<>();
		
		if (isWindows) {
			sdkManagerArgs.add("cmd.exe");
			sdkManagerArgs.add("/c");
		}

		// sdkmanager is a .bat file on Windows and a shell script elsewhere, under
		// cmdline-tools/latest/bin.
		final File sdkManagerFile = new File(androidSdkDir, 
				"cmdline-tools" + sep + "latest" + sep + "bin" + sep + "sdkmanager" + BAT_EXT);
		sdkManagerArgs.add(sdkManagerFile.getPath());
		
		try {
			// Make sure the '.android' configuration directories and repository files exist

			File dir = new File(homeDir, ".android");
			// failMsg is set before each step so the catch block can name the step that threw.
			failMsg = "Failed creating Android configuration directory " + dir.getPath();
			
			if (!dir.exists())
				Files.createDirectories(dir.toPath());

			File file = new File(dir, "repositories.cfg");
			failMsg = "Failed creating Android repository configuration  " + file.getPath();
			
			if (!file.isFile())
				Files.createFile(file.toPath());

			// The same empty repositories.cfg is also created in the real user home, outside the
			// build root.
			dir = new File(isWindows ? System.getenv("USERPROFILE") + "\\.android" 
					: System.getProperty("user.home") + "/.android");
			failMsg = "Failed creating Android configuration directory " + dir.getPath();
			
			if (!dir.exists())
				Files.createDirectories(dir.toPath());

			file = new File(dir, "repositories.cfg");
			failMsg = "Failed creating Android repository configuration  " + file.getPath();
			
			if (!file.isFile())
				Files.createFile(file.toPath());
			
			// Install Android SDK toolbox for the current operating system if needed

			failMsg = "Checking Android environment";
			boolean haveAndroidSDKManager = false;
			
			// The tools archive unpacks into a cmdline-tools folder, which is moved to
			// cmdline-tools/latest, the layout the sdkmanager path above expects.
			dir = new File(androidSdkDir, "cmdline-tools" + sep + "latest");
			
			if (!dir.isDirectory()) {
				String url;
				
				if (isWindows)
					url = "https://dl.google.com/android/repository/commandlinetools-win-11076708_latest.zip";
				else if (isMac)
					url = "https://dl.google.com/android/repository/commandlinetools-mac-11076708_latest.zip";
				else
					url = "https://dl.google.com/android/repository/commandlinetools-linux-11076708_latest.zip";
				
				failMsg = "Failed downloading and extracting Android command-line tools from " + url;
				
				ILog.INFO(getClass(), 
						"Downloading and extracting Android command-line tools from " + url);
				
				final File targetDir = new File(androidSdkDir, "cmdline-tools");

				jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose).downloadExtractArchive(
						jarExe, tempDir, url, targetDir);
				
				final File sourceDir = new File(targetDir, "cmdline-tools");
				ILog.INFO(getClass(), 
						"Moving Android command-line tools from \"" + sourceDir + "\" to \"" + dir + "\"");
				// A single move renames the extracted folder to latest.
				Files.move(sourceDir.toPath(), dir.toPath());
			}
			else
				monitor.worked(1);

			ILog.INFO(getClass(), "Updating Android command-line SDK Manager");
			failMsg = "Failed updating Android command-line SDK Manager";
			
			// The copy leaves the base sdkmanager command free for later use. This step runs with
			// envVars, while the package and license steps below use processEnv.
			final ArrayList<String> sdkManagerArgs1 = new ArrayList<>(sdkManagerArgs);
			sdkManagerArgs1.add("--update");
			
			int rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose).exec(CommonBuilder.DEBUG, 
					androidSdkDir, envVars, out, sdkManagerArgs1);
			
			if (rc != 0)
				throw new Exception("return code = " + rc);
			
			// Download and install needed Android SDK tools
			
			if ((new File(androidSdkDir, "build-tools")).isDirectory()
					&& (new File(androidSdkDir, "extras")).isDirectory()
					&& (new File(androidSdkDir, "licenses")).isDirectory()
					&& (new File(androidSdkDir, "patcher")).isDirectory()
					&& (new File(androidSdkDir, "platform-tools")).isDirectory()
					&& (new File(androidSdkDir, "platforms")).isDirectory()) {
				// The six directories are taken as a sign of an earlier package install, and the
				// two install progress units are marked done.
				haveAndroidSDKManager = true;
				monitor.setWorked(2);
			}
						
			if (!haveAndroidSDKManager) {
				File yes64File = null, sdkBatFile = null;
				
				try {
					String pkgsToDownload = 
							"\"platform-tools\" \"platforms;android-24\" \"platforms;android-34\" " 
							+ "\"build-tools;34.0.0\" \"extras;google;m2repository\" \"extras;android;m2repository\"";
					ILog.INFO(getClass(), "Downloading Android command-line SDK packages (this is a lengthy process)");
					failMsg = "Failed SDK Manager license batch script file";
					
					// Create license batch script file
					
					yes64File = new File(tempDir, "yes-answer-64.txt");
					
					// Writes 64 "Yes" lines, which are fed to sdkmanager on standard input to
					// answer its confirmation prompts.
					try (final PrintWriter writer = new PrintWriter(new FileWriter(yes64File))) {
						for (int c = 64; --c >= 0;)
							writer.println("Yes");
					}
					
					// Create Android SDK Manager script file
					
					sdkBatFile = File.createTempFile("iizi-android-sdk", BAT_EXT, tempDir);
					
					// Input redirection with < needs a shell, so the command goes into a script
					// file instead of a direct argument list. The file has the .bat suffix on
					// Windows and no suffix elsewhere.
					try (final PrintWriter writer = new PrintWriter(new FileWriter(sdkBatFile))) {
						if (!isWindows)
							writer.println("#!/bin/sh");
						
						writer.println(
								sdkManagerFile.getPath() + ' ' + pkgsToDownload + " < " + yes64File.getPath());
					}
					
					// The script can be started directly only with the execute bit set.
					if (!isWindows)
						Files.setPosixFilePermissions(sdkBatFile.toPath(), EXEC_PERMISSIONS);
					
					// Download and install needed Android SDK tools

					failMsg = "Failed downloading Android SDK packages";
					out.setLength(0);
					final ArrayList<String> command = new ArrayList<>();				
					
					if (isWindows) {
						command.add("cmd.exe");
						command.add("/c");
					}
					
					command.add(sdkBatFile.getPath());
					rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) 
							.exec(CommonBuilder.DEBUG, androidSdkDir, processEnv, out, command);
					
					if (rc != 0)
						throw new Exception("return code = " + rc);
					
					if (out.length() > 0)
						out.append('\n');
								
					String androidOut = out.toString();
					
					// The raw output of both runs is echoed to stderr between banners.
					System.err.println("\n\n#########################\n   LICENSES  1\n#########################\n");
					System.err.println(androidOut);
					System.err.println("\n#########################\n\n\n");
					
					// Retrieve Android SDK Manager licenses
					
					ILog.INFO(getClass(), "Retrieving Android licenses");

					// The same script file is overwritten with the --licenses command and run
					// again with the same command list.
					try (final PrintWriter writer = new PrintWriter(new FileWriter(sdkBatFile))) {
						if (!isWindows)
							writer.println("#!/bin/sh");
						
						writer.println(sdkManagerFile.getPath() + " --licenses < " + yes64File.getPath());
					}
					
					if (!isWindows)
						Files.setPosixFilePermissions(sdkBatFile.toPath(), EXEC_PERMISSIONS);

					failMsg = "Failed retrieving Android licenses";
					out.setLength(0);
					rc = jobCreator.createNewJob(monitor.newSubMonitor(1), printAdapter, verbose) //
							.exec(CommonBuilder.DEBUG, androidSdkDir, processEnv, out, command);
					
					if (rc != 0)
						throw new Exception("return code = " + rc);
					
					androidOut = out.toString();
					
					System.err.println("\n\n#########################\n   LICENSES  2\n#########################\n");
					System.err.println(androidOut);
					System.err.println("\n#########################\n\n\n");
				}
				
				finally {
					// The temporary files are removed whether the steps succeed or throw.
					if (yes64File != null)
						yes64File.delete();
					
					if (sdkBatFile != null)
						sdkBatFile.delete();
				}
			}
		}
		
		catch (final Exception exc) {
			final String excOut = out.length() > 0 ? "\n" + out : "";
			return new BuildReply(BuildRC.Android_Error, failMsg + ": " + exc.getMessage() + excOut);
		}
		
		finally {
			monitor.done();
		}
		
		ILog.INFO(CommonBuilder.class, "Android environment has been verified");
		return BuildReply.OK;
	}
	
	/**
	 * Runs the whole setup in order and returns a ready environment, or throws IOException
	 * carrying the failed reply. A null monitor becomes IPropProgressMonitor.NULL, and a null job
	 * creator becomes one that makes CommonJobs. The Android check runs only when needJava is true
	 * and the SDK directory exists.
	 */
	public static BuildEnvironment getInstance(final String buildRootDir, final ICommonJobCreator jobCreator, 
			final IPropProgressMonitor monitor, final IPrintAdapter printStream, boolean needJava, 
			final boolean needAndroid, boolean verbose) throws IOException {
		
		final IPropProgressMonitor usedMonitor = monitor == null ? IPropProgressMonitor.NULL : monitor;
		
		final String buildRootDirStr = buildRootDir == null ? (isWindows ? //
				"/iiziBuildInstall" 
				: (System.getProperty("user.home") + "/iiziBuildInstall")) : buildRootDir;
				
		// The root is created here and passed in canonical form, so the constructor skips creating
		// it again.
		final File buildRootDirFile = Utilities.getCanonicalFile(new File(buildRootDirStr));
		
		if (!buildRootDirFile.isDirectory()) {
			usedMonitor.setTaskName(
					"Creating build and installation directory " + buildRootDirFile.getPath());
			
			try {
				Files.createDirectories(buildRootDirFile.toPath());
			}
			
			catch (InvalidPathException exc) {
				throw new IOException("Invalid path: " + buildRootDirFile);
			}
		}
		
		final ICommonJobCreator theJobCreator = jobCreator == null ? 
				(jobMonitor, jobAdapter, jobVerbose) -> new CommonJobs(jobMonitor, jobAdapter, jobVerbose) : jobCreator;
		
		final BuildEnvironment env = new BuildEnvironment(buildRootDirFile, needJava, needAndroid, 
				theJobCreator, printStream);
		BuildReply reply = needJava ? env.getJavaEnvironment(null, theJobCreator, usedMonitor, verbose)
				: BuildReply.OK;
		
		// initialize always logs the environment, whatever verbose is.
		if (reply.isOK())
			reply = env.initialize(true);
		
		// Five progress units go to the Node, npm, Gradle and Cordova checks.
		if (reply.isOK())
			reply = env.getVersions(usedMonitor.newSubMonitor(5), printStream, true);
		
		// With Java requested, the Android SDK gets four progress units; when no SDK directory was
		// created, the environment is returned as it is.
		if (needJava && reply.isOK()) {
				if (env.androidSdkDir == null)
					return env;
				
				reply = env.checkAndroidEnvironment(usedMonitor.newSubMonitor(4), printStream, verbose);
				
				if (reply.isOK())
					return env;
		}
		
		if (reply.isOK())
			return env;
		
		throw new IOException("Failed initializing build environment: " + reply);
	}
	
	/**
	 * Returns the first line that starts with a digit from 1 to 9 after an optional leading v; if
	 * none does, it returns the last line with a leading v removed. Example: "npm warn
	 * config\nv20.17.0" skips the first line, leaves v20.17.0 as the last line and returns
	 * 20.17.0. "10.8.3\n" trims to a single line and is returned whole.
	 */
	public static String getVersionFromCommand(final String commandOut) {
		String trimmed = commandOut.trim();
		
		for (;;) {
			final int nlIndex = trimmed.indexOf('\n');
			
			// The last line has no newline and is handled after the loop, so it is never tested
			// for a leading digit.
			if (nlIndex < 0)
				// No newline found
				break;
			
			// Check if the first char of this line is a digit, allowing a prefix of 'v'
			
			String firstWord = trimmed.substring(0, nlIndex).trim();
			
			if (firstWord.startsWith("v"))
				firstWord = firstWord.substring(1);
			
			if (!firstWord.isEmpty()) {
				final char c0 = firstWord.charAt(0);
				
				if (c0 >= '1' && c0 <= '9')
					// Starts with digit
					return firstWord;
			}
			
			// Line did not start with digit: go on
			
			trimmed = trimmed.substring(nlIndex + 1).trim();
		}
		
		trimmed = trimmed.trim();

		if (trimmed.startsWith("v"))
			trimmed = trimmed.substring(1).trim();

		return trimmed;
	}
}
