/*
 * Builds a distribution Jar for each project directory named on the command line, continuing past
 * failures and exiting with the number of projects that failed. main checks the arguments and
 * cryptography support, then initializeRuntime sets the shared property factory, property manager
 * and plugin loader. After that, buildProject runs buildApplication once per directory, with one
 * thread pool shared by all of them. buildApplication loads, verifies and resolves the application
 * and writes a temporary Jar. It then checks that Jar by instantiating and preparing the
 * application from it, and only then copies it to the destination.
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
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Command line "Client" for the ApplicationDistributor
 */
public class ApplicationDistributorCommandLine {

    /**
     * Set once by initializeRuntime and reused for every project built in this run.
     */
    private static PropFactory propFactory;
    private static PropMgr propMgr;
    private static PluginLoader pluginLoader;
    /**
     * Cleared only when "-silent" is the first argument; when false, progress messages and
     * warnings are not printed.
     */
    private static boolean isVerbose = true;

    public static void main(String[] args) {
        long startTime = System.nanoTime();

        int position = 0;
        // printUsage ends the process with status 99, so args[0] below is never read when there
        // are no arguments.
        if (args.length == 0)
            printUsage();

        // Matched case-insensitively, and at least one project directory must follow it.
        if (args[0].toLowerCase().equals("-silent")) {
            isVerbose = false;
            position++;
            if (args.length < 2)
                printUsage();
        }
        if (isVerbose)
            printBanner();

        // Exits with status 9 before anything is initialized.
        if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
            System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\nApplicationDistributor does not function if the Java Unlimited JCE Policy is not installed\nin JRE/JDK lib/security directory.\n\nPlease download it from the Oracle Java site\nand install it before continuing.\n\niiziServer cannot start.\n");
            System.exit(9);
        }
        // Must run before the loop, since buildApplication passes the static fields to every
        // ApplicationDistributor.
        initializeRuntime();

