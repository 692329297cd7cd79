/*
 * Creates an HTTP/3 (QUIC) server connector that carries a PortConfig and points Jetty's QUIC PEM
 * work directory at a shared 'quic-work' folder. That folder sits under the given server work
 * directory, or under the process's current directory when none is given. Its canonical path is
 * cached in a static field, so every later connector reuses it.
 */
package com.galvedor.jetty;

import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jetty.http3.server.HTTP3ServerConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;

class Http3PortConnector extends HTTP3ServerConnector implements IServerConnector {

	/**
	 * Canonical path of the QUIC work directory, shared by all instances; null until the first
	 * constructor call creates it.
	 */
	private static Path quicWorkDir;

	/**
	 * Synchronized so that constructors running at the same time create and cache the directory
	 * once; once cached, the argument of later calls is ignored.
	 */
	private static synchronized Path ensureQuicWorkDir(File serverWorkDir) {
		if (quicWorkDir == null) {
			try {
				File dir;
				if (serverWorkDir != null) {
					dir = new File(serverWorkDir, "quic-work");
				} else {
					dir = new File("quic-work");
				}
				// An existing directory is reused; mkdir creates only the last path element, so a
				// missing parent directory leads to the exception below.
				if (dir.isDirectory() || dir.mkdir()) {
					quicWorkDir = dir.getCanonicalFile().toPath();
				} else {
					throw new RuntimeException("Failed creating Quic working directory 'quic-work' under the Server directory for temporary files");
				}
			} catch (RuntimeException ex) {
				// RuntimeExceptions pass through unchanged so they are not wrapped twice; checked
				// failures, such as an IOException from getCanonicalFile, are wrapped below.
				throw ex;
			} catch (Throwable ex) {
				throw new RuntimeException("Failed creating Quic working directory 'quic-work' under the Server directory for temporary files", ex);
			}
		}
		return quicWorkDir;
	}

	private final PortConfig portConfig;

	Http3PortConnector(PortConfig portConfig, Server server, File serverWorkDir, SslContextFactory.Server sslContextFactory, ConnectionFactory... connectionFactories) {
		super(server, sslContextFactory, connectionFactories);
		this.portConfig = portConfig;
		
		// Set the working directory of the Quic Connector
		getQuicConfiguration().setPemWorkDirectory(ensureQuicWorkDir(serverWorkDir));
	}

	@Override
	public PortConfig getPortConfig() {
		return portConfig;
	}
}
