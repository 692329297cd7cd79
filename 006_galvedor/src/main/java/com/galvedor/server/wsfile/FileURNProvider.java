package com.galvedor.server.wsfile;

import com.galvedor.server.ServerShell;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;

/**
 * Resolves "file" URNs, <code>urn:file:TYPE:SUBJECT:PATH</code> (<code>urn:file:TYPE:PATH</code> for the types
 * that have no subject), to the file of the server: TYPE is the NSS of a resource type (e.g. "app-volatile"),
 * SUBJECT the application, user or session of the files and PATH the path of the file in their directory.
 */
public final class FileURNProvider implements URNFactory.IURNResolver {

	private static final FileURNProvider instance = new FileURNProvider();

	public static FileURNProvider getInstance() {
		return instance;
	}

	private FileURNProvider() {
	}

	@Override
	public File resolve(String nss) throws IOException {
		// Limit 3 keeps the colons of PATH, e.g. "T:s:a:b" gives ["T", "s", "a:b"]. Trailing empty
		// parts are kept, so "T:s:" gives an empty path.
		String[] parts = nss.split(":", 3);
		URNResourceType type = URNResourceType.fromNSS(parts[0]);
		if (type == null || parts.length < (type.isSubjectBased ? 3 : 2))
			throw new IOException("Invalid file URN: urn:file:" + nss);
		String subjectID = type.isSubjectBased ? parts[1] : null;
		// Without a subject the path is everything after the first colon, because parts[1] would
		// stop at a second colon.
		String path = type.isSubjectBased ? parts[2] : nss.substring(parts[0].length() + 1);
		ServerShell server = ServerShell.getInstance();
		WSFileProviderEngine engine = server != null ? server.getFileProviderEngine() : null;
		if (engine == null)
			throw new IOException("No server file provider to resolve urn:file:" + nss);
		WSFileProvider provider = engine.getFileProvider(type, subjectID);
		// With no registered provider, the file is looked up in the type's directory under the
		// root directory of the server settings. A null result from either way raises IOException.
		File file = provider != null ? provider.getFile(path)
				: WSFileProvider.getChild(WSFileProviderEngine.getDirectory(
						WSFileProviderEngine.getRootDirectory(server.getServerSettings()), type, subjectID), path);
		if (file == null)
			throw new IOException("File not found: urn:file:" + nss);
		return file;
	}

}
