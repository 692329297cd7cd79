package com.galvedor.comm;

import com.galvedor.nio.WebSocketCommListener;

/**
 * Listener of a server side WebSocket, bound to the end point it serves
 */
public interface IServerWebSocketCommListener extends WebSocketCommListener
{
    /**
     * The end point this listener serves; typed Object, so its kind is left open.
     */
    Object getEndPoint();
}
