package com.galvedor.comm;

/**
 * State of a WebSocket connection
 */
public enum State
{
    /** not opened yet */
    UNINITIALIZED,
    /** socket connecting or upgrade request pending */
    CONNECTING,
    /** socket connected, WebSocket handshake not done */
    CONNECTED,
    /** WebSocket open for data */
    OPEN,
    /**
     * Close frame sent or received, waiting for the socket to end.
     */
    CLOSING,
    /**
     * Socket closed and the closed event sent.
     */
    CLOSED
}
