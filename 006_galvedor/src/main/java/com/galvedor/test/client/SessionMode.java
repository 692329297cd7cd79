package com.galvedor.test.client;

/**
 * The stages of a {@link NonUIClient} session, from creation to disposal.
 */
public enum SessionMode {

    /** Created, never connected */
    INIT,

    /** Opening the connection of a new session */
    CONNECTING,

    /** Connection of a new session opened, waiting for the server to accept the session */
    OPEN_CONNECT,

    /** Opening a connection to resume the session */
    RECONNECTING,

    /** Connection opened to resume the session, waiting for the server's reconnection reply */
    OPEN_RECONNECT,

    /** Session accepted (or resumed) by the server */
    OPEN,

    /** Connection being closed upon disposal */
    CLOSING,

    /** Connection closed after a communication error */
    CLOSED,

    /** Session disposed of */
    DISPOSED
}
