package com.galvedor.jetty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps an alias to a directory that the web server serves at "/alias~/...".
 */
public interface IWebServerDirectoryMapper {

	/**
	 * @return the directory previously mapped to the alias, or null
	 * @throws FileNotFoundException if dir is not a directory
	 */
	File addDirectoryMapping(String alias, File dir) throws FileNotFoundException, IOException;

}
