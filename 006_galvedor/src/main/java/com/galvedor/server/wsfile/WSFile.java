package com.galvedor.server.wsfile;

import com.galvedor.wsfile.IWSFile;

import java.io.File;

/**
 * A file reserved with a file provider, served at its URL for as long as the provider lives.
 */
final class WSFile implements IWSFile {

	/**
	 * Package-visible so that the provider can check at each request that the reserved file still
	 * exists.
	 */
	final File file;
	final String url;
	private final String description;

	WSFile(File file, String url, String description) {
		this.file = file;
		this.url = url;
		this.description = description;
	}

	@Override
	public String toString() {
		return "WSFile[" + description + ", " + url + " -> " + file + "]";
	}

}
