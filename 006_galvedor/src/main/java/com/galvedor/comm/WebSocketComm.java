/*
 * Runs the WebSocket protocol over a SocketComm, as client or server. A client sends the HTTP
 * upgrade request once the socket connects and checks the 101 response; a server waits for
 * serverInitializeComm, then parses and answers the upgrade request, and its acceptor may replace
 * the listener. Bytes from the socket are appended to the inbound buffer; processInbound first
 * takes the header block, then decodes frames, reassembles fragmented messages and answers ping
 * and close frames. The object's monitor guards state, buffer and close bookkeeping, and fire runs
 * the events on the Worker in posting order. Closing goes from OPEN through CLOSING to CLOSED, and
 * onCommClosing and onCommClosed each fire at most once.
 */
package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.nio.WebSocketException;
import com.galvedor.prop.WebSocketCommProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.net.ssl.SSLEngine;

/**
 * WebSocket (RFC 6455) over a socket of the shared NIO worker, client or server side.
 * The protocol runs on the NIO thread; the listener events run on the Worker given (the session's), in order.
 */
public class WebSocketComm implements IWebSocketComm
{
    /**
     * This fixed GUID from RFC 6455 is appended to the key before hashing in acceptKey.
     */
    private static final String GUID                = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Caps both one frame's payload and a reassembled message; receive allows 16 bytes more so
     * that a maximal frame's header still fits in the buffer.
     */
    private static final int    MAX_MESSAGE_SIZE    = 16 * 1024 * 1024;
    /**
     * While no blank line ending the headers has arrived, at most this many buffered bytes are
     * tolerated.
     */
    private static final int    MAX_HANDSHAKE_SIZE  = 16 * 1024;
    /**
     * Read time-out set after this side sends a close frame; a time-out in CLOSING then drops the
     * socket.
     */
    private static final long   CLOSE_TIMEOUT       = 5000L;

    private final boolean               client;
    private final boolean               verbose;
    private final Worker                worker;
    private final WebSocketCommProps    props;
    private final WebSocketAcceptor     acceptor;
    private final SocketComm            socket;
    private WebSocketCommListener       listener;
    private Object                      attachment;

    private State                       state = State.UNINITIALIZED;
    /**
     * Set by serverInitializeComm; until then a server's processInbound leaves received bytes in
     * the buffer so none of the upgrade request is lost.
     */
    private boolean                     initialized;
    private String[]                    offeredProtocols;
    private String                      subProtocol;
    private String                      domain;
    private int                         port;
    /**
     * A client holds the nonce it sent here, a server the key it received; acceptKey derives the
     * accept value from it in both cases.
     */
    private String                      key;

    /**
     * Received bytes not yet consumed, of which inboundLength is the used prefix; the array starts
     * at 8 KiB and grows in receive.
     */
    private byte[]                      inbound = new byte[8192];
    private int                         inboundLength;
    /**
     * Fragments of the message being reassembled, null between messages; messageOpcode keeps the
     * opcode of its first frame, 1 for text or 2 for binary.
     */
    private ByteArrayOutputStream       message;
    private int                         messageOpcode;

    /**
     * closeSent limits the connection to one close frame; closingNotified and closedNotified keep
     * each close event to a single firing.
     */
    private boolean                     closeSent;
    private boolean                     closingNotified;
    private boolean                     closedNotified;
    /**
     * 1006 with an empty reason is what onCommClosed reports when the socket closes before any
     * other code is recorded.
     */
    private int                         closeCode = 1006;
    private String                      closeReason = "";

    /**
     * Built without a Worker in SocketComm, so these callbacks run on the NIO thread; they drive
     * the protocol directly and pass events on only through fire.
     */
    private final SocketCommListener socketListener = new SocketCommListener()
    {
        @Override
        public void onCommOpen(SocketCommNIO comm)
        {
            fire(l -> l.onCommOpen(WebSocketComm.this));
        }

        @Override
        public void onCommState(SocketCommNIO comm)
        {
        }

        @Override
        public void onCommConnected(SocketCommNIO comm)
        {
            // Only a client speaks first; a server waits for the request in its inbound data.
            if (client)
            {
                sendUpgradeRequest();
            }
        }

        @Override
        public void onCommData(SocketCommNIO comm, ByteBuffer data)
        {
            receive(data);
        }

        @Override
        public void onCommTimeout(SocketCommNIO comm, boolean isReceiveTimeout)
        {
            // In CLOSING the peer's close frame did not arrive within CLOSE_TIMEOUT, so the socket
            // is dropped; before OPEN the time-out ends the handshake with 1006; only in OPEN is
            // it passed to the listener.
            State current = getState();
            if (current == State.CLOSING)
            {
                socket.close(true);
            }
            else if (current != State.OPEN)
            {
                fail(new WebSocketException("WebSocket handshake timeout"), 1006);
            }
            else
            {
                fire(l -> l.onCommTimeout(WebSocketComm.this, isReceiveTimeout));
            }
        }

        @Override
        public void onCommError(SocketCommNIO comm, IOException e)
        {
            State current = getState();
            // Socket errors while closing or closed are dropped, as the close events already
            // report the end.
            if (current != State.CLOSING && current != State.CLOSED)
            {
                fire(l -> l.onCommError(WebSocketComm.this, e));
            }
        }

        @Override
        public void onCommClosed(SocketCommNIO comm)
        {
            // Every socket close ends in notifyClosed, which fires the close events only the first
            // time.
            notifyClosed();
        }
    };

