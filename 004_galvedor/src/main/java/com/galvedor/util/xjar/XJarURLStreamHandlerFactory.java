package com.galvedor.util.xjar;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Makes the URL stream handlers of the "xjar" protocol. installSupport() lets plain <code>new URL("xjar:...")</code>
 * find the handler too, through the JDK's protocol handler package list.
 */
public final class XJarURLStreamHandlerFactory implements URLStreamHandlerFactory {
	private static final String PROTOCOL = "xjar";
	private static final String HANDLER_PACKAGES = "java.protocol.handler.pkgs";
	private static final XJarURLStreamHandlerFactory instance = new XJarURLStreamHandlerFactory();

	public static XJarURLStreamHandlerFactory getInstance() {
		return instance;
	}

	/** Adds the parent package of this protocol's Handler to the "java.protocol.handler.pkgs" system property. */
	public static synchronized void installSupport() {
		String pkg = Handler.class.getPackageName();
		// The JDK looks for "<package>.<protocol>.Handler", so the list needs "com.galvedor.util"
		// rather than the xjar package.
		pkg = pkg.substring(0, pkg.lastIndexOf('.'));
		String list = System.getProperty(HANDLER_PACKAGES);
		if (list == null || list.isBlank())
			System.setProperty(HANDLER_PACKAGES, pkg);
		else if (!("|" + list + "|").contains("|" + pkg + "|"))
			System.setProperty(HANDLER_PACKAGES, list + "|" + pkg);
	}

	private XJarURLStreamHandlerFactory() {
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// null lets the JDK use its own handlers for other protocols.
		return PROTOCOL.equals(protocol) ? new Handler() : null;
	}
}
