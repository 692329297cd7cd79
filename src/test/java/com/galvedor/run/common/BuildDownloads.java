/*
 * A test helper that finds a local JDK and serves packed tool archives over HTTP on loopback for
 * the build environment test. serve packs three directories of stubs/build-env with tar and
 * Python's zipfile module into the given directory. It then starts an HTTP server on a free
 * loopback port that answers any path with the file named by its last segment. url gives the
 * server's base address, and the caller stops the server.
 */
package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The downloads of the build environment: the stand-ins of stubs/build-env packed as the real archives and served on loopback. */
public final class BuildDownloads {
    /**
     * No instances; every member is static.
     */
    private BuildDownloads() {
    }

    /** @return a JDK 17 to 21 of this machine, for JAVA_HOME */
    public static Path jdk() {
        // Takes the first directory under /usr/lib/jvm that has an executable bin/jar and whose
        // release file declares a version from 17 to 21. The [.\"] after the number lets 17.0.9 or
        // "21" match but not 170 or 210.
        return Stream.of(new File("/usr/lib/jvm").listFiles()).map(File::toPath).filter(home -> Files.isExecutable(home.resolve("bin/jar"))
                && read(home.resolve("release")).matches("(?s).*JAVA_VERSION=\"(17|18|19|20|21)[.\"].*")).findFirst()
                .orElseThrow(() -> new AssertionError("no JDK 17 to 21 in /usr/lib/jvm (.ci/run installs openjdk-17-jdk-headless)"));
    }

    /** @return the server base URL for the settings iizi.build.nodejs.url, iizi.build.gradle.url and iizi.build.android.url */
    public static String url(HttpServer server) {
        // Uses the port the server got when it was bound to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Packs the archives into files and serves them by their name. */
    public static HttpServer serve(Path files) throws Exception {
        Files.createDirectories(files);
        Path stubs = Path.of("stubs/build-env").toAbsolutePath();
        // Each archive is built with the stub directory as working directory, so its entries start
        // with the top directory name. A non-zero exit of the tool fails the test.
        exec(stubs, "tar", "-cJf", files.resolve("node-v24.20.0-linux-x64.tar.xz").toString(), "node-v24.20.0-linux-x64");
        exec(stubs, "python3", "-m", "zipfile", "-c", files.resolve("gradle-9.7.1-bin.zip").toString(), "gradle-9.7.1");
        exec(stubs, "python3", "-m", "zipfile", "-c", files.resolve("commandlinetools-linux-15859902_latest.zip").toString(), "cmdline-tools");
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is used, so /a/b/x.zip and /x.zip name the same file.
            Path file = files.resolve(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gives 404 with length -1, meaning no body. Otherwise the
            // answer is 200 with the exact length.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Any read error, such as a missing release file, gives an empty string, which the version
     * pattern then rejects.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    private static void exec(Path directory, String... command) throws Exception {
        // inheritIO sends the tool's output to the test console. waitFor blocks until the tool
        // ends, and the command line becomes the failure message.
        Process process = new ProcessBuilder(command).directory(directory.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