        try (ThreadPoolExecutor esMgr = new ThreadPoolExecutor(24, 256,
                                          30L, TimeUnit.SECONDS,
                                          new LinkedBlockingQueue<>())) {
            int errorCount = 0;
            while (position < args.length) {
                if (isVerbose) {
                    System.out.println("\nProcessing '" + args[position] + "':\n");
                }

                File appRoot = new File(args[position++]);
                try {
                    // If canonicalisation fails, the path is kept as given and the directory check
                    // below still applies.
                    appRoot = appRoot.getCanonicalFile();
                } catch (IOException e) {
                    // do not care...
                }
                // A missing directory counts as one error and the remaining arguments are still
                // processed.
                if (!appRoot.isDirectory()) {
                    System.out.println(" - Directory does not exist: " + appRoot.getPath());
                    errorCount++;
                    continue;
                }

                // Any nonzero result code from buildProject adds exactly one to the error count.
                if (buildProject(appRoot, esMgr) != 0) {
                    errorCount++;
                }
            }

            // Waits up to 5 seconds for queued work; a timeout is only reported, while an
            // interruption also counts as an error.
            esMgr.shutdown();
            try {
                if (!esMgr.awaitTermination(5, TimeUnit.SECONDS)) {
                    System.err.println("Executor service failed to shutdown within 5 seconds");
                }
            } catch (InterruptedException e) {
                System.err.println("Executor service shutdown was interrupted");
                errorCount++;
            }

            if (isVerbose) {
                System.out.println("\nDone, elapsed time " + Utilities.formatDurationNanos(System.nanoTime() - startTime) + ".\n");
            }

            // Exit status equals the number of failed projects, plus one if shutdown was
            // interrupted; with no failures main returns normally.
            if (errorCount != 0) {
                System.exit(errorCount);
            }
        }
    }

    private static void printBanner() {
        // The underline is 40 '=' plus one per character of the build version, so a 5-character
        // version gives 45; the version must not exceed 32 characters or substring throws.
        System.out.println("\niiziApp Distribution builder (version "
            + SystemConfig.VERSION_BUILD + "):\n"
            + "========================================" + "================================".substring(0, SystemConfig.VERSION_BUILD.length())
            + "\n\n(C) Copyright Example Vendor, 2023.\nAll rights reserved.");
    }

    private static void printUsage() {
        printBanner();
        System.out.println("\nSyntax: java -ea -server -Xmx256m -classpath ... com.galvedor.app.builder.ApplicationDistributorCommandLine [-silent] project-dir-1 ... project-dir-N"
            + "\n\nNote 1: Java sources are NOT compiled, all the class files must be compiled before invoking the iiziApp Distribution builder."
            + "\nNote 2: Any plugins such as Database, Terminal or Web Services must include the appropriate Jar files in the classpath.\n");
        System.exit(99);
    }

    private static void initializeRuntime() {
        // Runs in designer mode; the runnable passed here does nothing.
        RunMode.setRunMode(RunMode.DESIGNER, runnable -> { });
        ILog.setLogLevel(3);

        ClassLoader loader = ApplicationDistributorCommandLine.class.getClassLoader();
        propFactory = new PropFactory(1, loader);
        try {
            // Definitions must be loaded before createPropertyManager below; on failure the
            // process exits with status 100.
            propFactory.loadPropDefinitions();
        } catch (IOException e) {
            System.out.println("\nFailed loading the property framework\n");
            e.printStackTrace(System.out);
            System.exit(100);
        }

        propMgr = propFactory.createPropertyManager(1, null);
        pluginLoader = new PluginLoader(propFactory, loader);
    }

    /**
     * Returns 0 on success, 9 if cancelled, 1 for build or property errors, 2 for I/O or path
     * errors and 3 for anything else; main only tests for nonzero.
     */
    private static int buildProject(File projectDir, ThreadPoolExecutor executor) {
        try {
            long start = System.nanoTime();
            System.out.println("Building project " + projectDir.getPath());
            buildApplication(projectDir, executor);
            if (isVerbose) {
                System.out.println("Done, in " + Utilities.formatDurationNanos(System.nanoTime() - start));
            }

            return 0;

        } catch (CancelException e) {
            return 9;

        } catch (BuildException e) {
            System.out.println("\n* Build failure: " + e.getMessage());
            return 1;

        } catch (PropException e) {
            System.out.println("\n* Build failure: " + e.getMessage());
            e.printStackTrace(System.out);
            // The parent of the failing property is listed when it has one, which shows the
            // property together with its siblings.
            GProp gProp = e.getProperty();
            GProp parent = gProp.getParent();
            if (parent != null) {
                gProp = parent;
            }
            gProp.list(System.out);

            return 1;

        } catch (IOException | InvalidPathException e) {
            System.out.println("\n* Build failure: " + e.getMessage());
            e.printStackTrace(System.out);
            // The I/O failure may wrap a property error; its property is then listed the same way.
            if (e.getCause() instanceof PropException) {
                GProp gProp = ((PropException)e.getCause()).getProperty();
                GProp parent = gProp.getParent();
                if (parent != null) {
                    gProp = parent;
                }
                gProp.list(System.out);
            }

            return 2;

        } catch (Throwable e) {
            System.out.println("\n* Build failure:\n");
            e.printStackTrace(System.out);

            return 3;
        }
    }

    /**
     * Build Application and its modules
     *
     * @param projectDir           the Application's root directory
     * @throws IOException         when build fails
     * @throws PropException       when build fails (configuration)
     * @throws CancelException     when build is canceled
     */
    private static void buildApplication(File projectDir, ThreadPoolExecutor esMgr) throws IOException, PropException, CancelException,
            InvalidPathException {

        // Stays true until the distribution is disposed after the Jar is written, so the outer
        // finally disposes it only on earlier failures.
        boolean disposal = true;
        ApplicationDistributor distribution = new ApplicationDistributor(propFactory, propMgr, pluginLoader, esMgr, isVerbose);
        try {
            // Load application distribution configuration
            if (isVerbose) {
                System.out.println(" - Loading application distribution configuration for Module project '"
                    + projectDir.getName() + "'");
            }
            distribution.loadApplicationDefinition(projectDir);

            // Verify (references)
            if (isVerbose)
                System.out.println(" - Verifying");
            // A non-null result is the verification message, turned into an IOException so
            // buildProject returns 2.
            String verifyError = distribution.verifyModules();
            if (verifyError != null) {
                throw new IOException(verifyError);
            }

            // Resolve (references)
            if (isVerbose)
                System.out.println(" - Resolving references");
            // Installs a validation info holder over the application container before references
            // are resolved.
            DefaultInfoHolder.setKStringInfoProviderHolder(new ValidationKStringInfoProviderHolder(distribution.appCnr, null));
            ArrayList<String> warnings = new ArrayList<>();
            ArrayList<String> errors = new ArrayList<>();
            distribution.resolveReferences(warnings, errors);
            int nbErrors = errors.size();
            // Any error aborts the build; for example, 2 errors and 1 warning give "Application
            // contains 2 errors and 1 warning:" followed by one line per error, then per warning.
            if (nbErrors > 0) {
                StringBuilder es = new StringBuilder("Application contains ").append(nbErrors).append((nbErrors > 1) ? " errors" : " error");
                int nbWarnings = warnings.size();
                if (nbWarnings > 0)
                    es.append(" and ").append(nbWarnings).append((nbWarnings > 1) ? " warnings" : " warning");
                es.append(':');
                for (String s : errors)
                    es.append("\n - [ERROR]\t").append(s);
                for (String s : warnings)
                    es.append("\n - [WARNING]\t").append(s);
                throw new BuildException(es.toString());
            }
            // Warnings alone never fail the build and are printed only in verbose mode.
            if (isVerbose) {
                int nb = warnings.size();
                if (nb > 0) {
                    StringBuilder sb = new StringBuilder("Application contains ").append(nb).append((nb > 1) ? " warnings:" : " warning:");
                    for (String s : warnings)
                        sb.append("\n - [WARNING]\t").append(s);
                    if (isVerbose)
                        System.out.println(sb.append('\n').toString());
                }
            }

            // Create resource operations
            if (isVerbose) {
                System.out.println(" - Creating file operations");
            }
            distribution.createResourceOperations(null);

            // Create (temporary) Jar
            if (isVerbose) {
                System.out.println(" - Creating temporary application Jar");
            }
            File tempJar = distribution.createJar(null);
            // Disposed as soon as the Jar exists; clearing the flag prevents a second dispose in
            // the outer finally.
            distribution.dispose();
            disposal = false;

            // Test runtime instantiation via temporary Jar
            AppFactory factory = null;
            try {
                if (isVerbose) {
                    System.out.println(" - Verifying application Jar file");
                }
                // The loaded-files list is cleared before and after the test load, so this test
                // load does not leave entries in it.
                XJarFile.clearLoadedFilesList();
                factory = new AppFactory("TEST", null, distribution, tempJar, null);
                EnvProps envProps = new EnvProps(Atom.ENV);
                factory.getAppRoot().initialize(factory, envProps);
                // Prepare returns an error count; any count above zero fails the build, and the
                // temporary Jar is then never copied.
                int prepareErrors = factory.prepare(null, new HashSet<>());
                XJarFile.clearLoadedFilesList();
                if (prepareErrors > 0) {
                    throw new BuildException("The application distribution failed with "
                        + prepareErrors + " error" + ((prepareErrors > 1) ? "s" : ""));
                }

                // Copy tempo Jar to destination
                File destinationJarFile = distribution.getDestinationJar(projectDir);
                if (isVerbose) {
                    System.out.println(" - Copying temporary Jar to destination file '" + destinationJarFile.getPath()
                        + "'");
                }
                // An existing destination Jar is overwritten.
                Files.copy(tempJar.toPath(), destinationJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Runs whether or not the test or copy succeeded: disposes the test factory if it
                // was created and always deletes the temporary Jar.
                if (factory != null) {
                    factory.dispose(); // in case it got created
                }
                tempJar.delete();
            }
        } finally {
            if (disposal)
                distribution.dispose();
        }
    }
}
