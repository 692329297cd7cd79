/*
 * Builds iiZi Server application distributions from the command line, one project directory
 * argument at a time. `main` reads an optional leading `-silent` flag and checks for unlimited
 * cryptography. `initRuntime` then fills the shared static property factory, property manager and
 * plugin loader once, before any project is built. Each project runs in turn through
 * `buildProject` and `buildApplication`, and all of them share one thread pool. The process exit
 * code is the number of failed projects, or a fixed code for a usage, crypto or setup failure.
 */
package com.galvedor.app.builder;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.AppFactory;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.ValidationKStringInfoProviderHolder;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Command line application allowing to build iiZi Server application distributions.
 * 
 */
public class ApplicationDistributorCommandLine {
	/**
	 * Set once by initRuntime and reused for every project, so initRuntime must run before any
	 * buildApplication call.
	 */
	private static PropFactory propFactory;
	private static PropMgr propertyManager;
	private static PluginLoader pluginLoader;
	/**
	 * Cleared only by a `-silent` flag given as the first argument; it suppresses progress output
	 * in main, buildApplication and the distributor.
	 */
	private static boolean verbose = true;
	
	/** Command line application allowing to build iiZi Server application distributions.
	 * 
	 * @param args iizi Application project directories
	 */
	public static void main(String[] args) {
		final var startNano = System.nanoTime();
		int projIndex = 0;
		
		if (args.length == 0) {
			printUsageAndExit();
		}

		// The flag is matched case-insensitively and only at index 0. A lone `-silent` with no
		// project directory goes to the usage message.
		if (args[0].toLowerCase().equals("-silent")) {
			verbose = false;
			++projIndex;

			if (args.length < 2) {
				printUsageAndExit();
			}
		}
		
		if (verbose) {
			printBanner();
		}
		
		if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
			System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\n"
					+ "ApplicationDistributor does not function if the Java Unlimited JCE Policy is not installed\n"
					+ "in JRE/JDK lib/security directory.\n\n"
					+ "Please download it from the Oracle Java site\n"
					+ "and install it before continuing.\n\n"
					+ "iiziServer cannot start.\n");
			
