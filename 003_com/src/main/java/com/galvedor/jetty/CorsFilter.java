package com.galvedor.jetty;

import com.galvedor.ILog;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Servlet filter that adds CORS response headers to each request. The static helpers apply the
 * same headers for callers that already hold a request and response.
 */
class CorsFilter implements Filter {

	/**
	 * Adds a CORS response headers filter to the specified context handler.
	 * 
	 * @param contextHandler target context handler to which the CORS response header
	 *                       filter shall be added.
	 */
	static void addCorsFilter(ServletContextHandler contextHandler) {
		// Registered for REQUEST dispatch only, so forwards, includes and error dispatches do not
		// pass through the filter again.
		contextHandler.addFilter(new FilterHolder(new CorsFilter()), "/*",
				EnumSet.of(DispatcherType.REQUEST));
	}

	/**
	 * Adds CORS response headers to response using the origin information from
	 * request, if both are HTTP servlet request and response.
	 * 
	 * @param request                  the client request
	 * @param response                 the server response
	 * @param authenticationHttpHeader set to <code>true</code> if an authentication
	 *                                 header was received in the request; if set to
	 *                                 <code>true</code> and the request is an
	 *                                 OPTIONS request, then the initial HTTP status
	 *                                 code will be modified to 200 before returning
	 *                                 it to the caller.
	 */
	static void addCorsHeaders(ServletRequest request, ServletResponse response,
			boolean authenticationHttpHeader) {
		// A non-HTTP request or response is left untouched.
		if (request instanceof HttpServletRequest httpRequest
				&& response instanceof HttpServletResponse httpResponse) {
			applyCorsHeaders(httpRequest, httpResponse, authenticationHttpHeader);
		}
	}

	/**
	 * Adds CORS response headers to response using the origin information from
	 * request.
	 * 
	 * @param httpRequest              the client request
	 * @param httpResponse             the server response
	 * @param authenticationHttpHeader set to <code>true</code> if an authentication
	 *                                 header was received in the request; if set to
	 *                                 <code>true</code> and the request is an
	 *                                 OPTIONS request, then the initial HTTP status
	 *                                 code will be modified to 200 before returning
	 *                                 it to the caller.
	 */
	static void applyCorsHeaders(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, boolean authenticationHttpHeader) {
		String upgradeHttpHeaderValue = httpRequest.getHeader("Upgrade");
		if (upgradeHttpHeaderValue != null
				&& upgradeHttpHeaderValue.equalsIgnoreCase("websocket"))
			// WebSocket upgrade requests get no CORS response headers
			return;
		String origin = httpRequest.getHeader("Origin");
		// Without an Origin header the wildcard is sent, which also suppresses
		// Access-Control-Allow-Credentials below.
		if (origin == null)
			origin = "*";
		// Only when the caller reports an authentication header on an OPTIONS request, a non-200
		// status becomes 200. The origin is forced to "*", so this response carries no credentials
		// header.
		if (authenticationHttpHeader && "OPTIONS".equals(httpRequest.getMethod())) {
			int status = httpResponse.getStatus();
			if (status != HttpServletResponse.SC_OK) {
				origin = "*";
				httpResponse.setStatus(HttpServletResponse.SC_OK);
				if (WSHelper.DEBUG)
					ILog.WARNING(CorsFilter.class,
							"OPTIONS request with isAuthenticationHeader="
									+ authenticationHttpHeader
									+ ", initial HTTP status code = " + status
									+ ", modified to 200 = OK, request: "
									+ httpRequest);
			}
		}
		String allowedHeaders = "X-Requested-With,Content-Type,Authorization,Accept,Origin";
		// Push endpoints additionally accept the X-iizi request header.
		if (httpRequest.getRequestURI().startsWith("/iizi-push/"))
			allowedHeaders += ",X-iizi";
		// Browsers reject credentials together with a wildcard origin, so credentials are only
		// announced for a concrete origin.
		boolean useCredentials = !"*".equals(origin);
		// setHeader replaces earlier values, so applying the headers twice does not duplicate
		// them.
		httpResponse.setHeader("Access-Control-Allow-Origin", origin);
		httpResponse.setHeader("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS");
		httpResponse.setHeader("Access-Control-Allow-Headers", allowedHeaders);
		if (useCredentials) {
			httpResponse.setHeader("Access-Control-Allow-Credentials", "true");
		}
		if (WSHelper.DEBUG)
			ILog.INFO(CorsFilter.class,
					"Adding CORS response headers (isAuthenticationHeader="
							+ authenticationHttpHeader + ") for request: " + httpRequest
							+ " --> " + httpRequest.getRequestURI());
	}

	/**
	 * Adds CORS response headers to response using the origin information from
	 * request.
	 * 
	 * @param request  the client request
	 * @param response the server response
	 */
	static void addJettyCorsHeaders(Request request, Response response) {
		// Jetty core counterpart of applyCorsHeaders. It has no OPTIONS status rewrite, so
		// Allow-Credentials follows only from the Origin header.
		String upgradeHttpHeaderValue = request.getHeaders().get(HttpHeader.UPGRADE);
		if (upgradeHttpHeaderValue != null
				&& upgradeHttpHeaderValue.equalsIgnoreCase("websocket"))
			// WebSocket upgrade requests get no CORS response headers
			return;
		HttpFields.Mutable responseHeaders = response.getHeaders();
		String origin = request.getHeaders().get(HttpHeader.ORIGIN);
		if (origin == null)
			origin = "*";
		String allowedHeaders = "X-Requested-With,Content-Type,Authorization,Accept,Origin";
		if (request.getHttpURI().getPath().startsWith("/iizi-push/"))
			allowedHeaders += ",X-iizi";
		boolean useCredentials = !"*".equals(origin);
		// put replaces any existing field of the same name.
		responseHeaders.put("Access-Control-Allow-Origin", origin);
		responseHeaders.put("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS");
		responseHeaders.put("Access-Control-Allow-Headers", allowedHeaders);
		if (useCredentials) {
			responseHeaders.put("Access-Control-Allow-Credentials", "true");
		}
		if (WSHelper.DEBUG)
			ILog.INFO(CorsFilter.class, "Adding CORS response headers for request: "
					+ request + " --> " + request.getHttpURI().asString());
	}

	/**
	 * Instances are created only through addCorsFilter.
	 */
	private CorsFilter() {
		super();
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// do nothing
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		// Headers are set before the chain runs, so they are in place before the body commits the
		// response.
		addCorsHeaders(request, response, false);
		filterChain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		// do nothing
	}

}
