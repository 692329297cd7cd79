package com.galvedor.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Server wide byte counters of the traffic to the hosts of the connectors and to the clients.
 */
public final class Statistics {

	/**
	 * Atomic so that adds from several threads at once are not lost. Each int count is added to a
	 * long, so totals can grow past the int range.
	 */
	private static final AtomicLong connectorInbound = new AtomicLong();
	private static final AtomicLong connectorOutbound = new AtomicLong();
	private static final AtomicLong communicationOutbound = new AtomicLong();

	private Statistics() {
	}

	/**
	 * Counts bytes received from a connector host.
	 */
	public static void addConnectorInboundIO(int count) {
		connectorInbound.addAndGet(count);
	}

	/**
	 * Counts bytes sent to a connector host.
	 */
	public static void addConnectorOutboundIO(int count) {
		connectorOutbound.addAndGet(count);
	}

	/**
	 * Counts bytes sent to a client.
	 */
	public static void addCommunicationOutboundIO(int count) {
		communicationOutbound.addAndGet(count);
	}

}
