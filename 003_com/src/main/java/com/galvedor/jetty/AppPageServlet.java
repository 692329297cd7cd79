/*
 * Serves the application's HTML entry page, externally provided browser pages, pages of delegated
 * servlets, precompressed root files, and otherwise falls back to Jetty's static file serving,
 * trying them in that order. The first three steps are tried only when the request arrived over an
 * `IServerConnector`, whose `PortConfig` is passed to each handler. The entry page is read once
 * per file and kept in a synchronized cache shared by all requests. Construction fails unless
 * `iiziApp.html` exists in the base directory.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.jetty.ee11.servlet.DefaultServlet;
import org.eclipse.jetty.ee11.servlet.ServletApiRequest;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;

/**
 * Servlet to service "index.html", "iiziApp.html" and other basic pages
 * 
 *
 */
class AppPageServlet extends DefaultServlet {

	private static final long serialVersionUID = 5108875590853595350L;

	private final String baseDir;
	private final File appHtmlFile;
	private final IExternalBrowserPages pages;
	private final WSResourceHandler externalHandler;
	private final ICommonServletInterface[] servlets;
	/**
	 * Maps an HTML file to its content with `%%DEVEL%%` already replaced; nothing in this class
	 * removes entries, so a file is read from disk only on its first request.
	 */
	private final HashMap<File, String> htmlCache = new HashMap<>();

