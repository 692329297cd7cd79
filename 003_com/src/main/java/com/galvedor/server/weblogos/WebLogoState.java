package com.galvedor.server.weblogos;

/**
 * The state of the retrieval of a website logo.
 */
public enum WebLogoState {
	/** Created, the retrieval is not started. */
	INITIALIZING,
	/** The retrieval is scheduled. */
	PENDING,
	/** The logo is being fetched. */
	RETRIEVING,
	/** The logo file is available. */
	SUCCESS,
	/** The retrieval failed. */
	ERROR,
	/** The logo is no longer served. */
	DISPOSED
}
