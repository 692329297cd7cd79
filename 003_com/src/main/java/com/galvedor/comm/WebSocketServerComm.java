/*
 * Binds a listening socket to the first free port in a configured range, then turns each accepted
 * channel into a server-side connection. The constructor used decides the kind of connection: a
 * TransactionCommListener gives a TransactionComm per channel, and a WebSocketCommListener gives a
 * plain WebSocketComm. open must be called from UNINITIALIZED. The state moves through FIND_PORT
 * to LISTENING, or back to UNINITIALIZED on failure so open can be retried. close is idempotent
 * and also runs when the listening socket reports that it has closed.
 */
package com.galvedor.comm;

import com.galvedor.Worker;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.nio.WebSocketException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.WebSocketCommProps;
import com.galvedor.prop.WebSocketServerCommProps;

import java.io.IOException;
import java.net.BindException;
import java.nio.channels.SocketChannel;

/**
 * Listens on the first free port of a range; each accepted channel becomes
 * a TransactionComm or a WebSocketComm<br>
 */
public class WebSocketServerComm
{
    /**
     * Shared settings object; open writes each tried port into it, so after a successful open
     * getPort reports the bound port, which acceptChannel copies into every connection's
     * properties.
     */
    private final  WebSocketServerCommProps props;
    
    /**
     * Replaced for each port tried and set to null after a failed attempt; close reads it once.
     */
    private ServerSocketComm    serverSocket;
    private final boolean                   verbose;
    /**
     * Exactly one of this and webSocketListener is non-null, depending on the constructor;
     * acceptChannel branches on it.
     */
    private final TransactionCommListener   transactionListener;

    private final WebSocketCommListener     webSocketListener;
    /**
     * Set by the first close call, so later calls return false without touching the socket.
     */
    private boolean                         closed;
    /**
     * Read and written only under this object's monitor.
     */
    private       State                     state = State.UNINITIALIZED;
    private final Worker                    worker;
    private final WebSocketAcceptor         acceptor;

    /**
     * FIND_PORT marks an open in progress, so a second concurrent open throws.
     */
    public static enum State { UNINITIALIZED, FIND_PORT, LISTENING, CLOSED };
    
    // status of this WebSocketServer
    public synchronized State getState()
    {
        return state;
    }
    
    /**
     * Callbacks from the listening socket: accepted channels go to acceptChannel, a close closes
     * this server, and the other events are only logged when verbose.
     */
    private final ServerSocketCommListener serverSocketListener = 
                                            new ServerSocketCommListener()
    {
        @Override
        public void onCommOpen(ServerSocketComm comm)
        {
            if (verbose)
            {
                System.out.println("WSS: onCommOpen: port " + comm.properties.getPort());
            }
        }

        @Override
        public void onCommAccept(ServerSocketComm comm, SocketChannel socket)
        {
            try
            {
                acceptChannel(socket);
            }
            catch(IOException e)
            {
                // When building the connection fails, the channel is closed here because no
                // connection object took it over; errors from that close are ignored.
                try {socket.close();}catch(IOException e2){}
                onAcceptCommError(comm, e);
            }
        }

        @Override
        public void onAcceptCommError(ServerSocketComm comm, IOException e)
        {
            if (verbose)
            {
                System.out.println("WSS: onCommAccept error: " + e);
            }
        }

        @Override
        public void onCommError(ServerSocketComm comm, IOException e)
        {
            if (verbose)
            {
                System.out.println("WSS: onCommError error: " + e);
            }
        }

        @Override
        public void onCommClosed(ServerSocketComm comm)
        {
            if (verbose)
            {
                System.out.println("WSS: onCommClose");
            }
            // A closed listening socket closes this server too; the closed flag makes a repeated
            // call a no-op that returns false.
            close();
        }
    };
    
    public WebSocketServerComm(
                                WebSocketServerCommProps    props,
                                Worker                      worker,
                                TransactionCommListener     listener,
                                WebSocketAcceptor           acceptor)
    {
        this.props = props;
        this.worker = worker;
        this.webSocketListener = null;
        this.transactionListener = listener;
        this.acceptor = acceptor;
        this.verbose = props.isVerbose();
    }
    
    public WebSocketServerComm(
                                WebSocketServerCommProps    props,
                                Worker                      worker,
                                WebSocketCommListener       listener,
                                WebSocketAcceptor           acceptor)
    {
        this.props = props;
        this.worker = worker;
        this.webSocketListener = listener;
        this.transactionListener = null;
        this.acceptor = acceptor;
        this.verbose = props.isVerbose();
    }

