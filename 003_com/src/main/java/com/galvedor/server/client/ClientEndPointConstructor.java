/*
 * Turns WebSocket requests on one context path into client session end points. isHandled parses
 * the query into ClientParams and, for a new session, checks the server configuration environment
 * of the application; it logs a warning and returns null on any refusal. The accepted ClientParams
 * comes back to createInstance as acceptedObject. There a "reconnect" value resumes an existing
 * session through SessionTransMgr, and any other request gets a new ClientTransactionProcessor,
 * shared by a new SessionTransMgr and the ClientEndPoint.
 */
package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.user.ActiveUserSessions;

import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the client sessions: a request to "/iizi/app.ws" with the application
 * and user opens a new session, one with "reconnect" (session ID) and "serial" resumes a session.
 */
public class ClientEndPointConstructor implements IEndPointConstructor<ClientParams>
{
    private static final String CONTEXT_PATH = "/iizi/app.ws";

    @Override
    public String[] getHandledContextPaths()
    {
        return new String[] { CONTEXT_PATH };
    }

    @Override
    public ClientParams isHandled(final ServerShell server, final IWebSocketComm wsComm, final String path, final String query,
            final Map<String, List<String>> parameterMap)
    {
        if (!CONTEXT_PATH.equals(path))
            return null;
        // Passing true requires "app" and "user" unless the query holds "reconnect"; params.error
        // then says what is missing or badly encoded.
        final ClientParams params = new ClientParams(server, query, true);
        if (params.error != null)
        {
            final String from = wsComm == null ? "" : " from " + wsComm.getRemoteAddr();
            ILog.WARNING(getClass(), "Rejected client session request" + from + ": " + params.error);
            return null;
        }
        // Only new sessions are checked against the environment. Any "reconnect" value, even an
        // empty one, skips the check, because only a null value counts as absent; so does a null
        // wsComm.
        final String refusal = params.getParameterValue("reconnect") == null && wsComm != null ? checkEnvironment(server, wsComm, params) : null;
        if (refusal != null)
        {
            ILog.WARNING(getClass(), "Rejected client session request from " + wsComm.getRemoteAddr() + ": " + refusal);
            return null;
        }
        return params;
    }

    /**
     * @return why the server configuration environment of the application refuses a new session (its domains, TLS,
     *         parallel sessions of a user), null if it allows it
     */
    private static String checkEnvironment(final ServerShell server, final IWebSocketComm wsComm, final ClientParams params)
    {
        final ServerConfigEnvProps environment = params.app.getServerConfigEnvProps();
        // An application without a server configuration environment has no domain, TLS or
        // parallel-session restriction.
        if (environment == null)
            return null;
        // The TLS requirement is part of the domain check, so the " without TLS" suffix is added
        // only when TLS is required and the connection is not secure.
        if (!environment.isDomainAccessAllowed(wsComm.getDomain(), wsComm.isSecure()))
            return "environment \"" + environment.getPropName() + "\" does not allow domain \"" + wsComm.getDomain() + "\""
                    + (environment.isTLSRequired() && !wsComm.isSecure() ? " without TLS" : "");
        final ActiveUserSessions sessions = server.getActiveUserSessions();
        // This runs only when parallel sessions are forbidden and the server tracks active
        // sessions; one existing session of the same application and user is enough to refuse.
        if (!environment.isUserParallelSessionsAllowed() && sessions != null
                && !sessions.getUserSessions(params.app.getAppID(), params.user.getUserID()).isEmpty())
            return "user \"" + params.user.getUserID() + "\" already has a session of application " + params.app.getAppID();
        return null;
    }

    @Override
    public IEndPoint createInstance(final ServerShell server, final long serverSessionId, final IWebSocketComm wsComm,
            final String path, final String query, final Map<String, List<String>> parameterMap, final Object acceptedObject)
    {
        final ClientParams params = (ClientParams)acceptedObject;
        final String reconnectId = params.getParameterValue("reconnect");
        if (reconnectId != null)
        {
            // The serial stays 0 when absent or unparsable: "serial=abc" logs a warning and
            // resumes with serial 0.
            int serial = 0;
            final String serialValue = params.getParameterValue("serial");
            if (serialValue != null)
            {
                try
                {
                    serial = Integer.parseInt(serialValue);
                }
                catch (NumberFormatException e)
                {
                    ILog.WARNING(getClass(), "Invalid reconnection serial \"" + serialValue + "\" for session " + reconnectId);
                }
            }
            // The reconnection instance is bound to the socket address of the new connection.
            final SessionTransMgr sessionTransMgr = SessionTransMgr.createReconnectionInstance(wsComm.getSocketAddress(), reconnectId, serial);
            // without a processor the session is gone: the end point only tells the client so
            if (sessionTransMgr.getProcessor() instanceof ClientTransactionProcessor transactionProcessor)
                return new ClientEndPoint(server, serverSessionId, wsComm, sessionTransMgr, transactionProcessor);
            return new FailedReconnectClientEndPoint(server, serverSessionId, wsComm, sessionTransMgr);
        }
        // The processor is built from the accepted params, so the "lang", "k" and "dp." parameters
        // of this query shape the session.
        final ClientTransactionProcessor transactionProcessor = new ClientTransactionProcessor(server, params);
        return new ClientEndPoint(server, serverSessionId, wsComm, new SessionTransMgr(transactionProcessor), transactionProcessor);
    }
}
