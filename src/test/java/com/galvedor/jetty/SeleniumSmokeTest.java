/*
 * Starts the server in a child JVM and then runs the Selenium Test main class in another JVM under
 * xvfb-run. The server URL and the browser arguments are passed to it as system properties. The
 * run is judged only by its exit code and its printed output.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.selenium.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: the Selenium smoke test, with Debian's chromium and chromium-driver under Xvfb, against the server {@link WebServerProcess} runs. */
class SeleniumSmokeTest {

	@org.junit.jupiter.api.Test
	void theBrowserOpensTheAppPageOfTheServer(@TempDir Path dir) throws Exception {
		boolean installed = new File("/usr/bin/chromedriver").canExecute() && new File("/usr/bin/xvfb-run").canExecute();
		// Outside CI the test is skipped when the tools are missing; with CI set, their absence
		// makes it fail instead.
		Assumptions.assumeTrue(installed || System.getenv("CI") != null, "chromium-driver and xvfb are not installed (.ci/run installs them)");
		WebServerProcess server = new WebServerProcess(dir);
		try {
			Process process = new ProcessBuilder("/usr/bin/xvfb-run", "-a", System.getProperty("java.home") + "/bin/java",
					"-Dwebdriver.chrome.driver=/usr/bin/chromedriver", "-Diizi.selenium.server=http://127.0.0.1:" + server.port,
					"-Diizi.selenium.args=--no-sandbox",
					"-cp", System.getProperty("java.class.path"), Test.class.getName()).redirectErrorStream(true).start();
			// Reading to end of stream blocks until the browser run closes its output, so the
			// 120-second wait only bounds what comes after.
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
			assertEquals(0, process.exitValue(), out);
			assertTrue(out.contains("driver.get(\"http://127.0.0.1:" + server.port + "/iiziApp.html?0:0&app=com.example.demo"), out);
			assertTrue(out.contains("Page source:") && out.contains("<title>iizi "), out);
			// The run must end with exactly "Success!" and a newline.
			assertTrue(out.endsWith("Success!\n"), out);
		} finally {
			server.close();
		}
	}
}
