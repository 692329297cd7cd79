/*
 * Builds a Cordova mobile app from the runtime builder settings and bundled template archives,
 * then runs the Android and iOS platform builds and gathers their outputs. createApp is the main
 * path: it clears old output, creates the Cordova project under outputDirectory/app, fills www
 * from archives and assets while patching index.html, and then runs cordova platform add and build
 * for each requested target. Each result is copied into outputDirectory/built. Every external
 * command runs through a job from newJob, which carves progress out of the monitor stored by
 * createApp, and all jobs share the environmentVars map. performCordovaBuild wraps this for a
 * console run, while dispose and cleanupProcesses stop running work and helper daemons.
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
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommonBuilder
{
	public static boolean DEBUG = false;
	/**
	 * When true, createApp and cleanPlatformDirs log extra INFO lines for each step, and createApp
	 * passes it on to createSource_Build_JSON.
	 */
	public static boolean VERBOSE = false;
	
	/**
	 * Installed into the project one at a time by installNpmModules, which gives each module one
	 * unit of progress, so the task size equals this array's length.
	 */
	private static final String[] BUILD_NPM_MODULES = new String[] { "readline-sync", "html-minifier", "clean-css", "svgo", "uglify-js" };
	/**
	 * Public and wrapped with Collections.unmodifiableMap, so callers can read the default
	 * permission texts by key but any put on it throws UnsupportedOperationException.
	 */
	public static final Map<String, String> textVariablesMap;
	static
	{
		Map<String, String> m = new HashMap<>();
		m.put("CAMERA_USAGE", "App would like to access the camera.");
		m.put("GEOLOCATION_IN_USE_USAGE", "App would like to access your location when the screen is on and the app is displayed.");
		m.put("GEOLOCATION_ALWAYS_USAGE", "App would like to access your location, even when the screen is off.");
		m.put("CONTACTS_USAGE", "App would like to access your contacts.");
		m.put("MICROPHONE_USAGE", "App would like to access the microphone.");
		m.put("PHOTOLIBRARY_USAGE", "App would like to access the photo library.");
		textVariablesMap = Collections.unmodifiableMap(m);
	}
	/**
	 * Asset names resolved both against the settings' assets subdirectory (source) and the Cordova
	 * project directory (destination) in step 13 of createApp.
	 */
	private static final String[] DEFAULT_ASSET_NAMES = new String[] { "icons", "splash", "google-services.json", "GoogleService-Info.plist" };
	/**
	 * Used instead of DEFAULT_ASSET_NAMES for internal builds; the www/images entry is built with
	 * the platform separator, and because its last path part is "images" it is copied even when
	 * the destination already exists.
	 */
	private static final String[] INTERNAL_ASSET_NAMES = new String[] { "icons", "www" + File.separatorChar + "images", "google-services.json", "GoogleService-Info.plist", "Normelin.keystore", "build.json" };
	public static final String APP_DIR_NAME = "app";
	
	/**
	 * Package-private, so other classes in this package can read the settings and print adapter
	 * directly.
	 */
	final RuntimeBuilderSettings settings;
	final IPrintAdapter printAdapter;
	private final ICommonJobCreator jobCreator;
	private final IPropProgressMonitor monitor;
	/**
	 * Set by createApp and used by newJob to hand each job a sub-monitor; it stays null until
	 * createApp runs, and dispose checks for that.
	 */
	private IPropProgressMonitor progressMonitor;
	/**
	 * Holds the most recent job so dispose can destroy its external process from another thread;
	 * each newJob call replaces it.
	 */
	private ICommonJobs currentJob;
	private final BuildEnvironment environment;
	/**
	 * Environment passed to every external process; the first constructor fills it from the build
	 * environment, and createApp later adds PLATFORM and UGLIFY before each platform build.
	 */
	private final HashMap<String, String> environmentVars = new HashMap<String, String>();
	private final File outputDirectory;
	/**
	 * A negative id marks a local build; getRemoteBuildCleanupDir returns null in that case.
	 */
	private final int remoteBuildId;
	/**
	 * Created on first demand by getUploadsDirectory and then reused.
	 */
	private File uploadsDirectory;
	
	/**
	 * Directories that cleanPlatformDirs empties between the Android and iOS builds in one
	 * project.
	 */
	private static final String[] CORDOVA_DIR_NAMES = new String[] { "plugins", "platforms", "hooks" };
	
	/**
	 * Runs a full build from the console with stdout printing, then opens a terminal in
	 * cordovaExportDir if the build succeeded. Any Throwable is printed rather than thrown, and
	 * the outer monitor is always marked done.
	 */
	public static void performCordovaBuild(RuntimeBuilderSettings builderSettings, File cordovaExportDir, List<File> builtFiles, boolean verbose)
	{
		IPrintAdapter printAdapter = new IPrintAdapter() {
			@Override
			public void println(String message)
			{
				System.out.println(message);
			}
			
			@Override
			public void print(String message)
			{
				System.out.print(message);
			}
			
			@Override
			public void println()
			{
				System.out.println();
			}
		};
		
		// Work units per platform; with both platforms the outer task is 200 + 200 + 400 = 800
		// units, and with Android only it is 200 + 400 = 600.
		final int ANDROID_BUILD_WORK = 200;
		final int IOS_BUILD_WORK = 200;
		final int TOTAL_DONE = 400;
		
		// Sums the work of the selected platforms; a null settings object leaves it at zero.
		int nPlatforms = 0;
		if (builderSettings != null)
		{
			if (builderSettings.build_android)
				nPlatforms += ANDROID_BUILD_WORK;
			if (builderSettings.build_ios)
				nPlatforms += IOS_BUILD_WORK;
		}
		
		// Every job the builder makes is a CommonJobs built from the sub-monitor, print adapter
		// and verbose flag that newJob passes in.
		ICommonJobCreator jobCreator = (m,p,b) -> { return new CommonJobs(m, p, b); };
		PropProgressMonitor outerProgressMonitor = new PropProgressMonitor();
		outerProgressMonitor.beginTask("Build customized iiziRun", nPlatforms + TOTAL_DONE);
		try
		{
			// The builder gets its own fresh monitor, separate from the outer one whose
			// sub-monitor is given to createApp.
			CommonBuilder builder = new CommonBuilder(builderSettings, new PropProgressMonitor(), jobCreator, printAdapter, verbose);
			CodeModifier codeModifier = new CodeModifier();
			// createApp receives a sub-monitor sized by nPlatforms, but its totalWork is
			// ANDROID_BUILD_WORK no matter which platforms are selected.
			BuildReply rc = builder.createApp(outerProgressMonitor.newSubMonitor(nPlatforms), ANDROID_BUILD_WORK, codeModifier, builtFiles, verbose);
			if (verbose)
				System.out.println("\n--> Build Return Code = " + rc);
			// The terminal is opened only when the reply is OK, so a cancelled or failed build
			// leaves no shell window.
			if (rc.isOK())
			{
				builder.openTerminalWindow(cordovaExportDir);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally 
		{
			outerProgressMonitor.done();
		}
	}
	
	/**
	 * Opens an interactive shell window in the export directory using the mechanism each OS
	 * offers; on Linux a failure to launch is logged rather than thrown, while the Windows and Mac
	 * branches let IOException reach the caller.
	 */
	public void openTerminalWindow(File cordovaExportDir) throws IOException, InterruptedException
	{
		if (BuildEnvironment.isWindows)
		{
			// A temporary batch file is written because the start command must run inside cmd.exe
			// to open a new, separate console window.
			File file = File.createTempFile("start", ".bat");
			try (PrintWriter print = new PrintWriter(file))
			{
				print.println("@echo off");
				print.println("start /I \"IIZI Builder Command Shell (cmd.exe)\" cmd.exe");
				print.println("exit");
			}
			// The batch file runs with cordovaExportDir as working directory, so the new window
			// starts in that directory.
			new ProcessBuilder("cmd.exe", "/c", file.getAbsolutePath()).directory(cordovaExportDir).inheritIO().start();
			// The one-second pause gives cmd.exe time to read the batch file before it is deleted.
			Thread.sleep(1000);
			file.delete();
		}
		else if (BuildEnvironment.isMac)
		{
			String path = environmentVars.get("PATH");
			// The PATH from environmentVars is exported inside the Terminal script with spaces
			// escaped by backslashes, since the text is run as a shell command; with no PATH entry
			// nothing is exported.
			String exportPath = (path != null) ? "export PATH=" + path.replace(" ", "\\ ") + ";" : "";
			String cordovaExportDirPath = cordovaExportDir.getPath().replace(" ", "\\ ");
			// osascript asks the Terminal application to run a script that sets PATH and changes
			// to the export directory.
			new ProcessBuilder("/usr/bin/osascript", "-e", "tell app \"Terminal\" to do script \"" + exportPath + "cd " + cordovaExportDirPath + "\"").start();
		}
		else
		{
			try
			{
				ProcessBuilder procBuilder = new ProcessBuilder().directory(cordovaExportDir);
				procBuilder.inheritIO().command("/usr/bin/x-terminal-emulator", "--disable-factory", "bash");
				// Unlike the Mac branch, the full environmentVars map is applied to the terminal
				// process environment.
				procBuilder.environment().putAll(environmentVars);
				procBuilder.start();
			}
			catch (Throwable t)
			{
				ILog.SEVERE(getClass(), "Failed opening Terminal window", t);
				// Unknown Terminal utility
			}
		}
	}
	
	/**
	 * Builds for a local run: it obtains the shared BuildEnvironment for the selected platforms,
	 * uses the settings' output directory and passes -1 as the remote build id.
	 */
	public CommonBuilder(RuntimeBuilderSettings settings, IPropProgressMonitor monitor, ICommonJobCreator jobCreator, IPrintAdapter printAdapter, boolean verbose) throws IOException
	{
		this(BuildEnvironment.getInstance(null, jobCreator, monitor, printAdapter, settings.build_android, settings.build_ios, verbose), settings, settings.getOutputDirectory(), -1, monitor, jobCreator, printAdapter);
		
		// Runs after the delegated constructor has assigned environment, filling environmentVars
		// with the variables external processes need.
		environment.getExternalProcessEnvironment(environmentVars, false);
	}
	
	/**
	 * Stores the given collaborators as is; environmentVars stays empty unless a caller fills it,
	 * as the first constructor does.
	 */
	public CommonBuilder(BuildEnvironment environment, RuntimeBuilderSettings settings, File outputDirectory, int remoteBuildId, IPropProgressMonitor monitor, ICommonJobCreator jobCreator, IPrintAdapter printAdapter)
	{
		this.environment = environment;
		this.settings = settings;
		this.outputDirectory = outputDirectory;
		this.remoteBuildId = remoteBuildId;
		this.monitor = monitor;
		this.jobCreator = jobCreator;
		this.printAdapter = printAdapter;
	}
	
	/**
	 * Lazily creates outputDirectory/uploads under the object lock so concurrent callers create it
	 * once. The field is set only after the directory exists, so a failed creation leaves it null
	 * and the next call tries again.
	 */
	public File getUploadsDirectory() throws IOException
	{
		synchronized(this)
		{
			if (uploadsDirectory == null)
			{
				File uploadsDirectory = new File(outputDirectory, "uploads");
				if (!uploadsDirectory.isDirectory())
					Files.createDirectories(uploadsDirectory.toPath());
				this.uploadsDirectory = uploadsDirectory;
			}
		}
		return uploadsDirectory;
	}
	
	/**
	 * Creates a job whose progress is a sub-monitor of totalWork units from the monitor stored by
	 * createApp, so it must not be called before createApp has set progressMonitor.
	 */
	protected ICommonJobs newJob(int totalWork, boolean verbose)
	{
		this.currentJob = jobCreator.createNewJob(progressMonitor.newSubMonitor(totalWork), printAdapter, verbose);
		return this.currentJob;
	}
	
	/**
	 * Returns the output directory for remote builds (id 0 or above) so it can be removed after
	 * use; local builds return null.
	 */
	public File getRemoteBuildCleanupDir()
	{
		return (remoteBuildId < 0) ? null : outputDirectory;
	}
	
	/**
	 * Cancels the createApp monitor if one was set and the constructor's monitor, then destroys
	 * the process of the last job. The job is read into a local first so a concurrent newJob
	 * cannot change it between the null check and the call.
	 */
	public void dispose()
	{
		if (this.progressMonitor != null)
			this.progressMonitor.cancel();
		this.monitor.cancel();
		ICommonJobs currentJob = this.currentJob;
		if (currentJob != null)
			currentJob.destroyProcess();
	}
	
	/**
	 * Stops the ADB server and the Gradle daemon when their directories are known, collecting each
	 * failure as one line. Returns null when both steps succeed or are skipped, else the
	 * newline-joined messages.
	 */
	public String cleanupProcesses(boolean verbose)
	{
		StringBuilder errors = new StringBuilder();
		// 1. Stop the Android ADB server
		if (environment.androidSdkDir != null)
		{
			ILog.INFO(CommonBuilder.class, "Stopping Android ADB server");
			try
			{
				// The ADB exit code is not checked, so only an exception from exec counts as a
				// failure here.
				newJob(1, verbose).exec(false, environment.androidSdkDir, environmentVars, null, "adb" + BuildEnvironment.EXE_EXT, "kill-server");
			}
			catch (Exception e)
			{
				if (errors.length() > 0)
					errors.append('\n');
				errors.append("Failed stopping Android ADB server: ").append(e.getMessage());
			}
		}
		// 2. Stop the Gradle daemon
		if (environment.gradleDir != null)
		{
			ILog.INFO(CommonBuilder.class, "Stopping Gradle daemon");
			try
			{
				// On Windows the batch script must run through cmd.exe /c; elsewhere the
				// bin/gradle script is run relative to gradleDir.
				int rc = BuildEnvironment.isWindows ?
					newJob(1, verbose).exec(false, environment.gradleDir, environmentVars, null, "cmd.exe", "/c", "gradle.bat", "--stop") :
					newJob(1, verbose).exec(false, environment.gradleDir, environmentVars, null, "bin/gradle", "--stop");
				// A non-zero exit code is turned into an exception so it is reported through the
				// same catch block.
				if (rc != 0)
					throw new Exception("return code = " + rc);
			}
			catch (Exception e)
			{
				if (errors.length() > 0)
					errors.append('\n');
				errors.append("Failed stopping Gradle daemon: ").append(e.getMessage());
			}
		}
		return (errors.length() > 0) ? errors.toString() : null;
	}
	
	/**
	 * Copies one build output into outputDirectory/built/<platformName>. A plain file such as an
	 * APK goes straight into the platform folder, while a directory such as an iOS .app bundle
	 * goes under a debug or release subfolder. The copied result is appended to builtFiles when
	 * that list is given.
	 */
	private void copyToBuiltOutput(File platformOutput, String platformName, boolean debug, List<File> builtFiles)
		throws IOException
	{
		File builtDir = new File(outputDirectory, "built");
		// createDirectory, not createDirectories, so outputDirectory itself must already exist.
		if (!builtDir.isDirectory())
			Files.createDirectory(builtDir.toPath());
		File platformDir = new File(builtDir, platformName);
		if (!platformDir.isDirectory())
			Files.createDirectory(platformDir.toPath());
		File file;
		if (platformOutput.isFile())
		{
			file = new File(platformDir, platformOutput.getName());
			Files.copy(platformOutput.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else
		{
			File typeDir = new File(platformDir, debug ? "debug" : "release");
			if (!typeDir.exists())
				Files.createDirectory(typeDir.toPath());
			file = new File(typeDir, platformOutput.getName());
			Utilities.copyDirectoryRecursively(platformOutput, file, true);
		}
		if (builtFiles != null)
		{
			builtFiles.add(file);
		}
	}
	
	/**
	 * Deletes and recreates each of the plugins, platforms and hooks directories empty, so a
	 * second platform build starts without the first one's state. The where text tracks whether
	 * the delete or the create failed so the rethrown IOException names the failing step.
	 */
	private void cleanPlatformDirs(File projectDir)
		throws IOException
	{
		for (String dirName : CORDOVA_DIR_NAMES)
		{
			Path dirPath = new File(projectDir, dirName).toPath();
			String where = "Failed deleting directory ";
			try
			{
				if (VERBOSE)
					ILog.INFO(CommonBuilder.class, "Cleaning up directory after platform build: " + dirPath);
				Utilities.deleteDirectoryRecursive(dirPath, null);
				where = "Failed creating directory ";
				Files.createDirectory(dirPath);
			}
			catch (IOException e)
			{
				throw new IOException(where + dirPath + ": " + e.getMessage());
			}
		}
	}
	
	/**
	 * Installs each build module with npm in the project directory, one progress unit each.
	 * Cancellation stops the loop without an error, a non-zero npm exit code throws, and the
	 * sub-monitor is marked done in every case.
	 */
	private void installNpmModules(IPropProgressMonitor subProgressMonitor, File projectDir, boolean verbose)
		throws Exception
	{
		subProgressMonitor.beginTask("Install NPM build modules", BUILD_NPM_MODULES.length);
		try
		{
			for (String module : BUILD_NPM_MODULES)
			{
				if (subProgressMonitor.isCanceled())
					return;
				ILog.INFO(getClass(), "Installing build NPM module " + module);
				int rc = newJob(1, verbose).exec(true, projectDir, environmentVars, null, BuildEnvironment.npmPath, "install", module);
				if (rc != 0)
					throw new Exception("Failure installing NPM module " + module + ", return code = " + rc);
				subProgressMonitor.worked(1);
			}
		}
		finally
		{
			subProgressMonitor.done();
		}
	}
	
	/**
	 * Runs the full pipeline and returns OK, CANCEL or an error reply; cancellation is checked
	 * between steps and returns CANCEL at once. totalWork is reduced by each chunk given to a job
	 * so the rest can be split across the Android builds. Any exception becomes an App_BuildError
	 * reply whose text includes where, and cleanupProcesses runs on every exit path.
	 */
	public BuildReply createApp(IPropProgressMonitor progressMonitor, int totalWork, CodeModifier codeModifier, List<File> builtFiles, boolean verbose)
	{
		// Stored before any newJob call, since newJob takes its sub-monitors from this field, and
		// dispose cancels it.
		this.progressMonitor = progressMonitor;
		
		// Set just before a step that can throw, so the catch block can name that step in the
		// error message.
		String where = null;
		// The iOS build work is computed from the initial amount of work
		final int initialTotalWork = totalWork;
		
		//-------------------------
		// 1. Cleanup 'built' directory
		//-------------------------
		File outputBuiltDir = new File(outputDirectory, "built");
		// The whole built directory is removed so outputs from a previous run are not mixed with
		// this run's outputs.
		if (outputBuiltDir.isDirectory())
		{
			try
			{
				ILog.INFO(getClass(), "Cleaning up 'built' directory \"" + outputBuiltDir.getPath() + "\" from previous build");
				Utilities.deleteDirectoryRecursive(outputBuiltDir.toPath(), null);
			}
			catch (IOException e)
			{
				String message = "Failed deleting directory \"" + outputBuiltDir.getPath() + "\": " + e.getMessage();
				return new BuildReply(BuildRC.App_PrepareError, message);
			}
		}
		
		//------------------------
		// 2. Cleanup APP directory
		//------------------------
		File appDir = new File(outputDirectory, APP_DIR_NAME);
		if (appDir.exists())
		{
			File[] children = appDir.listFiles();
			if (children != null && children.length > 0)
			{
				ILog.INFO(getClass(), "Cleaning up 'app' build directory \"" + appDir.getPath() + "\" from previous build");
				try
				{
					// Deletion failures are collected here instead of thrown, in the order they
					// happened, so the build can go on with a warning listing each leftover.
					Map<File,IOException> undeletedFiles = new LinkedHashMap<>();
					Utilities.deleteDirectoryRecursive(appDir.toPath(), undeletedFiles);
					progressMonitor.worked(10);
					if (!undeletedFiles.isEmpty())
					{
						StringBuilder buf = new StringBuilder();
						for (Map.Entry<File, IOException> entry : undeletedFiles.entrySet())
						{
							File file = entry.getKey();
							buf.append("\n  - ").append((file.isDirectory()) ? "[dir]  " : "[file] ").append(file.getPath());
							// Newlines and carriage returns in the error text are removed so each
							// leftover entry stays on one log line.
							String message = entry.getValue().getMessage().replace('\n', ' ').replace("\r", "");
							buf.append(" --> error = ").append(message);
						}
						ILog.WARNING(getClass(), "Failed cleaning up the following resources in the directory \"" + appDir.getPath() + "\", proceeding with build anyway" + buf);
					}
				}
				catch (IOException e)
				{
					String message = "Failed deleting directory \"" + appDir.getPath() + "\": " + e.getMessage();
					return new BuildReply(BuildRC.App_PrepareError, message);
				}
			}
		}
		
		//--------------------------
		// 3. Create APP directory
		//--------------------------
		if (progressMonitor.isCanceled())
			return BuildReply.CANCEL;
		
		if (!appDir.isDirectory())
		{
			ILog.INFO(getClass(), "Creating app build directory \"" + appDir.getPath() + "\"");
			// mkdir creates only the last directory, so outputDirectory must already exist.
			if (!appDir.mkdir())
				return new BuildReply(BuildRC.App_PrepareError, "Failed creating directory \"" + appDir.getPath() + "\"");
		}
		
		//-------------------------------------
		// 4. Create root Cordova project folder
		//-------------------------------------
		StringBuilder output = new StringBuilder();
		File projectDir = new File(appDir, settings.app_name);
		try
		{
			ILog.INFO(CommonBuilder.class, "Creating Cordova project \"" + settings.app_name + "\"");
			output.setLength(0);
			int work = 5;
			// cordova create runs inside appDir, which makes projectDir (appDir/app_name) the new
			// project root; its output is captured in output.
			int rc = newJob(work, verbose).exec(true, appDir, environmentVars, output, BuildEnvironment.cordovaCommand("create", settings.app_name, settings.app_id));
			if (rc != 0)
			{
				where = "Creating Cordova project \"" + settings.app_name + "\"";
				throw new Exception("return code = " + rc);
			}
			
			// 5. Back up original "config.xml" file
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			progressMonitor.worked(5);
			totalWork -= work;
			
			File configXMLFile = new File(projectDir, "config.xml");
			File configXMLBackupFile = new File(projectDir, "config.org.xml");
			try
			{
				// The untouched config.xml from cordova create is kept as config.org.xml because
				// writeConfigXml rewrites config.xml for Android, and the iOS branch restores this
				// copy before writing its own version.
				Files.copy(configXMLFile.toPath(), configXMLBackupFile.toPath());
			}
			catch (IOException e)
			{
				throw new Exception("Failed creating backup of " + configXMLFile.getPath() + " to " + configXMLBackupFile.getPath(), e);
			}
			
			// 6. Build/copy translations
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			if (VERBOSE)
				ILog.INFO(getClass(), "Writing localization file for Cordova build hooks");
			// The returned lines are kept for step 15, where writeMessagesJs turns them into the
			// messages script.
			final List<String> textFileLines = codeModifier.writeTextFile(projectDir, settings);
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			progressMonitor.worked(1);
			totalWork -= 1;
			
			// 7. Copy "scripts" files
			if (VERBOSE)
				ILog.INFO(getClass(), "Adding Cordova build scritps");
			File scriptsDir = new File(projectDir, "scripts");
			if (!scriptsDir.isDirectory())
				Files.createDirectory(scriptsDir.toPath());
			// The archive is extracted into the project root rather than into scriptsDir.
			newJob(1, verbose).extractArchive(environment.jarTool, codeModifier.getFile("scripts.zip"), projectDir, false);
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			
			// 8. Unpack "www" folder (will later overwrite index.htm(l))
			if (VERBOSE)
				ILog.INFO(getClass(), "Adding Web app files");
			File wwwDir = new File(projectDir, "www");
			// cordova create is expected to have made www; if it is missing the step throws rather
			// than building an incomplete app.
			if (!wwwDir.isDirectory())
				throw new FileNotFoundException("Application 'www' directory \"" + wwwDir.getAbsolutePath() + "\" does not exist");
			Utilities.deleteDirectoryRecursive(wwwDir.toPath(), null);	// remove example files
			newJob(5, verbose).extractArchive(environment.jarTool, codeModifier.getFile("www.zip"), projectDir, false);
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			
			// 9. Create index.html file
			if (VERBOSE)
				ILog.INFO(getClass(), "Creating index.html file");
			// Internal builds use a different index template and main.js source than customized
			// builds.
			String indexFileName = settings.isInternalBuild() ? "custom-index.html" : "customized-index.html";
			Charset charset = Utilities.UTF8;
			String indexContents = Files.readString(codeModifier.getFile(indexFileName).toPath(), charset);
			// Replace Title with user-defined value
			int titleOpen = indexContents.indexOf("<title>");
			int titleClose = indexContents.indexOf("</title>");
			// Both tags must be found past index 0; the title text is replaced by the escaped
			// localized app name. For "<html><title>X</title>" titleOpen is 6, so substring(0, 13)
			// keeps "<html><title>" and the text resumes at "</title>".
			if (titleOpen > 0 && titleClose > 0)
			{
				String title = settings.getLocalizedString(settings.app_locName, null);
				title = HTMLUtilities.escapeString(title, false);
				indexContents = indexContents.substring(0, titleOpen+7) + title + indexContents.substring(titleClose);
			}
			
			// Handle customized background/text colors
			GColor backgroundColor = settings.props.getPropValue("backgroundColor", GColor.class);
			GGradient backgroundGradient = settings.props.getPropValue("backgroundGradient", GGradient.class);
			if (backgroundColor != null || backgroundGradient != null)
			{
				final String CSS_BODY = "background-color:#17a76a";
				// Replace body background-color:
				int bodyIndex = indexContents.indexOf(CSS_BODY);
				// The second search starts past the end of the first match; when the first is
				// missing the index is 0 and the second replacement is skipped.
				int bodyIndex2 = (bodyIndex > 0) ? indexContents.indexOf(CSS_BODY, bodyIndex+CSS_BODY.length()+6) : 0;
				if (bodyIndex > 0 || bodyIndex2 > 0)
				{
					// With only a color the style is "background-color:<css>", and a gradient adds
					// a -webkit- prefixed background-image and an unprefixed one, separated by
					// semicolons.
					String bgStyle = (backgroundColor != null) ? "background-color:" + backgroundColor.getCSSValue() : "";
					if (backgroundGradient != null)
					{
						if (!bgStyle.isEmpty())
							bgStyle += ";";
						String gradientStyle = backgroundGradient.getCSSValue();
						bgStyle += "background-image:-webkit-" + gradientStyle;
						bgStyle += ";background-image:" + gradientStyle;
					}
					// The later occurrence is replaced first because the replacement can have a
					// different length than CSS_BODY, which would shift the second index if the
					// first were replaced before it.
					if (bodyIndex2 > 0)
						indexContents = indexContents.substring(0,bodyIndex2) + bgStyle + indexContents.substring(bodyIndex2+CSS_BODY.length());
					if (bodyIndex > 0)
						indexContents = indexContents.substring(0,bodyIndex) + bgStyle + indexContents.substring(bodyIndex+CSS_BODY.length());
				}
				
				// Also set the style on the <body> tag
				final String BODY = "<body ";
				int openBodyTag = indexContents.indexOf(BODY);
				int closeBodyTag = indexContents.indexOf(">", openBodyTag+1);
				if (openBodyTag > 0)
				{
					// Rebuilds the opening body tag with an izBody attribute and the chosen style;
					// the text resumes at the original tag's closing ">", so any attributes the
					// tag had are replaced.
					StringBuilder newBodyTag = new StringBuilder(indexContents.substring(0,openBodyTag)).append("<body izBody='izBody' style='");
					if (backgroundColor != null)
						newBodyTag.append("background-color:").append(backgroundColor.getCSSValue()).append(';');
					if (backgroundGradient != null)
					{
						String gradientValue = backgroundGradient.getCSSValue();
						newBodyTag.append("background-image:-webkit-").append(gradientValue).append(';');
						newBodyTag.append("background-image:").append(gradientValue).append(';');
					}
					newBodyTag.append("'").append(indexContents.substring(closeBodyTag));
					indexContents = newBodyTag.toString();
				}
			}
			GColor textColor = settings.props.getPropValue("textColor", GColor.class);
			if (textColor != null)
			{
				final String CSS_TEXT = "color:#fff;";
				int colorIndex = indexContents.indexOf(CSS_TEXT);
				// Only the first "color:#fff;" in the template is replaced with the configured
				// text color.
				if (colorIndex > 0)
					indexContents = indexContents.substring(0,colorIndex) + "color:" + textColor.getCSSValue() + ';' + indexContents.substring(colorIndex+CSS_TEXT.length());
			}
			
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			// CREATE with TRUNCATE_EXISTING overwrites any index.html the www archive put there.
			Files.writeString(new File(wwwDir, "index.html").toPath(), indexContents, charset, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			
			// 10. Replace www/js/main.js file
			if (VERBOSE)
				ILog.INFO(getClass(), "Adding the www/js/main.js file");
			String mainJsFileName = settings.isInternalBuild() ? "custom-main.js" : "customized-main.js";
			File mainJsSrcFile = codeModifier.getFile(mainJsFileName);
			File mainJsDestFile = new File(wwwDir, "js/main.js");
			Files.copy(mainJsSrcFile.toPath(), mainJsDestFile.toPath());
			
			// 11. Delete JSR subdirectory for non-internal builds
			if (!settings.isInternalBuild())
			{
				if (VERBOSE)
					ILog.INFO(getClass(), "Deleting iiziRun Custom unused JavaScript code");
				// The jsr directory is removed only for non-internal builds; internal builds keep
				// it.
				Utilities.deleteDirectoryRecursive(new File(wwwDir, "jsr").toPath(), null);
			}
			
			// 12: Create empty cordova.js file
			Files.createFile(new File(wwwDir, "cordova.js").toPath());
			
			// 13: Copy other application assets
			File assetsRootDir = settings.getAssetsSubdirectory();
			for (String assetName : settings.isInternalBuild() ? INTERNAL_ASSET_NAMES : DEFAULT_ASSET_NAMES)
			{
				// Canonical paths are used so the destination check and the images test see the
				// resolved names.
				File srcFile = Utilities.getCanonicalFile(new File(assetsRootDir, assetName));
				File destFile = Utilities.getCanonicalFile(new File(projectDir, assetName));
				boolean isImages = srcFile.getName().equals("images");
				// An asset is copied only when the project has no file of that name yet, except
				// the images directory, which is copied every time. A directory copy counts as one
				// progress unit.
				if (!destFile.exists() || isImages)
				{
					if (srcFile.isDirectory())
					{
						if (VERBOSE)
							ILog.INFO(getClass(), "Copying assets directory " + srcFile.getPath());
						Utilities.copyDirectoryRecursively(srcFile, destFile, true, isImages);
						progressMonitor.worked(1);
						totalWork -= 1;
					}
					else if (srcFile.exists() || !srcFile.getName().toLowerCase().contains("google"))
					{
						if (VERBOSE)
							ILog.INFO(getClass(), "Copying assets file " + srcFile.getPath());
						Files.copy(srcFile.toPath(), destFile.toPath());
					}
				}
			}
			// Move 1024.png in /icons to /www
			File iconsSubdir = new File(projectDir, "icons");
			File iconsSubdir_1024Icon = new File(iconsSubdir, "1024.png");
			File wwwSubdir_1024Icon = new File(wwwDir, "1024.png");
			// The move happens only when icons/1024.png exists and www has no 1024.png yet.
			if (iconsSubdir_1024Icon.isFile() && !wwwSubdir_1024Icon.exists())
			{
				if (VERBOSE)
					ILog.INFO(getClass(), "Moving icons/1024.png to root directory");
				Files.move(iconsSubdir_1024Icon.toPath(), wwwSubdir_1024Icon.toPath());
			}
			// Auto-create favicon.ico if not already there
			File faviconFile = new File(wwwDir, "favicon.ico");
			if (!faviconFile.exists())
			{
				if (VERBOSE)
					ILog.INFO(getClass(), "Creating 'favicon.ico' file from 16/24/32/48 PNG's");
				File ico16 = new File(iconsSubdir, "16.png");
				File ico24 = new File(iconsSubdir, "24.png");
				File ico32 = new File(iconsSubdir, "32.png");
				File ico48 = new File(iconsSubdir, "48.png");
				// The icon is assembled from the 16, 24, 32 and 48 pixel PNGs in the project's
				// icons directory, and only when www has no favicon.ico yet.
				IcoUtilities.createIco(faviconFile, ico16, ico24, ico32, ico48);
				progressMonitor.worked(2);
				totalWork -= 2;
			}
			
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			
			// 14: Extract "dojo.zip" into /www
			newJob(15, verbose).extractArchive(environment.jarTool, codeModifier.getFile("dojo.zip"), wwwDir, false);
			totalWork -= 15;
			
			// 15: Create JS messages files
			StringBuilder setupJSBuilder = new StringBuilder();
			// writeMessagesJs both returns the messages text and appends setup code to
			// setupJSBuilder; writeSetupJs needs both, so it must run afterwards.
			String messagesText = codeModifier.writeMessagesJs(wwwDir, textFileLines, setupJSBuilder);
			
			// 16: Create "setup.js" file
			codeModifier.writeSetupJs(wwwDir, settings, setupJSBuilder.toString(), messagesText);
			
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			
			// 17. Create build.json file in JSR for building
			if (!settings.isInternalBuild())
			{
				ILog.INFO(getClass(), "Creating build settings for signing resources for the build outputs");
				// A non-null result is an error message and ends the build with App_PrepareError.
				String result = codeModifier.createSource_Build_JSON(settings, projectDir, VERBOSE);
				if (result != null)
					return new BuildReply(BuildRC.App_PrepareError, result);
			}
		
			//---------
			// Finally
			//---------
			
			boolean androidBuilt= false;
			if (settings.build_android)
			{
				// PLATFORM and UGLIFY go into environmentVars, so every later command, including
				// the npm installs and Cordova builds, sees them in its environment.
				environmentVars.put("PLATFORM", "android");
				environmentVars.put("UGLIFY", Boolean.FALSE.toString());
				
				androidBuilt = true;
				// The two flags select the Android variant of config.xml; the iOS branch calls it
				// with them swapped.
				codeModifier.writeConfigXml(projectDir, settings, true, false);
				ILog.INFO(CommonBuilder.class, "Adding Android platform version 11.0.0");
				output.setLength(0);
				// The 40 units are deducted before the job starts, so the split below works on
				// what is left.
				totalWork -= 40;
				rc = newJob(40, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("platform", "add", "android@~11.0.0"));
				if (rc != 0)
				{
					where = "Adding Android platform version 11.0.0";
					throw new Exception("return code = " + rc);
				}
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
				
				// Generate extra gradle configuration options for Android build
				where = "Generating Android platform \"build-extras.gradle\" file";
				ILog.INFO(CommonBuilder.class, "Generating Android platform \"build-extras.gradle\" file");
				// The file is written into the project root, and try-with-resources closes it even
				// if writing fails.
				try (FileWriter writer = new FileWriter(new File(projectDir, "build-extras.gradle")))
				{
					String gradleExtras = "\n"; 			// Gradle potentially generates warning wihtout newline at start of line
					gradleExtras += 
							"ext.postBuildExtras = {" +
							"\n  println ''" +
							"\n  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'" +
							"\n  println ''" +
							"\n  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }" +
							"\n}";
					// On Windows each line ending becomes CRLF.
					if (BuildEnvironment.isWindows)
						gradleExtras = gradleExtras.replace("\n", "\r\n");
					writer.write(gradleExtras);
				}
				
				// Install NPM build modules
				installNpmModules(this.progressMonitor.newSubMonitor(5), projectDir, verbose);
				totalWork -= 5;
				
				// Build Android, per user request
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
				
				// build_target_types: 0 = debug only, 1 = release only, 2 = release and debug
				// build_android_release: 0 = APK, 1 = bundle (AAB), 2 = both
				int debugWork = 0;
				int releaseWork = 0;
				switch (settings.build_target_types)
				{
				case 0:
					debugWork = totalWork;
					break;
				case 1:
					// With both APK and AAB the release work is halved, because each of the two
					// release jobs gets releaseWork; for example totalWork 120 gives 60 per
					// release build.
					releaseWork = (settings.build_android_release == 2) ? totalWork/2 : totalWork;
					break;
				case 2:
					releaseWork = (settings.build_android_release == 2) ? totalWork*100/20 : totalWork*100/30;
					debugWork = totalWork - releaseWork;
					if (settings.build_android_release == 2)
						debugWork -= releaseWork;
					break;
				}
				if (settings.build_target_types == 0 || settings.build_target_types == 2)
				{
					environmentVars.put("UGLIFY", Boolean.FALSE.toString());
					printAdapter.println("\n\n     ********************************************\n     *                                          *\n     *   Building Android Debug (APK) version   *\n     *                                          *\n     ********************************************\n\n\n");
					ILog.INFO(CommonBuilder.class, "Building Android Debug (APK) version");
					output.setLength(0);
					rc = newJob(debugWork, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("build", "android", "--debug", "--", "--packageType=apk"));
					if (rc != 0)
					{
						where = "Building Android Debug (APK) version failed:\n\n" + output;
						ILog.SEVERE(getClass(), where);
						throw new Exception("return code = " + rc);	
					}
					
					if (progressMonitor.isCanceled())
						return BuildReply.CANCEL;
					
					// Cordova is expected to leave the debug APK at this fixed path; if it is not
					// a file the build fails with that path in the message.
					File outputDir = Utilities.getCanonicalFile(new File(projectDir, "platforms/android/app/build/outputs/apk/debug/app-debug.apk"));
					if (!outputDir.isFile())
					{
						output.setLength(0);
						where = "Failed locating the Android Debug (APK) build file: " + outputDir.getPath();
						ILog.SEVERE(getClass(), where);
						throw new Exception(where);
					}
					copyToBuiltOutput(outputDir, "android", true, builtFiles);
				}
				if (settings.build_target_types == 1 || settings.build_target_types == 2)
				{
					// Release builds run with UGLIFY set to true, while debug builds set it to
					// false.
					environmentVars.put("UGLIFY", Boolean.TRUE.toString());
					if (settings.build_android_release == 0 || settings.build_android_release == 2)
					{
						printAdapter.println("\n\n     **********************************************\n     *                                            *\n     *   Building Android Release (APK) version   *\n     *                                            *\n     **********************************************\n\n\n");
						ILog.INFO(CommonBuilder.class, "Building Android Release (APK) version");
						output.setLength(0);
						rc = newJob(releaseWork, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("build", "android", "--release", "--", "--packageType=apk"));
						if (rc != 0)
						{
							where = "Building Android Release (APK) version failed:\n\n" + output;
							ILog.SEVERE(getClass(), where);
							throw new Exception("return code = " + rc);	
						}
						
						if (progressMonitor.isCanceled())
							return BuildReply.CANCEL;
						
						File outputDir = Utilities.getCanonicalFile(new File(projectDir, "platforms/android/app/build/outputs/apk/release/app-release.apk"));
						if (!outputDir.isFile())
						{
							output.setLength(0);
							where = "Failed locating the Android Release (APK) build file: " + outputDir.getPath();
							ILog.SEVERE(getClass(), where);
							throw new Exception(where);
						}
						copyToBuiltOutput(outputDir, "android", false, builtFiles);
					}
					
					if (progressMonitor.isCanceled())
						return BuildReply.CANCEL;
	
					if (settings.build_android_release == 1 || settings.build_android_release == 2)
					{
						printAdapter.println("\n\n     *****************************************************\n     *                                                   *\n     *   Building Android Release Bundle (AAB) version   *\n     *                                                   *\n     *****************************************************\n\n\n");
						ILog.INFO(CommonBuilder.class, "Building Android Release Bundle (AAB) version");
						output.setLength(0);
						// Without the --packageType=apk argument this build produces the AAB
						// bundle that the check below expects.
						rc = newJob(releaseWork, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("build", "android", "--release"));
						if (rc != 0)
						{
							where = "Building Android Release Bundle (AAB) version failed:\n\n" + output;
							ILog.SEVERE(getClass(), where);
							throw new Exception("return code = " + rc);	
						}
						
						if (progressMonitor.isCanceled())
							return BuildReply.CANCEL;
						
						File outputDir = Utilities.getCanonicalFile(new File(projectDir, "platforms/android/app/build/outputs/bundle/release/app-release.aab"));
						if (!outputDir.isFile())
						{
							output.setLength(0);
							where = "Failed locating the Android Release Bundle (AAB) build file: " + outputDir.getPath();
							ILog.SEVERE(getClass(), where);
							throw new Exception(where);
						}
						copyToBuiltOutput(outputDir, "android", false, builtFiles);
					}
				}	// End Android builds
			}
			
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			
			// iOS can only be handled on MacOSX
			if (BuildEnvironment.isMac && settings.build_ios)
			{
				environmentVars.put("PLATFORM", "ios");
				environmentVars.put("UGLIFY", Boolean.FALSE.toString());
			
				where = "Failed restoring environment before new platform build";
				// Platform directories are reset only when an Android build ran in this project
				// before.
				if (androidBuilt)
					cleanPlatformDirs(projectDir);
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
			
				// First restore "config.org.xml" since it has the original "config.xml" settings
				try
				{
					// REPLACE_EXISTING is needed since config.xml still exists with the Android
					// settings.
					Files.copy(configXMLBackupFile.toPath(), configXMLFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException e)
				{
					throw new Exception("Failed restoring original " + configXMLFile.getPath() + " from " + configXMLBackupFile.getPath(), e);
				}
				
				// Now write the new "config.xml" settings for IOS/Mac OS platform
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
				codeModifier.writeConfigXml(projectDir, settings, false, true);
				
				// Install NPM build modules
				installNpmModules(progressMonitor.newSubMonitor(5), projectDir, verbose);
				totalWork -= 5;
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
				
				// Build IOS, per user request
				int iosTotalWork = initialTotalWork;
				
				ILog.INFO(CommonBuilder.class, "Adding iOS platform version 6.2.0");
				output.setLength(0);
				iosTotalWork -= 40;
				rc = newJob(40, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("platform", "add", "ios@~6.2.0"));
				if (rc != 0)
				{
					where = "Adding iOS platform version 6.2.0";
					throw new Exception("return code = " + rc);
				}
				
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
				
				// Separate release work is set aside only when both debug and release are built;
				// for debug only the whole share goes to the debug job, and the release job below
				// uses iosTotalWork.
				int iosReleaseWork = (settings.build_target_types == 2) ? iosTotalWork*100/30 : 0;
				int iosDebugWork = (settings.build_target_types == 0) ? iosTotalWork : iosTotalWork-iosReleaseWork;
				if (settings.build_target_types == 0 || settings.build_target_types == 2)
				{
					printAdapter.println("\n\n     **********************************\n     *                                *\n     *   Building iOS Debug version   *\n     *                                *\n     **********************************\n\n\n");
					environmentVars.put("UGLIFY", Boolean.FALSE.toString());
					ILog.INFO(CommonBuilder.class, "Building iOS Debug version");
					output.setLength(0);
					rc = newJob(iosDebugWork, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("build", "ios", "--debug"));
					if (rc != 0)
					{
						where = "Building iOS Debug version failed:\n\n" + output;
						ILog.SEVERE(getClass(), where);
						throw new Exception("return code = " + rc);
					}
					if (progressMonitor.isCanceled())
						return BuildReply.CANCEL;
					
					// The iOS result is an .app directory named after app_name, so
					// copyToBuiltOutput places it under the debug or release subfolder.
					File outputDir = Utilities.getCanonicalFile(new File(new File(projectDir, "platforms/ios/build/emulator"), settings.app_name + ".app"));
					if (!outputDir.isDirectory())
					{
						output.setLength(0);
						where = "Failed locating the iOS Debug build APP file: " + outputDir.getPath();
						ILog.SEVERE(getClass(), where);
						throw new Exception(where);
					}
					copyToBuiltOutput(outputDir, "ios", true, builtFiles);
				}
				if (progressMonitor.isCanceled())
					return BuildReply.CANCEL;
				
				if (settings.build_target_types == 1 || settings.build_target_types == 2)
				{
					printAdapter.println("\n\n     ************************************\n     *                                  *\n     *   Building iOS Release version   *\n     *                                  *\n     ************************************\n\n\n");
					environmentVars.put("UGLIFY", Boolean.TRUE.toString());
					ILog.INFO(CommonBuilder.class, "Building iOS Release version");
					output.setLength(0);
					rc = newJob(iosTotalWork, verbose).exec(true, projectDir, environmentVars, output, BuildEnvironment.cordovaCommand("build", "ios", "--release"));
					if (rc != 0)
					{
						where = "Building iOS Release version failed:\n\n" + output;
						ILog.SEVERE(getClass(), where);
						throw new Exception("return code = " + rc);
					}
					if (progressMonitor.isCanceled())
						return BuildReply.CANCEL;
					
					// Uses the same emulator output path as the debug build above.
					File outputDir = Utilities.getCanonicalFile(new File(new File(projectDir, "platforms/ios/build/emulator"), settings.app_name + ".app"));
					if (!outputDir.isDirectory())
					{
						output.setLength(0);
						where = "Failed locating the iOS Debug Built APP file: " + outputDir.getPath();
						ILog.SEVERE(getClass(), where);
						throw new Exception(where);
					}
					copyToBuiltOutput(outputDir, "ios", false, builtFiles);
				}
			}
			
			// A final check so a cancel during the last platform step is reported as CANCEL rather
			// than OK.
			if (progressMonitor.isCanceled())
				return BuildReply.CANCEL;
			
			// All done
			ILog.INFO(getClass(), "Completed building of the \"" + settings.app_name + "\" app successfully");
		}
		catch (Exception e)
		{
			// For example a failed Android platform add gives "Failed creating project "X", Adding
			// Android platform version 11.0.0: return code = 1".
			String msg = "Failed creating project \"" + settings.app_name + "\"";
			if (where != null)
				msg += ", " + where;
			msg += ": " + e.getMessage();
			ILog.SEVERE(getClass(), msg, e);
			return new BuildReply(BuildRC.App_BuildError, msg);
		}
		finally
		{
			// Runs on every exit, including CANCEL and error returns, to stop the ADB server and
			// Gradle daemon; its error text is not used here.
			cleanupProcesses(verbose);
		}
		
		// Reached only when no step returned early or threw.
		return BuildReply.OK;
	}
	
}
