/*
 * Runs JdkLibraryResolver in a child JVM on a ProGuard settings file and checks the result it
 * writes beside the input with the suffix "-jmods". Setting -Duser.home to a temporary directory
 * keeps the resolver's jar cache inside the test directory. Each jmod entry must be rewritten to a
 * jar extracted into that cache, while its filter and every other line stay as they were. A
 * missing settings file and a call with no arguments must both exit with 1.
 */
package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the ProGuard JDK library resolver (job 6) in its own JVM, with its library cache in a temporary home. */
class JdkLibraryResolverTest {
    @TempDir
    Path dir;

    private int run(String... args) throws Exception {
        // user.home is redirected so that the cache at .iizi/jdk-lib-cache is created under the
        // temporary directory.
        String[] command = { System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("home"), "-cp",
                System.getProperty("java.class.path"), JdkLibraryResolver.class.getName() };
        Process process = new ProcessBuilder(java.util.stream.Stream.concat(java.util.Arrays.stream(command), java.util.Arrays.stream(args)).toList())
                .redirectErrorStream(true).start();
        // Copies the child's output to the test's stdout, which also drains the pipe before
        // waitFor.
        process.getInputStream().transferTo(System.out);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    void jmodEntriesAreRewrittenToTheExtractedJars() throws Exception {
        // Skips the test when the JDK ships java.base.jmod, so it runs only on JDKs without jmods.
        Assumptions.assumeFalse(new File(System.getProperty("java.home"), "jmods/java.base.jmod").isFile(), "this JDK has jmods");
        Path settings = dir.resolve("app.pro");
        // One line names a single jmod with a filter and one names the whole jmods directory; the
        // -keep line must pass through unchanged.
        Files.writeString(settings, "-libraryjars <java.home>/jmods/java.base.jmod(!**.jar;!module-info.class)\n"
                + "-libraryjars <java.home>/jmods\n-keep class A\n");
        assertEquals(0, run(settings.toString()));

        String out = Files.readString(dir.resolve("app.pro-jmods"), StandardCharsets.UTF_8);
        // The first line must become java.base.jar inside a cache directory with the same filter,
        // and the second line that cache directory alone.
        Matcher m = Pattern.compile("-libraryjars (\\S+)/java\\.base\\.jar\\(!\\*\\*\\.jar;!module-info\\.class\\)\n-libraryjars (\\S+)\n-keep class A\n").matcher(out);
        assertTrue(m.matches(), out);
        // Both rewritten lines must point at the same cache directory.
        assertEquals(m.group(1), m.group(2));
        assertTrue(m.group(1).startsWith(dir.resolve("home/.iizi/jdk-lib-cache").toString()), out);
        assertTrue(new File(m.group(1), "java.base.jar").isFile());

        // A settings file that does not exist and an empty argument list both give exit code 1.
        assertEquals(1, run(dir.resolve("missing.pro").toString()));
        assertEquals(1, run());
    }
}
