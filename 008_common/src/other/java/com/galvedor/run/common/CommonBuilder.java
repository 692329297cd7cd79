/*
 * Turns RuntimeBuilderSettings into a Cordova app on disk and runs its Android build and, on
 * macOS, its iOS build, copying each produced package into a built directory under the output
 * directory. createApp drives the whole sequence: it clears the previous app and built trees,
 * creates the Cordova project, fills www from archives and assets, rewrites index.html with the
 * configured colors, then adds each platform and runs its debug and release builds as external
 * jobs. Every job comes from newJob, which carves its share of progress from buildMonitor, so
 * createApp must set that monitor before any job runs. All jobs share the processEnv map, whose
 * PLATFORM and UGLIFY entries change between steps. performCordovaBuild is a console entry point
 * that wraps createApp with a printing adapter and a progress budget, while dispose and
 * cleanupProcesses stop running work and helper processes.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.IcoUtilities;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GGradient;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.text.HTMLUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common code for building a Cordova app (end-user or IIZI)
 */
public class CommonBuilder
{
  public static boolean DEBUG              = false;
  /**
   * When true, createApp and cleanPlatformDirs log each preparation step at INFO level; it is
   * separate from the verbose argument that is handed to the jobs.
   */
  public static boolean VERBOSE            = false;

  /**
   * Installed one at a time, in this order, by installNpmModules; each module counts as one
   * progress unit, so the array length sets the size of that task.
   */
  private final static String           npmModules[]           = { "readline-sync", "html-minifier", "clean-css", "svgo", "uglify-js" };
  /**
   * Fixed default texts keyed by variable name, built once in the static block below; the
   * unmodifiable wrapper makes put and remove throw, so callers cannot alter the shared defaults.
   */
  public static final Map<String,String> textVariablesMap;

  static {
    Map<String,String> map = new HashMap();
    map.put("CAMERA_USAGE"             , "App would like to access the camera.");
    map.put("GEOLOCATION_IN_USE_USAGE" , "App would like to access your location when the screen is on and the app is displayed.");
    map.put("GEOLOCATION_ALWAYS_USAGE" , "App would like to access your location, even when the screen is off.");
    map.put("CONTACTS_USAGE"           , "App would like to access your contacts.");
    map.put("MICROPHONE_USAGE"         , "App would like to access the microphone.");
    map.put("PHOTOLIBRARY_USAGE"       , "App would like to access the photo library.");
    textVariablesMap = Collections.unmodifiableMap(map);
  }

  /**
   * Relative paths that createApp resolves both under the settings assets subdirectory (source)
   * and under the app directory (target); internalAssets replaces this list when
   * settings.isInternalBuild() is true.
   */
  private final static String defaultAssets[]  = { "icons", "google-services.json", "GoogleService-Info.plist" };
  private final static String internalAssets[] = { "icons", "www" + File.separatorChar + "images", "google-services.json",
                                                   "GoogleService-Info.plist", "Normelin.keystore", "build.json" };

  /**
   * Same name as the subdirectory of the output directory that createApp clears and rebuilds for
   * the Cordova project.
   */
  public static final String APP_DIR_NAME = "app";

  final RuntimeBuilderSettings settings;
  final IPrintAdapter          printAdapter;
  private final ICommonJobCreator      jobCreator;
  private final IPropProgressMonitor   progressMonitor;
  /**
   * Set by createApp on entry; newJob draws every job's sub-monitor from it, so it has to be
   * assigned before any job is created.
   */
  private IPropProgressMonitor         buildMonitor;
  /**
   * The most recently created job, kept so dispose can destroy its external process while a build
   * is running.
   */
  private ICommonJobs                  currentJobs;
  private final BuildEnvironment       environment;
  /**
   * Environment variables handed to every external command and to the Linux terminal window; the
   * first constructor fills it from the build environment, and createApp adds PLATFORM and UGLIFY,
   * which it rewrites before each platform and build type.
   */
  private final HashMap<String,String> processEnv = new HashMap<>();
  /**
   * Root under which createApp uses the "app" and "built" subdirectories and getUploadsDirectory
   * uses "uploads".
   */
  private final File               outputDirectory;
  /**
   * A negative value marks a local build; getRemoteBuildCleanupDir hands out the output directory
   * only when this is zero or more.
   */
  private final int                remoteBuildId;

  /**
   * Created lazily by getUploadsDirectory and then reused.
   */
  private File uploadsDirectory;

  /**
   * Console entry point: builds a progress budget from the selected platforms, runs createApp with
   * a fresh CodeModifier and opens a terminal in buildOutputFolder when the build succeeds.
   * Nothing is rethrown; any Throwable is printed and the overall monitor is closed in the finally
   * block.
   */
  public static void performCordovaBuild( RuntimeBuilderSettings settings ,
                                          File                   buildOutputFolder ,
                                          List<File>             buildOutput ,
                                          boolean                isInternal )

  {
    // Adapter that sends all build output straight to System.out.
    IPrintAdapter          printAdapter   = new IPrintAdapter() {
      public void println( String text ) { System.out.println( text ); }
      public void print( String text ) { System.out.print( text ); }
      public void println() { System.out.println(); }
    };

    // Each platform gets 200 progress units and only enabled platforms are summed, with iOS
    // counted only on macOS. Example: Android and iOS on macOS give 400, so beginTask below gets
    // 400 + 400 = 800; Android alone gives 200 and a task of 600.
    int            android_build_time     = 200;
    int            ios_build_time         = 200;
    int            total_build_time       = 0;

    if ( settings != null ) {
      if ( settings.build_android )
        total_build_time += android_build_time;
      if ( BuildEnvironment.isMac && settings.build_ios )
        total_build_time += ios_build_time;
    }

    // Each newJob call in the builder goes through this creator, so every external command runs in
    // a new CommonJobs instance.
    ICommonJobCreator jobCreator = new ICommonJobCreator()
    { @Override public ICommonJobs createNewJob( IPropProgressMonitor progressMonitor ,
                                                 IPrintAdapter        printAdapter ,
                                                 boolean              verbose )
      { return new CommonJobs( progressMonitor ,
                               printAdapter ,
                               verbose ); }};

    // Overall monitor; createApp reports only into the sub-monitor of total_build_time units taken
    // from it below.
    PropProgressMonitor progressMonitor = new PropProgressMonitor();
    progressMonitor.beginTask( "Build customized iiziRun" , total_build_time + 400 );

    try {
      // The builder is given its own progress monitor, which is the one dispose cancels; the build
      // itself reports through the sub-monitor passed to createApp.
      CommonBuilder builder = new CommonBuilder( settings ,
                                                 new PropProgressMonitor() ,
                                                 jobCreator ,
                                                 printAdapter ,
                                                 isInternal );
      CodeModifier  modifier = new CodeModifier();

      // android_build_time is the per-platform budget that createApp splits among its steps, and
      // isInternal is passed on as the verbose flag for the jobs.
      BuildReply    result   = builder.createApp( progressMonitor.newSubMonitor( total_build_time ) ,
                                                 android_build_time ,
                                                 modifier ,
                                                 buildOutput ,
                                                 isInternal );

      if ( isInternal )
        System.out.println( "\n--> Build Return Code = " + result );

      // The terminal is opened only for an OK reply, so cancelled or failed builds just return
      // after the finally block.
      if ( result.isOK() )
        builder.openTerminalWindow( buildOutputFolder );
    }
    catch( Throwable t ) { t.printStackTrace(); }
    finally {
      progressMonitor.done();
    }
  }