    /**
     * Client side, connects to props.getHost():getPort() and requests props.getRequestURI()
     * @param sslEngine client engine for wss, null for ws
     */
    public WebSocketComm(
                            WebSocketCommProps      props,
                            Worker                  worker,
                            WebSocketCommListener   listener,
                            SSLEngine               sslEngine) throws IOException
    {
        this.client = true;
        this.props = props;
        this.worker = worker;
        this.listener = listener;
        this.acceptor = null;
        this.verbose = props.isVerbose();
        this.domain = props.getHost();
        this.port = props.getPort();
        this.offeredProtocols = props.getSubProtocols();
        // The client's socket gets no Worker, so its events reach socketListener on the NIO
        // thread.
        this.socket = new SocketComm(domain, port, verbose, socketListener, sslEngine);
    }

    /**
     * Server side, on an accepted channel; the upgrade request is read once {@link #serverInitializeComm()} is called
     * @param acceptor checks the request URI, may return the listener to use; null accepts all
     */
    public WebSocketComm(
                            WebSocketCommProps      props,
                            Worker                  worker,
                            SocketChannel           channel,
                            WebSocketCommListener   listener,
                            WebSocketAcceptor       acceptor) throws IOException
    {
        this.client = false;
        this.props = props;
        this.worker = worker;
        this.listener = listener;
        this.acceptor = acceptor;
        this.verbose = props.isVerbose();
        this.port = channel.socket().getLocalPort();
        // The channel is already connected, so the server starts in CONNECTING waiting for the
        // upgrade request.
        this.state = State.CONNECTING;
        this.socket = new SocketComm(channel, socketListener, verbose);
        socket.doResolveHostNames = props.doResolveHostNames();
        // A positive server read time-out bounds the wait for the upgrade request; the time-out is
        // cleared once the upgrade is accepted.
        long timeout = props.getServerReadMessageTimeout();
        if (timeout > 0)
        {
            socket.setReadTimeout(timeout);
        }
    }

    /**
     * Starts reading the upgrade request of a server side connection
     */
    public void serverInitializeComm()
    {
        synchronized (this)
        {
            // Only a server, and only on the first call, goes on.
            if (client || initialized)
            {
                return;
            }
            initialized = true;
        }
        fire(l -> l.onCommOpen(this));
        // Parses any part of the request buffered before this call; later data is parsed by
        // receive.
        processInbound();
    }

    private void fire(Consumer<WebSocketCommListener> event)
    {
        // The listener is read when the event is posted, so events posted before an acceptor
        // replaces it go to the previous listener.
        final WebSocketCommListener l = listener;
        SocketComm.dispatch(worker, () -> event.accept(l));
    }

    private void log(String text)
    {
        if (verbose)
        {
            ILog.INFO(getClass(), "WebSocket " + (client ? "client " : "server ") + socket.getRemoteAddr() + ": " + text);
        }
    }

    //
    // Handshake
    //

    private static String acceptKey(String key)
    {
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The accept value is the Base64 of the SHA-1 of key plus GUID; the client compares it
            // with the response, the server sends it.
            return Utilities.encodeBase64(sha1.digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new InternalError("SHA-1 not available", e);
        }
    }

    private void sendUpgradeRequest()
    {
        String path = props.getRequestURI();
        if (path == null || path.isEmpty())
        {
            // A null or empty request URI requests the root path.
            path = "/";
        }
        else if (path.indexOf("://") > 0)
        {
            // absolute ws:// or wss:// URI: keep path and query
            URI uri = URI.create(path.replace(" ", "%20"));
            path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null)
            {
                path += "?" + uri.getRawQuery();
            }
        }
        byte[] nonce = new byte[16];
        Utilities.getSecureRandom().nextBytes(nonce);
        // Sixteen random bytes give a key of 24 Base64 characters.
        key = Utilities.encodeBase64(nonce);

