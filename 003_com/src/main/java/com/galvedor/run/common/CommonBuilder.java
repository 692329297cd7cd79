/*
 * Builds a Cordova app from the build settings. createApp wipes the output's built and app
 * directories, creates a Cordova project with the cordova tool, and fills its www directory from
 * archives and templates that CodeModifier supplies. It then builds Android and, on macOS only,
 * iOS, copying each result into built/<platform>. External tools run as jobs from the injected
 * ICommonJobCreator; newJob records the latest job so dispose can stop it, and charges it to the
 * monitor that createApp stores first. The shared environmentVariables map passes PLATFORM and
 * UGLIFY to every process, and the iOS sources are edited in place by marker-guarded text patches
 * between prepare and build.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.IcoUtilities;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GGradient;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.text.HTMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds the customized iiziRun Cordova app for Android and (on macOS) iOS.
 */
public class CommonBuilder {
  public static boolean DEBUG = false;

  /**
   * Global switch shared by every instance. When true, createApp and cleanPlatformDirectories log
   * each preparation step at INFO level, and createSource_Build_JSON receives it as its verbose
   * flag. It is separate from the verboseLog flag given to jobs.
   */
  public static boolean VERBOSE = false;

  // Build text variables: name --> default text

  public static final Map<String, String> textVariablesMap;

  static {
    // Keys are text variable names and values are the default usage texts for camera, location,
    // contacts, microphone and photo library access. All puts must happen before the map is
    // wrapped, because the wrapper is unmodifiable and any later put would throw.
    HashMap<String, String> map = new HashMap<>();
    map.put("CAMERA_USAGE", "App would like to access the camera.");
    map.put(
        "GEOLOCATION_IN_USE_USAGE",
        "App would like to access your location when the screen is on and the app is displayed.");
    map.put("GEOLOCATION_ALWAYS_USAGE", "App would like to access your location, even when the screen is off.");
    map.put("CONTACTS_USAGE", "App would like to access your contacts.");
    map.put("MICROPHONE_USAGE", "App would like to access the microphone.");
    map.put("PHOTOLIBRARY_USAGE", "App would like to access the photo library.");
    textVariablesMap = Collections.unmodifiableMap(map);
  }

  // Assets copied for a release build
  // --> only copied to the output
  //     if they don't already exist

  private static final String[] releaseAssetNames = {
    "icons",
    "google-services.json",
    "GoogleService-Info.plist"
  };

  // Assets copied for an internal build
  // (the 'images' and 'scripts' directories
  // are always overwritten)

  private static final String[] internalAssetNames = {
    "icons", "www" + File.separatorChar + "images",
      "google-services.json", "GoogleService-Info.plist", "build-extras.gradle", "scripts", "Normelin.keystore", "build.json"
  };

  // Project directories that are deleted and recreated between platform builds

  private static final String[] cleanupDirectoryNames = {
    "plugins",
    "platforms",
    "hooks"
  };

  /**
   * Ruby lines that fixCocoaPods appends to a Podfile that has no post_install block. The XY.Z
   * token is replaced with 15.0 at append time, so every pod target gets that deployment target
   * and dwarf debug info. Targets whose product type is a resource bundle get CODE_SIGNING_ALLOWED
   * set to NO. The leading empty string writes a blank separator line.
   */
  private static final String[] podfilePostInstallLines = {
    "",
    "post_install do |installer|",
    "    installer.pods_project.targets.each do |target|",
    "        target.build_configurations.each do |config|",
    "            config.build_settings['DEBUG_INFORMATION_FORMAT'] = 'dwarf'",
    "            config.build_settings['IPHONEOS_DEPLOYMENT_TARGET'] = 'XY.Z'",
	"            if target.respond_to?(:product_type) and target.product_type == \"com.apple.product-type.bundle\"",
	"                config.build_settings['CODE_SIGNING_ALLOWED'] = 'NO'",
	"            end",
    "        end",
    "    end",
    "end"
  };

  private static String podPlatformPrefix = "platform :ios, '";  // must be completed with required minimum iOS version, like "15.5'"

  /**
   * Completes podPlatformPrefix. fixCocoaPods compares the end of a trimmed platform line with
   * this value and, on a mismatch, replaces the whole line with prefix plus suffix. Example: "
   * platform :ios, '13.0'" becomes "platform :ios, '15.0'", losing its indentation.
   */
  private static String podPlatformSuffix = "15.0'";

  /**
   * Name of the subdirectory of the output directory that createApp empties at the start of each
   * build. cordova create then makes the project directory, named after app_name, inside it.
   */
  public static final String APP_DIR_NAME = "app";

  /**
   * Settings read throughout the build: app name and id, platform switches, target and package
   * types, Firebase flags, colors and the assets directory.
   */
  final RuntimeBuilderSettings buildSettings;

  /**
   * Receives the build banners and is handed to every job that newJob creates.
   */
  final IPrintAdapter printAdapter;

  /**
   * Factory that newJob calls for every external process. Each call gets a fresh sub monitor, the
   * print adapter and the verbose flag.
   */
  private final ICommonJobCreator jobCreator;

  /**
   * Monitor given at construction. Within this class it is only cancelled, by dispose; progress
   * goes to the monitor passed to createApp instead.
   */
  private final IPropProgressMonitor progressMonitor;

  // monitor of the build currently running in createApp()
  private IPropProgressMonitor currentMonitor;

  /**
   * Most recent job returned by newJob. dispose destroys its process, so only the process started
   * last can be stopped this way.
   */
  private ICommonJobs currentJob;

  /**
   * Supplies the Android SDK and Gradle directories, the jar file that holds the build archives,
   * and the base environment for external processes.
   */
  private final BuildEnvironment environment;

  /**
   * Filled from the BuildEnvironment during construction. createApp later sets PLATFORM (android
   * or ios) and UGLIFY (true only for release builds). The same map goes to every exec and to the
   * terminal window, so each process sees the values set last before it starts.
   */
  final HashMap<String, String> environmentVariables = new HashMap<>();

  /**
   * Root of the built, app and uploads directories. It must exist, because createApp creates only
   * single levels below it.
   */
  private final File outputDirectory;

  /**
   * Negative for local builds; the settings-based constructor passes -1. getRemoteBuildCleanupDir
   * uses the sign to decide whether to return the output directory.
   */
  private final int remoteBuildId;

  /**
   * Created lazily by getUploadsDirectory. It is volatile so that the value written under the lock
   * is seen by the unlocked return.
   */
  private volatile File uploadsDirectory;

  /**
   * Set by createApp to <output>/app and reassigned on every build.
   */
  public File _appDir;


  /**
   * Builds the app with the given settings, printing the output to the console, and opens a
   * terminal window in the given directory afterwards.
   *
   * @param _settings The build settings to be applied to creating the app
   * @param iizirunDir directory in which the terminal window is opened
   * @param generatedFileList when not null, the build outputs are added to this list
   * @param verboseLog verbose logging
   */
  public static void performCordovaBuild(
      final RuntimeBuilderSettings _settings,
      final File iizirunDir,
      final List<File> generatedFileList,
      boolean verboseLog) {
	// Console adapter that forwards each call to System.out, the only output target of this entry
	// point.
	IPrintAdapter printAdapter = new IPrintAdapter(){
		@Override
		public void println(String s) { System.out.println(s); }
		@Override
		public void print(String s) { System.out.print(s); }
		@Override
		public void println() { System.out.println(); }
	};
    // Progress units reserved for each platform. workAndroid_ is also the per-platform budget
    // passed to createApp, which starts its iOS budget at the same value.
    final int workAndroid_ = 200;
    final int workIOs_ = 200;
    // Sum of the units for the platforms that will actually build; iOS counts only on macOS.
    // Example: Android and iOS requested gives 400 on macOS but 200 on Windows.
    int iWorkTotal = 0;
    if (_settings != null) {
      if (_settings.build_android) {
        iWorkTotal += workAndroid_;
      }
      if (BuildEnvironment.isMac && _settings.build_ios) {
        iWorkTotal += workIOs_;
      }
    }
    // Job factory handed to both the BuildEnvironment and the builder. Every external process of
    // the build runs in a CommonJobs created here.
    final ICommonJobCreator jobCreator =
        (IPropProgressMonitor progressMonitor,
             IPrintAdapter printAdapter_,
             boolean verboseLog_) -> new CommonJobs(progressMonitor, printAdapter_, verboseLog_);
    // Top-level monitor for the whole run. createApp receives a sub monitor of iWorkTotal units
    // from it, and finally marks it done even when something throws.
    final PropProgressMonitor buildProgressMonitor = new PropProgressMonitor();
    buildProgressMonitor.beginTask("Build customized iiziRun", workAndroid_ + iWorkTotal + 200);
    try {
      // The builder gets its own fresh monitor, so a dispose call on it cancels that monitor
      // rather than buildProgressMonitor.
      CommonBuilder commonBuilder =
          new CommonBuilder(
              _settings, new PropProgressMonitor(), jobCreator, printAdapter, verboseLog);
      CodeModifier codeModifier = new CodeModifier();
      // createApp reports failures through the returned reply rather than by throwing, so the
      // terminal below also opens after a failed build. Only exceptions from construction or from
      // openTerminalWindow reach the catch.
      BuildReply reply =
          commonBuilder.createApp(
              buildProgressMonitor.newSubMonitor(iWorkTotal),
              workAndroid_,
              codeModifier,
              generatedFileList,
              verboseLog);
      if (verboseLog) System.out.println("\n--> Build Return Code = " + reply);

      // Opens a shell in iizirunDir with the build's environment variables; on macOS only PATH is
      // carried over.
      commonBuilder.openTerminalWindow(iizirunDir);
    } catch (Throwable t) {
      // Any failure, including an Error, is only printed, so this entry point itself never throws.
      t.printStackTrace();
    } finally {
      buildProgressMonitor.done();
    }
  }

  /**
   * Opens an interactive shell window in cwd, using a different launcher on each platform. Only
   * the Linux branch catches its own failures; launch errors on Windows and macOS propagate to the
   * caller.
   */
  public void openTerminalWindow(File cwd) throws IOException, InterruptedException {
    if (BuildEnvironment.isWindows) {
      // start opens the new console window. Putting the command in a temporary batch file that
      // exits right away leaves only the new window open.
      File batBat = File.createTempFile("start", ".bat");
      try (PrintWriter writer = new PrintWriter(batBat)) {
        writer.println("@echo off");
        writer.println("start /I \"IIZI Builder Command Shell (cmd.exe)\" cmd.exe");
        writer.println("exit");
      }
      // cmd /c runs the batch file with cwd as the working directory. The build variables are
      // added on top of the inherited environment.
      ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", batBat.getAbsolutePath());
      pb.environment().putAll(environmentVariables);
      pb.directory(cwd).inheritIO().start();
      // start() returns immediately, so the file is kept for a second before deletion to give
      // cmd.exe time to read it.
      Thread.sleep(1000);
      batBat.delete();
    } else if (BuildEnvironment.isMac) {
      // Blanks are escaped with backslashes because both values end up inside a shell command
      // typed into Terminal. Example: /opt/my tools/bin becomes /opt/my\ tools/bin.
      String pathWithEscapedBlanks = environmentVariables.get("PATH").replace(" ", "\\ ");
      String dirWithEscapedBlanks = cwd.getPath().replace(" ", "\\ ");
      // osascript asks Terminal to run "export PATH=...; cd ..." in a new window. No other build
      // variable reaches that shell.
      new ProcessBuilder("/usr/bin/osascript","-e", "tell app \"Terminal\" to do script \"export PATH="+pathWithEscapedBlanks+";cd "+dirWithEscapedBlanks+"\"").start();
    } else {
      try {
        // Other systems start x-terminal-emulator with bash in cwd and the build variables added
        // to its environment; --disable-factory is passed as given.
        ProcessBuilder pb = new ProcessBuilder().directory(cwd);
        pb.inheritIO().command("/usr/bin/x-terminal-emulator", "--disable-factory","bash").environment().putAll(environmentVariables);
        pb.start();
      } catch (Throwable t) {
        ILog.SEVERE(getClass(), "Failed opening Terminal window", t);
      }
    }
  }

  /**
   * Creates the builder with the <code>BuildEnvironment</code> instance and the output directory
   * of the settings, and fills the environment variables for the external processes.
   */
  public CommonBuilder(
      RuntimeBuilderSettings _settings,
      IPropProgressMonitor progressMonitor,
      ICommonJobCreator jobCreator,
      IPrintAdapter printAdapter,
      boolean verboseLog)
      throws IOException {
    // Delegates with remote build id -1, which marks a local build, and the settings' output
    // directory. The BuildEnvironment comes from getInstance with the same monitor, job creator,
    // print adapter and verbose flag as the builder.
    this(
        BuildEnvironment.getInstance(
            null,
            jobCreator,
            progressMonitor,
            printAdapter,
            !BuildEnvironment.isMac,
            BuildEnvironment.isMac,
            verboseLog),
        _settings,
        _settings.getOutputDirectory(),
        -1,
        progressMonitor,
        jobCreator,
        printAdapter);
    this.environment.getExternalProcessEnvironment(environmentVariables, true);
  }

  /**
   * @param progressMonitor progress monitor, canceled in {@link #dispose()}
   * @param jobCreator creates the jobs that run the external processes
   */
  public CommonBuilder(
      BuildEnvironment _environment,
      RuntimeBuilderSettings _settings,
      File outputDir,
      int remoteBuildId,
      IPropProgressMonitor progressMonitor,
      ICommonJobCreator jobCreator,
      IPrintAdapter printAdapter) {
    // Plain field assignments. The environment must already be usable, because its
    // external-process environment is copied into environmentVariables right away.
    this.environment = _environment;
    this.buildSettings = _settings;
    this.outputDirectory = outputDir;
    this.remoteBuildId = remoteBuildId;
    this.progressMonitor = progressMonitor;
    this.jobCreator = jobCreator;
    this.printAdapter = printAdapter;
    _environment.getExternalProcessEnvironment(environmentVariables, true);
  }

  /**
   * Lazily creates <output>/uploads, including any missing parents. The check and the creation run
   * under the instance lock, so concurrent callers create it only once and all get the same File.
   */
  public File getUploadsDirectory() throws IOException {
    synchronized (this) {
      if (this.uploadsDirectory == null) {
        final File tempUploadDir = new File(outputDirectory, "uploads");
        if (!tempUploadDir.isDirectory()) Files.createDirectories(tempUploadDir.toPath());
        this.uploadsDirectory = tempUploadDir;
      }
    }
    return this.uploadsDirectory;
  }

  /**
   * Creates a new job on a sub monitor of the current build monitor.
   *
   * @param jobWork work of the job in the current build monitor
   * @param verboseLog verbose logging enabled
   */
  protected ICommonJobs newJob(int jobWork, boolean verboseLog) {
    // Requires currentMonitor, which createApp sets before its first job; the sub monitor charges
    // jobWork units to that build monitor. Storing the job in currentJob is what lets dispose stop
    // the running process.
    currentJob =
        jobCreator.createNewJob(currentMonitor.newSubMonitor(jobWork), printAdapter, verboseLog);
    return currentJob;
  }

  /**
   * Only remote builds (id zero or above) report a cleanup directory, which is the whole output
   * directory; local builds get null.
   */
  public File getRemoteBuildCleanupDir() {
    return remoteBuildId < 0 ? null : outputDirectory;
  }

  // stop build
  public void dispose() {
    // Cancels the current build's monitor and the constructor's monitor, then destroys the process
    // of the last job created. A local copy of currentJob ensures the null check and the call see
    // the same job.
    if (currentMonitor != null) currentMonitor.cancel();
    progressMonitor.cancel();
    ICommonJobs cj = currentJob;
    if (cj != null) cj.destroyProcess();
  }

