package com.galvedor.server.weblogos;

import java.io.IOException;

/**
 * Told when the retrieval of a website logo ends.
 */
public interface IWebLogoListener {

	/**
	 * @param state SUCCESS, ERROR or DISPOSED
	 * @param exception the failure of an ERROR state, else null
	 */
	void onCompleted(WebLogo webLogo, WebLogoState state, IOException exception);
}
