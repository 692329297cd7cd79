package com.galvedor.prop;

import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.text.IKStringInfoProvider;

import java.util.List;

/**
 * What a {@link PropMgr} needs to know of the application it serves when it renders properties
 * for its remote side (see {@link PropMgr#getProvider()}).
 */
public interface IPropMgrInfoProvider extends IKStringInfoProvider {
	/**
	 * @return the root container of the application
	 */
	PropCnr getAppRoot();

	/**
	 * @param reference an asset reference ("module:/path/file")
	 * @return the file or Jar file resource of the reference, or null
	 */
	Object getFileOrResource(String reference);

	/**
	 * @return the HTTP server prefix of the resource URLs, empty for the server of the client
	 */
	String getHTTPServer();

	/**
	 * @return the URL path prefix of the application resources
	 */
	String getResourcePrefix();

	/**
	 * @param reference an image reference
	 * @return the image target of the reference, or null
	 */
	IImageTarget getImageTarget(String reference);

	/**
	 * @return true if references are to be added to the rendered text
	 */
	boolean doAddReference();

	/**
	 * @return the device pixel ratio of the client
	 */
	double getDPR();

	/**
	 * Has the client install a font family.
	 * @return true if the font is installed
	 */
	boolean installFont(String family);

	/**
	 * Has the client install fonts.
	 * @return true if the fonts are installed
	 */
	boolean installFonts(List<FontFiles> fontFilesList);

	/**
	 * Has the client cache an SVG image.
	 * @return the number by which the client knows the image, 0 if not cached
	 */
	int cacheSVG(String reference);

	/**
	 * Tells if a custom CSS resource still has to be sent, and records it as sent.
	 * A provider that keeps no record of what was sent always answers true.
	 * @param name the resource name
	 * @return true if the resource is to be sent
	 */
	default boolean cacheCustomCSS(String name) {
		// This default keeps no record, so every call answers true and a custom CSS resource is
		// sent again each time it is asked for. Providers that track what the client already holds
		// override this.
		return true;
	}
}