  /**
   * Opens an interactive shell in the given directory, using a different mechanism per operating
   * system. On Windows and macOS any failure propagates to the caller as an exception, while the
   * Linux branch catches and logs it.
   */
  public void openTerminalWindow( File directory ) throws IOException , InterruptedException
  { ProcessBuilder builder;
    // Windows: a temporary batch file starts a new cmd.exe window and exits; the one-second sleep
    // gives cmd.exe time to read the file before it is deleted, since start() returns immediately.
    if ( BuildEnvironment.isWindows ) { File cmdBat = File.createTempFile( "start" , ".bat" );
      try ( PrintWriter bw = new PrintWriter( cmdBat ) ) { bw.println( "@echo off" );
        bw.println( "start /I \"IIZI Builder Command Shell (cmd.exe)\" cmd.exe" );
        bw.println( "exit" ); }
      builder = new ProcessBuilder( "cmd.exe" , "/c" , cmdBat.getAbsolutePath() );
      builder.directory( directory );
      builder.inheritIO().start();
      Thread.sleep( 1000 );
      cmdBat.delete(); }
    else
    if ( BuildEnvironment.isMac ) { String path = processEnv.get( "PATH" ).replace( " ", "\\ " );
      String dir = directory.getPath().replace( " ", "\\ " );
      builder = new ProcessBuilder( "/usr/bin/osascript" , "-e" ,
                                    "tell app \"Terminal\" to do script \"export PATH=" + path +
                                           ";cd " + dir + "\"" );
      builder.start(); }
    else { // the terminal gets the build environment passed explicitly
           try {
              // The command, working directory and the processEnv variables are all set on the
              // same builder before start(), so bash opens with the build PATH.
              builder = new ProcessBuilder().directory( directory );
              builder.inheritIO().command( "/usr/bin/x-terminal-emulator" ,
                                           "--disable-factory" ,
                                           "bash" )
                                 .environment().putAll( processEnv );
              builder.start(); }
           catch( Throwable t ) {
             ILog.SEVERE( this.getClass() , "Failed opening Terminal window" , t ); }}}

  /**
   * Convenience constructor for local builds: it obtains the shared BuildEnvironment with two
   * flags that are opposite of each other (true/false off macOS, false/true on macOS), takes the
   * output directory from settings and passes -1 so getRemoteBuildCleanupDir returns null.
   */
  public CommonBuilder( final RuntimeBuilderSettings settings , IPropProgressMonitor progressMonitor , ICommonJobCreator jobCreator , IPrintAdapter printAdapter , boolean isInternal) throws IOException
  { this( BuildEnvironment.getInstance( null ,
                                        jobCreator ,
                                        progressMonitor ,
                                        printAdapter ,
                                        !BuildEnvironment.isMac ,
                                        BuildEnvironment.isMac ,
                                        isInternal ) ,
          settings ,
          settings.getOutputDirectory() ,
          -1 ,
          progressMonitor ,
          jobCreator ,
          printAdapter );

    // Only this constructor fills processEnv, so builders made directly with the seven-argument
    // constructor start with an empty environment map.
    this.environment.getExternalProcessEnvironment( processEnv , true );
  }

  /**
   * Stores its arguments unchanged; buildMonitor stays null until createApp runs.
   */
  public CommonBuilder( BuildEnvironment       environment      ,
                        RuntimeBuilderSettings settings         ,
                        File                   outputDirectory  ,
                        int                    remoteBuildId    ,
                        IPropProgressMonitor   progressMonitor  ,
                        ICommonJobCreator      jobCreator       ,
                        IPrintAdapter          printAdapter     )
  { this.environment      = environment;
    this.settings         = settings;
    this.outputDirectory  = outputDirectory;
    this.remoteBuildId    = remoteBuildId;
    this.progressMonitor  = progressMonitor;
    this.jobCreator       = jobCreator;
    this.printAdapter     = printAdapter; }

  /**
   * Lazily creates "uploads" under the output directory once, inside a lock on this builder so
   * concurrent callers do not both create and assign it; later calls return the stored File.
   */
  public File getUploadsDirectory() throws IOException
  { synchronized( this )
    { if ( uploadsDirectory == null ) { File uploadsDirectory = new File( outputDirectory , "uploads" );
        // createDirectories also creates a missing output directory and does nothing if the path
        // already exists as a directory.
        if ( ! uploadsDirectory.isDirectory() )
          Files.createDirectories( uploadsDirectory.toPath() );
        this.uploadsDirectory = uploadsDirectory; }}
    return uploadsDirectory; }

  /**
   * Creates a job whose progress share is time_worked units of buildMonitor and records it as
   * currentJobs; every external command in the builder goes through here.
   */
  protected ICommonJobs newJob( int time_worked , boolean verbose )
  {
    currentJobs = jobCreator.createNewJob( buildMonitor.newSubMonitor( time_worked ) ,
                                           printAdapter ,
                                           verbose );
    return currentJobs;
  }

  /**
   * Null for local builds (remoteBuildId below zero), otherwise the whole output directory.
   */
  public File getRemoteBuildCleanupDir()
  { return remoteBuildId < 0 ? null : outputDirectory; }

  /**
   * Stops a running build by cancelling both monitors, which the createApp cancel checks observe,
   * and destroying the current job's process.
   */
  public void dispose()
  { if ( buildMonitor != null )
      buildMonitor.cancel();

    progressMonitor.cancel();

    // Copied to a local so the null check and destroyProcess see the same job even if another
    // thread replaces currentJobs meanwhile.
    ICommonJobs j = currentJobs;
    if ( j != null )
      j.destroyProcess(); }

