/*
 * Adapts a Jetty WebSocket session to the IWebSocketComm interface. Jetty drives the
 * Session.Listener callbacks, which store the session on open, update the closing and closed
 * flags, and forward connection, data, heartbeat, error and close events to the
 * WebSocketCommListener given through setListener. That listener must be set before the session
 * opens. In the other direction, send, sendHeartBeat and close start asynchronous session
 * operations, and their failure callbacks route back into onWebSocketError, which reports the
 * error and starts closing. Heartbeats put the sender's nanoTime in the PING payload as hex and
 * read it back from the PONG to measure round-trip time.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.State;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * WebSocket communication endpoint backed by a Jetty WebSocket session.
 */
public class InternalWebSocket implements
        IWebSocketComm, Session.Listener, Session.Listener.AutoDemanding {

    /**
     * Read once at class load. Only the exact string "true" turns on the verbose logging guarded
     * by this flag.
     */
    private static final boolean DEBUG = "true".equals(System.getProperty("iizi.InternalWebSocket-debug"));
    /**
     * Applied to each session in onWebSocketOpen.
     */
    private static final Duration IDLE_TIMEOUT = Duration.ofSeconds(60);

    private final String        subProtocol;
    /**
     * Set in onWebSocketOpen and true only when the sub-protocol is "iizic"; it stays false before
     * the session opens.
     */
    private       boolean       compressionSupported;
    /**
     * Null until onWebSocketOpen. Several methods read it into a local first, so one null check
     * covers the calls that follow.
     */
    private       Session       session;
    private       WebSocketCommListener listener;
    /**
     * These flags only go from false to true and drive getState and the is* queries. In
     * onWebSocketClose and close, closed is checked and set together under the instance lock, so
     * each close notification runs at most once.
     */
    private       boolean       closed;
    private       boolean       closing;
    private       boolean       opening;
    private final String        remoteAddr;
    private final String        remoteHost;
    private final String        domain;
    private final int           port;
    private final boolean       secure;
    /**
     * Caller's object, stored and returned as is.
     */
    private       Object        attachment;
    
    /**
     * Shared by every heartbeat PING. Success is logged at INFO regardless of DEBUG. A failure is
     * logged as a warning when WSHelper deems it a benign connection error, otherwise as severe,
     * and is then handed to onWebSocketError.
     */
    private final Callback heartBeatCallback = Callback.from(
        () -> ILog.INFO(getClass(), "sendHeartBeat @" + Utilities.formatCurrentDate() + " --> ASYNC SUCCESS"),
        (failure) -> {
            if (WSHelper.isBenignConnectionError(failure)) {
                ILog.WARNING(getClass(), "Failed websocket send Heartbeat PING: " + failure);
            } else {
                ILog.SEVERE(getClass(), "Failed websocket send Heartbeat PING", failure);
            }
            this.onWebSocketError(failure);
        }
    );
    
    /**
     * Takes only connection metadata; the Jetty session arrives later through onWebSocketOpen.
     */
    InternalWebSocket(final String subProtocol, final String remoteAddr, final String remoteHost,
                      final String domain, final int port, final boolean secure) {
        this.subProtocol = subProtocol;
        this.remoteAddr = remoteAddr;
        this.remoteHost = remoteHost;
        this.domain = domain;
        this.port = port;
        this.secure = secure;
    }
    
    @Override
    public void open() throws IOException {
        // Only marks the endpoint as awaiting its session, which getState reports as CONNECTING.
        opening = true;
    }
    
    @Override
    public State getState() {
        // Checks run from the most final state down. A closed endpoint reports CLOSED even if the
        // session still says open. With a session present, the result is OPEN while the session is
        // open and CONNECTED otherwise.
        if (closed) return State.CLOSED;
        if (closing) return State.CLOSING;
        if (session == null) return opening ? State.CONNECTING : State.UNINITIALIZED;
        return session.isOpen() ? State.OPEN : State.CONNECTED;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public int getPort() {
        return port;
    }
    
    @Override
    public boolean isSecure() {
        return secure;
    }
    
    /**
     * Every Jetty callback dereferences this listener, so it must be set before the session opens.
     */
    public void setListener(final WebSocketCommListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onWebSocketOpen(final Session newSession) {
        // A close before open, with no session, marks the endpoint closed, so a later open is
        // refused here.
        if (closed) throw new InternalError("WebSocket already closed upon onWebSocketOpen call");
        synchronized(this) {
            assert session == null : "Session alread set";
            session = newSession;
        }
        // The sub-protocol comes from the constructor and must be non-null, since it is compared
        // with equals.
        final String protocol = getSubProtocol();
        compressionSupported = protocol.equals("iizic");
        session.setIdleTimeout(IDLE_TIMEOUT);
        if (DEBUG) ILog.INFO(getClass(), "onWebSocketOpen @" + Utilities.formatCurrentDate() + " --> ProtocolVersion = " + session.getProtocolVersion() +
                ", SubProtocol = " + protocol + ", Extensions = " + session.getUpgradeRequest().getExtensions() +
                ", IdleTimeout = " + session.getIdleTimeout() + ", MaxBinaryMessageSize = " + session.getMaxBinaryMessageSize() +
                ", MaxFrameSize = " + session.getMaxFrameSize() + ", MaxOutgoingFrames = " + session.getMaxOutgoingFrames() +
                ", MaxTextMessageSize = " + session.getMaxTextMessageSize() + ", OutputBufferSize = " + session.getOutputBufferSize() +
                ", InputBufferSize = " + session.getInputBufferSize() + ", isAutoFragment = " + session.isAutoFragment() +
                ", RemoteSocketAddress = " + session.getRemoteSocketAddress() + ", LocalSocketAddress = " + session.getLocalSocketAddress() +
                ", isIIZICompressionProtocolSupported = " + compressionSupported);
        // The listener is told only after the session, compression flag and idle timeout are in
        // place, so it can send at once.
        listener.onCommConnected(this);
    }
    
    @Override
    public void onWebSocketBinary(final ByteBuffer payload, final Callback callback) {
        try {
            assert session != null : "Session not set";
            // The bytes are copied out before the callback completes, because completing it tells
            // Jetty the payload buffer is consumed.
            final byte[] data = Utilities.asByteArray(payload);
            final int dataSize = data.length;
            if (!closed) {
                if (DEBUG) ILog.INFO(getClass(), "onWebSocketBinary @" + Utilities.formatCurrentDate() + " --> DataSize = " + dataSize);
                listener.onCommData(this, data, 0, dataSize);
            } else {
                if (DEBUG) ILog.WARNING(getClass(), "onWebSocketBinary @" + Utilities.formatCurrentDate() + " --> DataSize = " + dataSize + " --> Ignored because WebSocket is closed");
            }
        } catch (Throwable th) {
            // Any failure, including one thrown by the listener, fails the callback. The return
            // keeps the callback from also being succeeded.
            callback.fail(th);
            return;
        }
        callback.succeed();
    }
    
    @Override
    public void onWebSocketText(final String text) {
        assert session != null : "Session not set";
        if (!closed) {
            if (DEBUG) ILog.INFO(getClass(), "onWebSocketText @" + Utilities.formatCurrentDate() + " --> TextLength = " + text.length());
            listener.onCommData(this, text);
        } else {
            // Unlike binary frames, text that arrives after close is logged as a warning even
            // without DEBUG.
            ILog.WARNING(getClass(), "onWebSocketText @" + Utilities.formatCurrentDate() + " --> TextLength = " + text.length() + " --> Ignored because WebSocket is closed");
        }
    }
    
    @Override
    public void onWebSocketClose(final int statusCode, final String reason) {
        if (DEBUG) ILog.INFO(getClass(), "onWebSocketClose @" + Utilities.formatCurrentDate() + " --> Code = " + statusCode + ", Reason = " + reason);
        assert session != null : "Session not set";
        // Check and set under the lock, so concurrent close paths call onCommClosed at most once.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        listener.onCommClosed(this, statusCode, reason);
    }
    
    @Override
    public void onWebSocketError(final Throwable th) {
        if (DEBUG) ILog.INFO(getClass(), "onWebSocketError @" + Utilities.formatCurrentDate() + " --> Error = " + th, th);
        final boolean wasClosed;
        synchronized (this) {
            wasClosed = this.closed;
        }
        // The first error while not closed notifies the listener and starts a graceful close.
        // Errors after the endpoint is closed lead only to a hard disconnect of any session.
        if (!wasClosed) {
            listener.onCommError(this, th);
            close();
            return;
        }
        final Session s = this.session;
        if (s != null) s.disconnect();
    }
    
    @Override
    public void onWebSocketPing(final ByteBuffer payload) {
        // The length is read before sendPong, which is given the same buffer to echo back.
        final int pingLen = payload.remaining();
        final Session s = this.session;
        if (s == null) {
            ILog.WARNING(getClass(), "onWebSocketFrame: PING message length = " + pingLen + ": cannot send PONG, session is (closed) null");
        } else if (this.closing) {
            ILog.WARNING(getClass(), "onWebSocketFrame: PING message length = " + pingLen + ": cannot send PONG, session is closing");
        } else if (this.closed) {
            ILog.WARNING(getClass(), "onWebSocketFrame: PING message length = " + pingLen + ": cannot send PONG, session is closed");
        } else {
            if (DEBUG) ILog.INFO(getClass(), "onWebSocketPing @" + Utilities.formatCurrentDate() + " --> ASYNC");
            // The PONG echoes the PING payload unchanged, as the protocol requires.
            s.sendPong(payload, Callback.from(
                () -> {
                    if (DEBUG) ILog.INFO(getClass(), "onWebSocketPing @" + Utilities.formatCurrentDate() + " <-- COMPLETED ASYNC");
                },
                (failure) -> {
                    ILog.SEVERE(getClass(), "Failed websocket send PONG frame", failure);
                    this.onWebSocketError(failure);
                }
             ));
        }
    }
    
    @Override
    public void onWebSocketPong(final ByteBuffer payload) {
        final int pongLen = payload.remaining();
        // A hex long is at most 16 characters, so only lengths 1 to 31 are tried. Empty, oversized
        // or non-hex payloads end in the warning below.
        if (pongLen > 0 && pongLen < 32) {
            final byte[] pongData = new byte[pongLen];
            payload.get(pongData);
            try {
                // the payload holds the hex nano time at which the heartbeat PING was sent
                final long startingNanos = Long.parseLong(new String(pongData, StandardCharsets.ISO_8859_1), 16);
                // NanoTime.since gives the nanoseconds elapsed since that value. Dividing by
                // 1,000,000 yields milliseconds, so 2,500,000 ns becomes 2 ms.
                final long elapsedHeartBeat = NanoTime.since(startingNanos) / 1_000_000L;
                if (DEBUG) ILog.INFO(getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> PONG, HeartBeatTime = " + elapsedHeartBeat + " ms");
                listener.onCommHeartBeat(this, elapsedHeartBeat);
                return;
            } catch (NumberFormatException ex) {
            }
        }
        if (DEBUG) ILog.WARNING(getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> PONG frame received with invalid data: length = " + pongLen);
    }
    
    @Override
    public synchronized boolean isConnecting() {
        // True whenever no session has arrived yet and no close has started, whether or not open()
        // was called.
        return (session == null) && !closed && !closing;
    }
    
    @Override
    public synchronized boolean isConnected() {
        final Session s = session;
        return (s != null) && !closed && !closing && s.isOpen();
    }
    
    @Override
    public synchronized boolean isClosing() {
        return closing;
    }
    
    @Override
    public synchronized boolean isClosed() {
        final Session s = session;
        // Also true when the session has stopped being open before onWebSocketClose set the flag.
        return closed || (s != null && !s.isOpen());
    }
    
    @Override
    public void close() {
        // Status code 0 selects the plain session close, with no code or reason.
        close(0, null);
    }
    
    @Override
    public void close(final int statusCode, String reason) {
        if (DEBUG) ILog.INFO(getClass(), "close @" + Utilities.formatCurrentDate() + " --> Reason = " + reason + ", Thread = " + Thread.currentThread());
        final Session s;
        // Under the lock, an already closed endpoint does nothing, and one without a session is
        // just marked closed because there is nothing to close. A second close while closing
        // returns, so onCommClosing fires at most once.
        synchronized (this) {
            if (closed) return;
            if ((s = session) == null) {
                closed = true;
                return;
            }
            if (this.closing) return;
            this.closing = true;
        }
        listener.onCommClosing(this);
        // try normal close
        try {
            if (statusCode == 0) {
                s.close();
            }
            else {
                if (reason == null) {
                    reason = "Close";
                }
                else {
                    final int reasonLen = reason.length();
                    // A close frame payload is limited to 125 bytes including the 2-byte status
                    // code, so longer reasons are cut to 120 characters. A 200-character reason
                    // keeps its first 120.
                    if (reasonLen > 120) {
                        ILog.WARNING(getClass(), "close(" + statusCode + ",reason=" + reason + "): Close msg len = " + reasonLen + ", long message truncated to 120 characters");
                        reason = reason.substring(0, 120);
                    }
                }
                // A copy that never changes, because the lambda cannot capture the reassigned
                // parameter.
                final String finalReason = reason;
                s.close(statusCode, reason, Callback.from(
                    () -> {},
                    (failure) -> {
                        if (WSHelper.isBenignConnectionError(failure)) {
                            ILog.WARNING(getClass(), "Failed websocket send CLOSE, reason = " + finalReason + ": " + failure);
                        } else {
                            ILog.SEVERE(getClass(), "Failed websocket send CLOSE, reason = " + finalReason + ": " + failure);
                        }
                        this.onWebSocketError(failure);
                    }
                ));
            }
        }
        // normal close failed, disconnect
        catch (Exception ex) {
            // If starting the close throws synchronously, the endpoint is marked closed and the
            // connection is dropped without a close handshake.
            this.closed = true;
            ILog.SEVERE(getClass(), "Failed session close, disconnecting", ex);
            s.disconnect();
        }
    }
    
    @Override
    public boolean close(final boolean rightNow) {
        if (DEBUG) ILog.INFO(getClass(), "close @" + Utilities.formatCurrentDate() + " --> RightNow = " + rightNow);
        synchronized (this) {
            if (this.closed) return false;
            if (rightNow) {
                if (session == null) closed = true;
                else closing = true;
            }
        }
        if (!rightNow) {
            close();
            return true;
        }
        else {
            // disconnect now no matter what
            final Session s = session;
            if (s != null) {
                s.close(); // try close first
                s.disconnect();
            }
            return true;
        }
    }
    
    @Override
    public void setSubProtocol(String subProtocol) throws IllegalStateException {
        // The sub-protocol is fixed at construction, so this always throws.
        throw new IllegalStateException("Already set!");
    }

    @Override
    public String getSubProtocol() {
        return subProtocol;
    }
    
    @Override
    public boolean areBinaryDataFramesSupported() {
        return true;
    }
    
    @Override
    public void send(final byte[] data) throws IOException {
        final Session s = session;
        if (s == null) throw new IOException("Not connected");
        if (DEBUG) ILog.INFO(getClass(), "send BINARY @" + Utilities.formatCurrentDate() + " --> DataSize = " + data.length + " --> ASYNC BEGIN");
        // isConnected re-checks the flags and the session under the lock, while the snapshot s is
        // used for the send itself.
        if (this.isConnected()) {
            try {
                // ByteBuffer.wrap shares the caller's array without copying. The send completes
                // asynchronously, so returning only means the frame was queued.
                s.sendBinary(ByteBuffer.wrap(data), Callback.from(
                    () -> {
                        if (DEBUG) ILog.INFO(getClass(), "send BINARY @" + Utilities.formatCurrentDate() + " --> DataSize = " + data.length + " --> ASYNC SUCESSS");
                    }, 
                    (failure) -> {
                        if (WSHelper.isBenignConnectionError(failure)) {
                            ILog.WARNING(getClass(), "Failed websocket send Binary data, size = " + data.length + ": " + failure);
                        } else {
                            ILog.SEVERE(getClass(), "Failed websocket send Binary data, size = " + data.length, failure);
                        }
                        this.onWebSocketError(failure);
                    }
                ));
            } catch (IllegalStateException ex) {
                // A synchronous IllegalStateException from Jetty forces an immediate close and
                // surfaces as EOFException. If a close is already under way, the data is dropped
                // without an exception.
                if (!closed && !closing) {
                    this.close(true);
                }
                else {
                    return;
                }
                final IOException eof = new EOFException("Send failure: " + ex.getMessage());
                eof.initCause(ex);
                throw eof;
            }
        }
        else throw new EOFException("Session is closed");
    }
    
    @Override
    public void send(final String data) throws IOException {
        final Session s = session;
        if (s == null) throw new IOException("Not connected");
        if (DEBUG) ILog.INFO(getClass(), "send TEXT @" + Utilities.formatCurrentDate() + " --> Text length = " + data.length() + " --> ASYNC BEGIN");
        if (this.isConnected()) {
            try {
                s.sendText(data, Callback.from(
                    () -> {
                        if (DEBUG) ILog.INFO(getClass(), "send TEXT @" + Utilities.formatCurrentDate() + " --> Text length = " + data.length() + " --> ASYNC SUCCESS");
                    },
                    (failure) -> {
                        if (WSHelper.isBenignConnectionError(failure)) {
                            ILog.WARNING(getClass(), "Failed websocket send Text data, size = " + data.length() + ": " + failure);
                        } else {
                            ILog.SEVERE(getClass(), "Failed websocket send Text data, size = " + data.length(), failure);
                        }
                        this.onWebSocketError(failure);
                    }
                ));
            } catch (IllegalStateException ex) {
                // Same handling as the binary send.
                if (!closed && !closing) {
                    this.close(true);
                }
                else {
                    return;
                }
                final IOException eof = new EOFException("Send failure: " + ex.getMessage());
                throw eof;
            }
        }
        else throw new EOFException("Session is closed");
    }
    
    @Override
    public boolean sendHeartBeat() throws IOException {
        final Session s = session;
        // Returns false instead of throwing when not connected, so callers can skip the beat.
        if (s == null) return false;
        if (!this.isConnected()) return false;
        if (DEBUG) ILog.INFO(getClass(), "sendHeartBeat @" + Utilities.formatCurrentDate() + " --> ASYNC BEGIN");
        try {
            // The payload is the hex string of the current nanoTime, which onWebSocketPong parses
            // back to measure round-trip time.
            s.sendPing(ByteBuffer.wrap(Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.ISO_8859_1)), heartBeatCallback);
            return true;
        }
        catch (IllegalStateException ex) {
            throw new IOException("Send failure", ex);
        }
    }
    
    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }
    
    @Override
    public SocketAddress getSocketAddress() {
        final Session s = session;
        // Null before the session opens.
        return (s != null) ? s.getRemoteSocketAddress() : null;
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    @Override
    public void setAttachment(final Object attachment) {
        this.attachment = attachment;
    }
    
    @Override
    public boolean isCompressionSupported() {
        return compressionSupported;
    }

}
