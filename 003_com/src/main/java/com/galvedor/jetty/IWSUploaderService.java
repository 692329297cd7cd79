package com.galvedor.jetty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The settings of the upload context of the web server and the lookup of the acceptor of an upload request.
 */
public interface IWSUploaderService {

	/**
	 * @return the acceptor that takes the uploaded files of the request, or null if none accepts it
	 */
	IWSUploaderAcceptor getAcceptor(HttpServletRequest req, HttpServletResponse resp) throws IOException;

	/**
	 * Whether the web server accepts file uploads at all.
	 */
	boolean isFileUploadEnabled();

	/**
	 * @return the maximum size of an uploaded file in MB
	 */
	int getMaximumUploadFileSize();

	/**
	 * @return the directory where the uploaded files are stored
	 */
	String getFileUploadStagingDirectory();

}
