/*
 * Accepts multipart POST uploads, storing each file part in a directory chosen per request by an
 * acceptor from the uploader service, then answers with a small HTML page. doPost gets the
 * acceptor (none means 403), keeps only parts with a non-empty submitted file name, and ensures
 * the chosen directory exists. It then writes the parts, reports them to the acceptor and prints
 * the page. An IOException while writing gives a 500 response and may delete the files already
 * written.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;

public class UploadServlet extends HttpServlet {
	private static final long serialVersionUID = 874204128042064917L;
	private final IWSUploaderService uploaderService;

	/**
	 * Assumes a quoted value: it starts two characters after '=' and drops the last character. For
	 * example, ` filename="a/b.txt"` gives "a/b.txt", which becomes "b.txt". Returns null for no
	 * header, no filename attribute or an empty name, and such parts are skipped.
	 */
	private static String getSubmittedFileName(Part part) {
		String fname = null;
		String h = part.getHeader("content-disposition");
		if (h != null) {
			String[] hparts = h.split(";");
			for (String s : hparts) {
				if (s.trim().startsWith("filename")) {
					fname = s.substring(s.indexOf('=') + 2, s.length() - 1);
					// keep only the last name component so the file stays in the staging directory
					fname = new File(fname).getName();
					if (fname.isEmpty()) {
						// an empty file input carries no file to store
						fname = null;
					}
					break;
				}
			}
		}
		return fname;
	}

	UploadServlet(final IWSUploaderService uploaderService) throws IOException {
		super();
		this.uploaderService = uploaderService;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		throw new ServletException("GET method used, POST method required: " + req);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		IWSUploaderAcceptor uploaderAcceptor = uploaderService.getAcceptor(req, response);
		if (uploaderAcceptor == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Starts true so that a failure before onUploaded returns still deletes written files;
		// afterwards the acceptor's answer decides whether the cleanup runs.
		boolean processed = true;
		ArrayList<WSUploadPart> uploadParts = new ArrayList<>();
		// Parallel to uploadParts: the same index refers to the same part, which the write loop
		// relies on.
		ArrayList<Part> parts = new ArrayList<>();
		for (Part part : req.getParts()) {
			final String fileName = getSubmittedFileName(part);
			if (fileName != null) {
				uploadParts.add(new WSUploadPart(fileName, part.getName(), part.getSize()));
				parts.add(part);
			}
		}
		final String uploadLocation = uploaderService.getFileUploadStagingDirectory();
		// get canonical form of pathname with system-dependent name separators
		final File uploadDir = new File(uploadLocation).getCanonicalFile();
		final int partsLength = uploadParts.size();
		// Only a missing final directory is created; if the parent is missing, createDirectory
		// throws, and that escapes doPost without the 500 handling below.
		File uploadDirectory = uploaderAcceptor.getUploadDirectory(uploadDir, uploadParts);
		if (!uploadDirectory.exists()) {
			try {
				Files.createDirectory(uploadDirectory.toPath());
			} catch (InvalidPathException e) {
				throw new IOException(
						"Invalid staging directory path \"" + uploadDirectory.getPath() + "\"",
						e);
			}
		}
		// the writer is not closed here: closing it would commit the response before a failure is answered with an error
		try {
			PrintWriter out = response.getWriter();
			if (partsLength > 0) {
				System.err.println("> BEGIN UPLOAD");
				int i = 0;
				for (WSUploadPart part : uploadParts) {
					final File partFile = new File(uploadDirectory, part.fileName).getCanonicalFile();
					parts.get(i++).write(partFile.getPath());
					// Records the written file; the cleanup below deletes only entries whose
					// getFile is non-null.
					part.onWritten(partFile);
					System.err.println("Receiving uploaded file " + partFile.getPath());
				}
				System.err.println("< END UPLOAD");
			}
			processed = uploaderAcceptor.onUploaded(uploadParts);
			out.println("<!DOCTYPE html>");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Upload</title>");
			out.println("</head>");
			out.println("<body>");
			if (partsLength > 0) {
				out.println("<h2>Received " + partsLength + " uploaded files.</h2>");
			} else {
				out.println("<h2>No uploaded file received.</h2>");
			}
			out.println("</body>");
			out.println("</html>");
		} catch (IOException e1) {
			ILog.SEVERE(getClass(), "Failed processing uploaded file(s)", e1);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if (processed) {
				for (WSUploadPart partInfo : uploadParts) {
					final File partFile = partInfo.getFile();
					if (partFile != null) {
						try {
							Files.delete(partFile.toPath());
						} catch (IOException | InvalidPathException e) {
							ILog.SEVERE(
									getClass(),
									"Failed deleting uploaded file part \""
											+ partFile.getPath()
											+ "\" that has not been processed by the uploader service",
									e);
						}
					}
				}
			}
		}
	}

}
