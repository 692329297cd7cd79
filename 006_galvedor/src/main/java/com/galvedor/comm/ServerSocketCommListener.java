package com.galvedor.comm;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Events of a {@link ServerSocketComm}
 */
public interface ServerSocketCommListener
{
    void onCommOpen(ServerSocketComm comm);

    /**
     * @param socket the accepted connection, owned by the listener
     */
    void onCommAccept(ServerSocketComm comm, SocketChannel socket);

    void onAcceptCommError(ServerSocketComm comm, IOException e);

    void onCommError(ServerSocketComm comm, IOException e);

    void onCommClosed(ServerSocketComm comm);
}
