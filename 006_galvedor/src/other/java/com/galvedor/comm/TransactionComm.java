package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WriteCache;
import com.galvedor.nio.ConnectionAttachment;
import com.galvedor.nio.DataPacket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.prop.TransactionCommProps;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import javax.net.ssl.SSLEngine;

/**
 * Transaction communication over a WebSocket
 */
public class TransactionComm implements ITransactionCreator {

    /**
     * Null after the listener-only constructor until setWebSocket is called, and every method that
     * uses it fails before then. open, getState and serverInitialize cast it to WebSocketComm, so
     * another IWebSocketComm type makes them throw ClassCastException.
     */
    private IWebSocketComm webSocketComm;
    private final TransactionCommListener listener;
    private final boolean verbose;
    /**
     * One dictionary is shared by every transaction received on this connection and is passed to
     * each ReadTransaction.
     */
    private final HashMap<Integer, String> stringDictionary = new HashMap<>(700);
    private final WriteCache writeCache;
    /**
     * One DataPacket serves both directions: encryption runs under sendLock, but decryption in
     * onCommData does not.
     */
    private final DataPacket dataPacket = new DataPacket();
    /**
     * Serialises encrypt-then-send, text sends and heartbeats, so frames never interleave and
     * encryption order matches send order.
     */
    private final Object sendLock = new Object();
    private Object attachment; // client attachment

    private final CommEventAdapter listenerAdapter = new CommEventAdapter();

    /**
     * Constructor without a WebSocket (one may be attached later with setWebSocket):
     *
     * @param aListener       the listener which receives the events
     *                        from the socket
     * @param cacheNbBuffers  number of Write Cache buffers (0 if no Write Cache)
     * @param cacheBufferSize size (bytes) of each Write Cache buffer
     * @param cacheMaxBufferSize maximum byte size of a buffer
     * @param verbose         activates verbose logs
     */
    public TransactionComm(TransactionCommListener aListener, int cacheNbBuffers, int cacheBufferSize, int cacheMaxBufferSize, boolean verbose) {
        listener = aListener;
        this.verbose = verbose;
        // A buffer count of zero or less means no cache, and SendTransaction then receives null.
        writeCache = (cacheNbBuffers > 0) ? new WriteCache(cacheNbBuffers, cacheBufferSize, cacheMaxBufferSize) : null;
    }
    /**
     * Attaches the WebSocket for a Server-Side Upgrade
     *
     * @param webSocketComm the Socket Comm to use
     * @param endPoint endPoint associated to the socket
     * @return the listener that receives the events of the socket
     */
    public IServerWebSocketCommListener setWebSocket(IWebSocketComm webSocketComm, Object endPoint) {
        // Replaces any socket already attached. The endPoint is kept in the adapter and returned
        // by getEndPoint.
        this.webSocketComm = webSocketComm;
        listenerAdapter.endPoint = endPoint;
        return listenerAdapter;
    }

    /**
     * Constructor for Client-Side
     *
     * @param props     the properties of the TransactionComm client socket factory
     * @param yielder   the worker passed to the WebSocketComm
     * @param aListener the listener which receives the events from the socket
     * @param sslEngine instance of SSLEngine to use for the encryption and decryption of transport layer data
     * @throws IOException thrown when the port could not be created from the configuration
     */
    public TransactionComm(TransactionCommProps props, Worker yielder,
        TransactionCommListener aListener, SSLEngine sslEngine) throws IOException {
        listener = aListener;
        verbose = props.isVerbose();
        int[] cacheParams = props.getCacheParams();
        // Layout is [0] buffer size, [1] maximum buffer size and [2] number of buffers, unlike the
        // constructor's argument order. At least three entries are required.
        int cacheNbBuffers = cacheParams[2];
        writeCache = (cacheNbBuffers > 0) ? new WriteCache(cacheNbBuffers, cacheParams[0],
                                                cacheParams[1]) : null;
        webSocketComm = new WebSocketComm(props, yielder, listenerAdapter, sslEngine);
    }

