package com.galvedor.server.wsfile;

import com.galvedor.image.ImageType;
import com.galvedor.urn.URNFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Resolves "image" URNs, <code>urn:image:TYPE:SUBJECT:PATH</code> (the form of the file URNs), to the bytes of the
 * image file of the server.
 */
public final class ImageURNProvider implements URNFactory.IURNResolver {

	private static final ImageURNProvider instance = new ImageURNProvider();

	public static ImageURNProvider getInstance() {
		return instance;
	}

	private ImageURNProvider() {
	}

	@Override
	public byte[] resolve(String nss) throws IOException {
		File file = FileURNProvider.getInstance().resolve(nss);
		String name = file.getName();
		int n = name.lastIndexOf('.');
		// n > 0 rejects names without a dot and names whose only dot is the first character, e.g.
		// ".png".
		ImageType type = n > 0 ? ImageType.fromExtension(name.substring(n + 1)) : null;
		if (type == null || !type.isValidExtension)
			throw new IOException("Not an image file: urn:image:" + nss);
		// The whole file is read into memory. Failures of FileURNProvider reach the caller as its
		// IOException.
		return Files.readAllBytes(file.toPath());
	}

}
