package com.galvedor.comm.oauth;

/**
 * Receives the outcome of an OAuth authentication
 */
public interface IOAuthListener
{
    enum Code
    {
        /** not completed yet */
        INCOMPLETE,
        SUCCESS,
        /** cancelled by the user */
        USER_CANCEL,
        /** the provider page could not be shown */
        BLOCKED,
        /**
         * Ended by an error other than a user cancel or a blocked page.
         */
        FAILED
    }

    void onAuthenticationComplete(Code code);
}
