/*
 * Runs RuntimeBuilderCompressor in a child JVM on a made-up workspace and checks its exit code,
 * its output and the files it writes. workspace builds three projects with the same page and
 * script, overrides the Custom project's main.js, and adds the Devel folders, the Dojo files and
 * an empty dojo.zip. The tests then check the minified outputs, the zip contents and the exit
 * codes for bad input.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the iiziRun builder resource compressor (job 8) in its own JVM on a small made-up workspace. */
class RuntimeBuilderCompressorTest {
    @TempDir
    Path ws;

    /**
     * Exit code and combined output of one compressor run.
     */
    private record Run(int exitCode, String output) {
    }

    private static Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), RuntimeBuilderCompressor.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Standard error is merged into the output and read to the end before waiting, so the
        // child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A run still going after 120 seconds fails the test; exitValue would throw on a live
        // process anyway.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return new Run(process.exitValue(), output);
    }

    private void write(String path, String text) throws Exception {
        Path file = ws.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * The compressor gets only the returned root path; the wrongRoot case shows that a root
     * outside this layout fails with 2.
     */
    private Path workspace(String customMainJs) throws Exception {
        for (String project : List.of("iiziRun_CustomizedTemplate", "iiziRun_Custom", "iiziRunDevel")) {
            Files.createDirectories(ws.resolve(project + "/icons"));
            write(project + "/www/index.html", "<html>\n  <body>\n    <p>  " + project + "  </p>\n  </body>\n</html>\n");
            write(project + "/www/js/main.js", "function startApp(name) {\n  var greeting = 'Welcome, ' + name;\n  return greeting;\n}\n");
        }
        // Replaces the shared main.js in the Custom project, so each test chooses its own custom
        // script.
        write("iiziRun_Custom/www/js/main.js", customMainJs);
        write("iiziRun_CustomizedTemplate/www/js/msg.js", "var msg = 'customized';\n");
        write("iiziRun_CustomizedTemplate/scripts/compress.sh", "echo compress\n");
        for (String dir : List.of("common", "jquery", "jsc", "jsr"))
            Files.createDirectories(ws.resolve("iiziRunDevel/www/" + dir));
        write("iiziRun_CustomizedTemplate/www/js/setup.js", "var setup = 1;\n");
        write("iiziRunDevel/www/css/t.css", "body {\n  margin: 0px;\n  color: #ffffff;\n}\n");
        write("iiziRunDevel/www/D/dojo.js", "var dojo = { version: 1 };\n");
        write("iiziRunDevel/www/D/dijit/a.js", "var a = 1;\n");
        write("iiziRunDevel/www/images/logo.png", "png");
        // An empty dojo.zip must exist where the compressor looks for it; errorsExitWithTwo
        // deletes it to get the "Failed to locate" error.
        write("com.galvedor.run/runtime-builder/resources/dojo.zip", "");
        Path root = ws.resolve("com.galvedor.js/js/root");
        Files.createDirectories(root);
        return root;
    }

    @Test
    void compressesTheBuilderResources() throws Exception {
        Path root = workspace("function startApp(name) {\n  var greeting = 'Hello, ' + name;\n  return greeting;\n}\n");
        // A directory that the Custom project has too adds its files to those of the Devel project
        write("iiziRun_Custom/www/css/c.css", "p {\n  margin: 0px;\n}\n");
        Run run = run("-verbose", root.toString());
        assertEquals(0, run.exitCode(), run.output());
        Path out = ws.resolve("com.galvedor.run/runtime-builder/resources");
        // msg.js from the customized template is copied unchanged under a "-customized" name.
        assertEquals("var msg = 'customized';\n", Files.readString(out.resolve("www-js/msg-customized.js")));
        assertTrue(Files.isRegularFile(out.resolve("www-js/setup.js")));
        String main = Files.readString(out.resolve("custom-main.js"));
        // Minifying turns 'Hello, ' into a double-quoted literal and renames the local variable,
        // so "greeting" is gone.
        assertTrue(main.contains("\"Hello, \"+") && !main.contains("greeting"), main);
        // The indentation of the Custom index.html is collapsed.
        assertFalse(Files.readString(out.resolve("custom-index.html")).contains("\n    <p>"));
        try (ZipFile dojo = new ZipFile(out.resolve("dojo.zip").toFile()); ZipFile www = new ZipFile(out.resolve("www.zip").toFile());
                ZipFile scripts = new ZipFile(out.resolve("scripts.zip").toFile())) {
            // dijit files keep their D/ paths inside dojo.zip.
            assertTrue(dojo.getEntry("D/dojo.js") != null && dojo.getEntry("D/dijit/a.js") != null);
            assertTrue(scripts.getEntry("scripts/compress.sh") != null);
            // Dojo is in dojo.zip and the Devel images are skipped: neither is in www.zip
            assertEquals(null, www.getEntry("www/D/dojo.js"));
            assertEquals(null, www.getEntry("www/images/logo.png"));
            // CSS is minified: "0px" becomes 0 and "#ffffff" becomes "#fff".
            assertEquals("body{margin:0;color:#fff}", new String(www.getInputStream(www.getEntry("www/css/t.css")).readAllBytes()).trim());
            assertEquals("p{margin:0}", new String(www.getInputStream(www.getEntry("www/css/c.css")).readAllBytes()).trim());
        }
    }

    @Test
    void errorsExitWithTwo() throws Exception {
        // A syntax error in the custom main.js makes JS compression fail with exit code 2.
        Run bad = run(workspace("function startApp( {\n").toString());
        assertEquals(2, bad.exitCode(), bad.output());
        assertTrue(bad.output().contains("Failed JS compression"), bad.output());

        Files.delete(ws.resolve("com.galvedor.run/runtime-builder/resources/dojo.zip"));
        Run noResources = run(ws.resolve("com.galvedor.js/js/root").toString());
        assertEquals(2, noResources.exitCode(), noResources.output());
        assertTrue(noResources.output().contains("Failed to locate 'dojo.zip'"), noResources.output());

        Files.createDirectories(ws.resolve("elsewhere"));
        Run wrongRoot = run(ws.resolve("elsewhere").toString());
        assertEquals(2, wrongRoot.exitCode(), wrongRoot.output());
        // An unknown option gives exit code 9, not 2.
        assertEquals(9, run("-bogus").exitCode());
    }
}