    /**
     * getState() == UNINITIALIZED<br>
     * throws on fail<br>
     * @throws WebSocketException 
     */
    public void open() throws WebSocketException
    {
        // The state check and the move to FIND_PORT happen under one lock, but the binding below
        // runs outside it.
        synchronized(this)
        {
            if (this.state != State.UNINITIALIZED)
            {
                throw new WebSocketException("ServerSocket already initialized");
            }
            this.state = State.FIND_PORT; 
        }
        String bindAddr = props.getBindAddress();
        String whichAddr = bindAddr == null || bindAddr.isEmpty() ?
                                    "" :
                                    " with bind address " + bindAddr;
        int fromPort = props.getFromPort();
        int endPort = props.getEndPort();
        
        // Ports are tried in ascending order with both ends included; for example, with 8080 to
        // 8082 and 8080 taken, the server listens on 8081. If fromPort exceeds endPort, no port is
        // tried and the all-in-use error is thrown.
        for(int port = fromPort; port <= endPort; port++)
        {
            // Written into the shared props before each attempt so the new ServerSocketComm is
            // built with the port being tried.
            props.setPort(port);
            serverSocket = new ServerSocketComm(
                                                props,
                                                worker,
                                                serverSocketListener);            
            try
            {
                this.serverSocket.open();
            }
            catch(BindException e)
            {
                // A port in use is not an error: the socket just created is closed and the next
                // port is tried.
                serverSocket.close(true);
                serverSocket = null;
                if (verbose)
                {
                    System.out.println("WSS: port " + port + whichAddr + 
                                        " is not available: " + e.getMessage());
                }
                continue;
            }
            catch(IOException e)
            {
                // Any other IO failure ends the search at once instead of trying more ports, and
                // resets the state so open can be called again.
                serverSocket.close(true);
                serverSocket = null;            
                if (verbose)
                {
                    System.out.println("WSS: port " + port + whichAddr + 
                                        " open error: " + e);
                }
                synchronized(this) { this.state = State.UNINITIALIZED; }
                throw new WebSocketException("Port " + port + whichAddr +
                                                " open error: " + e);
            }
            synchronized(this) { this.state = State.LISTENING; }
            return;
        }
        
        // PORT range is in use
        synchronized(this) { this.state = State.UNINITIALIZED; }
        throw new WebSocketException("All ports " + fromPort + 
                                        " to " + endPort + whichAddr +
                                        " are in use");
    }

    public boolean close()
    {
        synchronized(this)
        {
            if (closed)
            {
                return false;
            }
            // Sets CLOSED even if open never succeeded, so a later open throws because the state
            // is no longer UNINITIALIZED.
            closed = true;
            state = State.CLOSED;
        }

        // The field is read once into a local so the null check and the close use the same
        // reference.
        ServerSocketComm socket = this.serverSocket;
        boolean retVal = socket == null ? 
                                    false : 
                                    socket.close(true);

        if (retVal && verbose)
        {
            System.out.println("WSS: close");
        }
        return retVal;
    }

    private void acceptChannel(SocketChannel channel) throws IOException
    {
        if (verbose)
        {
            System.out.println("WSS: onAccept");
        }
        // Per-connection properties are rebuilt from the server props for each channel; this
        // transaction path also copies the cache parameters, which the plain WebSocket path does
        // not.
        if (transactionListener != null)
        {
            // create a websocket comm
            TransactionCommProps tProps = new TransactionCommProps(Atom.TRANSACTION);
            tProps.setVerbose(props.isVerbose());
            tProps.setPort(props.getPort());
            int[] cacheParams = props.getCacheParams();
            tProps.setCacheParams(cacheParams[0], cacheParams[1], cacheParams[2]);
            tProps.doFailForUnsupportedSubProtocol(props.doFailForUnsupportedSubProtocol());
            tProps.setSubProtocols(props.getSubProtocols());
            tProps.setResolveHostNames(props.doResolveHostNames());
            tProps.setServerReadMessageTimeout(props.getServerReadMessageTimeout());

            tProps.setValidateOrigin(props.isOriginValidated());
            TransactionComm tComm = new TransactionComm(
                                                            tProps,
                                                            worker,
                                                            channel,
                                                            transactionListener,
                                                            acceptor);
            
            // Starts server-side initialization; the TransactionComm is not stored here, and its
            // listener callbacks pass it as the source of each event.
            tComm.initialize();
        }
        else
        {
            WebSocketCommProps wProps = new WebSocketCommProps(Atom.WEBSOCKET);
            wProps.setVerbose(props.isVerbose());
            wProps.setPort(props.getPort());

            // create a websocket comm
            wProps.doFailForUnsupportedSubProtocol(props.doFailForUnsupportedSubProtocol());
            wProps.setSubProtocols(props.getSubProtocols());
            wProps.setResolveHostNames(props.doResolveHostNames());
            wProps.setServerReadMessageTimeout(props.getServerReadMessageTimeout());

            wProps.setValidateOrigin(props.isOriginValidated());
            WebSocketComm wComm = new WebSocketComm(
                                                    wProps,
                                                    worker,
                                                    channel,
                                                    webSocketListener,
                                                    acceptor);
            // Same server-side start for the plain path; events go directly to webSocketListener
            // without the transaction layer.
            wComm.serverInitializeComm();
        }
    }
}
