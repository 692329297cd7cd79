package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: the build environment set-up run as a user runs it, in a JVM of its own with its home in a temporary directory. */
class BuildEnvironmentTest {
    @TempDir
    Path dir;

    private record Run(int exitCode, String output) {
    }

    private Run run(String javaHome, String downloads) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("home"),
                "-Diizi.build.nodejs.url=" + downloads, "-Diizi.build.gradle.url=" + downloads, "-Diizi.build.android.url=" + downloads,
                "-cp", System.getProperty("java.class.path"), BuildEnvironment.class.getName()).redirectErrorStream(true);
        builder.environment().remove("JAVA_HOME");
        if (javaHome != null)
            builder.environment().put("JAVA_HOME", javaHome);
        Process process = builder.start();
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
        Run run = run(null, "http://127.0.0.1:1");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Creating OS directory " + dir.toRealPath().resolve("home/iiziBuildInstall/linux")), run.output());
        if (Runtime.version().feature() != 21)
            assertTrue(run.output().contains("current version " + Runtime.version().feature() + " is not supported, using Java JDK in path \"/java/x64/jdk21\"")
                    && run.output().contains("Java_NotJDK"), run.output());
        assertTrue(run.output().contains("***** BuildEnvironment setup completed with failure *****"), run.output());
    }

    /**
     * With a JDK 17 in JAVA_HOME and the downloads (the stand-ins of stubs/build-env) served by a local HTTP server, Node.js,
     * npm, Cordova, Gradle and the Android SDK are installed and checked.
     */
    @Test
    void withTheDownloadsOfALocalServerTheSetupCompletes() throws Exception {
        Path jdk = Stream.of(new File("/usr/lib/jvm").listFiles()).map(File::toPath).filter(home -> Files.isExecutable(home.resolve("bin/jar"))
                && Files.exists(home.resolve("release")) && lines(home.resolve("release")).matches("(?s).*JAVA_VERSION=\"(17|18|19|20|21)[.\"].*"))
                .findFirst().orElseThrow(() -> new AssertionError("no JDK 17 to 21 in /usr/lib/jvm (.ci/run installs openjdk-17-jdk-headless)"));
        Path stubs = Path.of("stubs/build-env").toAbsolutePath(), files = Files.createDirectories(dir.resolve("files"));
        exec(stubs, "tar", "-cJf", files.resolve("node-v24.20.0-linux-x64.tar.xz").toString(), "node-v24.20.0-linux-x64");
        exec(stubs, "python3", "-m", "zipfile", "-c", files.resolve("gradle-9.7.1-bin.zip").toString(), "gradle-9.7.1");
        exec(stubs, "python3", "-m", "zipfile", "-c", files.resolve("commandlinetools-linux-15859902_latest.zip").toString(), "cmdline-tools");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = files.resolve(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Run run = run(jdk.toString(), "http://127.0.0.1:" + server.getAddress().getPort());
            assertEquals(0, run.exitCode(), run.output());
            assertTrue(run.output().contains("Build program versions: Java = 17") && run.output().contains("Node = 24.20.0, NPM = 12.0.2, Gradle = 9.7.1, Cordova = 13.0.0"),
                    run.output());
            assertTrue(run.output().contains("-Dorg.gradle.java.home=" + jdk.toRealPath()), run.output());
            Path sdk = dir.resolve("home/iiziBuildInstall/linux/android/SDK");
            for (String installed : new String[] { "cmdline-tools/latest/bin/sdkmanager", "platforms/android-36", "build-tools/36.0.0", "licenses" })
                assertTrue(Files.exists(sdk.resolve(installed)), installed + "\n" + run.output());
            assertTrue(run.output().contains("***** BuildEnvironment setup completed successfully *****"), run.output());
        } finally {
            server.stop(0);
        }
    }

    private static String lines(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    private static void exec(Path directory, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(directory.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
