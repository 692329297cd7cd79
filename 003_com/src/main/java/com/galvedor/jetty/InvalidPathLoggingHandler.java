/*
 * Wraps the server's handler chain to report path errors: any throwable from further down is
 * searched along its cause chain for an `InvalidPathException`, whose details are printed to the
 * console error stream before the throwable is rethrown unchanged. Only the first such exception
 * in the chain is reported, and other throwables pass through without output.
 */
package com.galvedor.jetty;

import com.galvedor.log.ConsoleRedirector;

import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

class InvalidPathLoggingHandler extends Handler.Wrapper {

	static void install(Server server) {
		// Inserted directly below the server so it wraps every handler installed before this call.
		server.insertHandler(new InvalidPathLoggingHandler());
	}

	private InvalidPathLoggingHandler() {
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		try {
			return super.handle(request, response, callback);
		} catch (Throwable t) {
			logInvalidPath(t, request);
			throw t;
		}
	}

	private static void logInvalidPath(Throwable t, Request request) {
		// An identity set stops the walk on cause chains that loop back to an earlier throwable.
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());

		for (Throwable cur = t; cur != null && seen.add(cur); cur = cur.getCause()) {
			if (cur instanceof InvalidPathException ipe) {
				StringBuilder sb = new StringBuilder(512);
				sb.append("\n*** InvalidPathException caught by Jetty wrapper ***\n");
				sb.append(" - request URI : ").append(request.getHttpURI()).append('\n');
				sb.append(" - input       : ").append(ipe.getInput()).append('\n');
				sb.append(" - reason      : ").append(ipe.getReason()).append('\n');
				sb.append(" - index       : ").append(ipe.getIndex()).append('\n');

				StackTraceElement[] frames = ipe.getStackTrace();
				// At most five frames are printed, fewer when the trace is shorter.
				int limit = Math.min(5, frames.length);
				for (int i = 0; i < limit; i++) {
					sb.append("   at ").append(frames[i]).append('\n');
				}
				// Prefers the unredirected stderr so the report reaches the console even when
				// `System.err` has been redirected.
				PrintStream err = ConsoleRedirector.getRealStdErr();
				if (err == null) {
					err = System.err;
				}
				err.println(sb);
				return; // we only need to log the first occurrence
			}
		}
		// nothing to print → stay silent
	}
}
