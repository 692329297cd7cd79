/*
 * Serves a base directory as a session-enabled servlet context at the root path, using the given
 * welcome files, and logs each request before and after standard servlet handling when
 * WSHelper.debug is set.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;

import java.io.File;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

// Helper class providing monitoring & logging facilities for the ServletContextHandler
class StaticContextHandler extends ServletContextHandler {

	StaticContextHandler(String[] welcomeFiles, File baseDir) {
		super(SESSIONS);

		setBaseResource(WSHelper.toResource(baseDir));
		setContextPath("/");
		setWelcomeFiles(welcomeFiles);

		// Registration with WebRequestHelper comes after the resource, context path and welcome
		// files are set on this handler.
		WebRequestHelper.register(this);
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		// The debug flag is read once, so the entry and exit log lines stay paired even if the
		// flag changes during the request.
		final boolean trace = WSHelper.debug;

		if (trace) {
			ILog.INFO(getClass(), "> Handle  request: " + request.getHttpURI());
		}

		// ok is false when this context did not handle the request, and that value is logged and
		// returned unchanged.
		boolean ok = super.handle(request, response, callback);

		if (trace) {
			ILog.INFO(getClass(), "< Handled request = " + ok + ": " + request.getHttpURI() + " - status = " + response.getStatus());
		}

		return ok;
	}

}
