package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the files of a directory of the server (e.g. the volatile files of an application) and the files reserved
 * with it under an external URL path "/&lt;type path&gt;/&lt;unique directory&gt;/" that is hard to guess.
 */
public class WSFileProvider {

	private final WSFileProviderEngine engine;
	private final URNResourceType type;
	private final String description;
	private final String appID;
	private final File directory;
	final String externalPath;
	private final ConcurrentHashMap<String, WSFile> reservedFiles = new ConcurrentHashMap<>();
	private volatile boolean disposed;

	WSFileProvider(WSFileProviderEngine engine, URNResourceType type, String description, String appID, File directory,
			String externalPath) {
		this.engine = engine;
		this.type = type;
		this.description = description;
		this.appID = appID;
		this.directory = directory;
		this.externalPath = externalPath;
	}

	/**
	 * @return the file of the path in the directory, or null if it is not a file of the directory
	 */
	static File getChild(File directory, String path) {
		try {
			File file = new File(directory, path).getCanonicalFile();
			// The prefix test holds only if the directory is canonical too, as getDirectory
			// returns it. A path with ".." or a link leading out of the directory gives null.
			// Path.startsWith compares whole name elements, so "files2/x" is not under "files".
			return file.toPath().startsWith(directory.toPath()) && file.isFile() ? file : null;
		} catch (IOException | InvalidPathException e) {
			return null;
		}
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Serves the file under the URL path of this provider.
	 *
	 * @param description what the file is, for the log
	 * @param externalName the name under which the file is served, null for the name of the file
	 */
	public IWSFile reserveFile(File file, String description, String externalName) throws IOException, NotFoundException {
		if (disposed)
			throw new IOException("The file provider " + this + " is disposed");
		if (!file.isFile())
			throw new NotFoundException("The file \"" + file + "\" is not found");
		String name = externalName != null ? externalName : file.getName();
		// The name must stay one path element under the external path. A separator or a dot name
		// would let the URL point elsewhere.
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			throw new IOException("Invalid external file name \"" + name + "\"");
		WSFile wsFile = new WSFile(file, externalPath + '/' + name, description);
		// A second reservation under the same name replaces the first.
		reservedFiles.put(name, wsFile);
		return wsFile;
	}

	/**
	 * @param path the path after the URL path of this provider
	 * @return the reserved file or the file of the directory, or null
	 */
	File getFile(String path) {
		if (disposed)
			return null;
		// Reserved names are looked up before the directory, so a reserved file hides a directory
		// file of the same path. It is served only while it is still a file.
		WSFile wsFile = reservedFiles.get(path);
		if (wsFile != null)
			return wsFile.file.isFile() ? wsFile.file : null;
		return getChild(directory, path);
	}

	/**
	 * Disposes of this provider: its files are no longer served.
	 *
	 * @param deleteFiles true to delete the directory if the files of the type are volatile
	 */
	public void disposeNoThrow(boolean deleteFiles) {
		// Only the first call goes on. The flag is set under the lock, while reserveFile and
		// getFile read the volatile flag without it.
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
		}
		reservedFiles.clear();
		// Removes the provider from the engine so that its URL path no longer resolves to any
		// file.
		engine.onDisposed(this);
		if (deleteFiles && type.doDeleteFiles) {
			try {
				Utilities.deleteDirectoryRecursive(directory.toPath(), null);
			} catch (IOException | InvalidPathException e) {
				ILog.WARNING(getClass(), "Failed deleting the files of " + this + " in \"" + directory + "\"", e);
			}
		}
	}

	@Override
	public String toString() {
		return description + " [" + type.nss + (appID != null ? ", app " + appID : "") + ", " + externalPath + "]";
	}

}
