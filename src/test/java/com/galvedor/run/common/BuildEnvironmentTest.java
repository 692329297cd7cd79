package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: the build environment set-up run as a user runs it, in a JVM of its own with its home in a temporary directory. */
class BuildEnvironmentTest {

    /**
     * The Android build needs a JDK 17 to 21: the running one when it is a Java 21, else the default JDK 21 location. This
     * machine has neither, and the set-up says so and fails before any download (the hosts point at a closed local port).
     */
    @Test
    void withoutAJdk21TheSetupEndsWithFailure(@TempDir Path dir) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
                "-Diizi.build.nodejs.url=http://127.0.0.1:1", "-Diizi.build.gradle.url=http://127.0.0.1:1", "-Diizi.build.android.url=http://127.0.0.1:1",
                "-cp", System.getProperty("java.class.path"), BuildEnvironment.class.getName()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(1, process.exitValue(), out);
        assertTrue(out.contains("Creating OS directory " + dir.toRealPath().resolve("iiziBuildInstall/linux")), out);
        assertTrue(Files.isDirectory(dir.resolve("iiziBuildInstall/linux/android/SDK")), out);
        if (Runtime.version().feature() != 21)
            assertTrue(out.contains("current version " + Runtime.version().feature() + " is not supported, using Java JDK in path \"/java/x64/jdk21\"")
                    && out.contains("Java_NotJDK"), out);
        assertTrue(out.contains("***** BuildEnvironment setup completed with failure *****"), out);
    }
}