  public String cleanupProcesses(boolean verboseLog) {
    // Collects one line per failed stop, separated by newlines. Null means that every attempted
    // stop succeeded or that neither tool directory is known.
    StringBuilder sb = new StringBuilder();
    if (environment.androidSdkDir != null) {
      ILog.INFO(CommonBuilder.class, "Stopping Android ADB server");
      try {
        // Stops the adb server, using the SDK directory as the job's directory. For adb, only a
        // thrown exception is recorded as a failure here.
        newJob(1, verboseLog)
            .exec(
                false,
                environment.androidSdkDir,
                environmentVariables,
                null,
                "adb" + BuildEnvironment.EXE_EXT,
                "kill-server");
      } catch (Exception e) {
        if (sb.length() > 0) sb.append('\n');
        sb.append("Failed stopping Android ADB server: ").append(e.getMessage());
      }
    }
    if (environment.gradleDir != null) {
      ILog.INFO(CommonBuilder.class, "Stopping Gradle daemon");
      try {
        // On Windows the gradle.bat script must run through cmd.exe /c; elsewhere bin/gradle is
        // run. In both cases the Gradle directory is the job's directory.
        int rc =
            BuildEnvironment.isWindows
                ? newJob(1, verboseLog)
                    .exec(
                        false,
                        environment.gradleDir,
                        environmentVariables,
                        null,
                        "cmd.exe",
                        "/c",
                        "gradle.bat",
                        "--stop")
                : newJob(1, verboseLog)
                    .exec(
                        false,
                        environment.gradleDir,
                        environmentVariables,
                        null,
                        "bin/gradle",
                        "--stop");
        // A non-zero return code becomes an exception, so it is reported through the same catch as
        // a launch failure, e.g. "Failed stopping Gradle daemon: return code = 1".
        if (rc != 0) throw new Exception("return code = " + rc);
      } catch (Exception e) {
        if (sb.length() > 0) sb.append('\n');
        sb.append("Failed stopping Gradle daemon: ").append(e.getMessage());
      }
    }
    return sb.length() > 0 ? sb.toString() : null;
  }

