package com.galvedor.server.geo;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * Receives the locations that devices report to the server's "/locations" URL.
 */
public interface ILocationReceiver {

	/**
	 * Reads the report body and adds each location in it. A report that cannot be used throws an
	 * IOException.
	 */
	public void processLocationURL(HttpServletRequest request) throws IOException;
}
