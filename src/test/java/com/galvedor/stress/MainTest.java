package com.galvedor.stress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the stress client's command line in its own JVM, as a user would. */
class MainTest {
    private record Run(int exitCode, String output) {
    }

    private static Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), output);
    }

    @Test
    void validOptionsAreAccepted() throws Exception {
        Run run = run("-server", "http://localhost:8080", "-appID", "demo", "-userCountMin", "10", "-userCountMax", "20", "-userCountAverage", "15");
        assertEquals(0, run.exitCode(), run.output());
    }

    @Test
    void badOptionsExitWithNineAndNameEachError() throws Exception {
        Run run = run("-server", "not a url", "-userCountMin", "50", "-userCountMax", "20", "-bogus", "1");
        assertEquals(9, run.exitCode(), run.output());
        assertTrue(run.output().contains("Option \"server\" error"), run.output());
        assertTrue(run.output().contains("Missing \"-appID\" option"), run.output());
        assertTrue(run.output().contains("\"-userCountMin\" is larger than \"-userCountMax\""), run.output());
        assertTrue(run.output().contains("Unknown option \"-bogus\""), run.output());
    }
}