  /**
   * Stops helper processes left by a build, each only when its environment field is set. Failures
   * are collected one per line and returned, or null when both steps succeed or neither applies.
   */
  public String cleanupProcesses( boolean verbose )
  { StringBuilder errors = new StringBuilder();
    // For adb only an exception counts as failure; its return code is not checked, unlike the
    // Gradle step below.
    if ( environment.i_2 != null )
    { ILog.INFO( CommonBuilder.class , "Stopping Android ADB server" );
      try {
           newJob( 1 , verbose ).exec( false , environment.i_2 , processEnv , null , "adb" + BuildEnvironment.EXE_EXT , "kill-server" ); }
           catch( Exception exc ) {
             if ( errors.length() > 0 ) errors.append( '\n' );
                                        errors.append( "Failed stopping Android ADB server: " ).append( exc.getMessage() ); }}
    if ( environment.h_2 != null )
    { ILog.INFO( CommonBuilder.class , "Stopping Gradle daemon" );
      try {
           // Windows runs gradle.bat through "cmd.exe /c", other systems run bin/gradle; a nonzero
           // return code is turned into an exception so it is reported like the others.
           int rc = BuildEnvironment.isWindows ? newJob( 1 , verbose ).exec( false , environment.h_2 , processEnv , null , "cmd.exe" , "/c" , "gradle.bat" , "--stop" )
                                               : newJob( 1 , verbose ).exec( false , environment.h_2 , processEnv , null , "bin/gradle" , "--stop" );
           if ( rc != 0 )
             throw new Exception( "return code = " + rc ); }
           catch( Exception exc ) {
             if ( errors.length() > 0 ) errors.append( '\n' );
                                        errors.append( "Failed stopping Gradle daemon: " ).append( exc.getMessage() ); }}
    return( errors.length() > 0 ) ? errors.toString() : null; }

  /**
   * Copies one build artifact into built/<platform> under the output directory and appends the
   * copy to buildOutput when that list is given. A plain file goes straight into the platform
   * folder, replacing any earlier copy, e.g. app-debug.apk to built/android/app-debug.apk. A
   * directory such as an iOS .app goes into a debug or release subfolder, e.g.
   * built/ios/debug/Name.app.
   */
  private void addBuildOutput( File file , String platform , boolean isDebug , List<File> buildOutput ) throws IOException
  { File  builtDirectory = new File( outputDirectory , "built" );
    if ( ! builtDirectory.isDirectory() )
        Files.createDirectory( builtDirectory.toPath() );
    File  platformDir   = new File( builtDirectory , platform );
    if ( ! platformDir.isDirectory() )
      Files.createDirectory( platformDir.toPath() );
    final File outFile;
    if ( file.isFile() ) { outFile = new File( platformDir , file.getName() );
      Files.copy( file.toPath() , outFile.toPath() , StandardCopyOption.REPLACE_EXISTING ); }
    else
    { File typeDir = new File( platformDir , isDebug ? "debug" : "release" );
      if ( ! typeDir.exists() )
        Files.createDirectory( typeDir.toPath() );
      outFile = new File( typeDir , file.getName() );
      Utilities.copyDirectoryRecursively( file , outFile , true ); }
    if ( buildOutput != null )
      buildOutput.add( outFile ); }

  /**
   * Cordova directories emptied between the Android and the iOS build so the second platform
   * starts without the first one's plugins and platform files.
   */
  private static final String platformDirs[] = { "plugins", "platforms", "hooks" };

  /**
   * Deletes and recreates each directory in platformDirs as an empty directory; the first failure
   * stops the loop and is rethrown with a caption naming whether deleting or creating failed.
   */
  private void cleanPlatformDirs( File app_directory ) throws IOException
  { String msgCaption = null;
    for( String item : platformDirs )
    { Path path = new File( app_directory , item ).toPath();
      try {
          // The caption is updated before each step so the catch below reports the step that
          // actually failed.
          msgCaption = "Failed deleting directory " + path;
          if ( VERBOSE )
            ILog.INFO( CommonBuilder.class , "Cleaning up directory after platform build: " + path );
          Utilities.deleteDirectoryRecursive( path , null );
          msgCaption = "Failed creating directory " + path;
          Files.createDirectory( path ); }
      catch( IOException exc )
      { throw new IOException( msgCaption + ": " + exc.getMessage() ); }}}

  /**
   * Installs each module in npmModules with one job per module in the project directory, advancing
   * the given monitor one unit per module. A cancel returns quietly with the remaining modules
   * skipped, a nonzero return code throws, and the monitor is finished in the finally block in
   * every case.
   */
  private void installNpmModules( IPropProgressMonitor buildMonitor , File projectDirectory , boolean verbose ) throws Exception
  { buildMonitor.beginTask( "Install NPM build modules" , npmModules.length );
    try {
         for( String npmModule : npmModules )
         {
           if ( buildMonitor.isCanceled() )
             return;

           ILog.INFO( getClass() , "Installing build NPM module " + npmModule );

           int rc = newJob( 1 , verbose ).exec( true , projectDirectory , processEnv , null , BuildEnvironment.a , "install" , npmModule );

           if ( rc != 0 )
             throw new Exception( "Failure installing NPM module " + npmModule +
                                  ", return code = " + rc );

           buildMonitor.worked( 1 ); }}
    finally {
      buildMonitor.done(); }}

  /**
   * Writes a zsh script into the parent of projectFile that changes to the iOS platform directory
   * and runs pod repo update, pod install --repo-update and pod dependencies, then executes it
   * with 2 progress units. Its output is gathered into output, which is cleared first. Returns
   * true and deletes the script only when the script exits with 0; otherwise the script is left in
   * place and false is returned.
   */
  private boolean fixCocoaPods( File projectFile , File plugins_directory , String targetType , StringBuilder output , boolean verbose ) throws IOException , InterruptedException
  { ILog.INFO( CommonBuilder.class , "Fixing CocoaPods (pod dependencies, and install it with updates into the 'Podfile.lock' file), PATH = " + processEnv.get( "PATH" ) );
    output.setLength( 0 );
    File cocoaParent      = projectFile.getParentFile();
    File cocoaFile        = new File( cocoaParent , "fixpods.zsh" );

    try ( PrintWriter bw  = new PrintWriter( new FileWriter( cocoaFile ) ) ) {
      bw.println( "#!/bin/zsh" );
      bw.println( "echo ''; echo 'PATH = '$PATH" );
      bw.println( "cd \"" + plugins_directory + "\"" );
      bw.println( "echo ''; pwd; echo ''; ls -l; echo ''" );
      bw.println( "pod --version; echo ''" );
      bw.println( "pod repo update; echo ''" );
      bw.println( "pod install --repo-update; echo ''" );
      bw.println( "pod dependencies; echo ''" ); }
    // The script is run directly by path, so it needs execute permission before exec.
    Files.setPosixFilePermissions( cocoaFile.toPath() , BuildEnvironment.a_2 );

    if ( newJob( 2 , true ).exec( true , cocoaParent , processEnv , output , cocoaFile.getCanonicalPath() ) == 0 )
    { cocoaFile.delete();
      return true; }

    return false; }

