package com.galvedor.util;

import java.io.File;

/**
 * Tells whether a file has changed (modified, resized, removed or created) since the checker was created.
 */
public final class FileChangedChecker {
	private final File file;
	private final boolean existed;
	private final long lastModified;
	private final long length;

	public FileChangedChecker(File file) {
		this.file = file;
		this.existed = file.exists();
		this.lastModified = file.lastModified();
		this.length = file.length();
	}

	public boolean hasChanged() {
		// For a missing file, lastModified and length are 0, so only existence counts while it
		// stays missing.
		return file.exists() != existed || file.lastModified() != lastModified || file.length() != length;
	}
}
