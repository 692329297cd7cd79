package com.galvedor.user;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A picture of a user profile (as given by an external authentication provider): where it is, its type and size.
 */
public class ProfilePictureInfo {

	public final URL url;
	public final String mimeType;
	public final int width;
	public final int height;

	public ProfilePictureInfo(String url, String mimeType, int width, int height) throws MalformedURLException {
		try {
			// Parsing the URI checks the syntax. toURL throws IllegalArgumentException for a URI
			// that isn't absolute; both failures are reported as MalformedURLException.
			this.url = new URI(url).toURL();
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw new MalformedURLException("Invalid picture URL \"" + url + "\": " + e.getMessage());
		}
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
	}
}