	AppPageServlet(String baseDir, IExternalBrowserPages pages, WSResourceHandler extHandler, ICommonServletInterface... servlets) throws FileNotFoundException {
		// Checked once at construction so a missing entry page fails startup with
		// `FileNotFoundException` rather than failing each request later.
		appHtmlFile = new File(baseDir, "iiziApp.html");
		if (!appHtmlFile.isFile()) {
			throw new FileNotFoundException("File not found: " + appHtmlFile.getAbsolutePath());
		}
		this.baseDir = baseDir;
		this.pages = pages;
		this.externalHandler = extHandler;
		this.servlets = servlets;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String target = request.getRequestURI();
		// Pattern checks walk from the servlet request to Jetty's connection metadata; if any link
		// is not of the expected type, for example a connector that is not an `IServerConnector`,
		// the port-specific steps are skipped and only the redirection and default handling below
		// run.
		if ((request instanceof ServletApiRequest svlApiReq) && (svlApiReq.getServletRequestInfo() instanceof ServletContextRequest svlCtxReq) && (svlCtxReq.getConnectionMetaData().getConnector() instanceof IServerConnector connector)) {
			PortConfig cfg = connector.getPortConfig();
			if ("/iiziApp.html".equals(target)) {
				serveAppHtml(cfg, request, response);
				return;
			}
			// now handle the external browser pages
			if (handleExternalPage(target, cfg, request, response)) {
				return; // handled! --> stop here
			}
			// not the external WebServer? --> maybe a servlet
			if (servlets != null) {
				// Servlets are asked in array order and the first one returning true ends the
				// request, so order decides which servlet wins a shared target.
				for (ICommonServletInterface icsi : servlets) {
					if (icsi.handle(target, cfg, request, response)) {
						if (WSHelper.DEBUG) {
							ILog.INFO(getClass(), "Servlet " + icsi + " handled request: " + target);
						}
						return;
					}
				}
			}
		}
		// a file of the root that has a compressed form (-compressHTML pages, AMD modules) is served from it
		File redirect = externalHandler.getRedirection(new File(baseDir, request.getServletPath()));
		if (redirect != null && redirect.isFile()) {
			response.setContentType(getServletContext().getMimeType(target));
			Files.copy(redirect.toPath(), response.getOutputStream());
			return;
		}
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "Start..> No matching servlet, proceeding to default: " + target);
		}
		super.doGet(request, response);
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "Stop...< No matching servlet, proceeding to default: " + target + " - status = " + response.getStatus());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST takes the same path as GET, so a POST for a plain file also ends in the default
		// servlet's GET handling.
		doGet(request, response);
	}

	///////////////////////////////////////////////////////////////
	// Private methods handling external resources
	///////////////////////////////////////////////////////////////

	private boolean handleExternalPage(String target, PortConfig cfg, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (WSHelper.DEBUG) {
				ILog.INFO(pages.getClass(), "ExtPages --> Checking if target is processed: {}", target);
			}
			// Only targets accepted here are answered; false sends the request on to the delegated
			// servlets.
			if (pages.isTargetValid(cfg, target)) {
				if (WSHelper.DEBUG) {
					ILog.INFO(pages.getClass(), "ExtPages --> Handling target: {}", target);
				}
				response.setStatus(200);
				response.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.asString());
				// the writer is closed (the response committed) only once the page is printed: a refusal still sends its error
				PrintWriter prWriter = response.getWriter();
				pages.print(cfg, prWriter, baseDir, target, request, response);
				prWriter.close();
				if (WSHelper.DEBUG) {
					ILog.INFO(pages.getClass(), "ExtPages --> Sent response to {}", target);
				}
				return true; // handled!
			}
		} catch (FileNotFoundException e) {
			ILog.SEVERE(pages.getClass(), "ExtPages --> File not found processing web server response for request {}", target, e);
			response.sendError(404, e.getMessage());
			return true;
		} catch (IOException e) {
			ILog.SEVERE(pages.getClass(), "ExtPages --> Failed sending web server response for request {}", target, e);
			response.sendError(500, e.getMessage());
			return true;
		} catch (Throwable e) {
			ILog.SEVERE(pages.getClass(), "ExtPages --> Failed sending web server response for request {}", target, e);
			response.sendError(500, e.getMessage());
			return true;
		}
		if (WSHelper.DEBUG) {
			ILog.INFO(pages.getClass(), "ExtPages --> Request not handled: {}", target);
		}
		return false; // not handled!
	}

	//////////////////////////////////////////////////////////
	// Private methods handling iiziApp.html
	/////////////////////////////////////////////////////////

	private void serveAppHtml(PortConfig cfg, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String html;
		File htmlFile = null;
		// Without a non-empty `app` parameter, `lang` is ignored and the default page is used.
		String app = request.getParameter("app");
		String lang = request.getParameter("lang");
		if ((app == null) || app.isEmpty()) {
			if (WSHelper.DEBUG) {
				ILog.WARNING(getClass(), "Processing non-customized iiziApp.html: using default");
			}
		} else { // customized content for iiziApp.html
			htmlFile = pages.getCustomizedAppHTML(appHtmlFile, app, lang);
			if (WSHelper.DEBUG) {
				ILog.WARNING(getClass(), "Processing customized iiziApp.html: appID=" + app + ", lang=" + (lang != null ? lang : "<none>"));
			}
		}
		// Also reached when a customization was asked for but none was returned.
		if (htmlFile == null) {
			htmlFile = appHtmlFile;
		}
		// Lookup and insertion share one lock because `HashMap` is not thread-safe and concurrent
		// requests reach this servlet; two first requests for the same file read it only once.
		synchronized (htmlCache) {
			html = htmlCache.get(htmlFile);
			if (html == null) {
				html = Files.readString(htmlFile.toPath());
				// In development mode `%%DEVEL%%` becomes "Development " with a trailing space,
				// otherwise it is removed.
				html = html.replace("%%DEVEL%%", (SystemConfig.isDevelopmentMode ? "Development " : ""));
				htmlCache.put(htmlFile, html);
			}
		}
		response.setContentType("text/html;charset=utf-8");
		response.setCharacterEncoding(StandardCharsets.UTF_8);
		// Last-Modified is taken from the file on disk together with no-cache, so browsers
		// revalidate each time instead of reusing a stale page.
		response.setDateHeader(HttpHeader.LAST_MODIFIED.asString(), htmlFile.lastModified());
		response.setHeader(HttpHeader.CACHE_CONTROL.asString(), "no-cache");
		try (OutputStream out = response.getOutputStream()) {
			out.write(html.getBytes(StandardCharsets.UTF_8));
		}
	}

}
