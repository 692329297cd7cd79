/*
 * Servlet context mounted at "/" with session support, serving from the given root directory with
 * the given welcome files and a CORS filter added at construction. Handling is delegated
 * unchanged; in debug mode each request is logged before and after with its result and response
 * status.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;

import java.io.File;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

class LoggingContextHandler extends ServletContextHandler {

    LoggingContextHandler(String[] welcomeFiles, File rootDir) {
        super(ServletContextHandler.SESSIONS);
        setBaseResource(WSHelper.toResource(rootDir));
        setContextPath("/");
        setWelcomeFiles(welcomeFiles);
        CorsFilter.addCorsFilter(this);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        if (WSHelper.DEBUG) {
            ILog.INFO(getClass(), "> Handle  request: " + request.getHttpURI());
        }
        // The returned flag and any exception pass through untouched, so logging never alters
        // handling.
        boolean handled = super.handle(request, response, callback);
        if (WSHelper.DEBUG) {
            ILog.INFO(getClass(),
                    "< Handled request = " + handled + ": " + request.getHttpURI() + " - status = " + response.getStatus());
        }
        return handled;
    }
}
