package com.galvedor.urn;

/**
 * Where the files of a URN resource type are stored.
 */
public enum URNLocation {
	/** In a directory of the server's file system. */
	LOCAL_FILE,
	/** In a table of the server database. */
	DATABASE
}