    /**
     * Constructor for Server-Side
     *
     * @param props          the properties of the TransactionComm client socket factory
     * @param yielder        object that handles thread yielding in case the thread pool is exhausted
     * @param socketChannel  an initialized socket
     * @param aListener      the listener
     * @param webSocketAcceptor the server web socket acceptor
     * @throws IOException thrown when the port could not be created from the configuration
     */
    public TransactionComm(TransactionCommProps props, Worker yielder, SocketChannel socketChannel, TransactionCommListener aListener,
        WebSocketAcceptor webSocketAcceptor) throws IOException {
        listener = aListener;
        verbose = props.isVerbose();
        int[] cacheParams = props.getCacheParams();
        int cacheNbBuffers = cacheParams[2];
        writeCache = (cacheNbBuffers > 0) ? new WriteCache(cacheNbBuffers, cacheParams[0],
                                                cacheParams[1]) : null;
            webSocketComm = new WebSocketComm(props, yielder, socketChannel, listenerAdapter, webSocketAcceptor);
    }

    void serverInitialize() {
        ((WebSocketComm)webSocketComm).serverInitializeComm();
    }

    @Override
    public final SendTransaction createTransaction() {
        return new SendTransaction(writeCache);
    }

    /**
     * @return the client attachment
     */
    public final Object getAttachment() {
        return attachment;
    }

    /**
     * Attaches a client attachment
     *
     * @param newAttachment the client attachment
     */
    public final void setAttachment(Object newAttachment) {
        attachment = newAttachment;
    }

    /**
     * Opens the WebSocket connection to a server
     *
     * @throws IOException thrown when communication fails
     */
    public void open() throws IOException {
        open(false);
    }

    /**
     * Requests the WebSocket connection to be opened to a server. Does not wait for the connection to be opened.
     * The connect event will be delivered when the connection is opened.
     *
     * @param isReconnecting is true only on restarting an interrupted connection
     * @throws IOException thrown when communication fails
     */
    public void open(boolean isReconnecting) throws IOException {
        ((WebSocketComm)webSocketComm).open();
    }

    /**
     * Returns the state of the WebSocketComm Communication
     *
     * @return the state of the WebSocketComm Communication
     */
    public SocketCommNIO.State getState() {
        return ((WebSocketComm)webSocketComm).getState();
    }

    /**
     * @return the listener object that receives events
     */
    public TransactionCommListener getListener() {
        return listener;
    }

    /**
     * Returns the IP address of the peer to which this TransactionComm is connected
     *
     * @return the IP address of the peer to which this TransactionComm is connected, null if it is not connected
     */
    public String getRemoteAddr() {
        return webSocketComm.getRemoteAddr();
    }

    /**
     * Returns the remote host name (or the IP, if host name unavailable)
     * of the peer to which this TransactionComm is connected
     *
     * @return the IP address of the peer to which this TransactionComm is connected, null if it is not connected
     */
    public String getRemoteHost() {
        return webSocketComm.getRemoteHost();
    }

    /**
     * Returns the SocketAddress of the peer to which this TransactionComm is connected
     *
     * @return the InetSocketAddress of the peer to which this TransactionComm is connected,
     *  null if it is not connected
     */
    public SocketAddress getSocketAddress() {
        return webSocketComm.getSocketAddress();
    }

    /**
     * Sends a SendTransaction to the remote host.
     *
     * @param st                         the SendTransaction to send
     * @param compress                   true if the data frames should be compressed
     * @return the total number of bytes of this transaction that can be transported over the communication channel
     * @throws IOException               thrown when communication fails
     */
    public int send(SendTransaction st, boolean compress) throws IOException {
        return send(st, -1, compress);
    }

