package com.galvedor.server.prop;

/**
 * A server application setup of a server configuration environment failed for an application.
 */
public class ServerApplicationSetupException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so loading an application has to handle it. The cause is the RuntimeException that
     * a setup threw while loading.
     */
    public ServerApplicationSetupException (String message, Throwable cause) {
        super(message, cause);
    }

}
