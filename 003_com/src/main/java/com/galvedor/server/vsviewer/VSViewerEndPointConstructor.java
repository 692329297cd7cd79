/*
 * Accepts WebSocket requests only on the viewer path, parses the query into ClientParams, and
 * rejects requests that have a parse error or a reconnect parameter, logging the reason. The
 * ClientParams returned by isHandled come back to createInstance as acceptedObject, which builds
 * the processor, its session transaction manager and the end point around them.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;

import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the VirtualSpace Viewer of the development server: a request to "/iizi/vsviewer.ws" with
 * the application and the user.
 */
public class VSViewerEndPointConstructor implements IEndPointConstructor<ClientParams> {

	private static final String CONTEXT_PATH = "/iizi/vsviewer.ws";

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { CONTEXT_PATH };
	}

	@Override
	public ClientParams isHandled(ServerShell server, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap) {
		if (!CONTEXT_PATH.equals(path))
			return null;
		ClientParams params = new ClientParams(server, query, true);
		// A parse error is checked before the reconnect parameter, so the warning names only the
		// first problem found.
		String error = params.error != null ? params.error
				: params.getParameterValue("reconnect") != null ? "a VS Viewer session does not reconnect" : null;
		if (error != null) {
			// wsComm may be null here, and then the warning carries no remote address.
			String from = wsComm == null ? "" : " from " + wsComm.getRemoteAddr();
			ILog.WARNING(getClass(), "Rejected VS Viewer request" + from + ": " + error);
			return null;
		}
		return params;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long serverSessionId, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap, Object acceptedObject) {
		// The cast holds only because acceptedObject is the ClientParams that isHandled returned
		// for this request.
		VSViewerTransactionProcessor processor = new VSViewerTransactionProcessor((ClientParams) acceptedObject);
		return new VSViewerEndPoint(server, serverSessionId, wsComm, new SessionTransMgr(processor), processor);
	}

}