  /**
   * Off Windows, an argument containing a space is wrapped in double quotes, e.g. My App becomes
   * "My App"; on Windows and for names without spaces the argument is returned unchanged.
   */
  private static String quoteIfSpaces( String arg )
  { if ( ! BuildEnvironment.isWindows )
      if ( arg.indexOf( ' ' ) >= 0 )
        arg = "\"" + arg + '"';
    return arg; }

  /**
   * Runs the full build and returns BuildReply.OK, BuildReply.CANCEL when a cancel check on
   * propMonitor fires, or an error reply. buildMonitor_android is the per-platform budget: Android
   * steps subtract their units from total_time, and the iOS build starts again from the full
   * value. Any exception inside the main try becomes an App_BuildError reply whose text includes
   * lastErrorCaption.
   */
  public BuildReply createApp( IPropProgressMonitor propMonitor , int buildMonitor_android , CodeModifier codeModifier , List<File> buildOutput , boolean verbose )
  { String lastErrorCaption = null;
      // Must be set before the first newJob call, since every job takes its sub-monitor from
      // buildMonitor.
      buildMonitor = propMonitor;
      // Remaining Android budget; each step below subtracts the units it reports, and whatever is
      // left is shared among the Android builds.
      int total_time = buildMonitor_android;

      // Output of a previous run is removed wholesale; if deleting fails the build stops with
      // App_PrepareError before any project work.
      File builtDirectory = new File( outputDirectory , "built" );
      if ( builtDirectory.isDirectory() )
      { try {
            ILog.INFO( getClass() , "Cleaning up 'built' directory \"" + builtDirectory.getPath() + "\" from previous build" );
            Utilities.deleteDirectoryRecursive( builtDirectory.toPath() , null ); }
        catch( IOException exc )
        { return new BuildReply( BuildRC.App_PrepareError , "Failed deleting directory \"" + builtDirectory.getPath() + "\": " + exc.getMessage() ); }}

      // Unlike built, the app directory is cleaned leniently: files that cannot be deleted are
      // collected, logged as a warning and the build continues; only an exception from the delete
      // call itself aborts.
      File projectDirectory = new File( outputDirectory , "app" );
      if ( projectDirectory.exists() )
      { File[] list = projectDirectory.listFiles();
        if ( list != null )
          if ( list.length > 0 )
          { ILog.INFO( getClass() , "Cleaning up 'app' build directory \"" + projectDirectory.getPath() + "\" from previous build" );
            try { LinkedHashMap<File,IOException> errors = new LinkedHashMap<>();
                  Utilities.deleteDirectoryRecursive( projectDirectory.toPath() , errors );
                  // These 10 units are reported only when there was something to delete and are
                  // not subtracted from total_time.
                  propMonitor.worked( 10 );
                  if ( ! errors.isEmpty() )
                  { StringBuilder errorMsg = new StringBuilder();
                    Iterator<Map.Entry<File,IOException>> iterator = errors.entrySet().iterator();
                    while( iterator.hasNext() )
                    { Map.Entry<File,IOException> entry = iterator.next();
                      File        dir_file = entry.getKey();
                      // Each failed entry becomes one line such as "  - [file] path --> error =
                      // message", with line breaks in the message flattened so the warning stays
                      // readable.
                      errorMsg.append( "\n  - " ).
                               append( dir_file.isDirectory() ? "[dir]  " : "[file] " ).
                               append( dir_file.getPath() ).
                               append( " --> error = " ).
                               append( entry.getValue().getMessage().replace( '\n' , ' ' ).replace( "\r" , "" ) ); }
                  ILog.WARNING( getClass() ,
                                "Failed cleaning up the following resources in the directory \"" + projectDirectory.getPath() + "\", proceeding with build anyway" +
                                 errorMsg ); }}
            catch( IOException exc )
            { return new BuildReply( BuildRC.App_PrepareError , "Failed deleting directory \"" + projectDirectory.getPath() + "\": " + exc.getMessage() ); }}}

      // The returns before the main try do not run cleanupProcesses, which is only reached through
      // the finally block further down.
      if ( propMonitor.isCanceled() )
        return BuildReply.CANCEL;

      // The directory is missing on a first build or when the cleanup above removed it together
      // with its contents.
      if ( ! projectDirectory.isDirectory() )
      { ILog.INFO( getClass() , "Creating app build directory \"" + projectDirectory.getPath() + "\"" );
        if ( ! projectDirectory.mkdir() )
          return new BuildReply( BuildRC.App_PrepareError , "Failed creating directory \"" + projectDirectory.getPath() + "\"" ); }

      StringBuilder  errorOutput = new StringBuilder();
      // Cordova create makes the project in a subdirectory named after the app, which is where
      // every later step works.
      File                  appDir = new File( projectDirectory , settings.app_name );
      // The finally block of this try runs cleanupProcesses on every exit from it, including the
      // cancel returns, the error replies and exceptions.
      try {
        ILog.INFO( CommonBuilder.class , "Creating Cordova project \"" + settings.app_name + "\"" );
        errorOutput.setLength( 0 );
        String app_name = settings.app_name;
        // The quoted form is only used as the command argument; settings.app_name keeps the plain
        // name for all later paths.
        app_name = quoteIfSpaces( app_name );
        int    rc = newJob( 5 , verbose ).exec( true , projectDirectory , processEnv , errorOutput , BuildEnvironment.a( "create" , app_name , settings.app_id ) );
        if ( rc != 0 )
        { lastErrorCaption = "Creating Cordova project \"" + settings.app_name + "\"";
          throw new Exception( "return code = " + rc ); }
        // When the name was quoted, a directory carrying the quoted name is renamed to the plain
        // app name, and an existing directory with the plain name is deleted first so the rename
        // has a free target.
        if ( ! settings.app_name.equals( app_name ) )
        { File dir1          = new File( projectDirectory , settings.app_name );
          File dir2          = new File( projectDirectory , app_name );
          if ( dir2.isDirectory() )
          { if ( dir1.isDirectory() )
            { try { Utilities.deleteDirectoryRecursive( dir1.toPath() , null ); }
              catch( Throwable tt ) { throw new IOException( "Failed to delete the directory " + dir1 ); }}
            dir2.renameTo( dir1 ); }}

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        propMonitor.worked( 5 );
        total_time         -= 5 ;
        // The backup is taken right after project creation; the iOS build restores config.xml from
        // it before its own platform step, so iOS starts from the file as Cordova created it.
        File  config_file   = new File( appDir , "config.xml" );
        File  config_file_2 = new File( appDir , "config.org.xml" );
        try { Files.copy( config_file.toPath() , config_file_2.toPath() ); }
        catch( IOException exc )
        { throw new Exception( "Failed creating backup of " + config_file.getPath() + " to " + config_file_2.getPath() , exc ); }

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        if ( VERBOSE )
          ILog.INFO( getClass() , "Writing localization file for Cordova build hooks" );
        // The returned locale list is used again when the extra JavaScript for www is generated
        // further down.
        List<String> locales = codeModifier.writeTextFile( appDir , settings );
        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        propMonitor.worked( 1 );
        total_time--;

        if ( VERBOSE )
          ILog.INFO( getClass() , "Adding Cordova build scritps" );
        // The scripts directory is created first and scripts.zip is then extracted into the
        // project directory.
        File hooksDirectory   = new File( appDir , "scripts" );
        if ( ! hooksDirectory.isDirectory() )
          Files.createDirectory( hooksDirectory.toPath() );
        newJob( 1 , verbose ).extractArchive( environment.d , codeModifier.getFile( "scripts.zip" ) , appDir , false );
        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        if ( VERBOSE )
          ILog.INFO( getClass() , "Adding Web app files" );
        File wwwDirectory     = new File( appDir , "www" );
        if ( ! wwwDirectory.isDirectory() )
          throw new FileNotFoundException( "Application 'www' directory \"" + wwwDirectory.getAbsolutePath() + "\" does not exist" );

        Utilities.deleteDirectoryRecursive( wwwDirectory.toPath() , null );
        newJob( 5 , verbose ).extractArchive( environment.d , codeModifier.getFile( "www.zip" ) , appDir , false );
        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        if ( VERBOSE )
          ILog.INFO( getClass() , "Creating index.html file" );

        // Internal builds start from a different index.html template than customized builds; the
        // JavaScript entry file below follows the same choice.
        File  indexHtml_In  = codeModifier.getFile( settings.isInternalBuild() ? "custom-index.html" : "customized-index.html" );
        String   content    = Files.readString( indexHtml_In.toPath() , StandardCharsets.UTF_8 );

        // The placeholder receives the localized app name, HTML-escaped so characters like < or &
        // in the name cannot break the markup.
        content = content.replace( "_#_Your_App_#_" , HTMLUtilities.escapeString( settings.getLocalizedString( settings.app_locName , null ) , false ) );

        // When either a background color or gradient is configured, the first two occurrences of
        // the template's default background declaration are replaced and the body tag gets an
        // inline style; a match at position 0 is treated as not found.
        GColor    v_0  = (GColor  )settings.props.getPropValue( "backgroundColor" , GColor.class );
        GGradient g_0  = (GGradient)settings.props.getPropValue( "backgroundGradient" , GGradient.class );
        if ( v_0 != null || g_0 != null )
        { int ii = content.indexOf( "background-color:#17a76a;" );
          if ( ii > 0 )
          { String bg  = ( v_0 != null ) ? "background-color:" + v_0.getCSSValue() + ";" : "";
            if ( g_0 != null )
            { String bg2 = g_0.getCSSValue();
              bg += "background-image:-webkit-" + bg2 + ";" +
                    "background-image:"         + bg2 + ";";}
            // 25 = length of "background-color:#17a76a;"
            content = content.substring( 0 , ii ) + bg + content.substring( ii + 25 );
            // The second search starts one character after the first match, so the declaration is
            // replaced at most twice.
            int ii_2 = content.indexOf( "background-color:#17a76a;" , ii + 1 );
            if ( ii_2 > 0 ) { content = content.substring( 0 , ii_2 ) + bg + content.substring( ii_2 + 25 ); }}
          // Everything from "<body " up to the tag's closing ">" is dropped and rebuilt, so any
          // attributes the template had on body are lost. For example, <body class="x"> becomes
          // <body izBody='izBody' style='background-color:...;'>.
          ii = content.indexOf( "<body " );
          if ( ii > 0 )
          { int ij = content.indexOf( ">" , ii + 1 );
            String s2 = content.substring( ij );
            content = content.substring( 0 , ii ) + "<body izBody='izBody' style='";
            if ( v_0 != null )
              content += "background-color:" + v_0.getCSSValue() + ";";
            if ( g_0 != null )
            { String bg2 = g_0.getCSSValue();
              content += "background-image:-webkit-" + bg2 + ";" +
                         "background-image:"         + bg2 + ";"; }
            content += "'" + s2; }}

        // Same two-occurrence replacement for the text color, where 11 is the length of
        // "color:#fff;".
        GColor v = (GColor)settings.props.getPropValue( "textColor" , GColor.class );
        if ( v != null )
        { int ii = content.indexOf( "color:#fff;" );
          if ( ii > 0 )
          { content = content.substring( 0 , ii ) + "color:" + v.getCSSValue() + ";" + content.substring( ii + 11 );
            int ii_2 = content.indexOf( "color:#fff;" , ii + 1 );
            if ( ii_2 > 0 )
            { content = content.substring( 0 , ii_2 ) + "color:" + v.getCSSValue() + ";" + content.substring( ii_2 + 11 ); }}}

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        Files.writeString( ( new File( wwwDirectory , "index.html" ) ).toPath() , content , StandardCharsets.UTF_8 , StandardOpenOption.CREATE , StandardOpenOption.TRUNCATE_EXISTING );

        if ( VERBOSE )
          ILog.INFO( getClass() , "Adding the www/js/main.js file" );
        String mainJsInFileName = settings.isInternalBuild() ? "custom-main.js"
                                                             : "customized-main.js";
        Files.copy( codeModifier.getFile( mainJsInFileName ).toPath() ,
                    ( new File( wwwDirectory , "js/main.js" ) ).toPath() );

        // Customized builds drop the jsr directory from www; internal builds keep it.
        if ( ! settings.isInternalBuild() )
        { if ( VERBOSE )
            ILog.INFO( getClass() , "Deleting iiziRun Custom unused JavaScript code" );
          Utilities.deleteDirectoryRecursive( ( new File( wwwDirectory , "jsr" ) ).toPath() , null ); }

        Files.createFile( ( new File( wwwDirectory , "cordova.js" ) ).toPath() );
        File    assetsDirectory = settings.getAssetsSubdirectory();
        // Directories are copied and count one progress unit each; files are copied without
        // progress. A missing google-services.json or GoogleService-Info.plist is only logged and
        // skipped, while any other missing asset makes Files.copy throw and fails the build.
        for( String assetPath : ( settings.isInternalBuild() ? internalAssets : defaultAssets ) )
        { File assetFileIn = Utilities.getCanonicalFile( new File( assetsDirectory , assetPath ) );
          File assetFileOut = Utilities.getCanonicalFile( new File( appDir , assetPath ) );
          boolean copy = false;
          String  name = assetFileIn.getName();
          // images are always copied, everything else only when not yet present
          if ( name.equals( "images" ) )
            copy = true;
          else
          if ( ! assetFileOut.exists() )
            copy = true;

          if ( ! copy )
            continue;

          if ( assetFileIn.isDirectory() ) {
            if ( VERBOSE )
              ILog.INFO( getClass() , "Copying assets directory " + assetFileIn.getPath() );
            Utilities.copyDirectoryRecursively( assetFileIn ,
                                                assetFileOut ,
                                                true ,
                                                name.equals( "images" ) );
            propMonitor.worked( 1 );
            total_time--; }
          else
          { if ( ! assetFileIn.exists() )
            { if ( name.equals( "google-services.json" ) )
              { ILog.INFO( getClass() , "Ignoring missing Firebase for Android configuration assets file " + assetFileIn.getPath() );
                continue; }
              else
              if ( name.equals( "GoogleService-Info.plist" ) )
              { ILog.INFO( getClass() , "Ignoring missing Firebase for iOS configuration assets file " + assetFileIn.getPath() );
                continue; }}

            if ( VERBOSE )
              ILog.INFO( getClass() , "Copying assets file " + assetFileIn.getPath() );
            Files.copy( assetFileIn.toPath() ,
                        assetFileOut.toPath() ); }}

        // The 1024-pixel icon is moved from icons to the root of www unless www already has one.
        File  iconsSubdir    = new File( appDir , "icons" );
        File  iconFile       = new File( iconsSubdir , "1024.png" );
        File  iconFile_2     = new File( wwwDirectory , "1024.png" );

        if ( iconFile.isFile() )
          if ( ! iconFile_2.exists() )
          { if ( VERBOSE )
              ILog.INFO( getClass() , "Moving icons/1024.png to root directory" );
            Files.move( iconFile.toPath() , iconFile_2.toPath() ); }

        // When www has no favicon.ico, one is assembled from the 16, 24, 32 and 48 pixel PNGs in
        // the icons directory, costing 2 units.
        iconFile  = new File( wwwDirectory , "favicon.ico" );
        if ( ! iconFile.exists() )
        { if ( VERBOSE )
            ILog.INFO( getClass() , "Creating 'favicon.ico' file from 16/24/32/48 PNG's" );
          File[] pngFiles = new File[] {
                   new File( iconsSubdir , "16.png" ),
                   new File( iconsSubdir , "24.png" ),
                   new File( iconsSubdir , "32.png" ),
                   new File( iconsSubdir , "48.png" ) };
          IcoUtilities.createIco( iconFile , pngFiles );
          propMonitor.worked( 2 );
          total_time -= 2; }

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        // dojo.zip is unpacked into www and its 15 units are taken from the Android budget.
        newJob( 15 , verbose ).extractArchive( environment.d , codeModifier.getFile( "dojo.zip" ) , wwwDirectory , false );
        total_time -= 15;

        // The string returned by the first call and the text collected in errorOutput are both
        // handed to the second call.
        errorOutput.setLength( 0 );
        String iiziExtraJS = codeModifier.a( wwwDirectory , locales , errorOutput );
        codeModifier.a( wwwDirectory , settings , errorOutput.toString() , iiziExtraJS );

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        // Only customized builds write the signing settings; a non-null error string ends the
        // build with App_PrepareError, and the finally block still cleans up processes.
        if ( ! settings.isInternalBuild() )
        { ILog.INFO( getClass() , "Creating build settings for signing resources for the build outputs" );
          String error = codeModifier.createSource_Build_JSON( settings , appDir , VERBOSE );
          if ( error != null )
            return new BuildReply( BuildRC.App_PrepareError , error ); }

        boolean androidBuild = false;
        // Android steps run with PLATFORM=android and UGLIFY=false; androidBuild is remembered so
        // the iOS build empties the platform directories first.
        if ( settings.build_android )
        { this.processEnv.put( "PLATFORM" , "android" );
          this.processEnv.put( "UGLIFY"   , Boolean.FALSE.toString() );

          androidBuild = true;
          codeModifier.a( appDir , settings , true , false );

          errorOutput.setLength( 0 );
          ILog.INFO( CommonBuilder.class , "Adding Android platform version 13.0.0" );
          total_time -= 40;
          // Adding the platform costs 40 units. Example: with a budget of 200, icons copied and a
          // favicon created, total_time falls 200 − 5 − 1 − 1 − 2 − 15 − 40 − 5 = 131 before the
          // builds are split.
          rc = newJob( 40 , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "platform" , "add" , "android@13.0.0" ) );
          if ( rc != 0 )
          { lastErrorCaption = "Adding Android platform version 13.0.0";
            throw new Exception( "return code = " + rc ); }

          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          // lastErrorCaption is set while logging, so a failure while writing the file below is
          // reported under this caption.
          ILog.INFO( CommonBuilder.class , lastErrorCaption = "Generating Android platform \"build-extras.gradle\" file" );
          try( FileWriter fw = new FileWriter( new File( appDir , "build-extras.gradle" ) ) ) {
            String  cmdBat = "\n" +
                             "ext.postBuildExtras = {\n" +
                             "  println ''\n" +
                             "  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'\n" +
                             "  println ''\n" +
                             "  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n" +
                             "}";
            // On Windows the Gradle snippet is written with CRLF line endings.
            if ( BuildEnvironment.isWindows )
              cmdBat = cmdBat.replace( "\n" , "\r\n" );
            fw.write( cmdBat ); }

          total_time -= 5;
          installNpmModules( buildMonitor.newSubMonitor( 5 ) , appDir , verbose );
          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          // platform add must have produced platforms/android; the build outputs are then looked
          // up under app/build/outputs inside it.
          File platformsDirectory = Utilities.getCanonicalFile( new File( appDir , "platforms/android" ) );
          File directory_2        = new File( platformsDirectory , "app/build/outputs" );
          if ( ! platformsDirectory.isDirectory() )
          { String msg = "Android platform directory not found: " + platformsDirectory;
            ILog.SEVERE( getClass() , msg );
            throw new Exception( msg ); }

          // build_target_types: 0 = debug, 1 = release, 2 = both
          // build_android_release: 0 = APK, 1 = AAB, 2 = both
          int debug_time         = 0;
          int release_time       = 0;
          // Splits the remaining budget, e.g. total_time 131: debug only gives debug 131; release
          // with both packages gives 65 for each package job; both types with APK and AAB give
          // release 20% = 26 for each package and debug 131 − 26 − 26 = 79; both types with one
          // package give release 30% = 39 and debug 92. Other values of build_target_types leave
          // both at 0 and none of the Android builds below run.
          switch( settings.build_target_types )
          { case 0 : debug_time   =  total_time; break;
            case 1 : release_time = (settings.build_android_release == 2) ? total_time / 2
                                                                          : total_time;
                     break;
            case 2 : release_time = (settings.build_android_release == 2) ? (20 * total_time) / 100
                                                                          : (30 * total_time) / 100;
                     debug_time = total_time - release_time;
                     if ( settings.build_android_release == 2 )
                       debug_time -= release_time;
                     break; }

          // Debug builds always produce an APK and run with UGLIFY=false; the artifact must exist
          // at apk/debug/app-debug.apk or the build fails.
          if ( settings.build_target_types == 0 ||
               settings.build_target_types == 2 )
          { processEnv.put( "UGLIFY" , Boolean.FALSE.toString() );

            printAdapter.println( "\n\n     ********************************************\n" +
                                  "     *                                          *\n" +
                                  "     *   Building Android Debug (APK) version   *\n" +
                                  "     *                                          *\n" +
                                  "     ********************************************\n\n\n" );

            ILog.INFO( CommonBuilder.class , "Building Android Debug (APK) version" );
            errorOutput.setLength( 0 );
            rc = newJob( debug_time , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "build" , "android" , "--debug" , "--" , "--packageType=apk" ) );
            if ( rc != 0 )
            { lastErrorCaption = "Building Android Debug (APK) version failed:\n\n" + errorOutput;
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( "return code = " + rc ); }

            if ( propMonitor.isCanceled() )
              return BuildReply.CANCEL;

            File  outputFile = Utilities.getCanonicalFile( new File( directory_2 , "apk/debug/app-debug.apk" ) );
            if ( ! outputFile.isFile() )
            { errorOutput.setLength( 0 );
              lastErrorCaption = "Failed locating the Android Debug (APK) build file: " + outputFile.getPath();
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( lastErrorCaption ); }
            addBuildOutput( outputFile , "android" , true , buildOutput ); }

          // Release builds run with UGLIFY=true; APK and AAB jobs each receive release_time units,
          // which is why case 2 above subtracted it twice from the debug share.
          if ( settings.build_target_types == 1 ||
               settings.build_target_types == 2 )
          { processEnv.put( "UGLIFY" , Boolean.TRUE.toString() );
            if ( settings.build_android_release == 0 ||
                 settings.build_android_release == 2 )
            { printAdapter.println( "\n\n     **********************************************\n" +
                                    "     *                                            *\n" +
                                    "     *   Building Android Release (APK) version   *\n" +
                                    "     *                                            *\n" +
                                    "     **********************************************\n\n\n" );

              ILog.INFO( CommonBuilder.class , "Building Android Release (APK) version" );
              errorOutput.setLength( 0 );
              rc = newJob( release_time , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "build" , "android" , "--release" , "--" , "--packageType=apk" ) );
              if ( rc != 0 )
              { lastErrorCaption = "Building Android Release (APK) version failed:\n\n" + errorOutput;
                ILog.SEVERE( getClass() , lastErrorCaption );
                throw new Exception( "return code = " + rc ); }

              if ( propMonitor.isCanceled() )
                return BuildReply.CANCEL;

              // A zero return code is not enough; the expected artifact file must also exist
              // before it is copied into built/android.
              File  outputFile = Utilities.getCanonicalFile( new File( directory_2 , "apk/release/app-release.apk" ) );
              if ( ! outputFile.isFile() )
              { errorOutput.setLength( 0 );
                lastErrorCaption = "Failed locating the Android Release (APK) build file: " + outputFile.getPath();
                ILog.SEVERE( getClass() , lastErrorCaption );
                throw new Exception( lastErrorCaption ); }
              addBuildOutput( outputFile , "android" , false , buildOutput ); }

            if ( propMonitor.isCanceled() )
              return BuildReply.CANCEL;

            if ( settings.build_android_release == 1 ||
                 settings.build_android_release == 2 )
            { printAdapter.println( "\n\n     *****************************************************\n" +
                                    "     *                                                   *\n" +
                                    "     *   Building Android Release Bundle (AAB) version   *\n" +
                                    "     *                                                   *\n" +
                                    "     *****************************************************\n\n\n" );

              ILog.INFO( CommonBuilder.class , "Building Android Release Bundle (AAB) version" );
              errorOutput.setLength( 0 );
              // Without a package type, the release build is expected to produce the bundle at
              // bundle/release/app-release.aab.
              rc = newJob( release_time , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "build" , "android" , "--release" ) );
              if ( rc != 0 )
              { lastErrorCaption = "Building Android Release Bundle (AAB) version failed:\n\n" + errorOutput;
                ILog.SEVERE( getClass() , lastErrorCaption );
                throw new Exception( "return code = " + rc ); }

              if ( propMonitor.isCanceled() )
                return BuildReply.CANCEL;

              File  outputFile = Utilities.getCanonicalFile( new File( directory_2 , "bundle/release/app-release.aab" ) );
              if ( ! outputFile.isFile() )
              { errorOutput.setLength( 0 );
                lastErrorCaption = "Failed locating the Android Release Bundle (AAB) build file: " + outputFile.getPath();
                ILog.SEVERE( getClass() , lastErrorCaption );
                throw new Exception( lastErrorCaption ); }
              addBuildOutput( outputFile , "android" , false , buildOutput ); }}}

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        // iOS builds only run on macOS, with PLATFORM=ios and UGLIFY=false until the release
        // build.
        if ( BuildEnvironment.isMac && settings.build_ios )
        { this.processEnv.put( "PLATFORM" , "ios" );
          this.processEnv.put( "UGLIFY"   , Boolean.FALSE.toString() );

          lastErrorCaption = "Failed restoring environment before new platform build";
          // After an Android build the plugins, platforms and hooks directories are emptied so the
          // iOS platform is added to a clean project.
          if ( androidBuild )
            cleanPlatformDirs( appDir );

          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          // REPLACE_EXISTING overwrites the config.xml used by the Android build with the backup
          // taken right after project creation.
          try { Files.copy( config_file_2.toPath() , config_file.toPath() , StandardCopyOption.REPLACE_EXISTING ); }
          catch( IOException exc )
          { throw new Exception( "Failed restoring original " + config_file.getPath() + " from " + config_file_2.getPath() , exc ); }

          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          // The same call was made for Android with the flags reversed (true, false).
          codeModifier.a( appDir , settings , false , true );
          total_time -= 5;
          installNpmModules( buildMonitor.newSubMonitor( 5 ) , appDir , verbose );
          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          // the iOS build starts again from the full per-platform time
          int ios_time = buildMonitor_android;
          errorOutput.setLength( 0 );
          ILog.INFO( CommonBuilder.class , "Adding iOS platform version 7.1.1" );
          ios_time -= 40;
          rc = newJob( 40 , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "platform" , "add" , "ios@7.1.1" ) );
          if ( rc != 0 )
          { lastErrorCaption = "Adding iOS platform version 7.1.1";
            throw new Exception( "return code = " + rc ); }

          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          File   platformsDirectory = Utilities.getCanonicalFile( new File( appDir , "platforms/ios" ) );
          if ( ! platformsDirectory.isDirectory() )
          { String msg = "iOS platform directory not found: " + platformsDirectory;
            ILog.SEVERE( getClass() , msg );
            throw new Exception( msg ); }

          // CocoaPods are fixed before the release build only when no debug build ran
          boolean skipDebug        = true;
          int     debug_time       = 0;
          // Only when both types are built does release get 30%, e.g. 160 gives release 48 and
          // debug 112; with debug only, debug_time is all 160.
          int     release_time     = ( settings.build_target_types == 2 ) ? (30 * ios_time) / 100 : 0;
          debug_time = settings.build_target_types == 0 ? ios_time
                                                        : ios_time - release_time;
          if ( settings.build_target_types == 0 ||
               settings.build_target_types == 2 )
          { printAdapter.println( "\n\n     **********************************\n" +
                                  "     *                                *\n" +
                                  "     *   Building iOS Debug version   *\n" +
                                  "     *                                *\n" +
                                  "     **********************************\n\n\n" );

            processEnv.put( "UGLIFY" , Boolean.FALSE.toString() );

            // Pods are installed before the debug build; skipDebug records that so the release
            // build does not run them again.
            if ( ! fixCocoaPods( appDir , platformsDirectory , "Debug" , errorOutput , verbose ) )
            { lastErrorCaption = "Building iOS Debug version failed:\n\n" + errorOutput;
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( "return code = 'pod' command failed" ); }
            skipDebug = false;
            // The 2 units used by fixCocoaPods are taken from the debug share, e.g. 112 becomes
            // 110.
            debug_time -= 2;

            if ( propMonitor.isCanceled() )
              return BuildReply.CANCEL;

            ILog.INFO( CommonBuilder.class , "Building iOS Debug version" );
            errorOutput.setLength( 0 );
            rc = newJob( debug_time , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "build" , "ios" , "--debug" ) );
            if ( rc != 0 )
            { lastErrorCaption = "Building iOS Debug version failed:\n\n" + errorOutput;
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( "return code = " + rc ); }

            if ( propMonitor.isCanceled() )
              return BuildReply.CANCEL;

            // The debug build is expected as a simulator .app directory named after the app, which
            // addBuildOutput copies into built/ios/debug.
            File   buildPath = Utilities.getCanonicalFile( new File( platformsDirectory , "build/Debug-iphonesimulator/" + settings.app_name + ".app" ) );
            if ( ! buildPath.isDirectory() )
            { errorOutput.setLength( 0 );
              lastErrorCaption = "Failed locating the iOS Debug build APP file: " + buildPath.getPath();
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( lastErrorCaption ); }

            if ( propMonitor.isCanceled() )
              return BuildReply.CANCEL;

            addBuildOutput( buildPath , "ios" , true , buildOutput ); }

          if ( propMonitor.isCanceled() )
            return BuildReply.CANCEL;

          if ( settings.build_target_types == 1 ||
               settings.build_target_types == 2 )
          { printAdapter.println( "\n\n     ************************************\n" +
                                  "     *                                  *\n" +
                                  "     *   Building iOS Release version   *\n" +
                                  "     *                                  *\n" +
                                  "     ************************************\n\n\n" );

            // Release builds switch UGLIFY to true before running.
            processEnv.put( "UGLIFY" , Boolean.TRUE.toString() );

            if ( skipDebug )
            { if ( ! fixCocoaPods( appDir , platformsDirectory , "Release" , errorOutput , verbose ) )
              { lastErrorCaption = "Building iOS Debug version failed:\n\n" + errorOutput;
                ILog.SEVERE( getClass() , lastErrorCaption );
                throw new Exception( "return code = 'pod' command failed" ); }
              // As with debug, the 2 CocoaPods units come out of the release share.
              release_time -= 2;

              if ( propMonitor.isCanceled() )
                return BuildReply.CANCEL; }

            ILog.INFO( CommonBuilder.class , "Building iOS Release version" );
            errorOutput.setLength( 0 );
            rc = newJob( release_time , verbose ).exec( true , appDir , processEnv , errorOutput , BuildEnvironment.a( "build" , "ios" , "--release" ) );
            if ( rc != 0 )
            { lastErrorCaption = "Building iOS Release version failed:\n\n" + errorOutput;
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( "return code = " + rc ); }

            if ( propMonitor.isCanceled() )
              return BuildReply.CANCEL;

            // The release artifact is also a simulator .app directory, copied into
            // built/ios/release.
            File   buildPath = Utilities.getCanonicalFile( new File( platformsDirectory , "build/Release-iphonesimulator/" + settings.app_name + ".app" ) );
            if ( ! buildPath.isDirectory() )
            { errorOutput.setLength( 0 );
              lastErrorCaption = "Failed locating the iOS Debug Built APP file: " + buildPath.getPath();
              ILog.SEVERE( getClass() , lastErrorCaption );
              throw new Exception( lastErrorCaption ); }

            addBuildOutput( buildPath , "ios" , false , buildOutput ); }}

        if ( propMonitor.isCanceled() )
          return BuildReply.CANCEL;

        ILog.INFO( getClass() , "Completed building of the \"" + settings.app_name + "\" app successfully" ); }
      catch( Exception exc )
      { String tmp = "Failed creating project \"" + settings.app_name + "\"";
        if ( lastErrorCaption != null )
          tmp += ", " + lastErrorCaption;
        tmp += ": " + exc.getMessage();
        ILog.SEVERE( getClass() , tmp , exc );
        return new BuildReply( BuildRC.App_BuildError , tmp ); }
      finally
      { cleanupProcesses( verbose ); }

    // Reached only when the try block completed without returning or throwing; the returned error
    // text of cleanupProcesses is not used.
    return BuildReply.OK; }}
