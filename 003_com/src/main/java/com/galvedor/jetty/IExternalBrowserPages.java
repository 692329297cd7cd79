package com.galvedor.jetty;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The pages that the server generates (app lists, JSON for iiziRun, server commands...) and the app resources
 * that the web server serves besides the files of its root directory.
 */
public interface IExternalBrowserPages {

	/**
	 * @return true if the target needs an authenticated request
	 */
	boolean doAuthenticate(String target);

	/**
	 * @param appID the location, "appID/project"
	 * @param path the path in the location
	 * @return the File or WSJarResourceFile of the app resource, or null if not found
	 */
	Object getFileOrResource(String appID, String path);

	/**
	 * @return true if this generates the page of the target
	 */
	boolean isTargetValid(String target);

	/**
	 * This ignores the port configuration. Implementations override it to answer differently per
	 * port.
	 */
	default boolean isTargetValid(PortConfig cfg, String target) {
		return isTargetValid(target);
	}

	/**
	 * Writes the page of the target.
	 *
	 * @param webDirName the root directory of the web server
	 * @param port the port of the request
	 * @param ssl true if the request came on a secure port
	 */
	void print(PrintWriter writer, String webDirName, String target, int port, boolean ssl, HttpServletRequest request,
			HttpServletResponse response) throws IOException;

	default void print(PortConfig cfg, PrintWriter writer, String webDirName, String target, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The request counts as secure when the port is HTTPS or when isFrontEndSecured is set,
		// even if the port itself is plain HTTP.
		print(writer, webDirName, target, cfg.port, cfg.isHTTPS || cfg.isFrontEndSecured, request, response);
	}

	/**
	 * @param appHtmlFile the iiziApp.html file of the web root
	 * @param query the language code of the request, or null
	 * @return the iiziApp.html customized for the app, or null for appHtmlFile
	 */
	File getCustomizedAppHTML(File appHtmlFile, String appID, String query);

}