    /**
     * Sends a SendTransaction to the remote host.
     *
     * @param st         The SendTransaction to send
     * @param compType   The value passed to SendTransaction.getData (-1 by default)
     * @param compress   True if the data frames should be compressed
     * @return the total number of bytes of this transaction that can be transported over the communication channel
     * @throws IOException thrown when communication fails
     */
    public int send(SendTransaction st, int compType, boolean compress) throws IOException {
        // compType -1 is the default used by send(st, compress).
        byte[] data = st.getData(compType);
        int size;
        if (webSocketComm.areBinaryDataFramesSupported()) {
            if (compress) {
                // A null result means the original bytes are sent uncompressed.
                byte[] zData = DataPacket.compress(data, data.length);
                if (zData != null) {
                    if (verbose) {
                        System.out.println("TC: sendBinary(compressedSize=" + zData.length + ") size=" + data.length);
                    }
                    data = zData;
                } else {
                    if (verbose) {
                        System.out.println("TC: sendBinary(uncompressed) size=" + data.length);
                    }
                }
            }
            // The returned size is the possibly compressed length before encryption, not the bytes
            // written to the socket.
            size = data.length;
            if (verbose) {
                System.out.println("TC: sendBinary size=" + size);
            }
            byte[] zData;
            synchronized (sendLock) {
                zData = dataPacket.encrypt(data, size);
                webSocketComm.send(zData);
            }
        } else {
            // Without binary frames, the raw data is Base64-encoded: no compression, no encryption
            // and the compress flag is ignored. The size is the Base64 length, e.g. 300 bytes give
            // 400 characters.
            String bData = Utilities.encodeBase64(data);
            size = bData.length();
            if (verbose) {
                System.out.println("TC: sendStringBase64 size=" + size);
            }
            synchronized (sendLock) {
                webSocketComm.send(bData);
            }
        }
        return size;
    }

    /**
     * Sends the heart beat signal
     *
     * @return true on success
     * @throws java.io.IOException thrown when communication fails
     */
    public boolean sendHeartBeat() throws IOException {
        synchronized (sendLock) {
            return webSocketComm.sendHeartBeat();
        }
    }

    /**
     * Checks if the connection is open
     *
     * @return true if the connection is open, false if the connection should be opened
     */
    public boolean isConnected() {
        return webSocketComm.isConnected();
    }

    /**
     * Checks if the connection is closed or is closing
     *
     * @return true if the connection is closed or is closing, false if the connection is opened
     */
    public boolean isClosed() {
        // A connection that is still closing already reports as closed.
        return webSocketComm.isClosed() || webSocketComm.isClosing();
    }

    /**
     * Send the web socket close and close the socket, if in state ESTABLISHED. Otherwise, does nothing.
     *
     * @return true if there was a connection that was closed, false otherwise
     */
    public boolean close() {
        return webSocketComm.close(true);
    }


    /**
     * Send the web socket close and close the socket, if in state ESTABLISHED. Otherwise, does nothing.
     *
     * @param code  The WebSocket's status code.
     * @param reason A human readable string describing the reason for the closing. May be an empty string.
     */
    public void close(int code, final String reason) {
        webSocketComm.close(code, reason);
    }

    /**
     * A single adapter per TransactionComm is handed to the socket, and it forwards each event
     * with this TransactionComm as the source.
     */
    private class CommEventAdapter implements IServerWebSocketCommListener, ConnectionAttachment {

        private Object endPoint; // the endPoint (server-side only, sticky)

        @Override
        public Object getEndPoint() {
            return endPoint;
        }

        @Override
        public Object getAttachment() {
            // The attachment lives on the outer instance, so both getAttachment methods always
            // return the same object.
            return attachment; // the Comm manages its attachment, not the server
        }
        @Override
        public void setAttachment(Object newAttachment) {
            TransactionComm.this.attachment = newAttachment;
        }

        /**
         * Called before the socket is opened (client side only)
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         */
        @Override
        public void onCommOpen(IWebSocketComm webSocketComm) {
            if (verbose) {
                System.out.println("TC: onCommOpen");
            }
        }

        /**
         * Called when the socket is opened and ready for communication.
         * When the socket is used in Server mode, triggered when the
         * socket is aware of the handshake between a client and server
         * (and optionally the extensions) negotiated between the two:
         * the connection can now receive messages.
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         */
        @Override
        public void onCommConnected(IWebSocketComm webSocketComm) {
            if (verbose) {
                System.out.println("TC: onCommConnected");
            }
            listener.onCommConnected(TransactionComm.this);
        }

