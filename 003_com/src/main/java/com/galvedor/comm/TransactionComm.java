/*
 * Wraps one WebSocket connection so the application exchanges SendTransaction and ReadTransaction
 * objects instead of raw frames. Outgoing transactions go through send, which Base64-encodes the
 * packet for text-only sockets, or else optionally compresses and then encrypts it for binary
 * frames. Incoming frames reach the inner adapter, which decrypts them, decompresses them when
 * flagged, and parses them against a per-connection string cache. The adapter forwards every event
 * to the TransactionCommListener with this object as the source. The socket comes either from a
 * constructor or later through setWebSocket, and sends and heartbeats share one lock.
 */
package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WriteCache;
import com.galvedor.nio.ConnectionAttachment;
import com.galvedor.nio.DataPacket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.prop.TransactionCommProps;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import javax.net.ssl.SSLEngine;

/**
 * createTransaction hands out SendTransactions bound to this connection's write cache.
 */
public class TransactionComm implements ITransactionCreator
{
    private final TransactionCommListener       listener;
    /**
     * The same map instance is passed to every ReadTransaction.from call on this connection; 700
     * is only its initial capacity.
     */
    private final HashMap<Integer, String>      stringCache = new HashMap<>(700);
    private final boolean                       verbose;
    /**
     * Null when the configured cache size is not positive; shared by every SendTransaction this
     * object creates.
     */
    private final WriteCache                    writeCache;
    /**
     * Holds the state used to decrypt incoming data and encrypt outgoing data; outgoing encryption
     * runs under sendLock.
     */
    private final DataPacket                    dataPacket = new DataPacket();
    /**
     * Guards writes through comm so a transaction send and a heartbeat never run concurrently
     * through this object.
     */
    private final Object                        sendLock = new Object();
    private final WebSocketCommAdapter          commListener;
    /**
     * Null until setWebSocket when built with the first constructor; every method except
     * isCompressionSupported dereferences it without a check.
     */
    private IWebSocketComm                      comm;
    /**
     * Single value shared with the adapter's getAttachment and setAttachment, so the
     * ConnectionAttachment view and the public accessors always agree.
     */
    private Object                              attachment;
    
    /**
     * Receives the socket's callbacks and turns each into a TransactionCommListener call that
     * carries the outer TransactionComm rather than the raw socket; it also serves as the
     * connection's ConnectionAttachment.
     */
    private class WebSocketCommAdapter implements IServerWebSocketCommListener, ConnectionAttachment
    {
        /**
         * Set only by setWebSocket; stays null for connections built by the other constructors.
         */
        private Object endPoint;
        
        @Override
        public Object getEndPoint()
        {
            return endPoint;
        }

        @Override
        public Object getAttachment() 
        {
            return attachment;
        }

        @Override
        public void setAttachment(Object attachment) 
        {
            TransactionComm.this.attachment = attachment;
        }
        
        @Override
        public void onCommOpen(IWebSocketComm comm)
        {
            if (verbose)
            {
                System.out.println("TC: onCommOpen");
            }
        }

        @Override
        public void onCommConnected(IWebSocketComm comm)
        {
            if (verbose)
            {
                System.out.println("TC: onCommConnected");
            }
            listener.onCommConnected(TransactionComm.this);
        }

        @Override
        public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length)
        {
            if (verbose)
            {
                System.out.println("TC: onCommData" + " [binary, length = "  + length + " ]" + "\n" + Utilities.toHex(data, offset, length));
            }
            try
            {
                // Decryption comes first because the compression flag is read from the decrypted
                // bytes, not the wire bytes.
                data = dataPacket.decrypt(data, offset, length);

                // The high bit of the first decrypted byte marks a compressed payload; an empty
                // result makes data[0] throw, which lands in the ArrayIndexOutOfBoundsException
                // handler below.
                boolean compressed = (data[0] & 0x80) != 0;
                if (compressed == true)
                {
                    try
                    {
                        data = DataPacket.decompress(data);
                        // length becomes the decompressed size so the listener sees the expanded
                        // size; for uncompressed data the received frame length is passed on
                        // unchanged.
                        length = data.length;
                        if (verbose)
                        {
                            System.out.println("TC: onCommData" + " [decompressed size " + length + "]");
                        }
                    }
                    catch(IOException e)
                    {
                        String errorMsg = "Error decompressing incoming data: " + e;
                        if (verbose)
                        {
                            System.out.println(errorMsg);
                        }
                        // A decompression failure closes the connection without calling
                        // listener.onCommError; only the verbose log records the cause.
                        TransactionComm.this.close();
                        return;
                    }
                }
                deliverData(data, length);
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                if (verbose)
                {
                    System.out.println("Error processing Transaction: " + Utilities.getStackTrace(e));
                }
                // Array overruns while decoding or parsing are reported to the listener first, and
                // only then is the connection closed.
                listener.onCommError(TransactionComm.this, e);
                TransactionComm.this.close();
            }
        }

