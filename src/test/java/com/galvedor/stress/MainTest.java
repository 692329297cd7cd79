/*
 * Runs the stress client's main class in separate JVMs that use the test's own Java home and class
 * path, and checks what each run prints and how it exits. One case starts the engine server, reads
 * its port from the server's output, and runs the client against it three times. The first run has
 * short disconnections, and the test then asks the server for its session counts. The second run
 * has disconnections turned off, and the third names an app the server lacks. The other case
 * passes bad options and checks the exit code and every error message.
 */
package com.galvedor.stress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stress client's command line in its own JVM, as a user would, against the server of the engine test. */
class MainTest {
    /**
     * The exit code of a finished run and its output, with stdout and stderr merged.
     */
    private record Run(int exitCode, String output) {
    }

    private static Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waiting keeps the child from blocking on a full pipe; the read
        // returns once the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the process has not exited within 60 seconds, the assertion fails before exitValue
        // could throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), output);
    }

    /**
     * Returns the started process without waiting for it, so the caller must read its output and
     * destroy it.
     */
    private static Process java(String main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** @return the first output line of the process that matches, null if none comes within the time */
    private static String await(Process process, StringBuffer log, Pattern pattern, int seconds) throws Exception {
        BufferedReader out = process.inputReader();
        long end = System.currentTimeMillis() + 1000L * seconds;
        // The deadline is checked only between lines, and readLine blocks, so a process that goes
        // silent without exiting can keep await past the deadline. The end of the stream also
        // yields null.
        for (String line; System.currentTimeMillis() < end && (line = out.readLine()) != null;) {
            log.append(line).append('\n');
            if (pattern.matcher(line).find())
                return line;
        }
        return null;
    }

    /**
     * The users open sessions of the app on a server and act; a user's connection closes after its connection time and
     * reconnects to its session after the hold time, so the server counts the users' first sessions only. "0" turns off
     * the disconnections and the maximum session time.
     */
    @Test
    void usersOpenSessionsAndActOnTheServer(@TempDir Path dir) throws Exception {
        Process server = java("com.galvedor.server.gyro.EngineServerMain", dir.toString());
        StringBuffer serverLog = new StringBuffer();
        try {
            // A line such as "PORT 8080" gives "8080" after substring(5) drops the "PORT " prefix.
            String port = await(server, serverLog, Pattern.compile("^PORT "), 60);
            assertTrue(port != null, serverLog::toString);
            StringBuffer log = new StringBuffer();
            // Equal minimum and maximum user counts fix the run at two users, and
            // one-to-two-second connections with a one-second hold make reconnections come
            // quickly.
            Process stress = java(Main.class.getName(), "-server", "http://127.0.0.1:" + port.substring(5), "-userCountMin", "2", "-userCountMax", "2",
                    "-userCountAverage", "2", "-minConnectionTimeSeconds", "1", "-maxConnectionTimeSeconds", "2", "-minSessionHoldSeconds", "1",
                    "-maxSessionHoldSeconds", "1", "-minSessionTimeMinutes", "1", "-maxSessionTimeMinutes", "1", "-appID", "engine");
            try {
                for (int reconnection = 0; reconnection < 4; reconnection++)
                    assertTrue(await(stress, log, Pattern.compile("Successful reconnection"), 30) != null, log::toString);
                // A newline on the server's input makes it print the SESSIONS line that the next
                // assertion reads.
                server.getOutputStream().write('\n');
                server.getOutputStream().flush();
                assertEquals("SESSIONS 1 2", await(server, serverLog, Pattern.compile("^SESSIONS"), 10), serverLog::toString);
            } finally {
                // Waiting after the forced kill makes sure this client is gone before the next one
                // starts.
                stress.destroyForcibly().waitFor();
            }
            // The options end with "-appID" and no value, so each of the next two runs appends its
            // own app ID.
            String[] options = { "-server", "http://127.0.0.1:" + port.substring(5), "-userCountMin", "2", "-userCountMax", "3", "-userCountAverage", "2",
                    "-newSessionInterval", "20", "-changeUserCountInterval", "500", "-userMaxWait", "10", "-maxConnectionTimeSeconds", "0",
                    "-maxSessionTimeMinutes", "0", "-appID" };
            // The log is cleared so that a failure shows only this run's output.
            log.setLength(0);
            stress = java(Main.class.getName(), Stream.concat(Stream.of(options), Stream.of("engine")).toArray(String[]::new));
            try {
                // The pattern needs a session count whose leading digit is 2 to 9 and a ping-pong
                // count of at least one on the same line.
                assertTrue(await(stress, log, Pattern.compile("sessions opened [2-9].*ping-pongs [1-9]"), 90) != null, log::toString);
            } finally {
                stress.destroyForcibly().waitFor();
            }
            log.setLength(0);
            stress = java(Main.class.getName(), Stream.concat(Stream.of(options), Stream.of("nosuchapp")).toArray(String[]::new));
            try {
                // With an unknown app, no session opens and at least one fails.
                assertTrue(await(stress, log, Pattern.compile("sessions opened 0, failed [1-9]"), 60) != null, log::toString);
            } finally {
                stress.destroyForcibly().waitFor();
            }
        } finally {
            // Closing the server's input is the test's signal for it to finish; the wait is capped
            // at 30 seconds and its result is not checked.
            server.getOutputStream().close();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void badOptionsExitWithNineAndNameEachError() throws Exception {
        // Four faults in one command line: a malformed URL, no -appID, a minimum above the
        // maximum, and an unknown option. The asserts below expect each one to be reported in a
        // single run.
        Run run = run("-server", "not a url", "-userCountMin", "50", "-userCountMax", "20", "-bogus", "1");
        assertEquals(9, run.exitCode(), run.output());
        assertTrue(run.output().contains("Option \"server\" error"), run.output());
        assertTrue(run.output().contains("Missing \"-appID\" option"), run.output());
        assertTrue(run.output().contains("\"-userCountMin\" is larger than \"-userCountMax\""), run.output());
        assertTrue(run.output().contains("Unknown option \"-bogus\""), run.output());
    }
}
