/*
 * Runs the build's external jobs: downloading a URL to a file with progress in tenths of a
 * percent, extracting archives with the jar, unzip or tar tools, and running command lines through
 * Apache Commons Exec while capturing their output. Progress and cancellation go through the
 * shared IPropProgressMonitor, which downloadExtractArchive splits into sub-monitors for its
 * download and extraction steps. exec keeps the running process's ExecuteWatchdog in a field, so
 * destroyProcess, which is registered as the PropProgressMonitor listener, can kill that process.
 * The cancelled flag set by destroyProcess is checked between the steps of downloadExtractArchive.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.Loggers;
import com.galvedor.PropProgressMonitor;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.virtual.IVirtualThreads;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class CommonJobs implements ICommonJobs {

	/**
	 * Shared by all instances, so every process started by exec is registered to be destroyed when
	 * the JVM shuts down.
	 */
	private static final ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

	private boolean verbose;
	private boolean detailedProgress;
	/**
	 * When true, exec echoes process output lines through the print adapter as they are read, even
	 * if its verbose argument is false.
	 */
	private boolean echoLive;

	final IPropProgressMonitor monitor;
	/**
	 * Watchdog of the process exec is running, or null when none runs; destroyProcess and the
	 * monitor-process-killer thread read it, and exec's finally block clears it.
	 */
	private ExecuteWatchdog watchdog;

	private final IPrintAdapter printAdapter;
	/**
	 * Set only by destroyProcess; after that, downloadExtractArchive stops with
	 * InterruptedException at its next check.
	 */
	private boolean cancelled;

	@SuppressWarnings("unused")
	CommonJobs() {
		// Leaves the monitor and print adapter null and turns verbose off.
		this(null, null, false);
	}

	public CommonJobs(final IPropProgressMonitor monitor, final boolean verbose) {
		this(monitor, IPrintAdapter.DEFAULT, verbose);
	}

	public CommonJobs(final IPropProgressMonitor monitor, final IPrintAdapter printAdapter, final boolean verbose) {
		this.monitor = monitor;
		this.printAdapter = printAdapter;
		// Detailed download progress follows the verbose setting.
		this.detailedProgress = verbose;
		this.verbose = verbose;

		// Only a PropProgressMonitor takes a listener; registering destroyProcess lets the monitor
		// kill the running process directly.
		if (monitor instanceof PropProgressMonitor) {
			((PropProgressMonitor) monitor).setListener(() -> destroyProcess());
		}
	}

	@Override
	public void destroyProcess() {
		// Reads and clears the field before killing, so a second call does nothing more to the
		// same watchdog.
		final var watchdog = this.watchdog;
		this.watchdog = null;
		cancelled = true;

		if (watchdog != null) {
			watchdog.destroyProcess();
		}
	}

	@Override
	public void downloadFile(final String repository, final File destinationFile) throws IOException, InterruptedException {
		downloadTo(monitor, repository, destinationFile);
	}

	/**
	 * The monitor parameter hides the field, so downloadExtractArchive can pass a sub-monitor; the
	 * task has 1000 units, so each unit is a tenth of a percent.
	 */
	private void downloadTo(final IPropProgressMonitor monitor, final String repository, final File destinationFile) throws IOException, InterruptedException {
		final var canonicalDestinationFile = destinationFile.getCanonicalFile();
		final var message = "Downloading " + repository + " to " + canonicalDestinationFile;
		ILog.INFO(CommonBuilder.class, message);
		monitor.beginTask(message, 1000);
		boolean success = false;
		final URL url;

		try {
			// Going through URI rejects malformed strings, and any failure, including toURL
			// refusing a relative URI, is reported as IOException.
			url = new URI(repository).toURL();
		} catch (final Exception e) {
			throw new IOException("File " + repository + " is not in correct URI format", e);
		}

		try {
			try {
				HttpURLConnection hc = null;
				final URLConnection c = url.openConnection();

				// Proxy settings apply only to HTTP connections; for other schemes hc stays null,
				// so the length is unknown and no progress is reported until done.
				if (c instanceof HttpURLConnection) {
					hc = (HttpURLConnection) c;
					RunMode.getWebServiceConfigurator().configureProxy(hc);
				}

				final byte[] buf = new byte[8192 * 2];

				try (final var dis = new BufferedInputStream(c.getInputStream())) {
					try (final var dos = new BufferedOutputStream(new FileOutputStream(canonicalDestinationFile))) {
						// getContentLengthLong gives -1 when the server sends no length, which
						// also disables progress updates.
						final long max = hc != null ? hc.getContentLengthLong() : -1;
						long total = 0;
						long per = 0;

						int currMaxD = 0;

						while (true) {
							// Cancellation is checked before each read; the InterruptedException
							// thrown here is wrapped as IOException by the catch below.
							if (monitor.isCanceled()) {
								throw new InterruptedException("Download canceled: " + repository);
							}

							final var bytesRead = dis.read(buf);

							if (bytesRead < 0) {
								break;
							}

							if (bytesRead > 0) {
								dos.write(buf, 0, bytesRead);

								total += bytesRead;

								if (max >= 0) {
									// Example: max = 2,000,000 and total = 500,000 give 1000 *
									// 500000 / 2000000 = 250, a quarter of the task; setWorked is
									// called only when this value changes.
									final var clPer = 1000 * total / max;

									if (clPer != per) {
										per = clPer;
										monitor.setWorked((int) per);

										if (detailedProgress) {
											final var currD = (int) per / 10;

											if (currMaxD != currD) {
												currMaxD = currD;
											}
										}
									}
								}
							}
						}

						ILog.FINE(getClass(), "Downloaded file " + url + ", size = " + Utilities.getEnglishSize(total));
						success = true;
					}
				}
			} catch (final Throwable t) {
				// Every failure, cancellation and runtime errors included, is logged and rethrown
				// as IOException naming the URL and the destination.
				final var failureMessage = "File download failed, URL = " + url + ", Destination file = " + canonicalDestinationFile.getAbsolutePath();
				ILog.WARNING(getClass(), failureMessage, t);
				throw new IOException(failureMessage, t);
			}
		} finally {
			// success is set only after the whole stream is copied, so a failed or cancelled
			// download leaves no partial file; a failed delete is only logged, so the original
			// exception still propagates.
			if (!success && canonicalDestinationFile.exists()) {
				try {
					Files.delete(canonicalDestinationFile.toPath());
				} catch (final IOException e) {
					ILog.WARNING(getClass(), "Failed cleaning up partially downloaded file " + canonicalDestinationFile.getAbsolutePath() + ": " + e.getMessage());
				}
			}

			monitor.done();
		}
	}

	@Override
	public void extractArchive(final File jarTool, final File fromArchive, final File toDirectory, final boolean deleteFileOnSuccess) throws IOException, InterruptedException {
		extract(monitor, jarTool, fromArchive, toDirectory, deleteFileOnSuccess);
	}

	private void extract(final IPropProgressMonitor monitor, final File jarTool, final File fromArchive, final File toDirectory, final boolean deleteFileOnSuccess)
	        throws IOException, InterruptedException {
		// The tool is chosen by the file name, compared in lower case, and runs with toDirectory
		// as its working directory, so entries land there.
		ILog.INFO(CommonBuilder.class, "Extracting archive " + fromArchive.getPath());
		final var outputBuffer = new StringBuilder();
		final var fromArchivePath = fromArchive.getPath();
		final var fromArchiveLowerCase = fromArchive.getName().toLowerCase();
		final boolean zip = fromArchiveLowerCase.endsWith(".zip");

		// A .jar always uses the given jar tool; a .zip uses it only on Windows and unzip
		// elsewhere. The v flag is added only when verbose.
		if (fromArchiveLowerCase.endsWith(".jar") || zip && BuildEnvironment.isWindows) {
			final var r = exec(false, toDirectory, null, outputBuffer, jarTool.getPath(), verbose ? "xvfM" : "xfM", fromArchivePath);

			if (r != 0) {
				throw new IOException("Failed extracting archive \"" + fromArchivePath + "\" to \"" + toDirectory.getPath() + "\": return code = " + r + (outputBuffer.length() > 0 ? ", output = " + outputBuffer : ""));
			}
		} else if (zip) {
			// -o overwrites existing files without prompting; -q, used when not verbose,
			// suppresses the listing.
			final var r = exec(false, toDirectory, null, outputBuffer, "unzip", verbose ? "-o" : "-oq", fromArchivePath);

			if (r != 0) {
				throw new IOException("Failed extracting archive \"" + fromArchivePath + "\" to \"" + toDirectory.getPath() + "\": return code = " + r + (outputBuffer.length() > 0 ? ", output = " + outputBuffer : ""));
			}
		} else {
			final var tar = fromArchiveLowerCase.endsWith(".tar");
			// .tar.gz and .tar.xz get the same xf flags as a plain .tar, leaving compression
			// detection to tar; other names such as .tgz end in the unknown-archive error.
			final var tarGz = fromArchiveLowerCase.endsWith(".tar.gz") || fromArchiveLowerCase.endsWith(".tar.xz");

			// Checked before the archive type, so on Windows any archive that is neither .jar nor
			// .zip fails with this message.
			if (BuildEnvironment.isWindows) {
				throw new IOException("Cannot uncompress file '" + fromArchivePath + "' under Windows");
			}

			if (tar || tarGz) {
				final var r = exec(false, toDirectory, null, outputBuffer, "tar", verbose ? "xvf" : "xf", fromArchivePath);

				if (r != 0) {
					throw new IOException("Failed extracting archive \"" + fromArchivePath + "\" to \"" + toDirectory.getPath() + "\": return code = " + r + (outputBuffer.length() > 0 ? ", output = " + outputBuffer : ""));
				}
			} else {
				throw new IOException("Unknown file archive compression for file: " + fromArchivePath);
			}
		}

		if (verbose && outputBuffer.length() > 0) {
			// Each output line is indented by four spaces, e.g. "a\nb" is logged as the header
			// followed by "    a" and "    b" on their own lines.
			ILog.INFO(CommonBuilder.class, "Archive verbose output:" + ("\n" + outputBuffer).replace("\n", "\n    "));
		}
		
		// Reached only after a successful extraction, since every failure above throws.
		if (deleteFileOnSuccess) {
			ILog.INFO(CommonBuilder.class, "Deleting archive " + fromArchive.getPath());
			try {
				Files.delete(fromArchive.toPath());
			} catch (final InvalidPathException e) {
				throw new IOException("Invalid path:" + fromArchive, e);
			}
		}
	}

	@Override
	public void downloadExtractArchive(final File jarTool, final File tmpDir, final String url, final File targetDir) throws IOException, InterruptedException {
		// The 100 units are spent as 1 after preparing directories, 80 for the download, 17 for
		// extraction and 1 after checking the result.
		monitor.beginTask("Download and extract " + url, 100);

		// The download directory tmpDir/dl is wiped and recreated, so files from an earlier run do
		// not remain.
		final var downloadDir = new File(tmpDir, "dl");
		final Path downloadPath;
		try {
			downloadPath = downloadDir.toPath();

			if (downloadDir.exists()) {
				Utilities.deleteDirectoryRecursive(downloadPath, null);
			}

			if (!downloadDir.isDirectory()) {
				Files.createDirectories(downloadPath);
			}

			if (!downloadDir.isDirectory()) {
				throw new IOException("Target is a not a directory: " + downloadDir);
			}
		} catch (final InvalidPathException e1) {
			throw new IOException("Invalid path:" + downloadDir, e1);
		}

		try {
			final var targetPath = targetDir.toPath();

			// The target is emptied because the check after extraction expects exactly one entry
			// in it.
			if (targetDir.exists()) {
				Utilities.deleteDirectoryRecursive(targetPath, null);
			}

			if (!targetDir.isDirectory()) {
				Files.createDirectories(targetPath);
			}

			if (!targetDir.isDirectory()) {
				throw new IOException("Target is a not a directory: " + targetDir);
			}
		} catch (final InvalidPathException e1) {
			throw new IOException("Invalid path:" + targetDir, e1);
		}

		monitor.worked(1);

		if (cancelled) {
			throw new InterruptedException("Build process canceled");
		}

		String currentDescription = "downloading \"" + url + "\"";

		// The local name is the text after the last slash, e.g. "a/b/tool.zip" gives "tool.zip";
		// with no slash, lastIndexOf returns -1 and the whole string is used.
		final var downloadFile = new File(downloadDir, url.substring(url.lastIndexOf('/') + 1));

		try {
			downloadTo(monitor.newSubMonitor(80), url, downloadFile);

			// Between download and extraction, both the monitor's cancel state and the cancelled
			// flag from destroyProcess are checked.
			if (monitor.isCanceled()) {
				throw new InterruptedException("Extraction job canceled: " + url);
			}

			if (cancelled) {
				throw new InterruptedException("Build process canceled");
			}

			currentDescription = "extracting archive \"" + downloadFile + "\"";
			// Passing true deletes the archive once extracted; the rest of the dl directory is
			// removed in the finally block.
			extract(monitor.newSubMonitor(17), jarTool, downloadFile, targetDir, true);
			final File[] files = targetDir.listFiles();

			// The archive must unpack to a single top-level directory; listFiles returns null if
			// targetDir is not a directory or cannot be read.
			if (files == null || files.length != 1 || !files[0].isDirectory()) {
				throw new IOException("Expected download archive \"" + downloadFile + "\" to contain ONE subdirectory only");
			}

			monitor.worked(1);
		} catch (final IOException ioe) {
			// currentDescription names the step that failed, download or extraction;
			// InterruptedException passes through unwrapped.
			throw new IOException("Failed " + currentDescription + ": " + ioe.getMessage(), ioe);
		} finally {
			try {
				// Cleanup runs on every path; an IOException thrown here replaces any exception
				// already in flight.
				if (downloadDir.isDirectory()) {
					Utilities.deleteDirectoryRecursive(downloadPath, null);
				}
			} catch (final IOException e2) {
				throw new IOException("Failed deleting temporary download directory " + downloadDir, e2);
			}

			monitor.done();
		}
	}

	@Override
	public int exec(final boolean verbose, final String yesNo, final File workingDirectory, final Map<String, String> environment, StringBuilder processOutput, final String... args) throws IOException {
		// An array so the lambdas below can see it change; clearing it ends the prompt-answer and
		// process-killer threads.
		final boolean[] processRunning = { true };

		final var tool = args[0];
		// Logging of the command and its output follows the global CommonBuilder.VERBOSE; the
		// verbose parameter only controls live echoing.
		boolean show = CommonBuilder.VERBOSE;

		// Download tools produce progress noise: never show or collect their output
		if ("bitsadmin".equals(tool) || "wget".equals(tool)) {
			show = false;
			processOutput = null;
		}

		String description = "Executing: " + String.join(" ", args) + (yesNo != null ? ", with response = " + yesNo : "") + " in directoy " + workingDirectory;

		monitor.beginTask(description, 100);

		if (show || CommonBuilder.DEBUG) {
			ILog.INFO(CommonBuilder.class, description);
		}

		final var output = new StringBuilder();
		// outputWriter is what gets logged: the caller's buffer when given, which receives the
		// collected output before logging, otherwise the local buffer.
		final var outputWriter = processOutput != null ? processOutput : output;

		try {
			var executorFluentBuilder = DefaultExecutor.builder();
			final IVirtualThreads vt = VirtualThreads.getVirtualThreads();
			ThreadFactory threadFactory = null;

			// When virtual threads are supported, Commons Exec and the watchdog get its thread
			// factory.
			if (vt.areSupported()) {
				executorFluentBuilder = executorFluentBuilder.setThreadFactory(threadFactory = vt.createThreadFactory(null, Loggers.getDefault(), "IIZI-CommonJobs"));
			}

			if (workingDirectory != null) {
				if (!workingDirectory.isDirectory()) {
					try {
						Files.createDirectories(workingDirectory.toPath());
					} catch (final InvalidPathException e) {
						throw new IOException("Invalid path: " + workingDirectory);
					}
				}

				executorFluentBuilder = executorFluentBuilder.setWorkingDirectory(workingDirectory);
			}

			final var streamPrinter = printAdapter != null && (verbose || echoLive) ? printAdapter : null;

			// Replaces the default stream pumping: each of stdout and stderr is read line by line
			// on its own thread into output, and stdin may be fed answers.
			executorFluentBuilder = executorFluentBuilder.setExecuteStreamHandler(//
			        new ExecuteStreamHandler() {
				        private final Object lock = new Object();
				        private InputStream stdout;
				        private InputStream stderr;
				        private OutputStream stdin;
				        private boolean stop;
				        // Number of reader threads still running, guarded by lock; stop waits
				        // until it reaches zero so all output is in the buffer before the streams
				        // are closed.
				        private int runningThreads;

				        @Override
				        public void setProcessOutputStream(final InputStream is) {
					        stdout = is;
				        }

				        @Override
				        public void setProcessErrorStream(final InputStream is) {
					        stderr = is;
				        }

				        @Override
				        public void setProcessInputStream(final OutputStream os) {
					        stdin = os;
				        }

				        private void readStream(final InputStream reader, final String streamName) {
					        if (reader != null) {
						        runningThreads++;
						        vt.startThread(() -> {
							        try (final var lis = new BufferedReader(new InputStreamReader(reader))) {
								        String s;

								        while ((s = lis.readLine()) != null) {
									        // Both reader threads append to the same buffer, so
									        // appends synchronize on it; lines from stdout and
									        // stderr may interleave.
									        synchronized (output) {
										        output.append(s).append('\n');
									        }

									        if (streamPrinter != null) {
										        try {
											        // Echo errors are ignored so the reader keeps
											        // draining the pipe.
											        streamPrinter.println("          " + s);
										        } catch (final Throwable t) {}
									        }
								        }
							        } catch (final Exception e) {}

							        // Decrements and notifies under lock so a waiting stop call
							        // wakes up.
							        synchronized (lock) {
								        runningThreads--;
								        lock.notifyAll();
							        }
						        }, streamName);
					        }
				        }

				        @Override
				        public void start() {
					        synchronized (lock) {
						        readStream(stderr, "stderr");
						        readStream(stdout, "stdout");
					        }

					        if (stdin != null) {
						        // Only when yesNo is "Y", in any case, a thread writes it to stdin
						        // once a second until the process ends or stop is called; e.g. "y"
						        // is written as "y".
						        if ("Y".equalsIgnoreCase(yesNo)) {
							        VirtualThreads.getVirtualThreads().startThread(() -> {
								        try (final var writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stdin)))) {
									        while (processRunning[0] && !stop) {
										        writer.println(yesNo);
										        Thread.sleep(1000);
									        }
								        } catch (final Exception e) {}
							        }, "PromptAnswer");
						        }
					        }
				        }

				        @Override
				        public void stop() {
					        // The flag ends the answering loop; the streams are closed only after
					        // every reader thread has finished.
					        stop = true;

					        synchronized (lock) {
						        while (runningThreads > 0) {
							        try {
								        lock.wait();
							        } catch (final InterruptedException e) {}
						        }

						        if (stdin != null) {
							        try {
								        stdin.close();
							        } catch (final IOException e) {}
						        }

						        if (stderr != null) {
							        try {
								        stderr.close();
							        } catch (final IOException e) {}
						        }

						        if (stdout != null) {
							        try {
								        stdout.close();
							        } catch (final IOException e) {}
						        }
					        }
				        }
			        });

			final var commandLine = new CommandLine(tool);

			for (var i = 1; i < args.length; i++) {
				// With handleQuoting false, Commons Exec adds no quotes around the argument.
				commandLine.addArgument(args[i], false);
			}

			final var executor = executorFluentBuilder.get();

			// With no exit values set, execute returns any exit code instead of throwing for
			// non-zero ones; callers check the code.
			executor.setExitValues(null);
			executor.setProcessDestroyer(processDestroyer);

			{
				// No timeout: the watchdog serves only to kill the process on cancellation.
				var builder = ExecuteWatchdog.builder().setTimeout(ExecuteWatchdog.INFINITE_TIMEOUT_DURATION);

				if (threadFactory != null) {
					builder.setThreadFactory(threadFactory);
				}

				watchdog = builder.get();
			}

			executor.setWatchdog(watchdog);

			// If already cancelled, the process is never started and -1 is returned.
			final boolean canceled = monitor.isCanceled();
			int returnCode;

			if (!canceled) {
				// Polls the monitor once a second and kills the process through the watchdog on
				// cancel; it ends at most a second after processRunning is cleared.
				vt.startThread(() -> {
					while (processRunning[0]) {
						try {
							Thread.sleep(1000);
						} catch (final InterruptedException e) {}

						if (monitor.isCanceled()) {
							final var wd = watchdog;

							if (wd != null) {
								wd.destroyProcess();
							}

							break;
						}
					}
				}, "monitor-process-killer");
			}

			returnCode = canceled ? -1 : executor.execute(commandLine, environment);

			final var killWatchdog = watchdog;

			// A kill by the watchdog turns the return code into -1 and adds a note to the
			// collected output.
			if (killWatchdog != null && killWatchdog.killedProcess()) {
				ILog.WARNING(CommonBuilder.class, "Process was killed by watchdog: setting return code = -1");
				returnCode = -1;

				if (!output.isEmpty()) {
					output.append("\n\n");
				}

				output.append("Process was killed by watchdog: setting return code = -1");
			}

			processRunning[0] = false;

			if (processOutput != null) {
				processOutput.append(output);
			}

			// Example: code 1 is logged at INFO only when show is set, while 127 or -1 is always
			// logged as a warning when there is output.
			final boolean isError = returnCode < 0 || returnCode >= 127;

			if ((show || isError) && !outputWriter.isEmpty()) {
				String verboseOutputText = "Execution verbose output:" + ("\n" + outputWriter).replace("\n", "\n    ");

				if (isError) {
					ILog.WARNING(CommonBuilder.class, verboseOutputText);
				} else {
					ILog.INFO(CommonBuilder.class, verboseOutputText);
				}
			}

			return returnCode;
		} catch (final IOException e) {
			// On IOException, such as a tool that cannot be started, the collected output is still
			// handed to the caller and logged before rethrowing.
			if (processOutput != null) {
				processOutput.append(output);
			}

			if (!outputWriter.isEmpty()) {
				ILog.SEVERE(CommonBuilder.class, "Execution verbose output:" + ("\n" + outputWriter).replace("\n", "\n    "), e);
			}

			throw e;
		} finally {
			// Stops the helper threads and the watchdog, then clears the field so a later
			// destroyProcess does nothing.
			processRunning[0] = false;

			final var wd = watchdog;

			if (wd != null) {
				wd.stop();
			}

			watchdog = null;
			monitor.done();
		}
	}
}