        /**
         * Called when binary data is received
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         * @param rData the received data
         * @param offset offset (index) of the first valid byte in rData
         * @param count number of valid bytes in rData
         */
        @Override
        public void onCommData(IWebSocketComm webSocketComm, byte[] rData, int offset, int count) {
            if (verbose) {
                System.out.println("TC: onCommData [binary, length = " + count + " ]\n"
                        + Utilities.toHex(rData, offset, count));
            }
            byte[] data;
            try {
                // Decryption comes before the compression test because the flag bit is inside the
                // decrypted bytes.
                byte[] zData = dataPacket.decrypt(rData, offset, count);
                // The reported size is the received frame length, or the decompressed length when
                // decompression applies.
                int size = count;
                // the high bit of the first byte marks compressed data
                if ((zData[0]&0x80) != 0) {
                    try {
                        data = DataPacket.decompress(zData);
                        size = data.length;
                        if (verbose) {
                            System.out.println("TC: onCommData [decompressed size " + size + "]");
                        }
                    } catch (IOException e) {
                        String errMsg = "Error decompressing incoming data: " + e;
                        if (verbose) {
                            System.out.println(errMsg);
                        }
                        TransactionComm.this.close();
                        return;
                    }
                } else {
                    data = zData;
                }
                deliverData(data, size);
            } catch (ArrayIndexOutOfBoundsException e) {
                if (verbose)
                    System.out.println("Error processing Transaction: " + Utilities.getStackTrace(e));
                listener.onCommError(TransactionComm.this, e);
                TransactionComm.this.close();
            }
        }

        /**
         * Called when text data (in base 64) is received. The data must be in base64
         * and will be decoded to raw binary data.
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         * @param rData the received data (in base-64)
         */
        @Override
        public void onCommData(IWebSocketComm webSocketComm, String rData) {
            if (verbose)
                System.out.println("TC: onCommData [String, length = " + rData.length() + " ]");
            // The text path mirrors the Base64 send path: no decryption or decompression. The size
            // passed is the Base64 string length, not the decoded byte count.
            deliverData(Utilities.decodeBase64(rData), rData.length());
        }

        /**
         * Called when the time since the last data received over the web socket exceeds
         * a configured limit and a "ping" has been sent to the remote host.
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         * @param elapsedTime    the elapsed time (in milliseconds) since the last
         *                       received data
         */
        @Override
        public void onCommHeartBeat(IWebSocketComm webSocketComm, long elapsedTime) {
            listener.onCommHeartBeat(TransactionComm.this, elapsedTime);
        }

        /**
         * Every delivered transaction is decoded against the shared string dictionary.
         */
        private void deliverData(byte[] data, int size) {
            listener.onCommData(TransactionComm.this, ReadTransaction.from(data, stringDictionary), size);
        }

        /**
         * Called when the connection has timed out.
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         * @param isIdling true if the timeout was raised because of
         *    keep alive timeout.
         */
        @Override
        public void onCommTimeout(IWebSocketComm webSocketComm, boolean isIdling) {
            listener.onCommTimeout(TransactionComm.this, isIdling);
        }

        /**
         * Called when an error occurred and the socket has been closed.
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         * @param cause          the error, or null if none
         */
        @Override
        public void onCommError(IWebSocketComm webSocketComm, Throwable cause) {
            listener.onCommError(TransactionComm.this, cause);
        }

        /**
         * Called when the socket is being closed normally.
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         */
        @Override
        public void onCommClosing(IWebSocketComm webSocketComm) {
            if (verbose) {
                System.out.println("TC: onCommClosing");
            }
            listener.onCommClosing(TransactionComm.this);
        }

        /**
         * Called after the normal close or close requested by
         * the server
         *
         * @param webSocketComm the SocketCommNIO which raised the event
         * @param code           the WebSocket status code
         * @param reason         the string reason for the close
         */
        @Override
        public void onCommClosed(IWebSocketComm webSocketComm, int code, String reason) {
            listener.onCommClosed(TransactionComm.this, code, reason);
        }
    } /*-- private class CommEventAdapter --*/

} /*-- class TransactionComm --*/
