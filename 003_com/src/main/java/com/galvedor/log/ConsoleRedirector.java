package com.galvedor.log;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * Access to the process console streams whatever System.out and System.err are redirected to.
 */
public final class ConsoleRedirector {
	/**
	 * Writes to file descriptor 2 with autoflush, in the charset named by stderr.encoding. The
	 * default charset is used when that property is unset or the charset is unknown.
	 */
	private static final PrintStream realStdErr = new PrintStream(new FileOutputStream(FileDescriptor.err), true,
		Charset.forName(System.getProperty("stderr.encoding", Charset.defaultCharset().name()), Charset.defaultCharset()));

	private ConsoleRedirector() {
	}

	/** The process' standard error stream, even when System.err has been replaced. */
	public static PrintStream getRealStdErr() {
		return realStdErr;
	}
}
