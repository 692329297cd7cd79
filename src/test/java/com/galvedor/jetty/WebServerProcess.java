package com.galvedor.jetty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** {@link WebServerChild} in its own JVM, on free loopback ports, seen from a test: its ports and its output lines. */
final class WebServerProcess {

	final int port, httpsPort;
	final StringBuffer log = new StringBuffer();
	private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
	private final Process process;

	/** Starts the server with its files in dir and waits until it listens. */
	WebServerProcess(Path dir) throws Exception {
		// Both sockets stay open together so that the two ports differ. They are closed before the
		// child starts, so the child can bind them.
		try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0)) {
			port = free.getLocalPort();
			httpsPort = free2.getLocalPort();
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				WebServerChild.class.getName(), dir.toString(), Integer.toString(port), Integer.toString(httpsPort)).redirectErrorStream(true).start();
		// Drains the child's combined output so the child never blocks on a full pipe. It is a
		// daemon thread so it cannot keep the test JVM alive.
		Thread.ofPlatform().daemon().start(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(line -> {
			log.append(line).append('\n');
			output.add(line);
		}));
		// awaitLine gives null on timeout or exit, which never equals, so the child is stopped and
		// its output reported.
		if (!("PORT " + port + " " + httpsPort).equals(awaitLine("PORT "))) {
			close();
			throw new IllegalStateException("The web server did not start:\n" + log);
		}
	}

	/** @return the next output line starting with prefix, null if none comes within a minute or the server ended */
	String awaitLine(String prefix) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end;) {
			String line = output.poll(1, TimeUnit.SECONDS);
			if (line != null && line.startsWith(prefix))
				return line;
			// An empty poll and an ended child mean no more lines will come.
			if (line == null && !process.isAlive())
				return null;
		}
		return null;
	}

	/** Closes the server's input, which stops it. */
	void close() throws Exception {
		// The child takes the end of its input as the signal to stop. It is killed only if it
		// outlives 30 seconds.
		process.getOutputStream().close();
		if (!process.waitFor(30, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
	}
}
