package com.galvedor.jetty;

import java.io.File;

/**
 * Gives the web server the files that the file providers publish under external URL paths.
 */
@FunctionalInterface
public interface IWSFileProviderServer {

	/**
	 * @param url the path of the request, e.g. "/av/1f3a2c/logo.png"
	 * @return the file published under the path, or null if none
	 */
	File getFileResourceFromExternalURL(String url);

}