        // The Host header names the port only when it differs from the default: ws on 80 sends
        // "Host: h", ws on 8080 sends "Host: h:8080".
        int defaultPort = socket.isSecure() ? 443 : 80;
        StringBuilder request = new StringBuilder(256);
        request.append("GET ").append(path).append(" HTTP/1.1\r\n")
               .append("Host: ").append(domain).append(port != defaultPort ? ":" + port : "").append("\r\n")
               .append("Upgrade: websocket\r\n")
               .append("Connection: Upgrade\r\n")
               .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
               .append("Sec-WebSocket-Version: 13\r\n");
        String[] protocols = offeredProtocols;
        if (protocols != null && protocols.length > 0)
        {
            request.append("Sec-WebSocket-Protocol: ").append(String.join(", ", protocols)).append("\r\n");
        }
        request.append("\r\n");
        synchronized (this)
        {
            // CONNECTED marks the request as sent; isConnecting stays true and processInbound
            // still expects a header block.
            state = State.CONNECTED;
        }
        log("upgrade request " + path);
        try
        {
            socket.send(ByteBuffer.wrap(request.toString().getBytes(StandardCharsets.ISO_8859_1)));
        }
        catch (IOException e)
        {
            // A failed send reports the error with 1006 and drops the socket.
            fail(e, 1006);
        }
    }

    /**
     * @return the header lines of the request or response (first line at 0), null if not complete yet
     */
    private List<String> takeHeaderBlock() throws WebSocketException
    {
        int end = -1;
        // The scan starts at 3 because the CRLF CRLF end marker needs four bytes.
        for (int i = 3; i < inboundLength; i++)
        {
            if (inbound[i] == '\n' && inbound[i - 1] == '\r' && inbound[i - 2] == '\n' && inbound[i - 3] == '\r')
            {
                end = i + 1;
                break;
            }
        }
        if (end < 0)
        {
            // Without an end marker, more than MAX_HANDSHAKE_SIZE buffered bytes fail the
            // handshake; fewer mean wait for more data.
            if (inboundLength > MAX_HANDSHAKE_SIZE)
            {
                throw new WebSocketException("WebSocket handshake too large");
            }
            return null;
        }
        // The block leaves out the final CRLF CRLF, and only the header bytes are consumed, so
        // bytes after them, such as a first frame sent right after a 101 response, stay buffered
        // for readFrame.
        String block = new String(inbound, 0, end - 4, StandardCharsets.ISO_8859_1);
        consume(end);
        return Arrays.asList(block.split("\r\n"));
    }

    private static Map<String, List<String>> parseHeaders(List<String> lines)
    {
        // Names match case-insensitively; a repeated header keeps all its values, which header
        // joins with ", " so hasToken sees every one.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Index 0 is the request or status line; lines without a colon after at least one
        // character are skipped.
        for (int i = 1; i < lines.size(); i++)
        {
            String line = lines.get(i);
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String header(Map<String, List<String>> headers, String name)
    {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : String.join(", ", values);
    }

    private static boolean hasToken(String value, String token)
    {
        if (value != null)
        {
            for (String t : value.split(","))
            {
                if (t.trim().equalsIgnoreCase(token))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void processUpgradeResponse(List<String> lines) throws WebSocketException
    {
        String status = lines.get(0);
        String[] parts = status.split(" ", 3);
        // The status line must read like "HTTP/1.1 101 Switching Protocols"; "HTTP/1.1 403
        // Forbidden" is refused with its status in the message.
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("101"))
        {
            throw new WebSocketException("WebSocket upgrade refused: " + status);
        }
        Map<String, List<String>> headers = parseHeaders(lines);
        // Token lists are compared per item and case-insensitively, so "Connection: keep-alive,
        // Upgrade" passes.
        if (!hasToken(header(headers, "Upgrade"), "websocket") || !hasToken(header(headers, "Connection"), "upgrade"))
        {
            throw new WebSocketException("Invalid WebSocket upgrade response: missing Upgrade/Connection");
        }
        // key still holds the nonce from sendUpgradeRequest, so any other accept value fails the
        // handshake.
        if (!acceptKey(key).equals(header(headers, "Sec-WebSocket-Accept")))
        {
            throw new WebSocketException("Invalid WebSocket upgrade response: wrong Sec-WebSocket-Accept");
        }
        String protocol = header(headers, "Sec-WebSocket-Protocol");
        String[] offered = offeredProtocols;
        // A chosen sub-protocol must be one the client offered; choosing none fails only when
        // protocols were offered and the properties ask to fail.
        if (protocol != null)
        {
            if (offered == null || !Arrays.asList(offered).contains(protocol))
            {
                throw new WebSocketException("WebSocket server chose a sub-protocol not requested: " + protocol);
            }
        }
        else if (offered != null && offered.length > 0 && props.doFailForUnsupportedSubProtocol())
        {
            throw new WebSocketException("WebSocket server supports none of the sub-protocols " + String.join(", ", offered));
        }
        subProtocol = protocol;
    }

    /**
     * @return null if accepted, else the HTTP status line and reason of the refusal
     */
    private String processUpgradeRequest(List<String> lines)
    {
        String[] request = lines.get(0).split(" ");
        // The request line must split into exactly three parts, as in "GET /chat HTTP/1.1"; a raw
        // space in the path gives more parts and a 400.
        if (request.length != 3 || !request[0].equals("GET") || !request[2].startsWith("HTTP/1."))
        {
            return "400 Bad Request";
        }
        Map<String, List<String>> headers = parseHeaders(lines);
        if (!hasToken(header(headers, "Upgrade"), "websocket") || !hasToken(header(headers, "Connection"), "upgrade"))
        {
            return "400 Bad Request";
        }
        if (!"13".equals(header(headers, "Sec-WebSocket-Version")))
        {
            // The extra header line rides in the status text; sendHandshakeResponse adds it after
            // the status line.
            return "426 Upgrade Required\r\nSec-WebSocket-Version: 13";
        }
        key = header(headers, "Sec-WebSocket-Key");
        String host = header(headers, "Host");
        if (key == null || host == null)
        {
            return "400 Bad Request";
        }
        // domain becomes the host of the Host header without its port; the origin check compares
        // against it and getDomain returns it.
        domain = hostName(host);

        if (props.isOriginValidated())
        {
            String origin = header(headers, "Origin");
            String originHost = null;
            try
            {
                originHost = origin == null ? null : URI.create(origin).getHost();
            }
            catch (IllegalArgumentException e)
            {
                // invalid origin
            }
            if (originHost == null || !originHost.equalsIgnoreCase(domain))
            {
                return "403 Forbidden";
            }
        }

        String[] supported = props.getSubProtocols();
        String chosen = null;
        String requested = header(headers, "Sec-WebSocket-Protocol");
        // The first requested protocol, in the client's order, that the server supports is chosen.
        if (requested != null && supported != null)
        {
            for (String p : requested.split(","))
            {
                if (Arrays.asList(supported).contains(p.trim()))
                {
                    chosen = p.trim();
                    break;
                }
            }
        }
        // No match fails only when the server has protocols configured and the properties ask to
        // fail; otherwise the upgrade goes on without a sub-protocol.
        if (chosen == null && supported != null && supported.length > 0 && props.doFailForUnsupportedSubProtocol())
        {
            return "400 Bad Request";
        }
        subProtocol = chosen;

        if (acceptor != null)
        {
            // The acceptor gets the request target with its query and the headers; null refuses
            // with 404, a WebSocketCommListener replaces the listener for all later events, any
            // other object accepts with the current listener.
            Object accepted = acceptor.isRequestURIAccepted(this, request[1], headers);
            if (accepted == null)
            {
                return "404 Not Found";
            }
            if (accepted instanceof WebSocketCommListener acceptedListener)
            {
                listener = acceptedListener;
            }
        }
        return null;
    }

    private static String hostName(String host)
    {
        // For example "[::1]:8080" gives "::1", "h:80" gives "h" and "h" stays "h"; a bracket
        // without its closing one is returned unchanged.
        if (host.startsWith("["))
        {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(1, end) : host;
        }
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private void sendHandshakeResponse(String refusal) throws IOException
    {
        StringBuilder response = new StringBuilder(256);
        if (refusal != null)
        {
            // A refusal asks the client to close; the refusal text may already carry extra header
            // lines.
            response.append("HTTP/1.1 ").append(refusal).append("\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        }
        else
        {
            response.append("HTTP/1.1 101 Switching Protocols\r\n")
                    .append("Upgrade: websocket\r\n")
                    .append("Connection: Upgrade\r\n")
                    .append("Sec-WebSocket-Accept: ").append(acceptKey(key)).append("\r\n");
            if (subProtocol != null)
            {
                response.append("Sec-WebSocket-Protocol: ").append(subProtocol).append("\r\n");
            }
            response.append("\r\n");
        }
        socket.send(ByteBuffer.wrap(response.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    //
    // Inbound data
    //

    private void receive(ByteBuffer data)
    {
        synchronized (this)
        {
            int count = data.remaining();
            // The buffer grows to the larger of twice its size and the space needed: 6000 bytes
            // buffered plus 4000 arriving in 8192 gives max(16384, 10000), 16384 bytes.
            if (inboundLength + count > inbound.length)
            {
                // Over the limit, everything buffered and all of the new data are discarded before
                // the close with 1009.
                if (inboundLength + count > MAX_MESSAGE_SIZE + 16)
                {
                    inboundLength = 0;
                    data.position(data.limit());
                    failProtocol(1009, "Message too big");
                    return;
                }
                inbound = Arrays.copyOf(inbound, Math.max(inbound.length * 2, inboundLength + count));
            }
            data.get(inbound, inboundLength, count);
            inboundLength += count;
        }
        // processInbound takes the lock itself, so parsing can also be started by
        // serverInitializeComm.
        processInbound();
    }

    private void consume(int count)
    {
        // Moves the unconsumed bytes to the front of the array, so the data always starts at index
        // 0.
        System.arraycopy(inbound, count, inbound, 0, inboundLength - count);
        inboundLength -= count;
    }

    private void processInbound()
    {
        synchronized (this)
        {
            // A server not yet initialized keeps the data until serverInitializeComm.
            if (!client && !initialized)
            {
                return;
            }
            try
            {
                // The header block is expected only before OPEN; bytes left after it are decoded
                // as frames in the same call.
                if (state == State.CONNECTING || state == State.CONNECTED)
                {
                    List<String> lines = takeHeaderBlock();
                    if (lines == null)
                    {
                        return;
                    }
                    if (client)
                    {
                        processUpgradeResponse(lines);
                    }
                    else
                    {
                        log("upgrade request " + lines.get(0));
                        String refusal = processUpgradeRequest(lines);
                        sendHandshakeResponse(refusal);
                        if (refusal != null)
                        {
                            log("upgrade refused: " + refusal);
                            // After a refusal the state goes straight to CLOSING, and notifyClosed
                            // later reports 1002 with the refusal as reason.
                            state = State.CLOSING;
                            closeCode = 1002;
                            closeReason = "Upgrade refused: " + refusal;
                            socket.close(false);
                            return;
                        }
                        // The read time-out that bounded the request no longer applies once the
                        // connection is open.
                        socket.setReadTimeout(0L);
                    }
                    state = State.OPEN;
                    log("open, sub-protocol " + subProtocol);
                    // Posted before any data event from the frames that follow, since fire keeps
                    // posting order.
                    fire(l -> l.onCommConnected(this));
                }
                // Frames are still read in CLOSING so that the peer's answering close frame is
                // seen; data messages completed in CLOSING are dropped by readFrame.
                while ((state == State.OPEN || state == State.CLOSING) && readFrame())
                {
                    // next frame
                }
            }
            catch (WebSocketException e)
            {
                // WebSocketException is caught first because fail accepts it as an IOException:
                // protocol errors close with 1002, other I/O errors with 1006.
                fail(e, 1002);
            }
            catch (IOException e)
            {
                fail(e, 1006);
            }
        }
    }

    /**
     * @return false if no complete frame is buffered
     */
    private boolean readFrame() throws IOException
    {
        // For example 0x81 0x85, a four-byte mask and five bytes give fin, text opcode 1, masked,
        // length 5; the header is 2 bytes, the payload starts at 6 and the frame is complete at 11
        // bytes.
        if (inboundLength < 2)
        {
            return false;
        }
        int b0 = inbound[0] & 0xFF;
        int b1 = inbound[1] & 0xFF;
        boolean fin = (b0 & 0x80) != 0;
        int opcode = b0 & 0x0F;
        boolean masked = (b1 & 0x80) != 0;
        long length = b1 & 0x7F;
        int offset = 2;
        if (length == 126)
        {
            if (inboundLength < 4)
            {
                return false;
            }
            // Length 126 means a 16-bit big-endian length follows in bytes 2 and 3.
            length = ((inbound[2] & 0xFF) << 8) | (inbound[3] & 0xFF);
            offset = 4;
        }
        else if (length == 127)
        {
            if (inboundLength < 10)
            {
                return false;
            }
            length = 0;
            for (int i = 2; i < 10; i++)
            {
                // Length 127 means a 64-bit big-endian length; a value with the top bit set turns
                // negative and is rejected below.
                length = (length << 8) | (inbound[i] & 0xFF);
            }
            offset = 10;
        }
        if ((b0 & 0x70) != 0)
        {
            throw new WebSocketException("WebSocket frame with reserved bits set");
        }
        // A client must only receive unmasked frames and a server only masked ones, so masked
        // equal to client is a protocol error.
        if (masked == client)
        {
            throw new WebSocketException(client ? "Masked frame from server" : "Unmasked frame from client");
        }
        // An oversized frame is rejected from its header alone, before its payload is buffered;
        // false ends the frame loop.
        if (length < 0 || length > MAX_MESSAGE_SIZE)
        {
            failProtocol(1009, "Message too big");
            return false;
        }
        int maskOffset = offset;
        if (masked)
        {
            offset += 4;
        }
        // Returns until the whole frame, mask included, is buffered.
        if (inboundLength < offset + length)
        {
            return false;
        }
        byte[] payload = Arrays.copyOfRange(inbound, offset, offset + (int)length);
        if (masked)
        {
            for (int i = 0; i < payload.length; i++)
            {
                // The four mask bytes are applied in turn, byte i using mask byte i & 3.
                payload[i] ^= inbound[maskOffset + (i & 3)];
            }
        }
        // The frame is consumed before it is processed, so an exception below leaves the buffer
        // positioned after it.
        consume(offset + (int)length);

        if (opcode >= 8)
        {
            // Control frames may not be fragmented and carry at most 125 bytes.
            if (!fin || payload.length > 125)
            {
                throw new WebSocketException("Invalid WebSocket control frame");
            }
            processControlFrame(opcode, payload);
            return true;
        }
        if (opcode == 0)
        {
            // A continuation needs a message already started.
            if (message == null)
            {
                throw new WebSocketException("WebSocket continuation frame without a message");
            }
        }
        else if (opcode == 1 || opcode == 2)
        {
            // A new text or binary frame cannot start while a fragmented message is still open.
            if (message != null)
            {
                throw new WebSocketException("WebSocket message started before the previous one ended");
            }
            message = new ByteArrayOutputStream(payload.length);
            messageOpcode = opcode;
        }
        else
        {
            throw new WebSocketException("Unknown WebSocket opcode " + opcode);
        }
        // The limit applies to the whole reassembled message, not only to each frame.
        if (message.size() + payload.length > MAX_MESSAGE_SIZE)
        {
            message = null;
            failProtocol(1009, "Message too big");
            return false;
        }
        message.write(payload, 0, payload.length);
        if (fin)
        {
            byte[] data = message.toByteArray();
            boolean text = messageOpcode == 1;
            message = null;
            // Finished messages reach the listener only in OPEN; a completed message is cleared
            // either way.
            if (state == State.OPEN)
            {
                if (text)
                {
                    // Text is decoded as UTF-8; the String constructor replaces malformed
                    // sequences.
                    String string = new String(data, StandardCharsets.UTF_8);
                    fire(l -> l.onCommData(this, string));
                }
                else
                {
                    fire(l -> l.onCommData(this, data, 0, data.length));
                }
            }
        }
        return true;
    }

    private void processControlFrame(int opcode, byte[] payload) throws IOException
    {
        switch (opcode)
        {
            case 8:
            {
                // The code is the first two payload bytes, big-endian (0x03 0xE8 gives 1000); an
                // empty payload gives 1005, meaning no code was sent.
                int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                log("close received " + code + " " + reason);
                boolean notify = false;
                // In OPEN the peer started the close and the frame is echoed; in CLOSING it
                // answers this side's close frame and only the socket is closed.
                if (state == State.OPEN)
                {
                    // closed by the peer: echo its close frame
                    state = State.CLOSING;
                    closeCode = code;
                    closeReason = reason;
                    notify = !closingNotified;
                    closingNotified = true;
                    // 1005 may not be sent, so an empty close frame is echoed in that case.
                    sendCloseFrame(code == 1005 ? -1 : code, null);
                }
                if (notify)
                {
                    fire(l -> l.onCommClosing(this));
                }
                // Either way the close handshake is done and the socket is closed.
                socket.close(false);
                break;
            }
            case 9:
                // A ping is answered with a pong carrying the same payload, only while OPEN.
                if (state == State.OPEN)
                {
                    sendFrame(10, payload);
                }
                break;
            case 10:
                // A pong is taken as the hex nanoTime sent by sendHeartBeat: a payload of
                // 0x3B9ACA00 (1e9 ns) received at 1.25e9 ns gives 250 ms; other pongs are ignored.
                if (payload.length > 0 && payload.length < 32)
                {
                    try
                    {
                        long sent = Long.parseLong(new String(payload, StandardCharsets.ISO_8859_1), 16);
                        long latency = (System.nanoTime() - sent) / 1_000_000L;
                        fire(l -> l.onCommHeartBeat(this, latency));
                    }
                    catch (NumberFormatException e)
                    {
                        // not the pong of our heartbeat
                    }
                }
                break;
            default:
                throw new WebSocketException("Unknown WebSocket control opcode " + opcode);
        }
    }

    private void failProtocol(int code, String reason)
    {
        log("protocol failure " + code + " " + reason);
        synchronized (this)
        {
            // A close frame goes out only from OPEN, but the error event and the socket close
            // happen in every state.
            if (state == State.OPEN)
            {
                state = State.CLOSING;
                closeCode = code;
                closeReason = reason;
                try
                {
                    sendCloseFrame(code, reason);
                }
                catch (IOException e)
                {
                    // closed below anyway
                }
            }
        }
        fire(l -> l.onCommError(this, new WebSocketException(reason)));
        socket.close(false);
    }

    private void fail(IOException e, int code)
    {
        log("failure " + e);
        synchronized (this)
        {
            // Once closed has been reported, a failure changes nothing; otherwise its code and
            // message become what onCommClosed reports.
            if (closedNotified)
            {
                return;
            }
            closeCode = code;
            closeReason = e.getMessage() == null ? "" : e.getMessage();
        }
        fire(l -> l.onCommError(this, e));
        socket.close(true);
    }

    private void notifyClosed()
    {
        final int code;
        final String reason;
        final boolean notifyClosing;
        synchronized (this)
        {
            // Runs once: CLOSED is set here, and closing is fired first when no earlier path fired
            // it, both inside one posted task so they arrive in order.
            if (closedNotified)
            {
                return;
            }
            closedNotified = true;
            notifyClosing = !closingNotified;
            closingNotified = true;
            state = State.CLOSED;
            code = closeCode;
            reason = closeReason;
        }
        log("closed " + code + " " + reason);
        fire(l ->
        {
            if (notifyClosing)
            {
                l.onCommClosing(this);
            }
            l.onCommClosed(this, code, reason);
        });
    }

    //
    // Outbound data
    //

    private void sendFrame(int opcode, byte[] payload) throws IOException
    {
        int length = payload.length;
        // Header size follows the length: under 126 takes 2 bytes, up to 65535 takes 4, more takes
        // 10; a 300-byte payload gives 0x7E 0x01 0x2C.
        int header = length < 126 ? 2 : length <= 0xFFFF ? 4 : 10;
        byte[] frame = new byte[header + (client ? 4 : 0) + length];
        // FIN is always set, so every outgoing message is a single frame.
        frame[0] = (byte)(0x80 | opcode);
        if (length < 126)
        {
            frame[1] = (byte)length;
        }
        else if (length <= 0xFFFF)
        {
            frame[1] = 126;
            frame[2] = (byte)(length >> 8);
            frame[3] = (byte)length;
        }
        else
        {
            frame[1] = 127;
            for (int i = 0; i < 8; i++)
            {
                // The length is written as 64 bits big-endian; its top four bytes are zero because
                // length is an int.
                frame[2 + i] = (byte)((long)length >> (56 - 8 * i));
            }
        }
        int offset = header;
        if (client)
        {
            // Every client frame gets the mask bit and a fresh random mask.
            frame[1] |= (byte)0x80;
            byte[] mask = new byte[4];
            Utilities.getSecureRandom().nextBytes(mask);
            System.arraycopy(mask, 0, frame, header, 4);
            offset += 4;
            for (int i = 0; i < length; i++)
            {
                frame[offset + i] = (byte)(payload[i] ^ mask[i & 3]);
            }
        }
        else
        {
            System.arraycopy(payload, 0, frame, offset, length);
        }
        socket.send(ByteBuffer.wrap(frame));
    }

    /**
     * @param code close code to send, none if negative
     */
    private void sendCloseFrame(int code, String reason) throws IOException
    {
        // A second close frame is never sent, whichever path asks for it.
        if (closeSent)
        {
            return;
        }
        closeSent = true;
        byte[] payload;
        if (code < 0)
        {
            payload = new byte[0];
        }
        else
        {
            byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
            // The reason is cut to 123 bytes so that code and reason stay within the 125-byte
            // control frame limit.
            int length = Math.min(text.length, 123);
            payload = new byte[2 + length];
            payload[0] = (byte)(code >> 8);
            payload[1] = (byte)code;
            System.arraycopy(text, 0, payload, 2, length);
        }
        sendFrame(8, payload);
    }

    @Override
    public void open() throws IOException
    {
        synchronized (this)
        {
            // Only a client can open, and only from UNINITIALIZED.
            if (!client || state != State.UNINITIALIZED)
            {
                throw new IOException("WebSocket already opened");
            }
            state = State.CONNECTING;
        }
        log("open " + domain + ":" + port);
        socket.open();
    }

    @Override
    public synchronized State getState()
    {
        return state;
    }

    @Override
    public synchronized boolean isConnecting()
    {
        return state == State.CONNECTING || state == State.CONNECTED;
    }

    @Override
    public synchronized boolean isConnected()
    {
        return state == State.OPEN;
    }

    @Override
    public synchronized boolean isClosing()
    {
        return state == State.CLOSING;
    }

    @Override
    public synchronized boolean isClosed()
    {
        return state == State.CLOSED;
    }

    @Override
    public void close()
    {
        close(1000, null);
    }

    /**
     * Sends the close frame and waits for the peer's (closed after a timeout otherwise)
     * @param closeCode 1000-4999, or 0 for none
     */
    @Override
    public void close(int closeCode, String reason)
    {
        boolean notifyClosing;
        synchronized (this)
        {
            if (state == State.CLOSING || state == State.CLOSED)
            {
                return;
            }
            // Before OPEN there is no handshake to close: a connecting socket is dropped with the
            // given code kept for onCommClosed, and an unopened one turns CLOSED without events.
            if (state != State.OPEN)
            {
                this.closeCode = closeCode;
                this.closeReason = reason == null ? "" : reason;
                if (state == State.UNINITIALIZED)
                {
                    state = State.CLOSED;
                    return;
                }
                socket.close(true);
                return;
            }
            log("close " + closeCode + " " + reason);
            state = State.CLOSING;
            this.closeCode = closeCode;
            this.closeReason = reason == null ? "" : reason;
            notifyClosing = !closingNotified;
            closingNotified = true;
            try
            {
                // Codes outside 1000-4999 and the three reserved 1005, 1006 and 1015, including 0,
                // send an empty close frame.
                boolean sendable = closeCode >= 1000 && closeCode < 5000 && closeCode != 1005 && closeCode != 1006 && closeCode != 1015;
                sendCloseFrame(sendable ? closeCode : -1, reason);
                // The peer then has CLOSE_TIMEOUT to answer; a time-out in CLOSING drops the
                // socket.
                socket.setReadTimeout(CLOSE_TIMEOUT);
            }
            catch (IOException e)
            {
                socket.close(true);
            }
        }
        if (notifyClosing)
        {
            fire(l -> l.onCommClosing(this));
        }
    }

    /**
     * @param now true drops the connection, false closes it normally (close code 1000)
     */
    @Override
    public boolean close(boolean now)
    {
        synchronized (this)
        {
            // close(false) does nothing during CLOSING, while close(true) still drops the socket
            // then.
            if (state == State.CLOSED || (!now && state == State.CLOSING))
            {
                return false;
            }
            if (state == State.UNINITIALIZED)
            {
                state = State.CLOSED;
                return true;
            }
            if (now || state != State.OPEN)
            {
                socket.close(true);
                return true;
            }
        }
        // Called after leaving the lock; close(int, String) checks the state again itself.
        close(1000, null);
        return true;
    }

    /**
     * Sets the only sub-protocol a client requests; before {@link #open()}
     */
    @Override
    public synchronized void setSubProtocol(String protocol) throws IllegalStateException
    {
        if (!client || state != State.UNINITIALIZED)
        {
            throw new IllegalStateException("Sub-protocol can only be set on a client before it opens");
        }
        offeredProtocols = protocol == null ? null : new String[] { protocol };
    }

    @Override
    public synchronized String getSubProtocol()
    {
        return subProtocol;
    }

    /**
     * The "iizic" sub-protocol tells that the client decompresses transactions
     */
    @Override
    public synchronized boolean isCompressionSupported()
    {
        return "iizic".equals(subProtocol);
    }

    @Override
    public boolean areBinaryDataFramesSupported()
    {
        return true;
    }

    @Override
    public void send(byte[] data) throws IOException
    {
        // Data frames can be sent only in OPEN; other states throw with the current state in the
        // message.
        if (!isConnected())
        {
            throw new IOException("WebSocket not open: " + getState());
        }
        sendFrame(2, data);
    }

    @Override
    public void send(String data) throws IOException
    {
        if (!isConnected())
        {
            throw new IOException("WebSocket not open: " + getState());
        }
        sendFrame(1, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a ping carrying the hex nano time; the pong gives the latency
     */
    @Override
    public boolean sendHeartBeat() throws IOException
    {
        if (!isConnected())
        {
            return false;
        }
        // The payload is at most 16 hex characters, which is within the length the pong handler
        // accepts.
        sendFrame(9, Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    @Override
    public synchronized String getDomain()
    {
        return domain;
    }

    @Override
    public int getPort()
    {
        return port;
    }

    @Override
    public boolean isSecure()
    {
        return socket.isSecure();
    }

    @Override
    public String getRemoteAddr()
    {
        return socket.getRemoteAddr();
    }

    @Override
    public String getRemoteHost()
    {
        return socket.getRemoteHost();
    }

    @Override
    public SocketAddress getSocketAddress()
    {
        return socket.getSocketAddress();
    }

    @Override
    public Object getAttachment()
    {
        return attachment;
    }

    @Override
    public void setAttachment(Object attachment)
    {
        this.attachment = attachment;
    }
}