        /**
         * Base64 encoded string data
         */
        @Override
        public void onCommData(IWebSocketComm comm, String data)
        {
            if (verbose)
            {
                System.out.println("TC: onCommData" + " [String, length = " + data.length() + " ]");
            }
            // Text frames skip decryption and decompression; the string is only Base64-decoded,
            // and the length reported is the character count of the encoded string.
            deliverData(Utilities.decodeBase64(data), data.length());
        }
        
        @Override
        public void onCommHeartBeat(IWebSocketComm comm, long latency)
        {
            listener.onCommHeartBeat(TransactionComm.this, latency);
        }
        
        private void deliverData(byte[] data, int length)
        {
            // Every message, binary or text, is parsed here against the shared stringCache before
            // reaching the listener.
            ReadTransaction rbrec = ReadTransaction.from(
                                                        data,
                                                        stringCache);
            listener.onCommData(TransactionComm.this, rbrec, length);
        }

        @Override
        public void onCommTimeout(IWebSocketComm comm, boolean isConnected)
        {
            listener.onCommTimeout(TransactionComm.this, isConnected);
        }

        @Override
        public void onCommError(IWebSocketComm comm, Throwable t)
        {
            listener.onCommError(TransactionComm.this, t);
        }

        @Override
        public void onCommClosing(IWebSocketComm comm)
        {
            if (verbose)
            {
                System.out.println("TC: onCommClosing");
            }
            listener.onCommClosing(TransactionComm.this);
        }

