/*
 * Accepts a monitor socket request only when its path is the monitor context path, its remote
 * address resolves to a loopback address and its query parses into client parameters without
 * error. The accepted ClientParams then go to createInstance to build the end point.
 */
package com.galvedor.server.monitor;

import com.galvedor.ILog;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the server monitor of the development server: a request to "/iizi/monitor.ws" from this
 * machine.
 */
public class VirtualizedMonitorEndPointConstructor implements IEndPointConstructor<ClientParams> {

	private static final String CONTEXT_PATH = "/iizi/monitor.ws";

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { CONTEXT_PATH };
	}

	@Override
	public ClientParams isHandled(ServerShell server, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap) {
		if (!CONTEXT_PATH.equals(path))
			return null;
		String error;
		try {
			error = wsComm != null && InetAddress.getByName(wsComm.getRemoteAddr()).isLoopbackAddress() ? null
					: "the server monitor is only served to this machine";
		} catch (UnknownHostException e) {
			error = "invalid remote address";
		}
		// The parameters are parsed even for a rejected address, but their error is used only when
		// the address check passed, so the first error found is the one logged.
		ClientParams params = new ClientParams(server, query, false);
		if (error == null)
			error = params.error;
		if (error != null) {
			String from = wsComm == null ? "" : " from " + wsComm.getRemoteAddr();
			ILog.WARNING(getClass(), "Rejected server monitor request" + from + ": " + error);
			return null;
		}
		return params;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long serverSessionId, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap, Object acceptedObject) {
		return new VirtualizedMonitorEndPoint(server, serverSessionId, wsComm, (ClientParams) acceptedObject);
	}

}
