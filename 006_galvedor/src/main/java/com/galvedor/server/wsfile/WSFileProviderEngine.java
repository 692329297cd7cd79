package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNLocation;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the file providers of the server and finds the file of an external URL among them. The files are kept under
 * the directory of the setting "$fileProviderRoot" (default "files"), in the sub directory of their resource type.
 */
public class WSFileProviderEngine {

	private static final String ROOT_SETTING = "$fileProviderRoot";

	/**
	 * Guarded by synchronizing on this map. providersByPath is written under the same lock but
	 * read without it when a request is resolved.
	 */
	private final HashMap<String, WSFileProvider> providers = new HashMap<>(); // by type and subject
	private final ConcurrentHashMap<String, WSFileProvider> providersByPath = new ConcurrentHashMap<>();
	private volatile boolean disposed;

	/**
	 * Deletes the volatile files left by a previous run.
	 */
	public WSFileProviderEngine(ServerSettings settings) {
		// Only local file types with volatile files are cleared. A failure is logged and the
		// constructor goes on.
		File root = getRootDirectory(settings);
		for (URNResourceType type : URNResourceType.values()) {
			if (type.doDeleteFiles && type.storageLocation == URNLocation.LOCAL_FILE) {
				try {
					Utilities.deleteDirectoryRecursive(new File(root, type.internalSubDirectory).toPath(), null);
				} catch (IOException | InvalidPathException e) {
					ILog.WARNING(getClass(), "Failed deleting the volatile files of " + type.descr + " in \"" + root + "\"", e);
				}
			}
		}
	}

	static File getRootDirectory(ServerSettings settings) {
		String path = settings.getString(ROOT_SETTING);
		// A missing or empty setting gives "files", relative to the working directory.
		return Utilities.getCanonicalFile(new File(path != null && !path.isEmpty() ? path : "files"));
	}

	/**
	 * @return the directory of the files of the type and subject
	 */
	static File getDirectory(File root, URNResourceType type, String subjectID) throws IOException {
		if (type.storageLocation != URNLocation.LOCAL_FILE)
			throw new IOException("The files of " + type.descr + " are kept in the database, which has no file table");
		File directory = new File(root, type.internalSubDirectory);
		if (type.isSubjectBased) {
			// The subject ID becomes one directory name. Dot names, separators and characters not
			// allowed in file names are refused so that the directory stays under the type
			// directory.
			if (subjectID == null || subjectID.isEmpty() || subjectID.equals(".") || subjectID.equals("..")
					|| subjectID.matches(".*[/\\\\:*?\"<>|].*"))
				throw new IOException("Invalid subject ID \"" + subjectID + "\" for " + type.descr);
			directory = new File(directory, subjectID);
		}
		return directory.getCanonicalFile();
	}

	/**
	 * @param appID the application of the files, null if none
	 * @param subjectID the subject of the files (application, user, session...) for the subject based types
	 * @param create true to create the provider if it does not exist
	 * @param settings the settings that give the root directory of a new provider
	 * @return the file provider of the type and subject, null if there is none and create is false
	 */
	public WSFileProvider getCreateFileProvider(URNResourceType type, String description, String appID, String subjectID,
			boolean create, ServerSettings settings) throws IOException {
		if (disposed)
			throw new IOException("The file provider engine is disposed");
		// Example: nss "app" and subject "42" give "app:42". A type that is not subject based
		// always gives "app:", whatever subjectID is.
		String key = type.nss + ':' + (type.isSubjectBased ? subjectID : "");
		synchronized (providers) {
			WSFileProvider provider = providers.get(key);
			if (provider == null && create) {
				// Only on first creation. Later calls return the existing provider and ignore
				// their description and appID.
				File directory = getDirectory(getRootDirectory(settings), type, subjectID);
				try {
					Files.createDirectories(directory.toPath());
				} catch (InvalidPathException e) {
					throw new IOException("Invalid directory \"" + directory + "\"", e);
				}
				provider = new WSFileProvider(this, type, description, appID, directory,
						'/' + type.externalStartPath + '/' + type.getUniqueDirectory());
				providers.put(key, provider);
				providersByPath.put(provider.externalPath, provider);
			}
			return provider;
		}
	}

	WSFileProvider getFileProvider(URNResourceType type, String subjectID) {
		synchronized (providers) {
			return providers.get(type.nss + ':' + (type.isSubjectBased ? subjectID : ""));
		}
	}

	/**
	 * @param url the path of a request, "/&lt;type path&gt;/&lt;unique directory&gt;/&lt;file path&gt;"
	 * @return the file that a provider serves under the path, or null
	 */
	public File getFileResourceFromExternalURL(String url) {
		// Example: "/t/u/a/b.txt" has its second '/' at 2 and its third at 4. That gives the
		// provider key "/t/u" and the file path "a/b.txt". Without two more slashes the result is
		// null.
		int n = url.indexOf('/', 1);
		if (!url.startsWith("/") || n < 0)
			return null;
		n = url.indexOf('/', n + 1);
		if (n < 0)
			return null;
		WSFileProvider provider = providersByPath.get(url.substring(0, n));
		return provider != null ? provider.getFile(url.substring(n + 1)) : null;
	}

	void onDisposed(WSFileProvider provider) {
		synchronized (providers) {
			// The two-argument remove leaves the path alone if it is already mapped to another
			// provider.
			providers.values().remove(provider);
			providersByPath.remove(provider.externalPath, provider);
		}
	}

	/**
	 * Disposes of all providers, deleting the volatile files.
	 */
	public void dispose() {
		// Set first so that no new provider is created while the existing ones are disposed of.
		disposed = true;
		ArrayList<WSFileProvider> list;
		synchronized (providers) {
			// A copy is needed because disposeNoThrow calls onDisposed, which removes from this
			// map while the list is iterated.
			list = new ArrayList<>(providers.values());
		}
		for (WSFileProvider provider : list)
			provider.disposeNoThrow(true);
	}

}
