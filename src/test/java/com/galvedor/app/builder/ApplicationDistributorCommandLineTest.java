/*
 * Tests the app distribution builder's command line by starting it in a child JVM that has the
 * test's class path, with the temporary directory as its working directory and with stdout and
 * stderr merged into one captured string. copySample copies the sample module project into the
 * temporary directory and adds an empty bin directory. The tests then pass one or more project
 * paths and check the exit code, the printed text and the jar that was built. With no project the
 * command exits with 99 after printing its syntax. With several projects, three failing ones give
 * exit code 3 while the good one is still built.
 */
package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the app distribution builder's command line in its own JVM (it ends with System.exit), as a user would, on copies
 * of the sample module project src/test/resources/apploading/Sample.
 */
class ApplicationDistributorCommandLineTest {
    /**
     * Exit code plus the merged output, which every assertion passes as its failure message.
     */
    private record Run(int exitCode, String output) {
    }

    /**
     * A new directory for each test: it is the child's working directory and the root of all
     * project copies.
     */
    @TempDir
    Path dir;

    private Run run(String... args) throws Exception {
        // Uses the running JVM's own java executable and class path, so the child loads the same
        // builder classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ApplicationDistributorCommandLine.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream drains the pipe, so the child cannot stall on a full output
        // buffer before waitFor is reached.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child is still running after 120 s, the test fails and shows what it printed so
        // far.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return new Run(process.exitValue(), output);
    }

    private Path copySample(String name) throws Exception {
        // Finds the sample root through its .iiziModule resource, which works only while test
        // resources are plain files on disk.
        Path from = Path.of(getClass().getResource("/apploading/Sample/.iiziModule").toURI()).getParent();
        try (var files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each target directory is copied
            // (created) before its files; the root maps to dir/name itself.
            for (Path p : files.toList())
                Files.copy(p, dir.resolve(name).resolve(from.relativize(p).toString()));
        }
        // Returns the project directory, the parent of the new empty bin; the NoBin case shows the
        // builder rejects a project without it.
        return Files.createDirectories(dir.resolve(name).resolve("bin")).getParent(); // compiled classes: none
    }

    private static String read(JarFile jar, String entry) throws IOException {
        return new String(jar.getInputStream(jar.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void buildsTheAppJarOfAProjectDirectory() throws Exception {
        Path project = copySample("Sample");
        // destJar is resolved against the project directory, so "../dist/Sample-1.jar" lands in
        // dir/dist, and no default Sample.jar may appear in the project.
        Files.writeString(project.resolve(".iiziDistribution"), """
                <ServerAppDistributionProps name="distribution">
                	<StringProp name="destJar" value="../dist/Sample-1.jar"/>
                </ServerAppDistributionProps>
                """);
        Run run = run(project.toString());
        assertEquals(0, run.exitCode(), run.output());
        assertFalse(Files.exists(project.resolve("Sample.jar")), run.output());
        try (JarFile jar = new JarFile(dir.resolve("dist/Sample-1.jar").toFile())) {
            Attributes manifest = jar.getManifest().getMainAttributes();
            assertEquals("iiziApp", manifest.getValue("Application-Name"));
            assertEquals("com.galvedor.ws", manifest.getValue("iizi-Plugins"));
            // The manifest names the entry holding the app file, which must contain the module
            // project, its texts, its text table and its web service.
            String app = read(jar, manifest.getValue("iiziApp-File"));
            assertTrue(app.contains("<ModuleProjectPropCnr name=\"Sample\">") && app.contains("Texts of the sample")
                    && app.contains("<TextTable name=\"main\">") && app.contains("<WebServiceProp name=\"weather\">"), app);
            assertEquals("logo\n", read(jar, "Sample/assets/logo.txt"));
            // The empty bin directory is still stored, as a directory entry under
            // Sample/classpath.
            assertTrue(jar.getEntry("Sample/classpath/bin/").isDirectory());
        }
    }

    /** The demo project's panels reference its VirtualSpaces: they resolve without a server (no SEVERE "Server is not started"). */
    @Test
    void referencesOfAProjectResolveWithoutAServer() throws Exception {
        // Resolved against the test JVM's working directory, not the temporary one; jar files are
        // left out of the copy.
        Path from = Path.of("013_vs/project").toAbsolutePath();
        try (var files = Files.walk(from)) {
            for (Path p : files.filter(p -> !p.toString().endsWith(".jar")).toList())
                Files.copy(p, dir.resolve("Demo").resolve(from.relativize(p).toString()));
        }
        Run run = run(dir.resolve("Demo").toString());
        assertEquals(0, run.exitCode(), run.output());
        assertFalse(run.output().contains("SEVERE"), run.output());
    }

    @Test
    void noProjectExitsWithTheUsageCode() throws Exception {
        // Both the empty argument list and "-silent" alone name no project.
        for (String[] args : new String[][] { {}, { "-silent" } }) {
            Run run = run(args);
            assertEquals(99, run.exitCode(), run.output());
            assertTrue(run.output().contains("Syntax: "), run.output());
        }
    }

    @Test
    void exitCodeIsTheFailureCount() throws Exception {
        // Of the four paths, only Good builds: Missing is never created, NoBin loses its bin
        // directory, and BadName's text file names the wrong table, so the exit code is 3.
        Path good = copySample("Good");
        Path noBin = copySample("NoBin");
        Files.delete(noBin.resolve("bin"));
        Path badName = copySample("BadName");
        // The table is now named "other", while the file is main.iiziText, and the builder reports
        // this mismatch.
        Files.writeString(badName.resolve("text/main.iiziText"), "<TextTable name=\"other\"/>");
        Run run = run("-silent", good.toString(), dir.resolve("Missing").toString(), noBin.toString(), badName.toString());
        assertEquals(3, run.exitCode(), run.output());
        assertTrue(Files.isRegularFile(good.resolve("Sample.jar")), run.output());
        assertFalse(Files.exists(noBin.resolve("Sample.jar")) || Files.exists(badName.resolve("Sample.jar")), run.output());
        assertTrue(run.output().contains("Directory does not exist") && run.output().contains("binary directory")
                && run.output().contains("holds the property \"other\""), run.output());
    }
}
