/*
 * Runs ServerKeyTest's main program in a child JVM on the test class path and expects it to exit 0
 * within 60 s, printing a check count with 0 failures and "RESULT: PASS".
 */
package com.galvedor.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the ServerKey self-test program in its own JVM, as a user would. */
class ServerKeySelfTest {

    @Test
    void selfTestPasses() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), ServerKeyTest.class.getName()).redirectErrorStream(true).start();
        // Standard error is merged into standard output and read to its end before waitFor, so the
        // child cannot stall on a full pipe. The output is the message of any failed assertion.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains(" checks, 0 failure(s)") && output.contains("RESULT: PASS"), output);
    }
}
