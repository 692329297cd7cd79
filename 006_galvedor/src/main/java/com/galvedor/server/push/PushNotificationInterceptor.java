package com.galvedor.server.push;

import com.galvedor.server.ServerShell;
import com.galvedor.web.ICommonServletInterface;

/**
 * Intercepts the requests of the push notification REST API ("/iizi-push/...") before the web server serves
 * them as files.
 */
public final class PushNotificationInterceptor {

    /**
     * @return the servlet interface that answers the push notification requests of the server
     */
    public static ICommonServletInterface register(final ServerShell serverShell) {
        // Each call creates a new handler. This class keeps no reference to it.
        return new PushNotificationHandler(serverShell);
    }

    /**
     * Only static use, so no instances are made.
     */
    private PushNotificationInterceptor() {
    }
}
