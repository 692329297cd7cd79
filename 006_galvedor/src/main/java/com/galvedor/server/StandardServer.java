package com.galvedor.server;

import com.galvedor.prop.PropException;
import com.galvedor.server.app.AppDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Adds only a command-line entry point and a public constructor to JettyRunConfiguration.
 */
public class StandardServer extends JettyRunConfiguration
{
	/** Runs the server from the command-line.
	 *
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args)
	{
		// Passes this class to the inherited three-argument main.
		main(args, false, StandardServer.class);
	}

	/** Creates a standard server.
	 *
	 * @param SERVERHOME
	 * 			Path to the installation directory.
	 * @param ServerName
	 * 			Name of the server.
	 * @param dynamicPath
	 * 			Dynamic path of the server.
	 * @param definitions
	 * 			List of application definitions
	 * @param initParameters
	 * 			Initialization parameters.
	 * @throws IOException If non-recoverable error loading properties.
	 * @throws PropException If non-recoverable error loading properties.
	 */
	public StandardServer(File SERVERHOME, String ServerName, String dynamicPath, AppDefinition[] definitions, Map<String, String> initParameters) throws IOException, PropException
	{
		super(SERVERHOME, ServerName, dynamicPath, definitions, initParameters);
	}
}