			// Exit code 9 marks the missing-cryptography case.
			System.exit(9);
		}
		
		initRuntime();
		
		int failCount = 0;
		
		// Because the queue is unbounded, tasks wait in the queue once the 24 core threads are
		// busy instead of starting extra threads. The try-with-resources closes the pool after the
		// shutdown below.
		try (var executor = new ThreadPoolExecutor(24, 256, 30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>())) {
			while (projIndex < args.length) {
				if (verbose) {
					System.out.println("\nProcessing '" + args[projIndex] + "':\n");
				}

				// Reads the current argument and advances the index, so the loop ends after the
				// last project directory.
				File projDir = new File(args[projIndex++]);
				
				try {
					projDir = projDir.getCanonicalFile();
				}
				catch (IOException e) {
					// Keep the original path
				}
				
				if (!projDir.isDirectory()) {
					System.out.println(" - Directory does not exist: " + projDir.getPath());
					// Each failed project adds one, so if 2 of 3 projects fail the process exits
					// with status 2.
					++failCount;
				}
				else {
					if (buildProject(projDir, executor) != 0) {
						++failCount;
					}
				}
			}
			
			executor.shutdown();
			
			try {
				// A timeout is only reported and does not count as a failure; an interrupt does
				// count.
				if (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
					System.err.println("Executor service failed to shutdown within 5 seconds");
				}
			}
			catch (InterruptedException e) {
				System.err.println("Executor service shutdown was interrupted");
				++failCount;
			}
		}
		
		if (verbose) {
			System.out.println("\nDone, elapsed time " + Utilities.formatDurationNanos(System.nanoTime() - startNano)
					+ ".\n");
		}
		
		// With no failures main returns normally, giving exit status 0.
		if (failCount != 0) {
			System.exit(failCount);
		}
	}
	
	private static void printBanner() {
		// The underline is 40 characters plus one more for each character of the version string,
		// drawing on a 32-character supply.
		System.out.println("\niiziApp Distribution builder (version " + SystemConfig.VERSION_BUILD + "):\n"
				+ "========================================"
				+ "================================".substring(0, SystemConfig.VERSION_BUILD.length())
				+ "\n\n(C) Copyright Example Software, 2026.\n"
				+ "All rights reserved.");
	}
	
	private static void printUsageAndExit() {
		printBanner();
		System.out.println("\nSyntax: java -ea -server -Xmx256m -classpath ..."
				+ " com.galvedor.app.builder.ApplicationDistributorCommandLine [-silent] project-dir-1 ... project-dir-N\n\n"
				+ "Note 1: Java sources are NOT compiled, all the class files must be compiled before invoking the iiziApp Distribution builder.\n"
				+ "Note 2: Any plugins such as Database, Terminal or Web Services must include the appropriate Jar files in the classpath.\n");
		// Exit code 99 marks bad command-line usage.
		System.exit(99);
	}
	
	private static void initRuntime() {
		RunMode.setRunMode(RunMode.DESIGNER, r -> {});
		ILog.setLogLevel(3);
		
		final var cl = ApplicationDistributorCommandLine.class.getClassLoader();

		// Property definitions must load before the property manager and plugin loader are created
		// from this factory. A load failure exits with code 100.
		propFactory = new PropFactory(1, cl);
		
		try {
			propFactory.loadPropDefinitions();
		}
		catch (IOException ex) {
			System.out.println("\nFailed loading the property framework\n");
			ex.printStackTrace(System.out);
			System.exit(100);
		}
		
		propertyManager = propFactory.createPropertyManager(1, null);
		pluginLoader = new PluginLoader(propFactory, cl);
	}
	
	/**
	 * Returns 0 on success, 9 on cancellation (silently), 1 on a build or property error, 2 on an
	 * I/O or invalid-path error and 3 on anything else. main counts any nonzero value as one
	 * failure.
	 */
	private static int buildProject(File projDir, ThreadPoolExecutor executor) {
		try {
			final long elapsNano = System.nanoTime();

			System.out.println("Building project " + projDir.getPath());
			buildApplication(projDir, executor);
			
			if (verbose) {
				System.out.println("Done, in " + Utilities.formatDurationNanos(System.nanoTime() - elapsNano));
			}
			
			return 0;
		}
		catch (CancelException ex) {
			return 9;
		}
		catch (BuildException ex) {
			System.out.println("\n* Build failure: " + ex.getMessage());
			return 1;
		}
		catch (PropException ex) {
			System.out.println("\n* Build failure: " + ex.getMessage());
			ex.printStackTrace(System.out);

			// Lists the failing property's parent when it has one, so the output shows the
			// surrounding property context.
			GProp prop = ex.getProperty();
			
			{
				var parent = prop.getParent();

				if (parent != null) {
					prop = parent;
				}
			}
			
			prop.list(System.out);
			return 1;

		}
		catch (IOException | InvalidPathException ex) {
			System.out.println("\n* Build failure: " + ex.getMessage());
			ex.printStackTrace(System.out);
			
			// An I/O error whose cause is a property error gets the same property listing as a
			// direct PropException.
			if (ex.getCause() instanceof PropException pex) {
				GProp prop = pex.getProperty();
				
				{
					var parent = prop.getParent();

					if (parent != null) {
						prop = parent;
					}
				}
				
				prop.list(System.out);
			}
			
			return 2;
		}
		catch (Throwable t) {
			System.out.println("\n* Build failure:\n");
			t.printStackTrace(System.out);
			return 3;
		}
	}
	
	private static void buildApplication(File projDir, ThreadPoolExecutor executor)
			throws IOException, PropException, CancelException, InvalidPathException {
		// The outer finally disposes the distributor only if the build fails before the temporary
		// jar exists. After createJar the distributor is disposed explicitly and this flag is
		// cleared, so dispose is not called twice.
		boolean rollback = true;
		ApplicationDistributor distributor = new ApplicationDistributor(propFactory, propertyManager, pluginLoader,
				executor, verbose);
		
		try {
			if (verbose) {
				System.out.println(" - Loading application distribution configuration for Module project '" + projDir.getName() + "'");
			}

			distributor.loadApplicationDefinition(projDir);

			if (verbose) {
				System.out.println(" - Verifying");
			}
			
			// A null result means the modules verified; any other value is the message of the
			// IOException thrown.
			final var vmodres = distributor.verifyModules();
			
			if (vmodres != null) {
				throw new IOException(vmodres);
			}
			
			if (verbose) {
				System.out.println(" - Resolving references");
			}
			
			// Installed before resolving references so that the resolution runs against this
			// distributor's application container.
			DefaultInfoHolder.setKStringInfoProviderHolder(new ValidationKStringInfoProviderHolder(
					distributor.appCnr, null));
			
			{
				ArrayList<String> warns = new ArrayList<>();
				ArrayList<String> errors = new ArrayList<>();
				
				distributor.resolveReferences(warns, errors);
				
				// Any error fails the build, and the message carries every error and then every
				// warning. For example, 2 errors and 1 warning give "Application contains 2 errors
				// and 1 warning:" followed by three lines.
				int issueCount = errors.size();
				
				if (issueCount > 0) {
					var sb = new StringBuilder("Application contains ").append(issueCount)
							.append(issueCount > 1 ? " errors" : " error");
					
					if ((issueCount = warns.size()) > 0) {
						sb.append(" and ").append(issueCount).append(issueCount > 1 ? " warnings" : " warning");
					}
					
					sb.append(':');
					
					for (var err : errors) {
						sb.append("\n - [ERROR]\t").append(err);
					}

					for (var warn : warns) {
						sb.append("\n - [WARNING]\t").append(warn);
					}
					
					throw new BuildException(sb.toString());
				}

				// With no errors, warnings do not fail the build and are printed only in verbose
				// mode.
				if (verbose) {
					if ((issueCount = warns.size()) > 0) {
						var sb = new StringBuilder("Application contains ").append(issueCount)
								.append(issueCount > 1 ? " warnings:" : " warning:");
						
						for (var warn : warns) {
							sb.append("\n - [WARNING]\t").append(warn);
						}
						
						if (verbose) {
							System.out.println(sb.append('\n').toString());
						}
					}
				}
			}
			
			if (verbose) {
				System.out.println(" - Creating file operations");
			}
			
			distributor.createResourceOperations(null);
			
			if (verbose) {
				System.out.println(" - Creating temporary application Jar");
			}
			
			File tmpJf = distributor.createJar(null);

			distributor.dispose();
			rollback = false;
			
			AppFactory factory = null;
			
			try {
				if (verbose) {
					System.out.println(" - Verifying application Jar file");
				}
				
				// The loaded-files list is cleared before and after verification, so only this
				// test load is tracked.
				XJarFile.clearLoadedFilesList();
				
				// Test-loads the temporary jar as an application named "TEST", then initializes
				// and prepares it. Any error count above zero rejects the distribution.
				factory = new AppFactory("TEST", Collections.emptySet(), null, distributor, tmpJf, null);

				EnvProps envProps = new EnvProps(Atom.ENV);
				var regCtx = factory.getAppRoot();

				regCtx.initialize(factory, envProps);

				int errCount = factory.prepare(null, new HashSet<>());
				
				XJarFile.clearLoadedFilesList();
				
				if (errCount > 0) {
					throw new BuildException("The application distribution failed with " + errCount + " error"
							+ (errCount > 1 ? "s" : ""));
				}
				
				File destJar = distributor.getDestinationJar(projDir);
				
				if (verbose) {
					System.out.println(" - Copying temporary Jar to destination file '" + destJar.getPath() + "'");
				}
				
				// The destination is written only after verification passes, and it replaces any
				// existing file.
				Files.copy(tmpJf.toPath(), destJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally {
				if (factory != null) {
					factory.dispose();
				}

				// The temporary jar is deleted whether verification succeeds or fails, after
				// disposing the test factory if one was created.
				tmpJf.delete();
			}
		}
		finally {
			if (rollback) {
				distributor.dispose();
			}
		}
	}
}
