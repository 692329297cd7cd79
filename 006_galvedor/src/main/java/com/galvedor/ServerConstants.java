package com.galvedor;

/**
 * Constants shared by the server and its clients.
 */
public interface ServerConstants
{
   /** The WebSocket sub-protocols of the client protocol. */
   String[] WS_PROTOCOLS = { "iizi" };
}
