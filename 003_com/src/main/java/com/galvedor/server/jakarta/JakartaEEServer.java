/*
 * Starts a server in a Jakarta EE context by reading a start class name and the arguments after
 * the first -jakartaee marker from the command line, then calling that class's static main through
 * reflection. Before that call it registers a ServerShell instance with no proxy, no root
 * directory and no-op compression, which getInstance returns while the started class runs. A Java
 * version below 17, a missing class name or an empty argument list exits with code 9; a load or
 * start failure exits with 8.
 */
package com.galvedor.server.jakarta;

import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;
import com.galvedor.jetty.IWebServerDirectoryMapper;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;

/**
 * Dummy Server for when iiziServer runs in a Jakarta EE context.
 */
public class JakartaEEServer extends ServerShell {
	/**
	 * Version main simple de demarrage du server
	 */
	public static void main(String[] args) {
		
		// The loop adds one dash per character before the trailing newline, so the dash line
		// underlines the version text.
		String msgBuild = "iiziServer Jakarta EE, Version " + SystemConfig.VERSION_BUILD + "\n";
		for (int i = msgBuild.length(); i > 1; i--)
			msgBuild += "-";
	
		System.out.println("\n" + msgBuild + "\n\n(C) Copyright Example Software, 2026.\nAll rights reserved.\n\n");

		// check java version
		if (Runtime.version().feature() < 17) {
			System.err.println("The Server requires Java version 17 or better to run.");
			System.exit(9);
		}
		
		//-----------------------------------------------
		// Jakarta EE mode in server context
		//-----------------------------------------------
		StringBuilder className = new StringBuilder();
		// Flags the parser consumes are set to null inside args, and className is filled as an out
		// parameter.
		String[] jakartaArgs = parseArguments(args, className);
		
		Exception e = null;
		Class<?> cls = null;
		try {
			cls = Class.forName(className.toString());
		} catch (Exception ex) {
			System.err.println("Failure loading Jakarta EE Server start class " + className + ": " + ex);
			System.exit(8);
			return;
		}
		
		try {
			// Set before the reflective call so getInstance already works inside the started
			// class's main.
			currentServer = new JakartaEEServer();
			
			Method m = cls.getMethod("main", (Class[]) new Class<?>[] { String[].class });
			// The Object cast passes the array as the single String[] parameter instead of
			// spreading it as varargs.
			m.invoke(null, (Object)jakartaArgs);
			
		} catch (IOException | PropException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| SecurityException | NoSuchMethodException ex) {
			e = ex;
		}
		
		if (e != null) {
			System.err.println("Failure starting JakartaEE server start class " + className); 
			e.printStackTrace(System.err);
			System.exit(8);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public void loadApplications() throws Throwable {
		// NOTHING TO LOAD
	}	
	
	public static JakartaEEServer getInstance() { return (JakartaEEServer)currentServer; }
	
	/**
	 * Example: -class a.B -jakartaee x y gives class a.B and returns [x, y]; -jakartaee -class a.B
	 * x returns [x], because the nulled -class pair is skipped.
	 */
	private static String[] parseArguments(String[] args, StringBuilder outClassName) {
		int indexIn = 0, indexOut = 0;
		int argsN = args.length;
	
		for (indexIn = 0; indexIn < argsN; indexIn++) {
			String arg = args[indexIn];
			if (arg.equalsIgnoreCase("-jakartaee") || arg.equalsIgnoreCase("/jakartaee")) {
				// A second -jakartaee marker ends the forwarded range and stops the scan, so later
				// -class flags are not seen.
				if (indexOut != 0) {
					argsN = indexIn;
					break;
				}
				indexOut = indexIn + 1;
			} else if ((arg.equalsIgnoreCase("-class") || arg.equalsIgnoreCase("/class"))) {
				// class name
				args[indexIn] = null;
				// Only the first -class supplies the name; a later one is nulled but leaves its
				// following argument in place.
				if (indexIn + 1 < argsN && outClassName.length() == 0) {
					outClassName.append(args[++indexIn]);
					args[indexIn] = null;					
				}
			}
		}
		
		if (outClassName.length() == 0) {
			System.err.println("No Jakarta EE start class specified in command line parameters");
			System.exit(9);
		}
		
		int outArgsN = 0;
		// Without any -jakartaee marker indexOut stays 0, the count stays 0, and the check below
		// exits.
		if (indexOut > 0) {
			for (indexIn = indexOut; indexIn  < argsN; indexIn ++) {
				if (args[indexIn] != null) {
					++outArgsN;
				}
			}
		}
		
		if (outArgsN == 0) {
			System.err.println("No Jakarta EE arguments are specified as command line parameters");
			System.exit(9);
		}
		
		String[] outArgs = new String[outArgsN];
		indexIn = indexOut;
		indexOut = 0;
		// Copies the same non-null range that was counted, so outArgs is filled exactly.
		for (; indexIn  < argsN; indexIn ++) {
			if (args[indexIn] != null) {
				outArgs[indexOut++] = args[indexIn];
			}
		}
		return outArgs;
	}
	
	//-----------------------------------------------
	//
	// Server Instance
	//
	//-----------------------------------------------
	
	private static JakartaEEServer currentServer;
	
	private JakartaEEServer() throws IOException, PropException {
		// No root directory and an empty map are passed, since this shell has no applications or
		// files of its own.
		super(null, Collections.emptyMap());
	}

	@Override
	public Proxy getProxy(URL url) {
		return Proxy.NO_PROXY;
	}

	@Override
	public void configureProxy(HttpURLConnection connection) {
	}

	@Override
	public File getRootCanonicalDirectory() {
		return null;
	}

	@Override
	public String getRootDirectory() {
		return null;
	}
	
	//-----------------------------------------------
	//
	// Compression
	//
	//-----------------------------------------------

	private IWebServerCompression noOpWebServerCompression = new IWebServerCompression() {
		@Override public void addFileRedirection(String uri, File realFile) {}
		@Override public void addFileRedirection(File log, File gz) {}		
	};	
	
	@Override
	public IWebServerCompression getWebServerCompression() {
		return noOpWebServerCompression;
	}
	
	@Override
	public boolean doCompressNormalHTML() {
		// Compression of normal HTML still follows the global setting, even though
		// getWebServerCompression is a no-op.
		return SystemConfig.WEB_COMPRESS;
	}

	public final IWebServerDirectoryMapper getWebServerDirectoryMapper() {
		return null;
	}	
}