        @Override
        public void onCommClosed(IWebSocketComm comm, int closeCode, String closeMsg)
        {
            listener.onCommClosed(TransactionComm.this, closeCode, closeMsg);
        }
        
    }
    
    /**
     * For connections built with the first constructor: stores the socket and end point and
     * returns the adapter, which the caller registers as the socket's listener so events reach
     * this object. It must run before open, send or any other method that uses comm.
     */
    public IServerWebSocketCommListener setWebSocket(IWebSocketComm webSocket, Object endPoint)
    {
        this.comm = webSocket;
        this.commListener.endPoint = endPoint;
        return this.commListener;
    }
            
    /**
     * The websocket is set later with setWebSocket()
     * @param writeCacheSize size of write cache, no cache if not positive
     */
    public TransactionComm(
                            TransactionCommListener     listener,
                            int 						writeCacheSize, 
                            int 						minSizeToCompress,
                            int 						compressionLevel,
                            boolean 					verbose)
    {
        this.commListener = new WebSocketCommAdapter();
        this.listener = listener;
        this.verbose = verbose;
        // Example: a writeCacheSize of 0 or -1 gives a null cache, so createTransaction passes
        // null to every SendTransaction.
        this.writeCache = (writeCacheSize > 0) ? (new WriteCache(writeCacheSize, minSizeToCompress, compressionLevel)) : null;
    }
    
    /**
     * @param props
     * @param worker
     * @param listener
     * @param sslEngine
     * @throws IOException 
     */
    public TransactionComm(
                            TransactionCommProps        props, 
                            Worker                      worker,
                            TransactionCommListener     listener,
                            SSLEngine                   sslEngine
                    ) throws IOException
    {
        this.commListener = new WebSocketCommAdapter();
        this.listener = listener;
        this.verbose = props.isVerbose();
        // Layout matching the first constructor: index 0 is the minimum size to compress, index 1
        // the compression level, and index 2 the write cache size.
        int[] cacheParams = props.getCacheParams();
        int writeCacheSize = cacheParams[2];
        this.writeCache = (writeCacheSize > 0) ? (new WriteCache(
                                                writeCacheSize, 
                                                cacheParams[0], 
                                                cacheParams[1])) : null;
        // The client-side socket reports to commListener, so its events flow through the adapter
        // above.
        this.comm = new WebSocketComm(
                                        props,
                                        worker,
                                        commListener,
                                        sslEngine);
    }

    /**
     * For server WebSocket
     * @param props
     * @param worker -- Worker Thread to manage server Worker
     * @param socket
     * @param listener
     * @param acceptor
     * @throws IOException 
     */
    public TransactionComm(
                            TransactionCommProps        props,
                            Worker                      worker,
                            SocketChannel				socket,
                            TransactionCommListener     listener,
                            WebSocketAcceptor           acceptor
                    ) throws IOException
    {
        this.commListener = new WebSocketCommAdapter();
        this.listener = listener;
        this.verbose = props.isVerbose();
        
        int[] cacheParams = props.getCacheParams();
        int writeCacheSize = cacheParams[2];
        this.writeCache = (writeCacheSize > 0) ? 
                                          (new WriteCache(
                                                writeCacheSize, 
                                                cacheParams[0], 
                                                cacheParams[1])) : null;
        // Server-side socket on an already accepted channel; it is started later through
        // initialize.
        this.comm = new WebSocketComm(
                                        props,
                                        worker,
                                        socket,
                                        commListener,
                                        acceptor);
    }
    
    /**
     * Starts the server side initialization of the underlying WebSocketComm
     */
    void initialize()
    {
        ((WebSocketComm)this.comm).serverInitializeComm();
    }
    
    @Override
    public final SendTransaction createTransaction()
    {
        // Every transaction created here shares this connection's writeCache, which may be null.
        return new SendTransaction(writeCache);
    }
    
    public final Object getAttachment()
    {
        return attachment;
    }
    
    public final void setAttachment(Object attachment)
    {
        this.attachment = attachment;
    }

    public void open() throws IOException
    {
        open(false);
    }
    
    public void open(boolean useKeepAliveTimer) throws IOException
    {
        comm.open();
    }
    
    public boolean isCompressionSupported()
    {
        // The only accessor that tolerates comm being null, returning false before setWebSocket
        // has been called.
        return comm != null && comm.isCompressionSupported();
    }

    public State getState()
    {
        return comm.getState();
    }

    public TransactionCommListener getListener()
    {
        return listener;
    }
    
    public String getRemoteAddr()
    {
        return comm.getRemoteAddr();
    }
    
    public String getRemoteHost()
    {
        return comm.getRemoteHost();
    }
    
	public SocketAddress getSocketAddress()
	{
		return comm.getSocketAddress();
	}
    
    /**
     * @param trans
     * @param doAllowCompression
     * @return number of bytes or characters sent
     * @throws IOException 
     */
    public int send(
                    SendTransaction     trans,
                    boolean             doAllowCompression
                    ) throws IOException
    {
        // -1 is passed through unchanged to SendTransaction.getData as the compression level.
        return send(trans, -1, doAllowCompression);
    }
    
    /**
     * @param trans
     * @param doAllowCompression
     * @param compressionLevel
     * @return number of bytes or characters sent
     * @throws java.io.IOException 
     */
    public int send(
                    SendTransaction     trans, 
                    int                 compressionLevel, 
                    boolean             doAllowCompression
                    ) throws IOException
    {
        // The transaction's serialized bytes at the requested level, before any compression or
        // encryption done in this method.
        byte[] packet = trans.getData(compressionLevel);
        int actSize;

        // Text-only sockets get neither the compression nor the encryption that the binary branch
        // applies.
        if (!comm.areBinaryDataFramesSupported())
        {
            // Base64 it and send as string
            String data = Utilities.encodeBase64(packet);
            
            if (verbose)
            {
                System.out.println("TC: sendStringBase64" + " size=" +
                                        data.length());
            }
            // max concurrent send by ourselves and heartBeat
            synchronized(sendLock)
            {
                comm.send(data);
            }
            // Here the return value is the Base64 character count, about four thirds of the packet
            // size; for example, a 300-byte packet returns 400.
            actSize = data.length();
        }
        else
        { 
            if (doAllowCompression)
            {
                // A null result leaves the original packet in place and sends it uncompressed.
                byte[] compressedPacket = DataPacket.compress(packet, packet.length);
                if (compressedPacket != null)
                {
                    if (verbose)
                    {
                        System.out.println("TC: sendBinary" + "(compressedSize=" + compressedPacket.length + ") size=" +
                                           packet.length);            
                    }

                    packet = compressedPacket;
                }
                else if (verbose)
                {
                    System.out.println("TC: sendBinary" + "(uncompressed) size=" +
                                            packet.length);
                }
            }
            // The returned size is taken before encryption: a 1000-byte packet compressed to 300
            // bytes returns 300, whatever the size of the encrypted frame.
            actSize = packet.length;            
            if (verbose)
            {
                System.out.println("TC: sendBinary" + " size=" + actSize);
            }

            // max concurrent send by ourselves and heartBeat
            synchronized(sendLock) 
            { 
                // Encryption sits inside the lock with the send, so dataPacket serves one sender
                // at a time and frames leave in the order they were encrypted.
                packet = dataPacket.encrypt(packet, actSize);
                comm.send(packet); 
            }
        }
        return actSize;
    }
    
    /**
     * Sends a heartbeat over the websocket
     */
    public boolean sendHeartBeat() throws IOException
    {
        // max concurrent send by ourselves and heartBeat
        synchronized(sendLock)
        {
            // Shares sendLock with send so a heartbeat cannot interleave with a transaction frame
            // written through this object.
            return comm.sendHeartBeat();
        }
    }
    
    public boolean isConnected()
    {
        return comm.isConnected();
    }
    
    public boolean isClosed()
    {
        // A socket that has begun closing already counts as closed.
        return comm.isClosed() || comm.isClosing();
    }
    
    /**
     * Closes the underlying websocket
     */
    public boolean close()
    {
        // Also called by the adapter when incoming data cannot be decompressed or parsed.
        boolean retval = comm.close(true);
        return retval;
    }
    
    public void close(int closeCode, String closeMsg)
    {
        comm.close(closeCode, closeMsg);
    }
}
