/*
 * Jetty server connector that carries the `PortConfig` it was built for, so request code can reach
 * the connector through the connection metadata and read which port configuration served the
 * request.
 */
package com.galvedor.jetty;

import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

class PortServerConnector extends ServerConnector implements IServerConnector {

	private final PortConfig portConfig;

	PortServerConnector(PortConfig portConfig, Server server, ConnectionFactory... factories) {
		super(server, factories);
		this.portConfig = portConfig;
	}

	@Override
	public PortConfig getPortConfig() {
		return portConfig;
	}

}
