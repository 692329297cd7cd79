package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: the build environment set-up run as a user runs it, in a JVM of its own with its home in a temporary directory. */
class BuildEnvironmentTest {
    @TempDir
    Path dir;

    private record Run(int exitCode, String output) {
    }

    private Run run(String javaHome, String downloads) throws Exception {
        // user.home points into the temporary directory, so everything is installed there. All
        // three download settings name the same server.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("home"),
                "-Diizi.build.nodejs.url=" + downloads, "-Diizi.build.gradle.url=" + downloads, "-Diizi.build.android.url=" + downloads,
                "-cp", System.getProperty("java.class.path"), BuildEnvironment.class.getName()).redirectErrorStream(true);
        // The inherited JAVA_HOME is removed so that the test machine does not choose the JDK.
        builder.environment().remove("JAVA_HOME");
        if (javaHome != null)
            builder.environment().put("JAVA_HOME", javaHome);
        Process process = builder.start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        return new Run(process.exitValue(), out);
    }

    /**
     * With no JAVA_HOME the Android build takes the running Java when it is a 21, else the default JDK 21 location. This machine
     * has neither: the set-up says so and fails before any download (the hosts point at a closed local port).
     */
    @Test
    void withoutAJdkTheSetupEndsWithFailure() throws Exception {
        // Port 1 is closed, so any download attempt fails instead of reaching a real host.
        Run run = run(null, "http://127.0.0.1:1");
        assertEquals(1, run.exitCode(), run.output());
        // The set-up prints the real home path, so a symbolic link in the temporary path is
        // resolved here too.
        assertTrue(run.output().contains("Creating OS directory " + dir.toRealPath().resolve("home/iiziBuildInstall/linux")), run.output());
        // A test JVM of version 21 is itself accepted, so then this message does not appear.
        if (Runtime.version().feature() != 21)
            assertTrue(run.output().contains("current version " + Runtime.version().feature() + " is not supported, using Java JDK in path \"/java/x64/jdk21\"")
                    && run.output().contains("Java_NotJDK"), run.output());
        assertTrue(run.output().contains("***** BuildEnvironment setup completed with failure *****"), run.output());
    }

    /**
     * With a JDK 17 in JAVA_HOME and the downloads (the stand-ins of stubs/build-env) served by a local HTTP server, Node.js,
     * npm, Cordova, Gradle and the Android SDK are installed and checked; the SDK licences are answered yes.
     */
    @Test
    void withTheDownloadsOfALocalServerTheSetupCompletes() throws Exception {
        Path jdk = BuildDownloads.jdk();
        HttpServer server = BuildDownloads.serve(dir.resolve("files"));
        try {
            Run run = run(jdk.toString(), BuildDownloads.url(server));
            assertEquals(0, run.exitCode(), run.output());
            assertTrue(run.output().contains("Build program versions: Java = ") && run.output().contains("Node = 24.20.0, NPM = 12.0.2, Gradle = 9.7.1, Cordova = 13.0.0"),
                    run.output());
            // Gradle is pointed at the JAVA_HOME JDK, printed as its real path.
            assertTrue(run.output().contains("-Dorg.gradle.java.home=" + jdk.toRealPath()), run.output());
            assertTrue(run.output().contains("All SDK package licenses accepted."), run.output());
            Path sdk = dir.resolve("home/iiziBuildInstall/linux/android/SDK");
            for (String installed : new String[] { "cmdline-tools/latest/bin/sdkmanager", "platforms/android-36", "build-tools/36.0.0", "licenses" })
                assertTrue(Files.exists(sdk.resolve(installed)), installed + "\n" + run.output());
            assertTrue(run.output().contains("***** BuildEnvironment setup completed successfully *****"), run.output());
        } finally {
            server.stop(0);
        }
    }
}
