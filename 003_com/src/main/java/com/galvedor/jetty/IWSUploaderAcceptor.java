package com.galvedor.jetty;

import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes the files of an HTTP multipart upload, e.g. an end point with a pending upload request.
 */
public interface IWSUploaderAcceptor {

	/**
	 * @return true if the upload request is for this acceptor
	 */
	boolean isAccepted(HttpServletRequest req);

	/**
	 * @return the acceptor that takes the accepted request instead of this one, or null for this one
	 */
	IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest req);

	/**
	 * @param stagingDirectory the canonical staging directory of the uploads
	 * @param parts the files of the upload
	 * @return the directory where the files of the upload are stored (created if missing)
	 */
	File getUploadDirectory(File stagingDirectory, ArrayList<WSUploadPart> parts) throws IOException;

	/**
	 * Called once the files are stored.
	 *
	 * @return true to have the stored files deleted if the reply then fails, false if the acceptor keeps them
	 */
	boolean onUploaded(ArrayList<WSUploadPart> parts) throws IOException;

}
