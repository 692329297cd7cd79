package com.galvedor.js;

import com.galvedor.ILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The JavaScript and web files of the web server root. The files of the bundled root (the resources under
 * "root/" beside this class, listed in "root.lst") are added to the root directory where it lacks them.
 */
public final class JSFiles {

	/**
	 * Guarded by the class lock.
	 */
	private static File root;

	/**
	 * @param path the new web server root directory, or null to keep the current one
	 * @return the web server root directory, null if none is set
	 */
	public static synchronized File getRoot(File path) {
		if (path != null) {
			root = path.getAbsoluteFile();
			try {
				addRootFiles(root);
			} catch (IOException e) {
				// The failure is only logged. The root is still set, and files copied before the
				// failure stay.
				ILog.SEVERE(JSFiles.class, "Failed adding the web files to the web server root \"" + root + "\"", e);
			}
		}
		return root;
	}

	private static void addRootFiles(File directory) throws IOException {
		// Looked up relative to this class's package.
		InputStream list = JSFiles.class.getResourceAsStream("root.lst");
		if (list == null)
			throw new FileNotFoundException("The list of web root files is not found");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8))) {
			for (String name; (name = reader.readLine()) != null;) {
				name = name.trim();
				if (name.isEmpty())
					continue;
				File file = new File(directory, name);
				// Existing files are never overwritten, so local changes in the root are kept.
				if (file.exists())
					continue;
				try (InputStream in = JSFiles.class.getResourceAsStream("root/" + name)) {
					if (in == null)
						throw new FileNotFoundException("The web root file \"" + name + "\" is not found");
					// Names may hold subdirectories; for example "js/app.js" creates "js" first.
					Files.createDirectories(file.getParentFile().toPath());
					Files.copy(in, file.toPath());
				}
			}
		}
	}

	private JSFiles() {
	}

}