  private void copyBuildOutput(
      File outputFile, String platform, boolean debug, List<File> generatedFileList)
      throws IOException {
    // Files.createDirectory makes one level at a time, so built must exist before built/<platform>
    // can be created. Both are created on demand.
    File buildDir = new File(outputDirectory, "built");
    if (!buildDir.isDirectory()) Files.createDirectory(buildDir.toPath());

    File platformBuildDir = new File(buildDir, platform);
    if (!platformBuildDir.isDirectory()) Files.createDirectory(platformBuildDir.toPath());

    File copiedOutputFile = null;
    // A plain file such as app-debug.apk lands directly in built/android, replacing an older copy.
    // A directory such as App.app goes to built/ios/debug/App.app. The copy, not the source, is
    // added to generatedFileList.
    if (outputFile.isFile()) {
      copiedOutputFile = new File(platformBuildDir, outputFile.getName());
      Files.copy(outputFile.toPath(), copiedOutputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } else {
      File debugOrReleaseDir = new File(platformBuildDir, debug ? "debug" : "release");
      if (!debugOrReleaseDir.exists()) Files.createDirectory(debugOrReleaseDir.toPath());
      copiedOutputFile = new File(debugOrReleaseDir, outputFile.getName());
      Utilities.copyDirectoryRecursively(outputFile, copiedOutputFile, true);
    }
    if (generatedFileList != null) {
      generatedFileList.add(copiedOutputFile);
    }
  }

  /**
   * Between the Android and iOS builds, empties plugins, platforms and hooks by deleting and
   * recreating each one, so that adding iOS starts without Android state.
   */
  private void cleanPlatformDirectories(File projectDir) throws IOException {
    for (String dirName : cleanupDirectoryNames) {
      Path dirPath = new File(projectDir, dirName).toPath();
      // error names the step that failed, e.g. "Failed creating directory <path>: ..." when the
      // delete worked but the recreate did not.
      String error = "Failed deleting directory ";
      try {
        if (VERBOSE) {
          ILog.INFO(CommonBuilder.class, "Cleaning up directory after platform build: " + dirPath);
        }
        Utilities.deleteDirectoryRecursive(dirPath, null);
        error = "Failed creating directory ";
        Files.createDirectory(dirPath);
      } catch (IOException e) {
        throw new IOException(error + dirPath + ": " + e.getMessage());
      }
    }
  }

  private void installNpmModules(IPropProgressMonitor mainProgressMonitor, File projectDir, boolean verboseLog) throws Exception {
    // On macOS the longer module list is installed. Each module is one unit of the given monitor,
    // which finally always marks done, even after a cancel or a failure.
    String[] modules = (BuildEnvironment.isMac ? BuildEnvironment.minifierModulesWithIos : BuildEnvironment.minifierModules);
    mainProgressMonitor.beginTask("Install NPM build modules", modules.length);
    try {
      for (String module : modules) {
        // Cancelling stops the installs and returns normally; callers check isCanceled on the
        // build monitor right after the call.
        if (mainProgressMonitor.isCanceled()) {
          return;
        }
        ILog.INFO(getClass(), "Installing build NPM module " + module);
        String version = module;
        if (!module.equals("ios-deploy") && module.indexOf('@', 1) < 0) version += "@latest"; // a module without its version
        // Each module is a separate npm install in the project directory, charged one unit of the
        // build monitor through newJob. A non-zero code aborts the build with the module name in
        // the message.
        int rc = newJob(1, verboseLog).execNPM(true, projectDir, environmentVariables, null, BuildEnvironment.npmExecutablePath, "install", version);
        if (rc != 0) {
          throw new Exception("Failure installing NPM module " + module + ", return code = " + rc);
        }
        mainProgressMonitor.worked(1);
      }
    } finally {
      mainProgressMonitor.done();
    }
  }

  /**
   * Cocoapods cleanup / fix:
   * 1) replace "/WithoutAdIdSupport" in the 'Podfile' with "/Core"
   * 2) set the required iOS platform version
   * 3) make sure the 'Podfile' contains a "post_install do" statement
   * 4) run 'pod install' with repository update
   */
  private boolean fixCocoaPods(File appProjectDir, File projectDir, StringBuilder outputBuffer, boolean verboseLog) throws IOException, InterruptedException {
    // Logged with PATH because the script below finds pod through it. projectDir here is the iOS
    // platform directory holding the Podfile.
    ILog.WARNING(CommonBuilder.class, "Fixing CocoaPods (pod dependencies, and install it with updates into the 'Podfile.lock' file), PATH = "+environmentVariables.get("PATH"));

    // overwrite the buggy Fingerprint.swift of the Cordova plugin with the bundled hot-code fix
    if (buildSettings.plugin_fingerprint) {
      // Points into the iOS platform's App/Plugins. The file is overwritten from the classpath
      // resource /hot-code-fix/Fingerprint.swift only when it already exists.
      File f = new File(projectDir, "App/Plugins/cordova-plugin-fingerprint-aio/Fingerprint.swift");
      f = f.getCanonicalFile();
      if (f.isFile()) {
        try (InputStream is = getClass().getResourceAsStream("/hot-code-fix/Fingerprint.swift")) {
          ILog.WARNING(getClass(), "Overwriting buggy Fingerprint.swift from cordova-plugin-fingerprint-aio: "+f);
          Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

      }
    }

    // update Podfile
    Path podfilePath = new File(projectDir, "Podfile").toPath();
    // Copied into an ArrayList so that lines can be replaced and appended. podfileOriginal keeps
    // the unedited text for the log written when something changes.
    List<String> lines = new ArrayList<>(Files.readAllLines(podfilePath, StandardCharsets.UTF_8));
    final String podfileOriginal = lines.stream().collect(Collectors.joining(System.lineSeparator()));

    // 1) /WithoutAdIdSupport --> /Core
    // 2) stop at an existing 'post_install do '
    // 3) fix the iOS platform version
    boolean fixes = false;
    // Decides whether the post_install block is appended after the loop.
    boolean foundPostInstall = false;
    // Each line takes at most one branch, tested in order. The loop stops at the first
    // post_install line, so lines after it are checked neither for /WithoutAdIdSupport nor for the
    // platform version. n is fixed before the loop because no lines are added inside it.
    for (int i = 0, n = lines.size(); i < n; ++i) {
      final String line = lines.get(i);
      final String trimmedLine = line.trim();
      if (trimmedLine.contains("/WithoutAdIdSupport")) {
        lines.set(i, line.replace("/WithoutAdIdSupport", "/Core"));
        fixes = true;
      }
      else if (trimmedLine.startsWith("post_install do ")) {
        foundPostInstall = true;
        break;
      } else if (trimmedLine.startsWith(podPlatformPrefix)) {
        if (!trimmedLine.endsWith(podPlatformSuffix)) {
          lines.set(i, podPlatformPrefix + podPlatformSuffix);
          fixes = true;
        }
      }
    }

    // add required statements at end of file
    if (!foundPostInstall) {
      // Appending counts as a change, so the Podfile is rewritten. A later call on a Podfile that
      // already has the block finds it and appends nothing.
      fixes = true;
      for (String s : podfilePostInstallLines) {
        lines.add(s.replace("XY.Z", "15.0"));
      }
    }

    // write fixed 'Podfile'
    if (fixes) {
      // The original and final Podfile are logged only when an edit was made. The file is
      // rewritten with the host's line separator.
      ILog.WARNING(getClass(), "Original 'Podfile'.\n\n"
          + "+-------------------------------------------+\n"
          + "!                                           !\n"
          + "!              ================             !\n"
          + "!              ORIGINAL Podfile             !\n"
          + "!              ================             !\n"
          + "!                                           !\n"
          + "+-------------------------------------------+\n\n"
          + podfileOriginal);
      final String podFileContent = lines.stream().collect(Collectors.joining(System.lineSeparator()));
      Files.write(podfilePath, podFileContent.getBytes(StandardCharsets.UTF_8));
      ILog.WARNING(getClass(), "\n"
          + "+-------------------------------------------+\n"
          + "!                                           !\n"
          + "|   Fixed the 'Podfile' and 'Podfile.lock   |\n"
          + "!                                           !\n"
          + "!               =============               !\n"
          + "!               FINAL Podfile               !\n"
          + "!               =============               !\n"
          + "!                                           !\n"
          + "+-------------------------------------------+\n\n"
          + podFileContent);
    }

    // The script is written to the parent of the project directory, the app directory, and runs
    // from there; its cd switches to projectDir.
    File file = appProjectDir.getParentFile(); // current working directory for the script
    File bashFile = new File(file, "fixpods.zsh");
    try (
      PrintWriter ps = new PrintWriter(new FileWriter(bashFile))) {
      // projectDir is written in double quotes so that blanks in the app name do not split the
      // path. pod repo update refreshes the spec repositories before pod install --repo-update
      // installs the pods; the echo, pwd and ls lines only add diagnostics.
      ps.println("#!/bin/zsh");
      ps.println("echo ''; echo 'PATH = '$PATH");
      ps.println("cd \""+projectDir+"\"");
      ps.println("echo ''; pwd; echo ''; ls -l; echo ''");
      ps.println("pod --version; echo ''");
      ps.println("pod repo update; echo ''");
      ps.println("pod install --repo-update; echo ''");
    }
    // Made executable because exec runs the script path directly. setPosixFilePermissions needs a
    // POSIX file system, which macOS provides for the iOS build.
    Files.setPosixFilePermissions(bashFile.toPath(), BuildEnvironment.executablePermissions);
    // Cleared so that, on failure, the caller's error message contains only this script's output.
    outputBuffer.setLength(0);

    // This job is always verbose, whatever verboseLog says, and costs one unit of the build
    // monitor.
    int rc = newJob(1, true).exec(
        true,
        file,
        environmentVariables,
        outputBuffer,
        bashFile.getCanonicalPath());

    // fixes now means that the script succeeded. After a failure the script file is left in place.
    fixes = (rc == 0);
    if (fixes) {
      bashFile.delete();
      ILog.WARNING(getClass(),
          "Successfully fixed CocoaPods and installed dependencies into the Podfile: " + podfilePath);
    }
    return fixes;
  }

  /**
   * Quotes arguments containing blanks on non-Windows platforms, so that a single argument
   * (like the app name) is not split into several.
   */
  private static String quoteForShell(String arg) {
    // Example: My App becomes "My App" with the quotes, while a name without blanks is returned as
    // is. The caller compares input and output to find out whether quoting happened.
    if (BuildEnvironment.isWindows) return arg;
    if (arg.indexOf(' ') < 0) return arg;
    return "\"" + arg + "\"";
  }

  /**
   * Runs one full build and reports the outcome as a BuildReply instead of throwing. Errors while
   * cleaning or creating directories, and a failed build.json, give App_PrepareError; any
   * exception after project creation starts gives App_BuildError. A cancel noticed between steps
   * gives CANCEL; otherwise the result is OK. workAndroid is the Android progress budget and
   * shrinks step by step. Once the try is entered, finally stops adb and Gradle however the method
   * leaves.
   */
  public BuildReply createApp(
      IPropProgressMonitor mainProgressMonitor,
      int workAndroid,
      CodeModifier _codeModifier,
      List<File> generatedFileList,
      boolean verboseLog) {

    // Must be set before the first newJob, which charges its work to this monitor; dispose also
    // uses it to cancel.
    this.currentMonitor = mainProgressMonitor;

    // action names the failing step for the error message, and modWork holds the units of the next
    // job. workIOs starts with the same budget as Android.
    String action = null;
    int modWork = 0;
    int workIOs = workAndroid;

    // Delete "built" folder before the mobile app build
    // to make sure there is no residual state
    File buildDir = new File(outputDirectory, "built");
    // Deleting built first ensures that only this build's outputs end up there. A failure returns
    // App_PrepareError before any tool runs.
    if (buildDir.isDirectory()) {
      try {
        ILog.INFO(getClass(), "Cleaning up 'built' directory \""+buildDir.getPath()+"\" from previous build");
        Utilities.deleteDirectoryRecursive(buildDir.toPath(), null);
      } catch (IOException e) {
        return new BuildReply(
            BuildRC.App_PrepareError,
            "Failed deleting directory \"" + buildDir.getPath() + "\": " + e.getMessage());
      }
    }

    // Delete the 'app' directory from a previous build
    _appDir = new File(outputDirectory, APP_DIR_NAME);
    // listFiles returns null for a non-directory, so a plain file or an empty directory skips the
    // cleanup. A plain file named app still makes the mkdir below fail.
    if (_appDir.exists() && (_appDir.listFiles()!=null) && (_appDir.listFiles().length > 0)) { // folder exists and non-empty
      ILog.INFO(getClass(), "Cleaning up 'app' build directory \""+_appDir.getPath()+"\" from previous build");
      try {
        LinkedHashMap<File, IOException> failedResources = new LinkedHashMap<>();
        Utilities.deleteDirectoryRecursive(_appDir.toPath(), failedResources);
        // These 10 units come from the monitor's total, not from workAndroid.
        mainProgressMonitor.worked(10);
        if (!failedResources.isEmpty()) {
          StringBuilder sb = new StringBuilder();
          for (Map.Entry<File, IOException> entry: failedResources.entrySet()) {
            final File file = entry.getKey();
            // Each undeletable resource becomes one line such as "- [file] <path> --> error =
            // <message>", with line breaks in the message flattened; the build then continues.
            sb.append("\n  - ").append(file.isDirectory() ? "[dir]  ":"[file] ")
              .append(file.getPath())
              .append(" --> error = ").append(entry.getValue().getMessage().replace('\n', ' ').replace("\r", ""));
          }
          ILog.WARNING(getClass(), "Failed cleaning up the following resources in the directory \""+_appDir.getPath()+"\", proceeding with build anyway" + sb);
        }
      } catch (IOException e) {
        return new BuildReply(
            BuildRC.App_PrepareError,
            "Failed deleting directory \"" + _appDir.getPath() + "\": " + e.getMessage());
      }
    }

    if (mainProgressMonitor.isCanceled()) {
      return BuildReply.CANCEL;
    }

    // Create the app directory if it does not exist
    if (!_appDir.isDirectory()) {
      ILog.INFO(getClass(), "Creating app build directory \""+_appDir.getPath()+"\"");
      if (!_appDir.mkdir()) {
        return new BuildReply(
            BuildRC.App_PrepareError, "Failed creating directory \"" + _appDir.getPath() + "\"");
      }
    }

    StringBuilder sb = new StringBuilder();
    // The directory that cordova create makes inside the app directory. All later steps work
    // relative to it.
    final File appProjectDir = new File(_appDir, this.buildSettings.app_name);

    int rc = 0;

    try {

      // create Cordova project
      ILog.INFO(CommonBuilder.class, "Creating Cordova project \"" + this.buildSettings.app_name + "\"");

      sb.setLength(0);

      // When the name contains a blank, the quoted form goes on the command line so that cordova
      // receives it as a single argument.
      final String originalAppName = this.buildSettings.app_name; // the name passed to cordova
      final String appNameCmdStr = quoteForShell(originalAppName); // quoted version for the command

      // cordova create runs in the app directory with the possibly quoted name and the app id. It
      // costs 5 units and its output is collected in sb.
      rc =
          newJob(5, verboseLog)
              .exec(
                  true,
                  _appDir,
                  environmentVariables,
                  sb,
                  BuildEnvironment.cordovaCommand(
                      "create",
                      appNameCmdStr,  // name of the application
                      this.buildSettings.app_id));
      // action is set only for the message. The throw sends control to the catch below, which
      // returns App_BuildError with this text.
      if (rc != 0) {
        action = "Creating Cordova project \"" + originalAppName + "\"";
        throw new Exception("return code = " + rc);
      }
      // if the name was quoted, rename the directory created with the quoted name to the unquoted name
      if (!originalAppName.equals(appNameCmdStr)) {
        File parentDir = _appDir;
        File path1 = new File(parentDir, originalAppName);
        File path2 = new File(parentDir, appNameCmdStr);
        if (path2.isDirectory()) { // if the directory with the quotation marks was generated
          if (path1.isDirectory()) { // the directory without the quotation marks already exists -> first delete
            try {
              Utilities.deleteDirectoryRecursive(path1.toPath(), null);
            } catch (Throwable t) {
              throw new IOException("Failed to delete the directory " + path1);
            }
          }
          path2.renameTo(path1);
        }
      }

      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      // workAndroid drops by the same 5 units, keeping the budget left for the platform builds in
      // step with the work already reported.
      mainProgressMonitor.worked(5);
      workAndroid -= 5;

      // create a backup of config.xml, restored before the iOS build
      File configXmlFile = new File(appProjectDir, "config.xml");
      // config.org.xml keeps config.xml as cordova created it; the iOS part copies it back because
      // updateConfigXml changes config.xml for Android. Files.copy without options fails if
      // config.org.xml already exists.
      File configOrigXmlFile = new File(appProjectDir, "config.org.xml");
      try {
        Files.copy(configXmlFile.toPath(), configOrigXmlFile.toPath());
      } catch (IOException e) {
        throw new Exception("Failed creating backup of "+configXmlFile.getPath() + " to "+configOrigXmlFile.getPath(), e);
      }

      // write text resources for Cordova hooks
      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }
      if (VERBOSE) {
        ILog.INFO(getClass(), "Writing localization file for Cordova build hooks");
      }
      // The returned language texts are needed later by writeMessagesJs, so this call must come
      // before messages.js is written.
      final List<CodeModifier.LanguageTexts> resourceList = _codeModifier.writeTextFile(appProjectDir, this.buildSettings);

      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }
      mainProgressMonitor.worked(1);
      workAndroid -= 1;

      // copy scripts
      if (VERBOSE) {
        ILog.INFO(getClass(), "Adding Cordova build scritps");
      }
      File scriptsDir = new File(appProjectDir, "scripts");
      // The scripts directory is created first. scripts.zip is then taken from the environment's
      // jar file and unpacked into the project directory itself, as a one-unit job.
      if (!scriptsDir.isDirectory()) {
        Files.createDirectory(scriptsDir.toPath());
      }
      File zipFile = _codeModifier.getFile("scripts.zip");
      newJob(1, verboseLog).extractArchive(this.environment.jarFile, zipFile, appProjectDir, false);

      // add iiziRun code
      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      if (VERBOSE) {
        ILog.INFO(getClass(), "Adding Web app files");
      }

      File wwwProjectDir = new File(appProjectDir, "www");
      // A missing www directory stops the build here with FileNotFoundException, before anything
      // is deleted.
      if (!wwwProjectDir.isDirectory()) {
    	throw new FileNotFoundException("Application 'www' directory \""+wwwProjectDir.getAbsolutePath()+"\" does not exist");
      }
      // delete the default 'www' files
      Utilities.deleteDirectoryRecursive(wwwProjectDir.toPath(), null);
      zipFile = _codeModifier.getFile("www.zip");
      newJob(5, verboseLog).extractArchive(this.environment.jarFile, zipFile, appProjectDir, false);

      // customize index.html file
      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      if (VERBOSE) {
        ILog.INFO(getClass(), "Creating index.html file");
      }

      File indexHtmlFile = null;
      // Internal builds use custom-index.html and all others customized-index.html. The same split
      // selects the main.js template below.
      String customizedIndexHtmlFileName = (this.buildSettings.isInternalBuild() ? "custom-index.html" : "customized-index.html");
      indexHtmlFile =
          _codeModifier.getFile(customizedIndexHtmlFileName);
      String htmlContent = Files.readString(indexHtmlFile.toPath(), StandardCharsets.UTF_8);
      // Every _#_Your_App_#_ is replaced with the localized app name, HTML-escaped so that
      // characters such as < or & in the name cannot break the markup.
      htmlContent =
          htmlContent.replace(
              "_#_Your_App_#_",
              HTMLUtilities.escapeString(this.buildSettings.getLocalizedString(this.buildSettings.app_locName, null), false));

      // optional customize loader background
      GColor backgroundColor = this.buildSettings.props.getPropValue("backgroundColor", GColor.class);
      // Both are optional props. When neither is set, the template's colors and body tag stay as
      // they are.
      GGradient backgroundGradient = this.buildSettings.props.getPropValue("backgroundGradient", GGradient.class);
      if ((backgroundColor != null) || (backgroundGradient != null)) {
        // The marker is the template's default color declaration, and only its first two
        // occurrences are replaced. Because of the > 0 test, a match at index 0 counts as not
        // found.
        int startIndex = htmlContent.indexOf("background-color:#17a76a;");
        if (startIndex > 0) {
          String bgColorAndGradient = (backgroundColor != null) ? ("background-color:"+backgroundColor.getCSSValue()+";") : "";
          if (backgroundGradient != null) {
            String s = backgroundGradient.getCSSValue();
            bgColorAndGradient += "background-image:-webkit-"+s+";background-image:"+s+";";
          }
          // 25 is the length of background-color:#17a76a;, so exactly the marker is cut out. The
          // gradient is written twice, with the -webkit- prefixed value first, so the standard
          // value declared after it takes precedence. Example: a color whose CSS value is #112233
          // and no gradient gives background-color:#112233; in place of the marker.
          htmlContent = htmlContent.substring(0, startIndex) + bgColorAndGradient + htmlContent.substring(startIndex+25);
          // The search for the second occurrence starts just after the first replacement point;
          // any later occurrences are left unchanged.
          startIndex = htmlContent.indexOf("background-color:#17a76a;", startIndex+1);
          if (startIndex > 0) {
            htmlContent = htmlContent.substring(0, startIndex) + bgColorAndGradient + htmlContent.substring(startIndex+25);
          }
        }
        // set background color to body
        startIndex = htmlContent.indexOf("<body ");
        // The opening body tag is rebuilt from <body up to its closing >. Its original attributes
        // are dropped and replaced by izBody='izBody' and a style with the same color and
        // gradient.
        int endIndex = htmlContent.indexOf(">", startIndex+1);
        if (startIndex > 0) {
          String restHTML = htmlContent.substring(endIndex);
          htmlContent = htmlContent.substring(0, startIndex) + "<body izBody='izBody' style='";
          if (backgroundColor != null) {
            htmlContent += "background-color:"+backgroundColor.getCSSValue()+";";
          }
          if (backgroundGradient != null) {
            String s = backgroundGradient.getCSSValue();
            htmlContent += "background-image:-webkit-"+s+";background-image:"+s+";";
          }
          htmlContent += "'" + restHTML;
        }
      }

      // optional customize text color
      GColor textColor = this.buildSettings.props.getPropValue("textColor", GColor.class);
      // The text color replaces the first two color:#fff; declarations in the same way; 11 is the
      // length of that marker.
      if (textColor != null) {
        int startIndex = htmlContent.indexOf("color:#fff;");
        if (startIndex > 0) {
          htmlContent = htmlContent.substring(0, startIndex) + "color:"+textColor.getCSSValue()+";" + htmlContent.substring(startIndex+11);
          startIndex = htmlContent.indexOf("color:#fff;", startIndex+1);
          if (startIndex > 0) {
            htmlContent = htmlContent.substring(0, startIndex) + "color:"+textColor.getCSSValue()+";" + htmlContent.substring(startIndex+11);
          }
        }
      }

      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      {
        // add the WEBVIEW_SERVER_URL compatibility snippet right after the cordova.js <script> tag
        String startMarker = "cordova.js\"></script>";
        // Inserted only when the template loads cordova.js with exactly this closing markup.
        // Example: the marker is 21 characters long, so if it starts at 100 the search begins at
        // 120, finds the closing > there, and inserts at 121, right after </script>.
        int idx = htmlContent.indexOf(startMarker);
        if (idx > 0) {
          // position after the '>' that closes the script tag
          int insertAt = htmlContent.indexOf(">", idx + startMarker.length() - 1) + 1;
          // The shim sets WEBVIEW_SERVER_URL from CDV_ASSETS_URL only when the first is undefined
          // and the second exists, so it does nothing where the runtime already defines it.
          String compatSnippet =
              "\n"
            + "  <!-- cordova-ios 8.x: WEBVIEW_SERVER_URL compatibility shim -->\n"
            + "  <script>\n"
            + "  if (typeof window.WEBVIEW_SERVER_URL === 'undefined'"
            + " && typeof window.CDV_ASSETS_URL !== 'undefined') {\n"
            + "    window.WEBVIEW_SERVER_URL = window.CDV_ASSETS_URL;\n"
            + "  }\n"
            + "  </script>\n";
          // After this point htmlContent is final. It is written to www/index.html, replacing any
          // index.html that the www archive brought.
          htmlContent =
              htmlContent.substring(0, insertAt) + compatSnippet + htmlContent.substring(insertAt);
        }
      }

      // write 'index.html' to www directory
      Files.writeString(
          new File(wwwProjectDir, "index.html").toPath(),
          htmlContent,
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING);

      // customize main.js
      if (VERBOSE) {
        ILog.INFO(getClass(), "Adding the www/js/main.js file");
      }
      final File mainJSFile =
          _codeModifier.getFile(
              this.buildSettings.isInternalBuild() ? "custom-main.js" : "customized-main.js");
      final File targetMainJSFile = new File(wwwProjectDir, "js/main.js");
      Files.copy(mainJSFile.toPath(), targetMainJSFile.toPath());

      // Only non-internal builds drop www/jsr. Afterwards an empty cordova.js is created, and
      // createFile fails if the archive already contained one.
      if (!this.buildSettings.isInternalBuild()) {
        if (VERBOSE) {
          ILog.INFO(getClass(), "Deleting iiziRun Custom unused JavaScript code");
        }
        Utilities.deleteDirectoryRecursive(new File(wwwProjectDir, "jsr").toPath(), null);
      }

      // create an empty 'cordova.js' file
      Files.createFile(new File(wwwProjectDir, "cordova.js").toPath());

      // copy the assets
      File assetsDir = this.buildSettings.getAssetsSubdirectory();
      // Release builds copy icons and the two Firebase config files; internal builds also copy
      // images, scripts, Gradle extras, a keystore and build.json. Source and target paths are
      // canonicalized first.
      for (String assetName : (this.buildSettings.isInternalBuild() ? internalAssetNames : releaseAssetNames)) {
        File sourceFile = new File(assetsDir, assetName);
        sourceFile = Utilities.getCanonicalFile(sourceFile);
        File targetFile = new File(appProjectDir, assetName);
        targetFile = Utilities.getCanonicalFile(targetFile);
        // Only the images and scripts directories are refreshed over existing content. Every other
        // asset is copied only when its target does not exist yet, so files already in the project
        // are kept.
        boolean overwrite_images_or_scripts = sourceFile.getName().equals("images") || sourceFile.getName().equals("scripts");
        if (!targetFile.exists() || overwrite_images_or_scripts) {
          if (sourceFile.isDirectory()) {
            if (VERBOSE) {
              ILog.INFO(getClass(), "Copying assets directory " + sourceFile.getPath());
            }
            // Directories are copied recursively, with overwrite set only for images and scripts.
            // Each copied directory costs one unit, which is also taken off workAndroid.
            Utilities.copyDirectoryRecursively(sourceFile, targetFile, true, overwrite_images_or_scripts);
            mainProgressMonitor.worked(1);
            workAndroid -= 1;
          } else if (!sourceFile.exists()
              && sourceFile.getName().equals("google-services.json")) {
            // A missing google-services.json or GoogleService-Info.plist is only logged, so the
            // Firebase configuration stays optional.
            ILog.INFO(
                getClass(),
                    "Ignoring missing Firebase for Android configuration assets file "
                  + sourceFile.getPath());
          } else if (!sourceFile.exists()
              && sourceFile.getName().equals("GoogleService-Info.plist")) {
            ILog.INFO(
                getClass(),
                    "Ignoring missing Firebase for iOS configuration assets file "
                  + sourceFile.getPath());
          } else {
            if (VERBOSE) {
              ILog.INFO(getClass(), "Copying assets file " + sourceFile.getPath());
            }
            // Any other missing source reaches Files.copy, and the resulting NoSuchFileException
            // ends the build with App_BuildError.
            Files.copy(sourceFile.toPath(), targetFile.toPath());
          }
        }
      }

      // Runs before any platform is added. Its own warning says that builds referencing local
      // plugins fail without this directory.
      copyLocalPlugins(appProjectDir, _codeModifier);

      // move icons/1024.png to the 'www' directory
      File icons1024SourceFile = new File(new File(appProjectDir, "icons"), "1024.png");
      File icons1024TargetFile = new File(wwwProjectDir, "1024.png");
      // The file is moved rather than copied, and only when www has no 1024.png yet, so an
      // existing one is kept.
      if (icons1024SourceFile.isFile() && !icons1024TargetFile.exists()) {
        if (VERBOSE) {
          ILog.INFO(getClass(), "Moving icons/1024.png to root directory");
        }
        Files.move(icons1024SourceFile.toPath(), icons1024TargetFile.toPath());
      }

      // create 'favicon.ico' file from the 16/24/32/48/64 PNG's in 'icons'
      File favIconFile = new File(wwwProjectDir, "favicon.ico");
      // An existing favicon.ico, for example one from the www archive, is kept. The five PNG sizes
      // are read from the project's icons directory after the asset copy, and two units are
      // reported.
      if (!favIconFile.exists()) {
        if (VERBOSE) {
          ILog.INFO(
              getClass(), "Creating 'favicon.ico' file from 16/24/32/48/64 PNG's");
        }
        File iconsDir = new File(appProjectDir, "icons");
        File icon16File = new File(iconsDir, "16.png");
        File icon24File = new File(iconsDir, "24.png");
        File icon32File = new File(iconsDir, "32.png");
        File icon48File = new File(iconsDir, "48.png");
        File icon64File = new File(iconsDir, "64.png");
        IcoUtilities.createIco(
            favIconFile,
            icon16File,
            icon24File,
            icon32File,
            icon48File,
            icon64File);
        mainProgressMonitor.worked(2);
        workAndroid -= 2;
      }

      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      // extract the Dojo archive into the 'www' directory
      zipFile = _codeModifier.getFile("dojo.zip");
      // dojo.zip is unpacked straight into www, and its 15 units are taken off workAndroid.
      newJob(15, verboseLog).extractArchive(this.environment.jarFile, zipFile, wwwProjectDir, false);
      workAndroid -= 15;

      // write messages.js file in 'www' directory
      StringBuilder logBuffer = new StringBuilder();
      // messages.js is built from the language texts collected earlier. Its path and the text
      // gathered in logBuffer are then handed to writeSetupJs, so these two calls must run in this
      // order.
      final String messagesJSFilepath = _codeModifier.writeMessagesJs(wwwProjectDir, resourceList, logBuffer);

      // modify setup.js from provided template
      _codeModifier.writeSetupJs(wwwProjectDir, this.buildSettings, logBuffer.toString(), messagesJSFilepath);

      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      // no 'build.json' for internal builds
      if (!this.buildSettings.isInternalBuild()) {
        // Internal builds copy build.json as an asset instead. A non-null message from
        // createSource_Build_JSON returns App_PrepareError, and finally still stops the tools.
        ILog.INFO(getClass(), "Creating build settings for signing resources for the build outputs");
        String failMsg = _codeModifier.createSource_Build_JSON(this.buildSettings, appProjectDir, VERBOSE);
        if (failMsg != null) {
          return new BuildReply(BuildRC.App_PrepareError, failMsg);
        }
      }

      // Records that Android was added, so the iOS part knows it must first clean plugins,
      // platforms and hooks.
      boolean projectCreatedAndroid = false;

      if (this.buildSettings.build_android) {

        // Set before any Android step so that every Android process sees the platform; UGLIFY
        // stays false until a release build.
        this.environmentVariables.put("PLATFORM", "android");
        this.environmentVariables.put("UGLIFY", Boolean.FALSE.toString());

        projectCreatedAndroid = true;

        // update config.xml for the Android build
        _codeModifier.updateConfigXml(appProjectDir, this.buildSettings, true, false);

        ILog.INFO(CommonBuilder.class, "Adding Android platform version 15.1.0");
        sb.setLength(0);
        // modWork is assigned 40 first and the same value is then subtracted, so the platform job
        // and the budget use the same 40 units.
        workAndroid -= modWork = 40;
        rc =
            newJob(modWork, verboseLog)
                .exec(
                    true,
                    appProjectDir,
                    environmentVariables,
                    sb,
                    BuildEnvironment.cordovaCommand("platform", "add", "android@15.1.0"));
        if (rc != 0) {
          action = "Adding Android platform version 15.1.0";
          throw new Exception("return code = " + rc);
        }
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        {
          // generate 'build-extras.gradle' disabling the translation lint checks
          ILog.INFO(CommonBuilder.class, action = "Generating Android platform \"build-extras.gradle\" file");
          // Written into the project directory, truncating any build-extras.gradle copied as an
          // internal asset. It disables the MissingTranslation and ExtraTranslation lint checks
          // through postBuildExtras.
          try (FileWriter writer = new FileWriter(new File(appProjectDir, "build-extras.gradle"))) {
            String buildExtras = "\n"
              + "ext.postBuildExtras = {\n"
              + "  println ''\n"
              + "  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'\n"
              + "  println ''\n"
              + "  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n"
              + "}";
            // On Windows the LF line breaks become CRLF before writing.
            if (BuildEnvironment.isWindows) buildExtras = buildExtras.replace("\n", "\r\n");
            writer.write(buildExtras);
          }
        }

        // install the NPM build modules
        workAndroid -= modWork = 5;
        // The npm build modules are installed after the platform exists, using a 5-unit sub
        // monitor.
        installNpmModules(currentMonitor.newSubMonitor(modWork), appProjectDir, verboseLog);
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        // apply the ProGuard patches for Firebase
        if (this.buildSettings.fb_analyticsCollection
            || this.buildSettings.fb_performanceCollection
            || this.buildSettings.fb_crashlyticsCollection
            || this.buildSettings.fb_messaging)
          AndroidFirebaseProguardPatches.applyPatches(appProjectDir, s_ -> ILog.INFO(CommonBuilder.class, s_), s_ -> ILog.WARNING(CommonBuilder.class, s_));

        // Just before this, ProGuard patches are applied when any Firebase collection or messaging
        // flag is set. The platform directory must exist after platform add; otherwise the build
        // fails here.
        File androidProjectDir =
            Utilities.getCanonicalFile(new File(appProjectDir, "platforms/android"));
        // The APKs are searched under apk/<type> of this directory and the bundle under
        // bundle/release.
        File targetDir = new File(androidProjectDir, "app/build/outputs");
        if (!androidProjectDir.isDirectory()) {
          String s = "Android platform directory not found: " + androidProjectDir;
          ILog.SEVERE(getClass(), s);
          throw new Exception(s);
        }

        // work of the debug and release builds
        modWork = 0;
        // Splits the remaining Android budget between the debug and release jobs.
        // build_target_types 0 builds debug only, 1 release only and 2 both; build_android_release
        // 0 means APK, 1 AAB and 2 both. Example: type 1 with both packages and 132 units left
        // gives 66 units to each release job.
        int modWorkRelease = 0;

        switch (this.buildSettings.build_target_types) {
        case 0 : modWork = workAndroid;
          break;
        case 1 : modWorkRelease = ((this.buildSettings.build_android_release == 2) ? (workAndroid / 2) : workAndroid);
          break;
        case 2 :
          modWorkRelease = ((this.buildSettings.build_android_release == 2) ? (workAndroid * 100 / 20) : (workAndroid * 100 / 30));
          modWork = workAndroid - modWorkRelease;
          if (this.buildSettings.build_android_release == 2) modWork -= modWorkRelease;
        }

        // Debug runs for type 0 or 2, with UGLIFY false, as an APK.
        if ((this.buildSettings.build_target_types == 0) || (this.buildSettings.build_target_types == 2)) {
          this.environmentVariables.put("UGLIFY", Boolean.FALSE.toString());
          printAdapter.println("\n\n"
          + "     ********************************************\n"
          + "     *                                          *\n"
          + "     *   Building Android Debug (APK) version   *\n"
          + "     *                                          *\n"
          + "     ********************************************\n"
          + "\n\n");
          ILog.INFO(CommonBuilder.class, "Building Android Debug (APK) version");
          sb.setLength(0);
          // The arguments after -- are passed on to the Android build; --packageType=apk selects
          // an APK even for a debug build.
          rc =
            newJob(modWork, verboseLog)
                .exec(
                    true,
                  appProjectDir,
                  environmentVariables,
                  sb,
                  BuildEnvironment.cordovaCommand("build", "android", "--debug", "--", "--packageType=apk"));
          // The whole build output in sb becomes part of action and therefore of the reply
          // message.
          if (rc != 0) {
            action = "Building Android Debug (APK) version failed:\n\n" + sb;
            ILog.SEVERE(getClass(), action);
            throw new Exception("return code = " + rc);
          }
          if (mainProgressMonitor.isCanceled()) {
            return BuildReply.CANCEL;
          }
          // Fixed output path of the debug APK. A build that returns 0 but leaves no file here
          // still fails.
          File androidApkFile =
              Utilities.getCanonicalFile(new File(targetDir, "apk/debug/app-debug.apk"));
          if (androidApkFile.isFile()) {
            copyBuildOutput(androidApkFile, "android", true, generatedFileList);
          } else {
            sb.setLength(0);
            action = "Failed locating the Android Debug (APK) build file: " + androidApkFile.getPath();
            ILog.SEVERE(getClass(), action);
            throw new Exception(action);
          }
        }

        if ((this.buildSettings.build_target_types == 1)
           || (this.buildSettings.build_target_types == 2)) {
          // Release builds set UGLIFY true, and every following process sees it through
          // environmentVariables.
          this.environmentVariables.put("UGLIFY", Boolean.TRUE.toString());

          // build APK - Release
          if ((this.buildSettings.build_android_release == 0)
              || (this.buildSettings.build_android_release == 2)){
            // The release APK is built for package type 0 or 2.
            printAdapter.println("\n\n"
            + "     **********************************************\n"
            + "     *                                            *\n"
            + "     *   Building Android Release (APK) version   *\n"
            + "     *                                            *\n"
            + "     **********************************************\n"
            + "\n\n");

            ILog.INFO(CommonBuilder.class, "Building Android Release (APK) version");
            sb.setLength(0);
            rc =
                newJob(modWorkRelease, verboseLog)
                    .exec(
                        true,
                        appProjectDir,
                        environmentVariables,
                        sb,
                        BuildEnvironment.cordovaCommand("build", "android", "--release", "--", "--packageType=apk"));
            if (rc != 0) {
              action = "Building Android Release (APK) version failed:\n\n" + sb;
              ILog.SEVERE(getClass(), action);
              throw new Exception("return code = " + rc);
            }
            if (mainProgressMonitor.isCanceled()) {
              return BuildReply.CANCEL;
            }
            // The APK and the AAB each use the same modWorkRelease units.
            File apkFile =
                Utilities.getCanonicalFile(new File(targetDir, "apk/release/app-release.apk"));
            if (apkFile.isFile()) {
              copyBuildOutput(apkFile, "android", false, generatedFileList);
            } else {
              sb.setLength(0);
              action =
                  "Failed locating the Android Release (APK) build file: " + apkFile.getPath();
              ILog.SEVERE(getClass(), action);
              throw new Exception(action);
            }
          }
          if (mainProgressMonitor.isCanceled()) {
            return BuildReply.CANCEL;
          }

          // The AAB is built for package type 1 or 2, with --packageType=bundle, and its result is
          // looked for under bundle/release.
          if ((this.buildSettings.build_android_release == 1)
              || (this.buildSettings.build_android_release == 2)){
            // build AAB - Release
            printAdapter.println("\n\n"
              + "     *****************************************************\n"
              + "     *                                                   *\n"
              + "     *   Building Android Release Bundle (AAB) version   *\n"
              + "     *                                                   *\n"
              + "     *****************************************************\n"
              + "\n\n");

            ILog.INFO(CommonBuilder.class, "Building Android Release Bundle (AAB) version");
            sb.setLength(0);
            rc =
                newJob(modWorkRelease, verboseLog)
                    .exec(
                        true,
                        appProjectDir,
                        environmentVariables,
                        sb,
                        BuildEnvironment.cordovaCommand("build", "android", "--release", "--", "--packageType=bundle"));
            if (rc != 0) {
              action = "Building Android Release Bundle (AAB) version failed:\n\n" + sb;
              ILog.SEVERE(getClass(), action);
              throw new Exception("return code = " + rc);
            }
            if (mainProgressMonitor.isCanceled()) {
              return BuildReply.CANCEL;
            }
            File bundleFile =
                Utilities.getCanonicalFile(new File(targetDir, "bundle/release/app-release.aab"));
            if (bundleFile.isFile()) {
              copyBuildOutput(bundleFile, "android", false, generatedFileList);
            } else {
              sb.setLength(0);
              action =
                  "Failed locating the Android Release Bundle (AAB) build file: " + bundleFile.getPath();
              ILog.SEVERE(getClass(), action);
              throw new Exception(action);
            }
          }
        }
      }

      if (mainProgressMonitor.isCanceled()) {
        return BuildReply.CANCEL;
      }

      // iOS is built only on macOS. When iOS is requested on another system, this part is skipped
      // and the build still returns OK.
      if (BuildEnvironment.isMac && this.buildSettings.build_ios) {

        this.environmentVariables.put("PLATFORM", "ios");
        this.environmentVariables.put("UGLIFY", Boolean.FALSE.toString());

        // Generic action for the restore steps; it stays in the message if the cleanup or the
        // config.xml restore fails.
        action = "Failed restoring environment before new platform build";

        // clean up the platform directories of the Android build
        if (projectCreatedAndroid) {
          // Runs only when Android was added; otherwise its plugins, platforms and hooks would
          // still be in the project when iOS is added.
          cleanPlatformDirectories(appProjectDir);
        }
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        // restore 'config.xml' file
        try {
          // The restore undoes the Android edits to config.xml, so the iOS update starts from the
          // file as cordova created it.
          Files.copy(configOrigXmlFile.toPath(), configXmlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
          throw new Exception("Failed restoring original "+configXmlFile.getPath() + " from "+configOrigXmlFile.getPath(), e);
        }
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        // update config.xml for the iOS build
        _codeModifier.updateConfigXml(appProjectDir, this.buildSettings, false, true);

        // The npm build modules are installed again, with a 5-unit sub monitor, before the iOS
        // platform is added.
        workAndroid -= modWork = 5;
        // install the NPM build modules
        installNpmModules(currentMonitor.newSubMonitor(modWork), appProjectDir, verboseLog);
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        // Create iOS platform
        ILog.INFO(CommonBuilder.class, "Adding iOS platform version 8.1.1");
        sb.setLength(0);
        // The 40 units for adding the iOS platform are charged to the iOS budget.
        workIOs -= modWork = 40;
        rc =
            newJob(modWork, verboseLog)
                .exec(
                    true,
                    appProjectDir,
                    environmentVariables,
                    sb,
                    BuildEnvironment.cordovaCommand("platform", "add", "ios@8.1.1"));
        if (rc != 0) {
          action = "Adding iOS platform version 8.1.1";
          throw new Exception("return code = " + rc);
        }
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        // The canonical iOS platform directory must exist. It is the directory whose Podfile
        // fixCocoaPods edits and the root of the patch paths.
        File iOsProjectDir =
            Utilities.getCanonicalFile(new File(appProjectDir, "platforms/ios"));

        if (!iOsProjectDir.isDirectory()) {
          String s = "iOS platform directory not found: " + iOsProjectDir;
          ILog.SEVERE(getClass(), s);
          throw new Exception(s);
        }

        // 1) fix cocoapods before 'prepare'
        if (!fixCocoaPods(appProjectDir, iOsProjectDir, sb, verboseLog)) {
          // fixCocoaPods cleared sb and filled it with the pod script output, so the message shows
          // the pod log. false means that the script returned non-zero.
          action = "Building iOS version failed:\n\n" + sb;
          ILog.SEVERE(getClass(), action);
          throw new Exception("return code = 'pod' command failed");
        }

        // 2) run 'prepare' for the iOS release version
        this.environmentVariables.put("UGLIFY", Boolean.FALSE.toString());
        // prepare runs with UGLIFY false. The pod fix is repeated after it, before either build.
        ILog.INFO(CommonBuilder.class, "Preparing iOS Release version");
        sb.setLength(0);
        rc =
            newJob(2, verboseLog)
                .exec(
                    true,
                    appProjectDir,
                    environmentVariables,
                    sb,
                    BuildEnvironment.cordovaCommand("prepare", "ios", "--release"));
        if (rc != 0) {
          action = "Prepease iOS Release version failed:\n\n" + sb;
          ILog.SEVERE(getClass(), action);

          throw new Exception("return code = " + rc);
        }
        // After prepare, the second pod fix runs, then the CDVURLSchemeHandler.m hot-fix, which
        // throws on a version mismatch, then the source patches, all before either iOS build.
        workIOs -= modWork = 6;

        // fix cocoapods again after 'prepare' before running the build
        if (!fixCocoaPods(appProjectDir, iOsProjectDir, sb, verboseLog)) {
          action = "Building iOS version failed:\n\n" + sb;
          ILog.SEVERE(getClass(), action);
          throw new Exception("return code = 'pod' command failed");
        }

        // replace cordova-ios' CDVURLSchemeHandler.m with the bundled hot-fix (skipped if already patched)
        applyUrlSchemeHotFix(appProjectDir, iOsProjectDir);

        // apply the source patches to the freshly generated iOS project
        applyPostPreparePatches(appProjectDir, iOsProjectDir, this.buildSettings);

        // With type 2 the release job gets workIOs*100/30 units and debug gets workIOs minus that.
        // Type 0 gives all of workIOs to debug. Type 1 leaves the release job with 0 units.
        int modWorkRelease_ = 0;
        int modWorkDebug_ = 0;

        if (this.buildSettings.build_target_types == 2) {
          modWorkRelease_ = workIOs * 100 / 30;
        }
        modWorkDebug_ = ((this.buildSettings.build_target_types) == 0) ? workIOs : workIOs - modWorkRelease_;


        if ((this.buildSettings.build_target_types == 0)
            || (this.buildSettings.build_target_types == 2)) {
          printAdapter.println("\n\n"
          + "     **********************************\n"
          + "     *                                *\n"
          + "     *   Building iOS Debug version   *\n"
          + "     *                                *\n"
          + "     **********************************\n"
          + "\n\n");
          this.environmentVariables.put("UGLIFY", Boolean.FALSE.toString());

          if (mainProgressMonitor.isCanceled()) {
            return BuildReply.CANCEL;
          }
          ILog.INFO(CommonBuilder.class, "Building iOS Debug version");
          sb.setLength(0);

          // The debug build targets the simulator (--emulator) with the iPhone-17-Pro-Max device
          // type, so its result lands under build/Debug-iphonesimulator.
          rc =
              newJob(modWorkDebug_, verboseLog)
                  .exec(
                      true,
                      appProjectDir,
                      environmentVariables,
                      sb,
                      BuildEnvironment.cordovaCommand("build", "ios", "--debug", "--emulator", "--target=iPhone-17-Pro-Max"));
          if (rc != 0) {
            action = "Building iOS Debug version failed:\n\n" + sb;
            ILog.SEVERE(getClass(), action);
            throw new Exception("return code = " + rc);
          }
          if (mainProgressMonitor.isCanceled()) {
            return BuildReply.CANCEL;
          }
          // The simulator app is a bundle directory, so isDirectory is checked, and
          // copyBuildOutput places it under built/ios/debug.
          File iOsDebugFile =
              Utilities.getCanonicalFile(new File(iOsProjectDir, "build/Debug-iphonesimulator/App.app"));
          if (iOsDebugFile.isDirectory()) {
            if (mainProgressMonitor.isCanceled()) {
              return BuildReply.CANCEL;
            }
            copyBuildOutput(iOsDebugFile, "ios", true, generatedFileList);
          } else {
            sb.setLength(0);
            action =
                "Failed locating the iOS Debug build APP file: " + iOsDebugFile.getPath();
            ILog.SEVERE(getClass(), action);
            throw new Exception(action);
          }
        }
        if (mainProgressMonitor.isCanceled()) {
          return BuildReply.CANCEL;
        }

        if ((this.buildSettings.build_target_types == 1)
            || (this.buildSettings.build_target_types == 2)) {
          printAdapter.println("\n\n"
          + "     ************************************\n"
          + "     *                                  *\n"
          + "     *   Building iOS Release version   *\n"
          + "     *                                  *\n"
          + "     ************************************\n"
          + "\n\n");
          // UGLIFY is true for the iOS release build.
          this.environmentVariables.put("UGLIFY", Boolean.TRUE.toString());
          ILog.INFO(CommonBuilder.class, "Building iOS Release version");
          sb.setLength(0);

          // --device builds for real devices. For non-internal builds, signing uses the build.json
          // written earlier.
          rc =
              newJob(modWorkRelease_, verboseLog)
                  .exec(
                      true,
                      appProjectDir,
                      environmentVariables,
                      sb,
                      BuildEnvironment.cordovaCommand("build", "ios", "--release", "--device"));
          if (rc != 0) {
            action = "Building iOS Release version failed:\n\n" + sb;
            ILog.SEVERE(getClass(), action);
            throw new Exception("return code = " + rc);
          }

          if (mainProgressMonitor.isCanceled()) {
            return BuildReply.CANCEL;
          }

          // get 'appName'.ipa file, else the first IPA file in the directory
          File iOsReleaseDir = new File(iOsProjectDir, "build/Release-iphoneos");

          // The preferred name is <app_name>.ipa; otherwise the first .ipa returned by listFiles
          // is used. listFiles has no defined order, so with several IPA files any one of them may
          // be taken.
          File ipaFile =
              Utilities.getCanonicalFile(new File(iOsReleaseDir, this.buildSettings.app_name + ".ipa"));
          if (!ipaFile.isFile()) {
            // listFiles is called only when the directory exists, and the filter looks at the file
            // name alone.
            File[] ipaFiles =
                !iOsReleaseDir.isDirectory()
                    ? null
                    : iOsReleaseDir.listFiles(
                        (pathname, name) -> {
                          return name.endsWith(".ipa");
                        });
            if (ipaFiles != null && ipaFiles.length > 0)
              ipaFile = Utilities.getCanonicalFile(ipaFiles[0]);
          }

          // Fails when neither lookup found a file; the message names the directory and the
          // expected file name.
          if (!ipaFile.isFile()) {
            sb.setLength(0);
            action =
                "Failed locating the iOS Release built IPA file in "
                    + iOsReleaseDir.getPath()
                    + " (expected " + this.buildSettings.app_name + ".ipa)";
            ILog.SEVERE(getClass(), action);
            throw new Exception(action);
          }
          // An IPA is a single file, so copyBuildOutput puts it directly into built/ios.
          copyBuildOutput(ipaFile, "ios", false, generatedFileList);
        }
      }

      // success
      if (mainProgressMonitor.isCanceled()) {
        // A cancel during the last step still yields CANCEL rather than OK.
        return BuildReply.CANCEL;
      }
      ILog.INFO(
          getClass(),
          "Completed building of the \""
              + this.buildSettings.app_name
              + "\" app successfully");

    } catch (Exception e) {
      // The message always ends with the exception text, and action is added only when set.
      // Example: "Failed creating project "Demo", Building Android Debug (APK) version failed:
      // <output>: return code = 1".
      String s =
          "Failed creating project \""
              + this.buildSettings.app_name
              + "\""
              + (action != null ? (", " + action) : "")
              + ": "
              + e.getMessage();
      ILog.SEVERE(getClass(), s, e);
      return new BuildReply(BuildRC.App_BuildError, s);

    } finally {
      // Runs on every exit from the try, including the CANCEL and build.json returns. The failure
      // message it returns is ignored here.
      cleanupProcesses(verboseLog);
    }

    return BuildReply.OK;
  }

  /**
   * Copies the local plugins directory ({@code plugins-local}) into the app project directory,
   * unless it is already present there and not empty.
   */
  private void copyLocalPlugins(File appProjectDir, CodeModifier _codeModifier) throws IOException {
    // The source is resolved through CodeModifier. When it is missing, the build only warns and
    // continues.
    final File source = _codeModifier.getFile("plugins-local");
    if (!source.isDirectory()) {
      ILog.WARNING(getClass(), "[COPY] plugins-local source directory not found at " + source
          + " -- skipping. Cordova builds that reference local plugins (e.g. cordova-plugin-appfile-handler) will fail.");
      return;
    }
    final File target = new File(appProjectDir, "plugins-local");
    // A non-empty target is left as it is. An empty or missing target gets a full recursive copy
    // with overwrite.
    if (target.isDirectory() && target.listFiles() != null && target.listFiles().length > 0) {
      ILog.INFO(getClass(), "[COPY] plugins-local already present in app dir, skipping copy: " + target);
      return;
    }
    Utilities.copyDirectoryRecursively(source, target, true, true);
    ILog.INFO(getClass(), "[COPY] plugins-local: " + source + " -> " + target);
  }

  /**
   * Replaces cordova-ios' CDVURLSchemeHandler.m in the iOS project with the bundled hot-fix
   * version, unless it is already patched. The build fails if the cordova-ios base version of the
   * hot-fix (IIZI-CORDOVA-IOS-BASE) differs from the installed cordova-ios version; if either
   * version cannot be determined, the hot-fix is applied with a warning.
   */
  private void applyUrlSchemeHotFix(File projectDir, File iOsProjectDir) throws IOException {
    // The cordova-ios source inside the iOS platform's packages directory. When the file is
    // missing, the hot-fix is skipped with a warning.
    final File src = new File(iOsProjectDir,
        "packages/cordova-ios/CordovaLib/Classes/Private/Plugins/CDVWebViewEngine/CDVURLSchemeHandler.m");
    if (!src.isFile()) {
      ILog.WARNING(getClass(), "[HOT-FIX] CDVURLSchemeHandler.m not found at: " + src + " \u2014 skipping");
      return;
    }
    // A file already containing IIZI_APP_FILE_FIX is left alone, so applying the hot-fix more than
    // once changes nothing.
    if (Files.readString(src.toPath(), StandardCharsets.UTF_8).contains("IIZI_APP_FILE_FIX")) {
      ILog.INFO(getClass(), "[HOT-FIX] CDVURLSchemeHandler.m \u2014 already patched, skipping");
      return;
    }
    final byte[] patch;
    // The replacement is read fully into memory, because it is both searched for its base version
    // and written out.
    try (InputStream is = getClass().getResourceAsStream("/hot-code-fix/CDVURLSchemeHandler.m")) {
      if (is == null) {
        ILog.WARNING(getClass(), "[HOT-FIX] WARNING: /hot-code-fix/CDVURLSchemeHandler.m resource not found!");
        return;
      }
      patch = is.readAllBytes();
    }
    // version check: hot-fix base vs installed cordova-ios
    final String hotFixBase = matchFirstGroup(new String(patch, StandardCharsets.UTF_8),
        "IIZI-CORDOVA-IOS-BASE:\\s*([0-9][0-9.]*)");
    // The base version is the first number after IIZI-CORDOVA-IOS-BASE: in the replacement; for
    // example "IIZI-CORDOVA-IOS-BASE: 8.1.1" gives 8.1.1. The installed version is the first
    // "version" value in the project's node_modules/cordova-ios/package.json.
    String installedVersion = null;
    final File pkg = new File(projectDir, "node_modules/cordova-ios/package.json");
    if (pkg.isFile())
      installedVersion = matchFirstGroup(
          Files.readString(pkg.toPath(), StandardCharsets.UTF_8), "\"version\"\\s*:\\s*\"([^\"]*)\"");
    // When both versions are known and differ, an IOException stops the build before the file is
    // replaced. The versions are compared as plain strings, so 8.1 and 8.1.0 count as different.
    if (hotFixBase != null && installedVersion != null && !hotFixBase.equals(installedVersion))
      throw new IOException(
          "cordova-ios version mismatch for the CDVURLSchemeHandler hot-fix: hot-code-fix base (IIZI-CORDOVA-IOS-BASE)="
              + hotFixBase + ", installed cordova-ios=" + installedVersion
              + ". This hot-fix is copied WHOLE over upstream, so applying it across a version change would silently clobber upstream's newer code. Re-merge hot-code-fix/CDVURLSchemeHandler.m onto "
              + installedVersion
              + " (re-apply the IIZI deltas), bump its IIZI-CORDOVA-IOS-BASE + Original markers, then rebuild.");
    // When either version is unknown, the copy still happens, after a warning that shows both
    // values.
    if (hotFixBase == null || installedVersion == null)
      ILog.WARNING(getClass(),
          "[HOT-FIX] WARNING: could not verify cordova-ios version (hot-fix base=" + hotFixBase + ", installed="
              + installedVersion + ") \u2014 applying anyway");
    // The upstream file is overwritten as a whole with the bundled bytes.
    Files.copy(new ByteArrayInputStream(patch), src.toPath(), StandardCopyOption.REPLACE_EXISTING);
    ILog.WARNING(getClass(),
        "[HOT-FIX] Applied CDVURLSchemeHandler.m _app_file_ fix (base cordova-ios " + hotFixBase + "): " + src);
  }

  /** Returns the first capture group of the first match of the regex, or null. */
  private static String matchFirstGroup(String text, String regex) {
    // Compiles the pattern on every call and returns group 1 of the first match anywhere in text,
    // or null when nothing matches. The pattern must therefore contain a capture group.
    final Matcher m = Pattern.compile(regex).matcher(text);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Applies the source patches to the freshly generated iOS project and the iOS plugin sources.
   * Every patch checks a marker or anchor first, so already patched files are left unchanged and
   * missing files are skipped.
   */
  private void applyPostPreparePatches(File projectDir, File iOsProjectDir, RuntimeBuilderSettings _buildSettings) throws IOException {
    ILog.INFO(getClass(), """

        ----------------------------------------
        --- Post-prepare patches (iOS)        ---
        ----------------------------------------
        """);
    // Counts each patch written. A status bar step counts once per step and per file, so the two
    // copies of CDVStatusBar.m can add up to six.
    int applied = 0;

    // App category from the build settings -> INFOPLIST_KEY_LSApplicationCategoryType in build.xcconfig
    final File buildXcconfig = new File(iOsProjectDir, "cordova/build.xcconfig");
    // Skipped when build.xcconfig already has the key, so a category already set there is kept.
    if (buildXcconfig.isFile()) {
      String xc = Files.readString(buildXcconfig.toPath(), StandardCharsets.UTF_8);
      if (!xc.contains("INFOPLIST_KEY_LSApplicationCategoryType")) {
        // app_category is 1-based, and 0 or any value out of range means no category. Example:
        // app_category 1 uses APP_CATEGORIES[0].
        final int catIdx = _buildSettings.app_category - 1;
        if (catIdx >= 0 && catIdx < CodeModifier.APP_CATEGORIES.length) {
          // Appended as a text block at the end of build.xcconfig; formatted fills %s with the
          // category string.
          xc += """

              // --- IIZI post-prepare: App Category (from build settings) ---
              INFOPLIST_KEY_LSApplicationCategoryType = %s
              """.formatted(CodeModifier.APP_CATEGORIES[catIdx]);
          Files.writeString(buildXcconfig.toPath(), xc, StandardCharsets.UTF_8);
          ILog.INFO(getClass(), "[PATCH] build.xcconfig — injected App Category: " + CodeModifier.APP_CATEGORIES[catIdx]);
          applied++;
        }
      }
    }

    // Remove the Swift embedding settings from project.pbxproj
    final File pbxproj = new File(iOsProjectDir, "App.xcodeproj/project.pbxproj");
    if (pbxproj.isFile()) {
      List<String> pbxLines = Files.readAllLines(pbxproj.toPath(), StandardCharsets.UTF_8);
      // Drops any line that contains either key, whatever else the line holds. The file is
      // rewritten only if at least one line was removed, and the log gives the count.
      List<String> filtered = pbxLines.stream()
          .filter(l -> !l.contains("EMBEDDED_CONTENT_CONTAINS_SWIFT"))
          .filter(l -> !l.contains("ALWAYS_EMBED_SWIFT_STANDARD_LIBRARIES"))
          .collect(Collectors.toList());
      if (filtered.size() < pbxLines.size()) {
        Files.write(pbxproj.toPath(), filtered, StandardCharsets.UTF_8);
        ILog.INFO(getClass(), "[PATCH] project.pbxproj — removed " + (pbxLines.size() - filtered.size()) + " deprecated Swift embedding lines");
        applied++;
      }
    }

    // Add the release optimization flags to the release xcconfig
    final File releaseXcconfig = new File(iOsProjectDir, "cordova/build-release.xcconfig");
    if (releaseXcconfig.isFile()) {
      String xc = Files.readString(releaseXcconfig.toPath(), StandardCharsets.UTF_8);
      // GCC_OPTIMIZATION_LEVEL acts as the marker: if the release xcconfig already has it, none of
      // the three flags is added.
      if (!xc.contains("GCC_OPTIMIZATION_LEVEL")) {
        xc += """

            // --- IIZI post-prepare: Release optimization ---
            GCC_OPTIMIZATION_LEVEL = s
            SWIFT_OPTIMIZATION_LEVEL = -O
            SWIFT_COMPILATION_MODE = wholemodule
            """;
        Files.writeString(releaseXcconfig.toPath(), xc, StandardCharsets.UTF_8);
        ILog.INFO(getClass(), "[PATCH] build-release.xcconfig — added optimization flags");
        applied++;
      }
    }

    // StatusBarOverlaysWebView: replace the autoresizing mask of the web view in
    // CDVViewController.m with Auto Layout constraints below the safe area
    final File viewController = new File(iOsProjectDir, "packages/cordova-ios/CordovaLib/Classes/Public/CDVViewController.m");
    if (viewController.isFile()) {
      String vc = Files.readString(viewController.toPath(), StandardCharsets.UTF_8);
      // IIZI_STATUSBAR_FIX is part of the inserted block, so an already patched file is recognized
      // and left alone.
      if (!vc.contains("IIZI_STATUSBAR_FIX")) {
        String origCode = "view.autoresizingMask = (UIViewAutoresizingFlexibleWidth | UIViewAutoresizingFlexibleHeight);";
        String newCode  = "// autoresizingMask removed by IIZI — replaced with Auto Layout below.";
        // The removal of the autoresizingMask line takes effect only together with the insertion.
        // When the sendSubviewToBack anchor is missing, patched is never written and the file
        // stays unchanged.
        String patched  = vc.replace(origCode, newCode);

        String insertAfter = "[self.view sendSubviewToBack:view];";
        int insertIdx = patched.indexOf(insertAfter);
        if (insertIdx > 0) {
          int afterInsert = insertIdx + insertAfter.length();
          // The inserted code reads StatusBarOverlaysWebView (default YES). When it is false and
          // the app does not run on a Mac, constraints pin the web view below the safe-area top.
          // The strip above it is painted with StatusBarBackgroundColor, else BackgroundColor,
          // else black. In all other cases the else branch restores the original autoresizing
          // mask.
          String autoLayoutBlock =
              "\n"
            + "\n"
            + "    // IIZI_STATUSBAR_FIX: Implement StatusBarOverlaysWebView preference.\n"
            + "    // cordova-ios 8.x does not handle this — webview always fills self.view.bounds.\n"
            + "    // When false, use Auto Layout to pin webview top below the status bar,\n"
            + "    // and paint self.view with a sensible color so the safe-area strip above\n"
            + "    // the webview (Dynamic Island clearance) is not off-white.\n"
            + "    //\n"
            + "    // On Mac Catalyst / iOS-on-Mac ('Scaled to Match iPad' AND 'Optimize for\n"
            + "    // Mac'): no iOS status bar exists, so skip the pinning entirely. The Mac\n"
            + "    // window chrome (title bar, traffic lights) sits OUTSIDE self.view, so\n"
            + "    // letting the webview fill self.view.bounds starts it right below the\n"
            + "    // title bar with no visible gap. Works for both fixed 'Scaled to Match\n"
            + "    // iPad' and resizable 'Optimize for Mac' windows because we never consult\n"
            + "    // safeAreaInsets on Mac — the webview just fills bounds.\n"
            + "    BOOL statusBarOverlays = [self.settings cordovaBoolSettingForKey:@\"StatusBarOverlaysWebView\" defaultValue:YES];\n"
            + "    BOOL iiziRunningOnMac = NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac;\n"
            + "    if (!statusBarOverlays && !iiziRunningOnMac) {\n"
            + "        // Resolve gap color: StatusBarBackgroundColor → BackgroundColor → black.\n"
            + "        UIColor *gapColor = nil;\n"
            + "        NSString *sbBgHex = [self.settings cordovaSettingForKey:@\"StatusBarBackgroundColor\"];\n"
            + "        NSString *appBgHex = [self.settings cordovaSettingForKey:@\"BackgroundColor\"];\n"
            + "        NSString *hex = sbBgHex ?: appBgHex;\n"
            + "        if (hex) {\n"
            + "            NSString *digits = hex;\n"
            + "            if ([digits hasPrefix:@\"#\"]) {\n"
            + "                digits = [digits substringFromIndex:1];\n"
            + "            } else if ([digits hasPrefix:@\"0x\"] || [digits hasPrefix:@\"0X\"]) {\n"
            + "                digits = [digits substringFromIndex:2];\n"
            + "            }\n"
            + "            unsigned int rgb = 0;\n"
            + "            if ([[NSScanner scannerWithString:digits] scanHexInt:&rgb]) {\n"
            + "                CGFloat r, g, b, a;\n"
            + "                if (digits.length >= 8) {\n"
            + "                    // 0xAARRGGBB (Cordova/Android format with alpha)\n"
            + "                    a = ((rgb >> 24) & 0xFF) / 255.0;\n"
            + "                    r = ((rgb >> 16) & 0xFF) / 255.0;\n"
            + "                    g = ((rgb >>  8) & 0xFF) / 255.0;\n"
            + "                    b = ( rgb        & 0xFF) / 255.0;\n"
            + "                } else {\n"
            + "                    // #RRGGBB (web format, no alpha)\n"
            + "                    a = 1.0;\n"
            + "                    r = ((rgb >> 16) & 0xFF) / 255.0;\n"
            + "                    g = ((rgb >>  8) & 0xFF) / 255.0;\n"
            + "                    b = ( rgb        & 0xFF) / 255.0;\n"
            + "                }\n"
            + "                gapColor = [UIColor colorWithRed:r green:g blue:b alpha:a];\n"
            + "            }\n"
            + "        }\n"
            + "        if (!gapColor) {\n"
            + "            gapColor = [UIColor blackColor];\n"
            + "        }\n"
            + "        self.view.backgroundColor = gapColor;\n"
            + "\n"
            + "        view.translatesAutoresizingMaskIntoConstraints = NO;\n"
            + "        [view.topAnchor constraintEqualToAnchor:self.view.safeAreaLayoutGuide.topAnchor].active = YES;\n"
            + "        [view.leadingAnchor constraintEqualToAnchor:self.view.leadingAnchor].active = YES;\n"
            + "        [view.trailingAnchor constraintEqualToAnchor:self.view.trailingAnchor].active = YES;\n"
            + "        [view.bottomAnchor constraintEqualToAnchor:self.view.bottomAnchor].active = YES;\n"
            + "    } else {\n"
            + "        view.autoresizingMask = (UIViewAutoresizingFlexibleWidth | UIViewAutoresizingFlexibleHeight);\n"
            + "    }\n";
          // The block goes right after the sendSubviewToBack line. Color strings lose a leading #
          // or 0x and are parsed as hex: eight or more digits are read as AARRGGBB and fewer as
          // RRGGBB. For example, #80000000 is half-transparent black and #112233 is opaque.
          patched = patched.substring(0, afterInsert) + autoLayoutBlock + patched.substring(afterInsert);
          Files.writeString(viewController.toPath(), patched, StandardCharsets.UTF_8);
          ILog.INFO(getClass(), "[PATCH] CDVViewController.m — StatusBarOverlaysWebView Auto Layout fix");
          applied++;
        }
      }
    }

    // cordova-plugin-statusbar CDVStatusBar.m: fall back to the safe-area top when the
    // status bar frame is empty, and force zero on Mac (8a: resizeWebView,
    // 8b: initializeStatusBarBackgroundView, 8c: resizeStatusBarBackgroundView)
    for (String relStatusBar : new String[] {
        "plugins/cordova-plugin-statusbar/src/ios/CDVStatusBar.m",
        "platforms/ios/App/Plugins/cordova-plugin-statusbar/CDVStatusBar.m" }) {
      // Both the plugin's source copy and the copy inside the iOS platform are patched, each on
      // its own; missing files are skipped.
      final File statusBar = new File(projectDir, relStatusBar);
      if (statusBar.isFile()) {
        String sb = Files.readString(statusBar.toPath(), StandardCharsets.UTF_8);
        // Keeps the text as read, so the file is written only when at least one of the three steps
        // changed it.
        String sbOrig = sb;

        // 8a — resizeWebView
        String anchor8a = "CGFloat height = statusBarFrame.size.height;";
        // Each step needs its own anchor and checks its own marker, so a partly patched file gets
        // only the missing steps.
        if (sb.contains(anchor8a) && !sb.contains("IIZI_STATUSBAR_SCENE_FIX_8A")) {
          String insert8a =
              "\n    // IIZI_STATUSBAR_SCENE_FIX_8A: statusBarFrame is CGRectZero on scene-based apps, so fall\n"
            + "    // back to the safe-area top. On Mac Catalyst / iOS-on-Mac there is no iOS status bar; the\n"
            + "    // Designed-for-iPad-on-Mac runtime emulates an iPad and reports a NON-zero statusBarFrame\n"
            + "    // that would push the webview down and expose a bar -- so force 0 on Mac (matches Catalyst).\n"
            + "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) { height = 0; }\n"
            + "    else if (height == 0) { height = self.webView.safeAreaInsets.top; }";
          // 8a goes after the anchor statement, because it corrects height once it has been read
          // from the frame. It sets 0 on a Mac, and the web view's top safe-area inset when the
          // frame height is zero.
          sb = sb.replace(anchor8a, anchor8a + insert8a);
          ILog.INFO(getClass(), "[PATCH] " + relStatusBar + " — 8a resizeWebView safeAreaInsets fallback");
          applied++;
        }

        // 8b — initializeStatusBarBackgroundView
        String anchor8b = "_statusBarBackgroundView = [[UIView alloc] initWithFrame:statusBarFrame];";
        if (sb.contains(anchor8b) && !sb.contains("IIZI_STATUSBAR_SCENE_FIX_8B")) {
          String insert8b =
              "    // IIZI_STATUSBAR_SCENE_FIX_8B: statusBarFrame is zero on scene-based apps; fall back to the\n"
            + "    // safe-area top. On Mac Catalyst / iOS-on-Mac force an empty frame: there is no iOS status\n"
            + "    // bar, and the Designed-for-iPad-on-Mac runtime reports a NON-zero emulated frame that would\n"
            + "    // otherwise draw the status-bar background view below the Mac window chrome.\n"
            + "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
            + "        statusBarFrame = CGRectZero;\n"
            + "    } else if (CGRectIsEmpty(statusBarFrame)) {\n"
            + "        CGFloat saTop = self.webView.safeAreaInsets.top;\n"
            + "        statusBarFrame = CGRectMake(0, 0, self.viewController.view.bounds.size.width, saTop);\n"
            + "    }\n    ";
          // 8b and 8c go before their anchors because they must adjust statusBarFrame before it is
          // used to create or size the background view. The inserted text ends with four blanks so
          // that the anchor keeps its indentation.
          sb = sb.replace(anchor8b, insert8b + anchor8b);
          ILog.INFO(getClass(), "[PATCH] " + relStatusBar + " — 8b initializeStatusBarBackgroundView CGRectIsEmpty fallback");
          applied++;
        }

        // 8c — resizeStatusBarBackgroundView
        String anchor8c = "sbBgFrame.size = statusBarFrame.size;";
        if (sb.contains(anchor8c) && !sb.contains("IIZI_STATUSBAR_SCENE_FIX_8C")) {
          String insert8c =
              "    // IIZI_STATUSBAR_SCENE_FIX_8C: statusBarFrame is zero on scene-based apps; fall back to the\n"
            + "    // safe-area top. On Mac Catalyst / iOS-on-Mac force zero: there is no iOS status bar, and the\n"
            + "    // Designed-for-iPad-on-Mac runtime reports a NON-zero emulated frame that would otherwise\n"
            + "    // resize the status-bar background view into a visible bar.\n"
            + "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
            + "        statusBarFrame.size = CGSizeZero;\n"
            + "    } else if (CGSizeEqualToSize(statusBarFrame.size, CGSizeZero)) {\n"
            + "        statusBarFrame.size = CGSizeMake(self.viewController.view.bounds.size.width, self.webView.safeAreaInsets.top);\n"
            + "    }\n    ";
          sb = sb.replace(anchor8c, insert8c + anchor8c);
          ILog.INFO(getClass(), "[PATCH] " + relStatusBar + " — 8c resizeStatusBarBackgroundView CGSizeZero fallback");
          applied++;
        }

        if (!sb.equals(sbOrig)) {
          Files.writeString(statusBar.toPath(), sb, StandardCharsets.UTF_8);
        }
      }
    }

    // cordova-plugin-inappbrowser CDVWKInAppBrowser.m: opaque container background
    // (InAppBrowserBackgroundColor preference, black by default)
    for (String relIab : new String[] {
        "plugins/cordova-plugin-inappbrowser/src/ios/CDVWKInAppBrowser.m",
        "platforms/ios/App/Plugins/cordova-plugin-inappbrowser/CDVWKInAppBrowser.m" }) {
      final File iab = new File(projectDir, relIab);
      // Same two locations as the status bar patch; a missing file is skipped.
      if (!iab.isFile()) continue;

      String src = Files.readString(iab.toPath(), StandardCharsets.UTF_8);
      // A file containing IIZI_IAB_OPAQUE_BG has already received this patch.
      if (src.contains("IIZI_IAB_OPAQUE_BG")) continue; // already patched

      final String anchor = "self.webView.backgroundColor = [UIColor whiteColor];";

      // The block goes right after the statement that makes the web view white. When that anchor
      // is missing, the file is left unchanged without a warning.
      int idx = src.indexOf(anchor);
      if (idx >= 0) {
        final String insert =
            "\n"
          + "\n"
          + "    // IIZI_IAB_OPAQUE_BG: Make the InAppBrowser container opaque so underlying app panels\n"
          + "    // (status-bar strip, tabbar) cannot bleed through the safe-area gaps and translucent\n"
          + "    // (alpha 0.6) toolbar/address chrome of cordova-plugin-inappbrowser 7.0.0, which pins\n"
          + "    // the WebView to safeAreaLayoutGuide and never sets self.view.backgroundColor. Color\n"
          + "    // comes from the InAppBrowserBackgroundColor preference (#RRGGBB, #AARRGGBB or\n"
          + "    // 0xAARRGGBB), defaulting to opaque black. Parser mirrors the CDVViewController fix.\n"
          + "    NSString *iabBgHex = [_settings cordovaSettingForKey:@\"InAppBrowserBackgroundColor\"];\n"
          + "    UIColor *iabBgColor = nil;\n"
          + "    if (iabBgHex) {\n"
          + "        NSString *iabDigits = iabBgHex;\n"
          + "        if ([iabDigits hasPrefix:@\"#\"]) {\n"
          + "            iabDigits = [iabDigits substringFromIndex:1];\n"
          + "        } else if ([iabDigits hasPrefix:@\"0x\"] || [iabDigits hasPrefix:@\"0X\"]) {\n"
          + "            iabDigits = [iabDigits substringFromIndex:2];\n"
          + "        }\n"
          + "        unsigned int iabRgb = 0;\n"
          + "        if ([[NSScanner scannerWithString:iabDigits] scanHexInt:&iabRgb]) {\n"
          + "            CGFloat r, g, b, a;\n"
          + "            if (iabDigits.length >= 8) {\n"
          + "                a = ((iabRgb >> 24) & 0xFF) / 255.0;\n"
          + "                r = ((iabRgb >> 16) & 0xFF) / 255.0;\n"
          + "                g = ((iabRgb >>  8) & 0xFF) / 255.0;\n"
          + "                b = ( iabRgb        & 0xFF) / 255.0;\n"
          + "            } else {\n"
          + "                a = 1.0;\n"
          + "                r = ((iabRgb >> 16) & 0xFF) / 255.0;\n"
          + "                g = ((iabRgb >>  8) & 0xFF) / 255.0;\n"
          + "                b = ( iabRgb        & 0xFF) / 255.0;\n"
          + "            }\n"
          + "            iabBgColor = [UIColor colorWithRed:r green:g blue:b alpha:a];\n"
          + "        }\n"
          + "    }\n"
          + "    if (!iabBgColor) {\n"
          + "        iabBgColor = [UIColor blackColor];\n"
          + "    }\n"
          + "    self.view.backgroundColor = iabBgColor;\n"
          + "\n"
          + "    // Bottom chrome: toolbarBackground is pinned to self.view.bottomAnchor and covers the\n"
          + "    // whole strip below the WebView down to the screen edge, so paint it with the same\n"
          + "    // opaque container color to make the entire bottom area match (delete to restore the\n"
          + "    // upstream white strip). The address pill stays opaque white so the black URL text\n"
          + "    // remains readable; Close and back/forward keep their blue tint, visible on black.\n"
          + "    self.addressBackgroundView.backgroundColor = [UIColor colorWithWhite:1.0 alpha:1.0];\n"
          + "    self.toolbarBackground.backgroundColor = iabBgColor;";
        // The inserted code sets the container background from the InAppBrowserBackgroundColor
        // preference, parsed like the view-controller colors and black by default. It keeps the
        // address field white and paints the toolbar background in the container color.
        src = src.substring(0, idx + anchor.length()) + insert + src.substring(idx + anchor.length());
        Files.writeString(iab.toPath(), src, StandardCharsets.UTF_8);
        ILog.INFO(getClass(), "[PATCH] " + relIab + " — opaque IAB container background (IIZI_IAB_OPAQUE_BG)");
        applied++;
      }
    }

    // cordova-plugin-inappbrowser CDVWKInAppBrowser.m: SF Symbol chevrons instead of the
    // back/forward title glyphs
    for (String relIabArrows : new String[] {
        "plugins/cordova-plugin-inappbrowser/src/ios/CDVWKInAppBrowser.m",
        "platforms/ios/App/Plugins/cordova-plugin-inappbrowser/CDVWKInAppBrowser.m" }) {
      final File iab = new File(projectDir, relIabArrows);
      if (!iab.isFile()) continue;

      String src = Files.readString(iab.toPath(), StandardCharsets.UTF_8);
      // The arrow patch is a separate pass with its own marker, so it also applies to files that
      // received the background patch earlier.
      if (src.contains("IIZI_IAB_NAV_ARROWS")) continue; // already patched

      int frontIdx = src.indexOf("NSString *frontArrowString");
      int backIdx = src.indexOf("NSString *backArrowString");

      // All four anchors must be present. Otherwise a warning is logged and the file is left
      // unchanged.
      if (frontIdx >= 0 && backIdx >= 0
          && src.contains("initWithTitle:frontArrowString")
          && src.contains("initWithTitle:backArrowString")) {
        // 1) replace the front arrow variable line with the IIZI note
        final String comment =
            "// IIZI_IAB_NAV_ARROWS: image-based SF Symbol chevrons instead of the upstream\n"
          + "    // U+25C4/U+25BA title glyphs, which render small and off-center in the iOS 26\n"
          + "    // circular backplate. Matches the system Close item; auto-mirrors in RTL.";
        // Step 1 replaces the frontArrowString declaration, up to but not including its line
        // break, with the comment text. That text carries the IIZI_IAB_NAV_ARROWS marker used by
        // the skip check.
        int frontLineEnd = src.indexOf('\n', frontIdx);
        src = src.substring(0, frontIdx) + comment + src.substring(frontLineEnd);

        // 2) cut out the NSString *backArrowString line (incl. line break)
        int backLineStart = src.indexOf("    NSString *backArrowString");
        // The back-arrow line is looked up again in the changed text, because step 1 shifted all
        // offsets, and the search includes its four-blank indentation. The line is cut out
        // together with its line break.
        int backLineEnd = src.indexOf('\n', backLineStart);
        src = src.substring(0, backLineStart) + src.substring(backLineEnd + 1);

        // 3) title -> SF Symbol image
        src = src.replace(
            "initWithTitle:frontArrowString",
            "initWithImage:[UIImage systemImageNamed:@\"chevron.forward\"]");
        // Both initWithTitle calls now use system symbol images instead of the removed string
        // variables.
        src = src.replace(
            "initWithTitle:backArrowString",
            "initWithImage:[UIImage systemImageNamed:@\"chevron.backward\"]");

        Files.writeString(iab.toPath(), src, StandardCharsets.UTF_8);
        ILog.INFO(getClass(), "[PATCH] " + relIabArrows + " — SF Symbol navigation arrows (IIZI_IAB_NAV_ARROWS)");
        applied++;
      } else {
        ILog.WARNING(getClass(),
            "[PATCH] " + relIabArrows + " — IIZI_IAB_NAV_ARROWS anchor not found, patch NOT applied (verify after inappbrowser upgrade)");
      }
    }

    // project.pbxproj: Mac and Apple Vision destinations use 'Designed for iPad'
    // (Mac Catalyst off, native visionOS platforms and device families removed)
    final File pbxproj2 = new File(iOsProjectDir, "App.xcodeproj/project.pbxproj");
    if (pbxproj2.isFile()) {
      // project.pbxproj is read again because the Swift-line removal above may already have
      // rewritten it. pbOrig lets an unchanged file stay untouched.
      String pb = Files.readString(pbxproj2.toPath(), StandardCharsets.UTF_8);
      String pbOrig = pb;

      // Each replace acts only on the exact setting text, so values already different are
      // unaffected. Mac Catalyst is switched off, and the Designed-for-iPad modes on Mac and XR
      // are switched on.
      pb = pb.replace("SUPPORTS_MACCATALYST = YES;", "SUPPORTS_MACCATALYST = NO;");

      pb = pb.replace("SUPPORTS_MAC_DESIGNED_FOR_IPHONE_IPAD = NO;", "SUPPORTS_MAC_DESIGNED_FOR_IPHONE_IPAD = YES;");
      pb = pb.replace("SUPPORTS_XR_DESIGNED_FOR_IPHONE_IPAD = NO;",  "SUPPORTS_XR_DESIGNED_FOR_IPHONE_IPAD = YES;");
      pb = pb.replace(
          "SUPPORTED_PLATFORMS = \"iphoneos iphonesimulator xros xrsimulator\";",
          "SUPPORTED_PLATFORMS = \"iphoneos iphonesimulator\";");
      // The xros platforms are dropped from SUPPORTED_PLATFORMS, and the device family list
      // 1,2,6,7 is reduced to 1,2.
      pb = pb.replace("TARGETED_DEVICE_FAMILY = \"1,2,6,7\";", "TARGETED_DEVICE_FAMILY = \"1,2\";");

      if (!pb.equals(pbOrig)) {
        Files.writeString(pbxproj2.toPath(), pb, StandardCharsets.UTF_8);
        ILog.INFO(getClass(), "[PATCH] project.pbxproj — Mac + Apple Vision destinations default to Designed for iPad (Catalyst off, native visionOS removed)");
        applied++;
      }
    }

    // CDVSceneDelegate.m: minimal window-control style on iPadOS 26+,
    // inserted before the last @end
    final File sceneDelegate = new File(iOsProjectDir, "packages/cordova-ios/CordovaLib/Classes/Public/CDVSceneDelegate.m");
    if (sceneDelegate.isFile()) {
      String sd = Files.readString(sceneDelegate.toPath(), StandardCharsets.UTF_8);
      // A file containing IIZI_WINDOW_CONTROLS_MINIMAL is skipped. The method is added before the
      // last @end, so it lands inside the block that this @end closes; a file without @end only
      // gets a warning.
      if (!sd.contains("IIZI_WINDOW_CONTROLS_MINIMAL")) {
        final String anchor = "@end";
        int idx = sd.lastIndexOf(anchor);
        if (idx < 0) {
          ILog.WARNING(getClass(), "[PATCH] CDVSceneDelegate.m — IIZI_WINDOW_CONTROLS_MINIMAL anchor not found, patch NOT applied");
        } else {
          final String insert =
              "// IIZI_WINDOW_CONTROLS_MINIMAL: iPadOS 26+ windowed mode. The default (automatic ->\n"
            + "// unified) style places the window controls as part of the scene content with a\n"
            + "// near-zero top safe-area inset, so the WebView -- pinned to safeAreaLayoutGuide.top\n"
            + "// by IIZI_STATUSBAR_FIX -- rides up to the window top: the HTML title bar is cut off\n"
            + "// and the controls overlap and eat touches on its leading icons. The automatic UIKit\n"
            + "// accommodation only works for native bars, and the control region is not exposed to\n"
            + "// WKWebView CSS. minimalStyle makes the system reserve a strip above the content\n"
            + "// (increased top safe area), pushing the WebView back down: title bar fully visible\n"
            + "// and tappable. Fullscreen is unaffected (controls live in the swipe-down menu bar).\n"
            + "- (UISceneWindowingControlStyle *)preferredWindowingControlStyleForScene:(UIWindowScene *)windowScene API_AVAILABLE(ios(26.0))\n"
            + "{\n"
            + "    return UISceneWindowingControlStyle.minimalStyle;\n"
            + "}\n\n";
          // The added method is marked API_AVAILABLE(ios(26.0)) and returns minimalStyle as the
          // preferred window-control style for the scene.
          sd = sd.substring(0, idx) + insert + sd.substring(idx);
          Files.writeString(sceneDelegate.toPath(), sd, StandardCharsets.UTF_8);
          ILog.INFO(getClass(), "[PATCH] CDVSceneDelegate.m — minimal window-control style (IIZI_WINDOW_CONTROLS_MINIMAL)");
          applied++;
        }
      }
    }

    // CDVViewController.m: dispatch a resize event after a size transition completes,
    // inserted after the line posting CDVViewWillTransitionToSizeNotification
    final File viewController2 = new File(iOsProjectDir, "packages/cordova-ios/CordovaLib/Classes/Public/CDVViewController.m");
    // The same CDVViewController.m as the status bar patch, read again so that the earlier
    // insertion is kept.
    if (viewController2.isFile()) {
      String vc2 = Files.readString(viewController2.toPath(), StandardCharsets.UTF_8);
      // The marker is the inserted if line itself, because IIZI_NUDGE_FULLSCREEN alone also
      // appears in the live-resize insertion.
      if (!vc2.contains("if (IIZI_NUDGE_FULLSCREEN)")) {
        final String anchor2 = "CDVViewWillTransitionToSizeNotification object:";
        int idx2 = vc2.indexOf(anchor2);
        if (idx2 < 0) {
          ILog.WARNING(getClass(),
              "[PATCH] CDVViewController.m — IIZI_FULLSCREEN_RESIZE_NUDGE anchor not found, patch NOT applied (verify after cordova-ios upgrade)");
        } else {
          // The insertion goes after the line break that ends the anchor's line.
          int lineEnd = vc2.indexOf('\n', idx2);
          // The inserted code reads the IIZI_NUDGE_FULLSCREEN constant, which the live-resize
          // insertion below defines. When the size transition completes, it dispatches a
          // JavaScript resize event on the next main-queue turn, holding self weakly.
          final String insert2 =
              "\n"
            + "    // IIZI_FULLSCREEN_RESIZE_NUDGE: iPadOS 26+ windowed mode. When a floating window is\n"
            + "    // zoomed to full screen, the WKWebView receives its final frame at the end of the zoom\n"
            + "    // animation and the page can be left laid out for the old (smaller) height -- a white\n"
            + "    // strip (the WebView background) shows below the HTML content until something forces a\n"
            + "    // re-layout, e.g. rotating the device. Gradual window resizing is unaffected. After the\n"
            + "    // transition completes, re-dispatch a window resize event on the next runloop tick so\n"
            + "    // the client layout engine recomputes with the settled viewport size. Also fires after\n"
            + "    // ordinary rotations, which is harmless -- a resize re-dispatch is idempotent.\n"
            + "    // v7: switchable via IIZI_NUDGE_FULLSCREEN (defined by the IIZI_LIVE_RESIZE_NUDGE\n"
            + "    // insertion above; both patches are always applied together to this file).\n"
            + "    if (IIZI_NUDGE_FULLSCREEN) {\n"
            + "        __weak __typeof(self) weakSelf = self;\n"
            + "        [coordinator animateAlongsideTransition:nil completion:^(id<UIViewControllerTransitionCoordinatorContext> context) {\n"
            + "            dispatch_async(dispatch_get_main_queue(), ^{\n"
            + "                [weakSelf.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\"));\" completionHandler:nil];\n"
            + "            });\n"
            + "        }];\n"
            + "    }\n";
          vc2 = vc2.substring(0, lineEnd + 1) + insert2 + vc2.substring(lineEnd + 1);
          Files.writeString(viewController2.toPath(), vc2, StandardCharsets.UTF_8);
          ILog.INFO(getClass(), "[PATCH] CDVViewController.m — fullscreen zoom resize nudge (IIZI_FULLSCREEN_RESIZE_NUDGE)");
          applied++;
        }
      }
    }

    // CDVViewController.m: settle-check and throttled resize events during live window
    // resizing; the helper functions and switches are inserted before viewDidLayoutSubviews,
    // the call after the line posting CDVViewDidLayoutSubviewsNotification
    if (viewController2.isFile()) {
      // Read again after the fullscreen insertion. The marker is the constant definition, which
      // exists only once this patch is applied.
      String vc2 = Files.readString(viewController2.toPath(), StandardCharsets.UTF_8);
      if (!vc2.contains("static const BOOL IIZI_NUDGE_FULLSCREEN")) {
        final String anchor3d = "-(void)viewDidLayoutSubviews";
        final String anchor3  = "CDVViewDidLayoutSubviewsNotification object:";
        int idx3d = vc2.indexOf(anchor3d);
        int idx3  = vc2.indexOf(anchor3);
        // Both anchors are required: the helper code goes before viewDidLayoutSubviews, and the
        // call goes after the layout notification line.
        if (idx3d < 0 || idx3 < 0) {
          ILog.WARNING(getClass(),
              "[PATCH] CDVViewController.m — IIZI_LIVE_RESIZE_NUDGE anchor not found, patch NOT applied (verify after cordova-ios upgrade)");
        } else {
          // The check waits 50 ms, repeating until the view size is the same at two consecutive
          // checks, then reads the page's viewport, document and body sizes. A JS size more than 2
          // points off the web view triggers a 1-point height jiggle, at most twice per size. A
          // body smaller than the viewport triggers a resize plus relayout call; otherwise one
          // resize event is fired.
          final String insert3d =
              "// IIZI_LIVE_RESIZE_NUDGE (v8): live/erratic window resizing on iPadOS 26+ windowed mode\n"
            + "// and macOS (Designed for iPad) can leave the page laid out for a stale size -- a white\n"
            + "// band below the content that can even survive further resizing. Reproduced on iPadOS 27\n"
            + "// beta 3 with ALL nudges inert: a stock platform/WebKit defect, independent of this code\n"
            + "// and of the iizi client JS (the v4 diagnostics showed window=view=webview=js all agreeing\n"
            + "// while the band was visible, so native geometry and the page viewport are correct and\n"
            + "// the missed re-layout is page-side, in the aging Dojo layout code of the bootstrap\n"
            + "// pages). viewDidLayoutSubviews arms ONE pending 50 ms settle-check per size change and\n"
            + "// fires an interim JS resize event at most every 100 ms during a long drag. On settle the\n"
            + "// DOM metrics are read back (documentElement client size, body scroll size,\n"
            + "// visualViewport) and logged next to the native sizes as [IIZI-NUDGE]; a body smaller\n"
            + "// than the viewport beyond 2 pt logs DOM-STALE, dispatches a JS resize event and calls\n"
            + "// the optional page hook window.iiziNudgeRelayout() when the page defines it. Both fixes\n"
            + "// are compile-time switchable (IIZI_NUDGE_* consts below), default YES on ALL platforms;\n"
            + "// the IIZI_NUDGE_FULLSCREEN switch also controls IIZI_FULLSCREEN_RESIZE_NUDGE (patch 15).\n"
            + "// v8: iPadOS 27 beta 3 can fail to propagate new geometry to the web process ENTIRELY\n"
            + "// (innerWidth/innerHeight AND visualViewport stay stale vs the native webview bounds),\n"
            + "// so page-side re-layout lays out to the old size and the DOM-STALE dispatch cannot\n"
            + "// help. The settle-check therefore also detects GEOM-STALE (JS viewport vs webview\n"
            + "// bounds beyond 2 pt) and repairs with the empirically proven fix: a one-point webview\n"
            + "// frame height jiggle, restored on the next runloop turn, then a resize +\n"
            + "// window.iiziNudgeRelayout() re-dispatch; one attempt per settled webview size.\n"
            + "// Statics are fine here: iiziRun runs a single Cordova scene. Mirrored in\n"
            + "// CommonBuilder.applyPostPreparePatches().\n"
            + "static BOOL iiziResizeNudgePending = NO;\n"
            + "static CGSize iiziResizeNudgeSeenSize = {0.0, 0.0};\n"
            + "static CGSize iiziResizeNudgeDoneSize = {0.0, 0.0};\n"
            + "static CFAbsoluteTime iiziResizeNudgeLastFire = 0.0;\n"
            + "static CGSize iiziResizeNudgeJiggledSize = {0.0, 0.0};\n"
            + "static int iiziResizeNudgeJiggleTries = 0;\n"
            + "\n"
            + "// IIZI v7 compile-time switches -- edit and rebuild to toggle each fix independently:\n"
            + "//   IIZI_NUDGE_FULLSCREEN  (a) IIZI_FULLSCREEN_RESIZE_NUDGE: resize event after a\n"
            + "//       transition coordinator completes (fullscreen zoom, rotation) -- patch 15 below.\n"
            + "//   IIZI_NUDGE_LIVE_RESIZE (b) IIZI_LIVE_RESIZE_NUDGE: settle-check with DOM diagnostics\n"
            + "//       plus throttled interim resize events during live window resizing -- this patch.\n"
            + "// The resolved switch states are NSLogged once at the first layout pass (IIZI_PATCH_VERBOSE only).\n"
            + "static const BOOL IIZI_NUDGE_FULLSCREEN = YES;\n"
            + "static const BOOL IIZI_NUDGE_LIVE_RESIZE = YES;\n"
            + "\n"
            + "// IIZI_PATCH_VERBOSE: verbose runtime NSLog output of the IIZI patches (switch\n"
            + "// states, per-settle diagnostics, GEOM-STALE/DOM-STALE repair logs, Firebase\n"
            + "// configure). NO = quiet. The GEOM-STALE-UNREPAIRED failure log is ALWAYS emitted\n"
            + "// so failures are never silent. Also defined in AppDelegate+FirebasexCore.m (patch 17).\n"
            + "static const BOOL IIZI_PATCH_VERBOSE = NO;\n"
            + "\n"
            + "static BOOL iiziResizeNudgeLogged = NO;\n"
            + "\n"
            + "static void iiziResizeNudgeLogOnce(void)\n"
            + "{\n"
            + "    if (!iiziResizeNudgeLogged) {\n"
            + "        iiziResizeNudgeLogged = YES;\n"
            + "        if (!IIZI_PATCH_VERBOSE)\n"
            + "            return;\n"
            + "        BOOL onMac = NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac;\n"
            + "        NSLog(@\"[IIZI-NUDGE] switches: fullscreen(a)=%@ liveResize(b)=%@ host=%@\",\n"
            + "              IIZI_NUDGE_FULLSCREEN ? @\"ON\" : @\"OFF\",\n"
            + "              IIZI_NUDGE_LIVE_RESIZE ? @\"ON\" : @\"OFF\",\n"
            + "              onMac ? @\"macOS (Designed for iPad)\" : @\"iOS/iPadOS/visionOS\");\n"
            + "    }\n"
            + "}\n"
            + "\n"
            + "- (void)iiziResizeNudgeFire\n"
            + "{\n"
            + "    iiziResizeNudgeLastFire = CFAbsoluteTimeGetCurrent();\n"
            + "    [self.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\"));\" completionHandler:nil];\n"
            + "}\n"
            + "\n"
            + "- (void)iiziResizeNudgeSettle\n"
            + "{\n"
            + "    __weak __typeof(self) weakSelf = self;\n"
            + "    [self.webViewEngine evaluateJavaScript:@\"window.innerWidth + \\\" \\\" + window.innerHeight + \\\" \\\" + document.documentElement.clientWidth + \\\" \\\" + document.documentElement.clientHeight + \\\" \\\" + document.body.scrollWidth + \\\" \\\" + document.body.scrollHeight + \\\" \\\" + (window.visualViewport ? window.visualViewport.width + \\\" \\\" + window.visualViewport.height : \\\"-1 -1\\\")\"\n"
            + "                          completionHandler:^(id result, NSError *error) {\n"
            + "        __typeof(self) strongSelf = weakSelf;\n"
            + "        if (strongSelf == nil) {\n"
            + "            return;\n"
            + "        }\n"
            + "        CGSize windowSize = strongSelf.view.window.bounds.size;\n"
            + "        CGSize viewSize = strongSelf.view.bounds.size;\n"
            + "        CGSize webSize = strongSelf.webView.bounds.size;\n"
            + "        double m[8] = {-1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0};\n"
            + "        if ([result isKindOfClass:[NSString class]]) {\n"
            + "            NSArray *parts = [result componentsSeparatedByString:@\" \"];\n"
            + "            for (NSUInteger i = 0; i < parts.count && i < 8; i++) {\n"
            + "                m[i] = [parts[i] doubleValue];\n"
            + "            }\n"
            + "        }\n"
            + "        if (IIZI_PATCH_VERBOSE) {\n"
            + "            NSLog(@\"[IIZI-NUDGE] settle window=%.0fx%.0f view=%.0fx%.0f webview=%.0fx%.0f js=%.0fx%.0f doc=%.0fx%.0f body=%.0fx%.0f vv=%.0fx%.0f\",\n"
            + "                  windowSize.width, windowSize.height, viewSize.width, viewSize.height,\n"
            + "                  webSize.width, webSize.height, m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7]);\n"
            + "        }\n"
            + "        // v9 GEOM-STALE: WebKit never delivered the new geometry to the web process\n"
            + "        // (stock iPadOS 27 b3 defect) -- the page does not know the real size, so a\n"
            + "        // page-side re-layout cannot help. Repair: one-point frame height jiggle with a\n"
            + "        // 100 ms dwell (v8 restored on the next runloop turn -- too fast, WebKit coalesced\n"
            + "        // it away and the band survived), then restore + resize/hook re-dispatch, then a\n"
            + "        // verification settle 250 ms later. Two attempts per settled webview size, then\n"
            + "        // GEOM-STALE-UNREPAIRED is logged so failures are never silent.\n"
            + "        if (m[1] >= 0.0 && (fabs(m[0] - webSize.width) > 2.0 || fabs(m[1] - webSize.height) > 2.0)) {\n"
            + "            if (!CGSizeEqualToSize(webSize, iiziResizeNudgeJiggledSize)) {\n"
            + "                iiziResizeNudgeJiggledSize = webSize;\n"
            + "                iiziResizeNudgeJiggleTries = 0;\n"
            + "            }\n"
            + "            if (iiziResizeNudgeJiggleTries >= 2) {\n"
            + "                NSLog(@\"[IIZI-NUDGE] GEOM-STALE-UNREPAIRED: js=%.0fx%.0f vs webview=%.0fx%.0f after %d jiggles\", m[0], m[1], webSize.width, webSize.height, iiziResizeNudgeJiggleTries);\n"
            + "                return;\n"
            + "            }\n"
            + "            iiziResizeNudgeJiggleTries++;\n"
            + "            if (IIZI_PATCH_VERBOSE)\n"
            + "                NSLog(@\"[IIZI-NUDGE] GEOM-STALE: js=%.0fx%.0f vs webview=%.0fx%.0f -- 1 pt frame jiggle (attempt %d)\", m[0], m[1], webSize.width, webSize.height, iiziResizeNudgeJiggleTries);\n"
            + "            UIView *iiziWv = strongSelf.webView;\n"
            + "            CGRect iiziF = iiziWv.frame;\n"
            + "            iiziF.size.height -= 1.0;\n"
            + "            iiziWv.frame = iiziF;\n"
            + "            dispatch_after(dispatch_time(DISPATCH_TIME_NOW, (int64_t)(0.1 * NSEC_PER_SEC)), dispatch_get_main_queue(), ^{\n"
            + "                CGRect iiziF2 = iiziWv.frame;\n"
            + "                iiziF2.size.height += 1.0;\n"
            + "                iiziWv.frame = iiziF2;\n"
            + "                [strongSelf.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\")); if (typeof window.iiziNudgeRelayout === \\\"function\\\") window.iiziNudgeRelayout();\" completionHandler:nil];\n"
            + "                dispatch_after(dispatch_time(DISPATCH_TIME_NOW, (int64_t)(0.25 * NSEC_PER_SEC)), dispatch_get_main_queue(), ^{\n"
            + "                    [strongSelf iiziResizeNudgeSettle];\n"
            + "                });\n"
            + "            });\n"
            + "            return;\n"
            + "        }\n"
            + "        if (m[5] >= 0.0 && (m[0] - m[4] > 2.0 || m[1] - m[5] > 2.0)) {\n"
            + "            if (IIZI_PATCH_VERBOSE)\n"
            + "                NSLog(@\"[IIZI-NUDGE] DOM-STALE: body=%.0fx%.0f smaller than viewport=%.0fx%.0f\", m[4], m[5], m[0], m[1]);\n"
            + "            [strongSelf.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\")); if (typeof window.iiziNudgeRelayout === \\\"function\\\") window.iiziNudgeRelayout();\" completionHandler:nil];\n"
            + "            return;\n"
            + "        }\n"
            + "        [strongSelf iiziResizeNudgeFire];\n"
            + "    }];\n"
            + "}\n"
            + "\n"
            + "- (void)iiziResizeNudgeCheck\n"
            + "{\n"
            + "    __weak __typeof(self) weakSelf = self;\n"
            + "    dispatch_after(dispatch_time(DISPATCH_TIME_NOW, (int64_t)(0.05 * NSEC_PER_SEC)), dispatch_get_main_queue(), ^{\n"
            + "        __typeof(self) strongSelf = weakSelf;\n"
            + "        if (strongSelf == nil) {\n"
            + "            iiziResizeNudgePending = NO;\n"
            + "            return;\n"
            + "        }\n"
            + "        CGSize now = strongSelf.view.bounds.size;\n"
            + "        if (CGSizeEqualToSize(now, iiziResizeNudgeSeenSize)) {\n"
            + "            iiziResizeNudgePending = NO;\n"
            + "            iiziResizeNudgeDoneSize = now;\n"
            + "            [strongSelf iiziResizeNudgeSettle];\n"
            + "        } else {\n"
            + "            iiziResizeNudgeSeenSize = now;\n"
            + "            [strongSelf iiziResizeNudgeCheck];\n"
            + "        }\n"
            + "    });\n"
            + "}\n"
            + "\n";
          // Inserting here shifts every later offset by the length of insert3d.
          vc2 = vc2.substring(0, idx3d) + insert3d + vc2.substring(idx3d);
          int idx3p = vc2.indexOf(anchor3);                 // look up the anchor again: the insertion above moved it
          // indexOf plus one gives the position just after the anchor line's line break.
          int lineEnd3 = vc2.indexOf('\n', idx3p) + 1;
          // The call arms one settle-check when no check is pending and the view size differs from
          // the last settled size. While a check is pending, it fires a resize at most every 0.1
          // s. Example: layout passes at 40 and 120 ms after arming fire only at 120 ms.
          final String insert3 =
              "\n"
            + "    // IIZI_LIVE_RESIZE_NUDGE: switchable via IIZI_NUDGE_LIVE_RESIZE (see above) -- arm the\n"
            + "    // single pending settle-check when the bounds differ from the last settled size, and\n"
            + "    // fire a throttled interim resize event (at most every 100 ms) during a long drag.\n"
            + "    iiziResizeNudgeLogOnce();\n"
            + "    if (IIZI_NUDGE_LIVE_RESIZE) {\n"
            + "        if (!iiziResizeNudgePending && !CGSizeEqualToSize(self.view.bounds.size, iiziResizeNudgeDoneSize)) {\n"
            + "            iiziResizeNudgePending = YES;\n"
            + "            iiziResizeNudgeSeenSize = self.view.bounds.size;\n"
            + "            iiziResizeNudgeLastFire = CFAbsoluteTimeGetCurrent();\n"
            + "            [self iiziResizeNudgeCheck];\n"
            + "        } else if (iiziResizeNudgePending && CFAbsoluteTimeGetCurrent() - iiziResizeNudgeLastFire >= 0.1) {\n"
            + "            [self iiziResizeNudgeFire];\n"
            + "        }\n"
            + "    }\n";
          vc2 = vc2.substring(0, lineEnd3) + insert3 + vc2.substring(lineEnd3);
          Files.writeString(viewController2.toPath(), vc2, StandardCharsets.UTF_8);
          ILog.INFO(getClass(), "[PATCH] CDVViewController.m — live-resize settle nudge (IIZI_LIVE_RESIZE_NUDGE)");
          applied++;
        }
      }
    }

    // cordova-plugin-firebasex-core AppDelegate+FirebasexCore.m: configure FIRApp directly
    // at didFinishLaunching, inserted before the line calling initFirebase
    final File appDelegate = new File(projectDir, "platforms/ios/packages/cordova-plugin-firebasex-core/src/ios/AppDelegate+FirebasexCore.m");
    // The firebasex core source lies in the iOS platform's packages directory. A file that already
    // contains IIZI_FIREBASE_CONFIGURE_FIX only gets an INFO note.
    if (appDelegate.isFile()) {
      String ad = Files.readString(appDelegate.toPath(), StandardCharsets.UTF_8);
      if (!ad.contains("IIZI_FIREBASE_CONFIGURE_FIX")) {
        final String anchorAd = "[FirebasexCorePlugin.sharedInstance initFirebase];";
        int idxAd = ad.indexOf(anchorAd);
        if (idxAd < 0) {
          ILog.INFO(getClass(), "[PATCH] WARNING: AppDelegate+FirebasexCore.m -- initFirebase anchor not found, IIZI_FIREBASE_CONFIGURE_FIX NOT applied (verify Firebase configures after plugin upgrade).");
        } else {
          // lastIndexOf finds the line break before the anchor, so the block goes in front of the
          // whole anchor line. If the anchor is on the first line, -1 plus one gives 0.
          int lineStartAd = ad.lastIndexOf('\n', idxAd) + 1; // start of the anchor line
          // The block configures FIRApp only when no default app exists. It uses
          // GoogleService-Info.plist from the main bundle when present, and the plain configure
          // call otherwise.
          final String insertAd =
              "        // IIZI_FIREBASE_CONFIGURE_FIX: FirebasexCorePlugin.sharedInstance is nil here\n"
            + "        // (pluginInitialize runs at webview creation, ~150 ms after this method), so\n"
            + "        // the call below is a silent nil no-op and FIRApp is never configured. Configure\n"
            + "        // inline instead (no instance state needed). Harmless if upstream fixes this:\n"
            + "        // both paths check [FIRApp defaultApp] first.\n"
            + "        if (![FIRApp defaultApp]) {\n"
            + "            NSString *iiziGSPlist = [[NSBundle mainBundle] pathForResource:@\"GoogleService-Info\" ofType:@\"plist\"];\n"
            + "            if (iiziGSPlist != nil) {\n"
            + "                [FIRApp configureWithOptions:[[FIROptions alloc] initWithContentsOfFile:iiziGSPlist]];\n"
            + "            } else {\n"
            + "                [FIRApp configure];\n"
            + "            }\n"
            + "            if (IIZI_PATCH_VERBOSE)\n"
            + "                NSLog(@\"[IIZI-FIREBASE] FIRApp configured at didFinishLaunching\");\n"
            + "        }\n";
          final String importAnchorAd = "@import UserNotifications;";
          // The FirebaseCore import and a file-local IIZI_PATCH_VERBOSE constant, both used by the
          // block, are added after the UserNotifications import. Without that import line, the
          // replace changes nothing while the block is still inserted.
          ad = (ad.substring(0, lineStartAd) + insertAd + ad.substring(lineStartAd))
              .replace(importAnchorAd, importAnchorAd
                + "\n@import FirebaseCore; // IIZI_FIREBASE_CONFIGURE_FIX: FIRApp/FIROptions below.\n"
                + "// IIZI_PATCH_VERBOSE: NO = quiet runtime logging of the IIZI patches (mirrors the\n"
                + "// CDVViewController.m const, patch 16).\n"
                + "static const BOOL IIZI_PATCH_VERBOSE = NO;");
          Files.writeString(appDelegate.toPath(), ad, StandardCharsets.UTF_8);
          ILog.INFO(getClass(), "[PATCH] AppDelegate+FirebasexCore.m — configure FIRApp at didFinishLaunching (IIZI_FIREBASE_CONFIGURE_FIX)");
          applied++;
        }
      } else {
        ILog.INFO(getClass(), "[PATCH] AppDelegate+FirebasexCore.m — IIZI_FIREBASE_CONFIGURE_FIX already applied, skipping.");
      }
    }

    // A count of zero means that every patch was already present or that each target file or
    // anchor was missing.
    if (applied == 0) {
      ILog.INFO(getClass(), "(no post-prepare patches needed)");
    } else {
      ILog.INFO(getClass(), "[PATCH] Applied " + applied + " post-prepare patch(es).");
    }
  }
}
