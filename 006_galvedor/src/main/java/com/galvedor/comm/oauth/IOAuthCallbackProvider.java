package com.galvedor.comm.oauth;

/**
 * Shows the authorization page of an OAuth provider to the user
 */
public interface IOAuthCallbackProvider
{
    /**
     * @param targetURL the authorization URL to open
     */
    void display(IOAuthService service, String targetURL);
}
