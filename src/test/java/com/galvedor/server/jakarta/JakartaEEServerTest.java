package com.galvedor.server.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Jakarta EE host (job 4), run in its own JVM as a user would: the start class's main gets the arguments after
 * -jakartaee, inside the server shell the host created.
 */
class JakartaEEServerTest {
	private record Run(int exitCode, String output) {
	}

	@TempDir
	Path dir;

	/** The start class of the runs: prints its arguments and whether the host's server shell exists. */
	public static class Start {
		public static void main(String[] args) {
			// shell=true only if the host created its server shell before calling this main.
			System.out.println("@args=" + String.join(",", args) + " shell=" + (JakartaEEServer.getInstance() != null));
		}
	}

	private Run run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), JakartaEEServer.class.getName()));
		command.addAll(List.of(args));
		// Runs in the temporary directory, so any files the host writes stay there.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads to the end of the output before waiting, so the process never blocks on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
		return new Run(process.exitValue(), output);
	}

	@Test
	void theStartClassGetsItsArgumentsInsideTheServerShell() throws Exception {
		// "b c" stays one argument, and the arguments after -jakartaee arrive in order, so the
		// line reads "a,b c".
		Run run = run("-class", Start.class.getName(), "-jakartaee", "a", "b c");
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains("@args=a,b c shell=true"), run.output());
	}

	@Test
	void aClassThatFailsToLoadExits8AndBadArgumentsExit9() throws Exception {
		// A start class that cannot be loaded exits with 8. A missing -class or missing arguments
		// after it exit with 9.
		Run missing = run("-class", "com.example.Missing", "-jakartaee", "a");
		assertEquals(8, missing.exitCode(), missing.output());
		assertTrue(missing.output().contains("Failure loading Jakarta EE Server start class com.example.Missing"), missing.output());
		Run noClass = run("-jakartaee", "a");
		assertEquals(9, noClass.exitCode(), noClass.output());
		Run noArgs = run("-class", Start.class.getName());
		assertEquals(9, noArgs.exitCode(), noArgs.output());
	}
}
