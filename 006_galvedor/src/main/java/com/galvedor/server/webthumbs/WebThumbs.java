package com.galvedor.server.webthumbs;

import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

/**
 * The thumbnail images of websites, kept like the website logos in a directory of the server, "webthumbs".
 * Creating it prepares the directory.
 */
public class WebThumbs {

	public WebThumbs(ServerShell server) throws IOException {
		// The canonical path resolves ".." and links before the directory is made.
		File directory = new File(server.getCurrentDirectory(), "webthumbs").getCanonicalFile();
		try {
			// Does nothing if the directory already exists, and fails with an IOException if a
			// non-directory is there. InvalidPathException is unchecked and is converted, so
			// callers handle only IOException.
			Files.createDirectories(directory.toPath());
		} catch (InvalidPathException e) {
			throw new IOException("Invalid directory \"" + directory + "\"", e);
		}
	}
}
