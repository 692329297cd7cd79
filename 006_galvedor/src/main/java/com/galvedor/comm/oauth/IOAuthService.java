package com.galvedor.comm.oauth;

/**
 * An OAuth service (provider) used to authenticate the user of a session
 */
public interface IOAuthService
{
    /**
     * Name of the provider service this instance authenticates with.
     */
    String getServiceName();

    /**
     * Ends the authentication and releases the service
     */
    void dispose();

    /**
     * Ends the authentication because the provider page was blocked
     */
    void disposeBlocked();

    /**
     * Ends the authentication because the user cancelled it
     */
    void disposeUserCancel();
}
