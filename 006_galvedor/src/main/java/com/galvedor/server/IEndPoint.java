package com.galvedor.server;

import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.virtual.ThreadGroupType;

/**
 * An end point of a session.
 */
public interface IEndPoint {

    /**
     * The name of the endpoint instance
     */
    static final String STORAGE_NAME = IEndPoint.class.getName();

    /**
     * Default heartbeat interval (milliseconds): 20 seconds.
     */
    static final long DEFAULT_HEARTBEAT_INTERVAL = 20000;

    /**
     * The connection types.
     */
    public static enum Type {
        /**
         * Each type pairs a display description with the thread group its sessions run in. Several
         * types share SERVER_SESSION or CLIENT_SESSION.
         */
        SERVER("Server", ThreadGroupType.SERVER_SESSION),
        EDITOR("Designer", ThreadGroupType.CLIENT_SESSION),
        JAVA_CLIENT("Java client", ThreadGroupType.CLIENT_SESSION),
        JAVASCRIPT_CLIENT("JavaScript client", ThreadGroupType.CLIENT_SESSION),
        VS_VIEWER("VirtualSpace Viewer", ThreadGroupType.VSVIEWER_SESSION),
        LICENSE_MANAGER("License Manager", ThreadGroupType.SERVER_SESSION),
        REMOTE("Server Monitor", ThreadGroupType.SERVER_SESSION),
        EXTERNAL_MODULE("External Server Module", ThreadGroupType.SERVER_SESSION);

        /**
         * Both fields are fixed per constant, so the description and thread group never change at
         * run time.
         */
        private final String description;
        private final ThreadGroupType threadGroupType;

        private Type(String description, ThreadGroupType threadGroupType) {
            this.description = description;
            this.threadGroupType = threadGroupType;
        }

        /**
         * Gets the description of the endpoint module type
         *
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Gets the thread group
         *
         * @return the thread group
         */
        public ThreadGroupType getThreadGroupType() {
            return threadGroupType;
        }
    }

    /**
     * Gets the current endpoint instance
     *
     * @return the endpoint instance of the session, or <code>null</code> if there is no session
     */
    public static IEndPoint getSessionInstance() {
        SessionInfo s = SessionInfo.getSessionInfo();
        // Null when the current thread has no session. Otherwise the endpoint is looked up in the
        // session's private data under STORAGE_NAME, the interface's class name, so only an
        // endpoint stored under that same key is found.
        return s != null ? s.getPrivateData(STORAGE_NAME, IEndPoint.class) : null;
    }

    /**
     * Gets the endpoint type
     *
     * @return the endpoint type
     */
    public Type getEndPointType();

    /**
     * Gets the endpoint name
     *
     * @return the endpoint name
     */
    public String getEndPointName();

    /**
     * Gets the server session ID
     *
     * @return the session ID
     */
    public long getServerSessionID();

    /**
     * Gets the session
     *
     * @return the session
     */
    public SessionInfo getSessionInfo();

    /**
     * Gets the server
     *
     * @return the server
     */
    public ServerShell getServer();

    /**
     * Gets the web socket communication listener
     *
     * @return the listener
     */
    public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm wsComm);

    /**
     * Disposes of the endpoint
     *
     * @return <code>true</code> if successful
     */
    public boolean dispose();
}
