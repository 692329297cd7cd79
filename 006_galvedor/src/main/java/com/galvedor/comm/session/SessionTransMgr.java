/*
 * Keeps one client session's transaction channel in order over a TransactionComm and survives
 * connection loss. Outgoing transactions get serials that wrap from 65535 back to 1 and are stored
 * in a circular back-log. Incoming transactions must carry exactly the expected serial, and serial
 * 0 marks management traffic (ping/pong, acknowledgements, log forwarding, reconnect
 * acknowledgement). A new connection that carries a reconnect ID replays the back-log of a paused
 * or broken session and takes over its SessionID, then waits for the client's acknowledgement.
 * checkTimeouts drives the dormant and idle timeouts and the heart-beats, and the comm callbacks
 * move the session between the CONNECTED, CLOSING, PAUSED, BROKEN and DISPOSED states.
 */
package com.galvedor.comm.session;

import com.galvedor.GConstants;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.comm.GCloseCodes;
import com.galvedor.comm.GManagementConstants;
import com.galvedor.comm.IClientTransactionProcessor;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.user.SessionUserIdentifier;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;

public class SessionTransMgr implements GConstants, GCloseCodes, GManagementConstants, ITransactionCreator, TransactionCommListener, ISessionTransMgr {

    /**
     * Jetty exceptions are matched by class-name prefix, so they count as communication failures
     * alongside IOException without this class referencing any Jetty type.
     */
    private static boolean isWebSocketException(Throwable exc) {
        // matches any Jetty WebSocket core exception by its class name
        return exc.getClass().getName().startsWith("org.eclipse.jetty.websocket.core.exception.");
    }

    /**
     * Null for a reconnection instance whose target session was not found; onCommConnected checks
     * for this to reject the connection.
     */
    private ITransactionProcessor processor;
    /**
     * Set by the first handshake or by a reconnect acknowledgement; doDispose calls
     * processor.onDisposed only when this is true.
     */
    private boolean              handshakeDone;
    /**
     * Replaced by the old session's SessionID during a reconnect, so after that it names the
     * resumed session, not the one created in the constructor.
     */
    private SessionID            sessionId;
    private SessionStatistics    statistics = new SessionStatistics();
    /**
     * Ring buffer of sent normal transactions, kept for replay on reconnect. Its length comes from
     * SessionMgr's maximum transaction queue.
     */
    private final SendTransaction[] sendBacklog;
    /**
     * Next slot to write. Once the buffer is full, this slot also holds the oldest entry.
     */
    private int                  backlogIndex;
    /**
     * Serial for the next outgoing normal transaction, always in 1..65535.
     */
    private int                  sendSerial = 1;
    /**
     * Serial expected on the next incoming normal transaction, always in 1..65535.
     */
    private int                  receiveSerial = 1;
    private TransactionComm      comm;
    /**
     * Non-null while this instance is reconnecting. A bare instance is also placed on an old
     * session's manager to mark it as occupied by a reconnect.
     */
    private ReconnectInfo        reconnectInfo;
    /**
     * Starts at 0, so the first checkTimeouts call sends a heart-beat at once.
     */
    private long                 lastHeartBeatTime;
    /**
     * Set by management code 13 and cleared by each onCommData call. A close or error that follows
     * while it is set disposes the session instead of pausing it.
     */
    private boolean              disposeRequested;

    public SessionTransMgr(ITransactionProcessor processor) {
        this(processor, null, 0);
    }

    /**
     * Reports whether the reconnect ID still maps to a live session; the remote address is used
     * only for the log line.
     */
    public static boolean isReconnectionInstance(String pReconnectID, String remoteAddr) {
        var sessionId = SessionID.findSession(pReconnectID);

        if (sessionId != null) {
            return true;
        } else {
            ILog.INFO(SessionID.class, "Attempt from " + remoteAddr + " to reconnect to session ID " + pReconnectID + " failed, it has been disposed of");
            return false;
        }
    }

    /**
     * When the session is gone, the instance is built with a null processor, so onCommConnected
     * closes the connection with 4001. Otherwise it shares the old manager's processor and
     * remembers the serial from which the client wants replay.
     */
    public static SessionTransMgr createReconnectionInstance(SocketAddress pRemoteAddr, String pReconnectID, int pResumeSerial) {
        var sessionId = SessionID.findSession(pReconnectID);

        if (sessionId == null) {
            return new SessionTransMgr(null, pReconnectID, 0);
        } else {
            return new SessionTransMgr(((SessionTransMgr)sessionId.getTransactionManager()).processor, pReconnectID, pResumeSerial);
        }
    }

    private SessionTransMgr(ITransactionProcessor pProcessor, String pReconnectID, int pResumeSerial) {
        processor = pProcessor;
        // The back-log length is fixed here and bounds how far back computeBacklog can replay.
        sendBacklog = new SendTransaction[SessionMgr.getInstance().getMaxTransactionQueue()];

        if (pReconnectID == null) {
            sessionId = new SessionID(this, false);
        } else {
            sessionId = new SessionID(this, true);
            reconnectInfo = new ReconnectInfo();
            reconnectInfo.reconnectId = pReconnectID;
            reconnectInfo.resumeSerial = pResumeSerial;
        }
    }

    public void assignTransactionComm(TransactionComm pComm) {
        comm = pComm;
    }

    public ITransactionProcessor getProcessor() {
        return processor;
    }

    @Override
    public SessionStatistics getSessionStatistics () {
        return statistics;
    }

    /**
     * Dormant sessions are checked only against the dormant timeout. Other sessions are checked
     * against the idle timeout, which a negative value switches off. A heart-beat goes out
     * whenever the interval has passed, even if no timeout fires.
     */
    void checkTimeouts(long pCurrentTime, long pHeartBeatInterval, long pSessionDormantTimeout, long pSessionIdleTimeout) {
        var dormantStartTime = statistics.getDormantStartTime();

        if (dormantStartTime != 0) {
            var dormantDuration = pCurrentTime - dormantStartTime;
            if (dormantDuration >= pSessionDormantTimeout) {
                ILog.INFO(getClass(), "Session dormant time-out reached: " + sessionId.getLogString() + ", duration " + Utilities.formatDurationMillis(dormantDuration));
                dispose(false);
                return;
            }
        } else if (pSessionIdleTimeout >= 0) {
            var idleDuration = pCurrentTime - statistics.getLastActivityTime();
            // A reconnecting instance gets at most 60 s to finish; with an idle timeout of 300000
            // it is disposed after 60000 ms, with 30000 after 30000 ms.
            if (reconnectInfo != null && idleDuration >= Math.min(60000, pSessionIdleTimeout)) {
                ILog.INFO(getClass(), "Reconnect completion idle time-out reached: " + sessionId.getLogString() + ", duration " + Utilities.formatDurationMillis(idleDuration));
                dispose(false);
                return;
            } else if (idleDuration >= pSessionIdleTimeout) {
                ILog.INFO(getClass(), "Session idle time-out reached: " + sessionId.getLogString() + ", duration " + Utilities.formatDurationMillis(idleDuration));
                dispose(false);
                return;
            }
        }

        if (pCurrentTime - lastHeartBeatTime >= pHeartBeatInterval) {
            try {
                // The field is read once into a local so the null check and the send use the same
                // object.
                var localComm = comm;

                if (localComm != null && localComm.isConnected()) {
                    localComm.sendHeartBeat();
                    // The wall clock is used instead of pCurrentTime, and the stamp moves only
                    // after a send succeeds, so a failed heart-beat is retried on the next check.
                    lastHeartBeatTime = System.currentTimeMillis();
                }
            } catch (IOException exc) {
                ILog.INFO(getClass(), "Failed sending heart-beat to session " + sessionId.getLogString() + ": " + exc.getMessage());
            } catch (RuntimeException exc) {
                if (isWebSocketException(exc)) {
                    ILog.INFO(getClass(), "Failed sending heart-beat to session " + sessionId.getLogString() + ": " + exc.getMessage());
                } else {
                    // Runtime exceptions that are not from Jetty propagate to the caller of
                    // checkTimeouts.
                    throw exc;
                }
            }
        }
    }

    /**
     * Goes through SessionID, which is expected to call back into doDispose.
     */
    public void dispose(boolean pAbort) {
        sessionId.disposeSession(pAbort);
    }

    public synchronized SessionStatistics getStatisticsSnapshot() {
        return statistics.getStatisticsSnapshot();
    }

    public SessionID getSession() {
        return sessionId;
    }

    public String getSessionID() {
        return sessionId.getSessionID();
    }

    /**
     * A null value is ignored, so an existing entry is never removed or overwritten with null.
     */
    private void setProperty(String pName, String pValue) {
        if (pValue != null) {
            sessionId.getSessionInfo().getPrivateStorageMap().put(pName, pValue);
        }
    }

    /**
     * An abort drops any reconnect state and closes the socket without a close code; a normal
     * dispose closes with 1000. The processor hears of the disposal only when a handshake or
     * reconnect has completed, so it never sees a session it was not told about.
     */
    @Override
    public void doDispose(boolean pAbort) {
        if (pAbort) {
            reconnectInfo = null;
        }

        ILog.INFO(getClass(), "Connection disposed: " + sessionId.getLogString());
        statistics.setClosed(pAbort ? SessionConnectionStatistics.State.DISPOSED_ABORT : SessionConnectionStatistics.State.DISPOSED);
        if (pAbort) {
            closeComm();
        } else {
            closeWithCode(1000);
        }

        if (handshakeDone) {
            var localProcessor = processor;
            if (localProcessor != null) {
                localProcessor.onDisposed(this);
            }
        }
    }

    /**
     * The field is cleared before close, so sendOnComm and createTransaction stop using this
     * connection even while close is running.
     */
    private void closeComm() {
        var localComm = comm;
        comm = null;

        if (localComm != null) {
            localComm.close();
        }
    }

    public SessionConnectionStatistics.State getCurrentState() {
        return statistics.getCurrentState();
    }

    public boolean isConnected() {
        return statistics.getCurrentState() == SessionConnectionStatistics.State.CONNECTED;
    }

    /**
     * BROKEN and PAUSED count as paused, not disconnected, because both can still be resumed by a
     * reconnect.
     */
    public boolean isDisconnected() {
        var state = statistics.getCurrentState();
        return state == SessionConnectionStatistics.State.DISPOSED || state == SessionConnectionStatistics.State.DISPOSED_ABORT;
    }

    public boolean isPaused() {
        var state = statistics.getCurrentState();
        return state == SessionConnectionStatistics.State.PAUSED || state == SessionConnectionStatistics.State.BROKEN;
    }

    /**
     * Only a live connection is paused. The state is set to PAUSED before closing with 4000, so
     * the later onCommClosing and onCommClosed calls see PAUSED and keep it instead of disposing.
     */
    public void doPause() {
        var localComm = comm;

        if (localComm != null && localComm.isConnected()) {
            ILog.INFO(getClass(), "Connection paused: " + sessionId.getLogString());
            statistics.setClosed(SessionConnectionStatistics.State.PAUSED);

            var localProcessor = processor;
            if (localProcessor != null) {
                localProcessor.onPause(this);
            }

            closeWithCode(4000);
        }
    }

    @Override
    public SendTransaction createTransaction() {
        var localComm = comm;

        return (localComm != null ? localComm.createTransaction() : null);
    }

    @Override
    public synchronized void onCommConnected(TransactionComm pComm) {
        // Stored on every connection attempt, including rejected reconnects.
        setProperty("original.remote.addr", pComm.getRemoteAddr());

        if (processor == null && reconnectInfo != null) {
            // the session to reconnect to no longer exists
            pComm.close(4001, "iz!4001");
            dispose(true);
        } else {
            // The field is set before reconnect runs, because the reconnect reply and back-log are
            // sent through sendOnComm on this comm.
            comm = pComm;

            if (reconnectInfo != null) {
                var reconnectId = reconnectInfo.reconnectId;

                if (reconnectId == null) {
                    ILog.SEVERE(getClass(), "Reconnection state present, but no ReconnectID is set");
                    dispose(true);
                } else {
                    reconnect(reconnectId);
                }
            } else {
                statistics.setConnected();

                // The handshake is a management transaction with serial 0. It carries the session
                // ID, the dormant timeout in whole seconds (for example 300000 ms becomes 300)
                // and, for client processors, a public key.
                var transaction = createManagementTransaction(10);
                transaction.appendString(sessionId.getSessionID());
                transaction.appendUnsigned((int)(SessionMgr.getInstance().getDormantTimeout() / 1000));
                if (processor instanceof IClientTransactionProcessor clientTransProcessor) clientTransProcessor.appendPublicKey(transaction);
                sendOnComm(transaction, 0, true);

                // handshakeDone is set only after the handshake is handed to the connection, and
                // the processor is notified last.
                handshakeDone = true;
                processor.onConnection(this);
            }
        }
    }

    @Override
    public void onCommData(TransactionComm pComm, ReadTransaction pTransaction, int pDataSize) {
        statistics.onReceived(pTransaction);
        // Any incoming data cancels an earlier code-13 request, so the request holds only if the
        // close or error comes before more data.
        disposeRequested = false;

        try {
            processIncoming(pTransaction);
        } catch (Throwable exc) {
            ILog.SEVERE(getClass(), "Fatal error processing incoming transaction", "Reconnecting session = " + sessionId.getFullLogInfo(), exc);
            dispose(true);
        }
    }

    @Override
    public void onCommHeartBeat(TransactionComm pComm, long pDuration) {
        statistics.setHeartBeatDuration(pDuration);
    }

    @Override
    public void onCommTimeout(TransactionComm pComm, boolean pCommIdle) {
        if (pCommIdle) {
            requestPingPong();
        }
    }

    @Override
    public void onCommError(TransactionComm pComm, Throwable exc) {
        // Runs first, so a reconnect that breaks before its acknowledgement frees the old session
        // for another attempt.
        releaseReconnectedSession();
        if (disposeRequested) {
            ILog.INFO("Session is disposed due to communication error upon remote request, error: error " + exc.getMessage() + ", session " + sessionId.getLogString());
            dispose(false);
        } else {
            var message = exc.getMessage();
            if (message == null) {
                message = "<unknown>";
            }

            // Network-level failures are logged as info; anything else is logged as severe with
            // its stack trace.
            if (exc instanceof IOException || isWebSocketException(exc)) {
                ILog.INFO(getClass(), "Session entering broken state due to communication error", message, "session " + sessionId.getLogString());
            } else {
                ILog.SEVERE(getClass(), "Session entering broken state due to internal program error", message, "session " + sessionId.getLogString(), exc);
            }

            // The error text is stored in the session's private storage under comm.error.
            setProperty("comm.error", message);
            statistics.setClosed(SessionConnectionStatistics.State.BROKEN);

            var localProcessor = processor;
            if (localProcessor != null) {
                localProcessor.onPause(this);
            }

            closeComm();
        }
    }

    /**
     * A paused or broken session keeps its state; any other state becomes CLOSING. The check runs
     * under the lock, but the state change itself runs outside it.
     */
    @Override
    public void onCommClosing(TransactionComm pComm) {
        synchronized(this) {
            var currentState = statistics.getCurrentState();

            ILog.INFO(getClass(), "Closing " + currentState.toString().toLowerCase() + " connection: " + "session " + sessionId.getLogString());
            if (currentState == SessionConnectionStatistics.State.BROKEN || currentState == SessionConnectionStatistics.State.PAUSED) {
                return;
            }
        }

        statistics.setClosed(SessionConnectionStatistics.State.CLOSING);
    }

    @Override
    public void onCommClosed(TransactionComm pComm, int pCloseCode, String pReasonPhrase) {
        releaseReconnectedSession();
        var reason = GCloseCodes.getCloseCodeDescription(pCloseCode);

        if (disposeRequested) {
            ILog.INFO(	"Session is disposed due to connection closure upon remote request" +
                            ", session " + sessionId.getLogString() +
                            ", close code  [" + pCloseCode + "] " + reason);
            dispose(false);
        } else {
            synchronized(this) {
                var currentState = statistics.getCurrentState();

                if (currentState == SessionConnectionStatistics.State.BROKEN || currentState == SessionConnectionStatistics.State.PAUSED) {
                    ILog.INFO(getClass(), "Connection closed: " + currentState.toString().toLowerCase() + " session " + sessionId.getLogString());
                    return;
                }
            }
            if (reason == null) {
                reason = "";
            }

            // Codes up to 1003 and codes from 4001 up dispose the session. Codes 1004 to 3999, and
            // 4000, leave it BROKEN: for example 1001 disposes, 1006 and 4000 break, and 4001
            // disposes.
            if (pCloseCode != 4000 && (pCloseCode <= 1003 || pCloseCode >= 4000)) {
                ILog.INFO(getClass(), "Connection closed [" + pCloseCode + "] " + reason + ", " + sessionId.getLogString());
                dispose(false);
            } else {
                ILog.INFO(getClass(), "Connection paused due to connection closure [" + pCloseCode + "] " + reason + ", " + sessionId.getLogString());

                statistics.setClosed(SessionConnectionStatistics.State.BROKEN);
                // The comm is closed before onPause, so the processor cannot send on the dead
                // connection.
                closeComm();

                var localProcessor = processor;
                if (localProcessor != null) {
                    localProcessor.onPause(this);
                }
            }
        }
    }

    /**
     * Takes the session's thread slot only if assignThread reports it did, and releases it in
     * finally only then. A nested call therefore never releases a slot it did not take.
     */
    private void processIncoming(ReadTransaction pTrans) {
        var lockedThread = sessionId.getSessionInfo().assignThread();

        try {
            int serial = pTrans.readUShort();

            // Serial 0 routes to management handling and does not advance receiveSerial.
            if (serial == 0) {
                processManagementTransactions(pTrans);
            } else if (serial == receiveSerial) {
                // The serial advances before the payload is processed, so a failure inside the
                // processor still counts the transaction as received.
                ++receiveSerial;
                // serial sequence = [1...65535]
                if (receiveSerial > 65535) {
                    receiveSerial = 1;
                }

                // During the reconnect phase only management traffic is allowed, and any normal
                // transaction aborts the session.
                if (reconnectInfo != null) {
                    ILog.SEVERE(getClass(), "Invalid normal transaction code " + pTrans.getByte() + " received during reconnection phase, aborting session", sessionId.getFullLogInfo(), "Serial = " + serial);
                    doDispose(true);
                    return;
                }

                processSubTransactions(pTrans);
            } else {
                ILog.SEVERE(getClass(), "Invalid serial received, expected " + receiveSerial + " but got " + serial + ", " + "session " + sessionId.getLogString());
                sessionId.disposeSession(true);
                return;
            }

            // Leftover bytes are only logged; they do not fail the transaction.
            int remainingReadSize = pTrans.getRemainingReadSize();
            if (remainingReadSize > 0) {
                ILog.WARNING(getClass(), "Remaining data after transaction processing: size = " + remainingReadSize, sessionId.getFullLogInfo());
            }
        } catch (Throwable exc) {
            ILog.SEVERE(getClass(), "Failed transaction processing", sessionId.getFullLogInfo(), exc);
            doDispose(true);
        } finally {
            if (lockedThread) {
                SessionInfo.unassignThread();
            }
        }
    }

    /**
     * Reads sub-transactions until readTransaction returns null and hands each one to the
     * processor in order.
     */
    private void processSubTransactions(ReadTransaction pTrans) {
        while (true) {
            var st = pTrans.readTransaction();
            if (st == null) {
                break;
            } else {
                // The code is taken before the processor reads the sub-transaction, so it can
                // still be logged afterwards.
                var code = st.getByte();

                processor.processTransaction(this, st);

                var remainingReadSize = st.getRemainingReadSize();
                // The leftover warning is suppressed once the processor has disposed the session.
                if (remainingReadSize > 0 && !isDisconnected()) {
                    ILog.WARNING(getClass(), "Remaining data after sub-transaction processing: code = " + code + ", size = " + remainingReadSize, sessionId.getFullLogInfo());
                }
            }
        }
    }

    private void processManagementTransactions(ReadTransaction pTrans) {
        while (true) {
            var st = pTrans.readTransaction();
            if (st == null) {
                break;
            } else {
                var code = processManagementTransaction(st, pTrans);
                var remainingReadSize = st.getRemainingReadSize();

                if (remainingReadSize > 0) {
                    ILog.WARNING(getClass(), "Remaining data after management sub-transaction processing, code = " + code + ", size = " + remainingReadSize, sessionId.getFullLogInfo());
                }
            }
        }
    }

    /**
     * A management sub-transaction starts with the marker byte 255 followed by a code. The code is
     * returned for logging, or -1 when the marker is wrong.
     */
    private int processManagementTransaction(ReadTransaction pTrans, ReadTransaction pMainTrans) {
        var trans = pTrans.readByte();

        if (trans != 255) {
            ILog.SEVERE(getClass(), "Unknown management sub-transaction received, code = " + trans, sessionId.getFullLogInfo());
            dispose(true);
            return -1;
        }
        trans = pTrans.readByte();
        switch (trans) {
            case 1:
                // Code 1 forwards a client log line, mapping the client's level onto a Java log
                // level.
                int logLevel = pTrans.readByte();
                var logMessage = pTrans.readString();
                ILog.log(ILog.mapJSLogLevelToJava(logLevel), sessionId.getLogString() + ": " + logMessage);
                break;
            case 250:
                // Code 250 is a ping; its timestamp is echoed back unchanged as code 251.
                sendPong(pTrans.readLong64());
                break;
            case 251:
                // Code 251 answers this side's ping, and statistics compute the round trip from
                // the echoed time.
                long pongTime = pTrans.readLong64();
                statistics.onPong(pongTime);
                break;
            // Code 11 is the client's acknowledgement after reconnect sent the reply and the
            // back-log. By then sessionId names the old session, so getTransactionManager yields
            // the old manager.
            case 11:
                if (reconnectInfo == null) {
                    ILog.SEVERE(getClass(), "Reconnect instance is missing");
                } else if (processor == null) {
                    ILog.SEVERE(getClass(), "Reconnect processor instance is missing");
                } else {
                    // exchange session contents
                    var localSessionTransMgr = (SessionTransMgr)sessionId.getTransactionManager();
                    // reconnectInfo.sessionId holds this connection's own SessionID, which was set
                    // aside in reconnect.
                    sessionId.exchangeSession(this, reconnectInfo.sessionId);

                    ILog.INFO(SessionID.class, "Successful reconnection of session " + sessionId.getLogString());
                    statistics.setReconnected(localSessionTransMgr.statistics);

                    // Clearing reconnectInfo ends the reconnect phase, so normal transactions are
                    // accepted from here on.
                    reconnectInfo = null;
                    handshakeDone = true;
                    processor.onReconnected(this);
                }
                break;
            case 12:
                throw new InternalError("MT_RESEND_TRANS not implemented yet");
            case 13:
                // Code 13 only sets a flag. The disposal happens in onCommClosed or onCommError.
                disposeRequested = true;
                break;
            // Code 14 updates authentication. It needs an assigned user and a client processor,
            // and any failure aborts the session.
            case 14:
                var user = sessionId.getSessionInfo().user;
                String errorMessage = null;

                if (user == null) {
                  errorMessage = "SessionUserIdentifier is not assigned";
                } else {
                  if (processor instanceof IClientTransactionProcessor clientTransProcessor) {
                    try {
                      clientTransProcessor.updateAuthentication(pTrans);
                    } catch (Exception exc) {
                      ILog.SEVERE(getClass(),
                          "Failed decrypting password:" + "\n\n   >>>> PLEASE VERIFY JAVA INSTALLATION:"
                                                        + " JCE Jars must be installed in JDK's \"lib/security\" directory,"
                                                        + "\n\n        i.e. Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files"
                                                        + "\n\n",
                          sessionId.getFullLogInfo(), exc);
                      sessionId.disposeSession(true);
                    }
                  } else {
                    errorMessage = "Transaction processor " + processor + " does not implement " + IClientTransactionProcessor.class.getName();
                  }
                }

                if (errorMessage != null) {
                    ILog.SEVERE(getClass(), errorMessage, sessionId.getFullLogInfo());
                    sessionId.disposeSession(true);
                }
                break;
            case 252:
                // Code 252 carries the serial the peer expects next. computeBacklog with no info
                // array just clears the back-log slots older than it.
                computeBacklog(pTrans.readUShort(), null);
                break;
            default:
                ILog.SEVERE(getClass(), "Unknown management transaction received, sub-code = " + trans, sessionId.getFullLogInfo());
                sessionId.disposeSession(true);
                break;
        }
        return trans;
    }

    /**
     * Closes with the code and a reason made from it. The comm field keeps its reference, and
     * sendOnComm checks isClosed before sending.
     */
    private void closeWithCode(int pCloseCode) {
        var localComm = comm;
        if (localComm != null) {
            localComm.close(pCloseCode, "iz!" + pCloseCode);
            localComm = null;
        }
    }

    /**
     * Holds the reconnect ID and resume serial of a reconnecting connection. sessionId is filled
     * in once the swap has happened; an instance with every field empty marks an old session as
     * occupied.
     */
    private static class ReconnectInfo {
        private String    reconnectId;
        private int       resumeSerial;
        private SessionID sessionId;
    }

    /**
    * A reconnection that ends before the client acknowledged it (11) lets the session be reconnected again
    */
    private void releaseReconnectedSession() {
        // Applies only after reconnect has swapped SessionIDs: then sessionId names the old
        // session, whose manager's occupation marker is cleared.
        var localReconnectInfo = reconnectInfo;
        if (localReconnectInfo != null && localReconnectInfo.sessionId != null
                && sessionId.getTransactionManager() instanceof SessionTransMgr localSessionTransMgr && localSessionTransMgr != this) {
            synchronized(localSessionTransMgr) {
                localSessionTransMgr.reconnectInfo = null;
            }
        }
    }

    /**
    * Called from onCommConnected when the connection attempts to reconnect to an existing session
    */
    @SuppressWarnings("fallthrough")
    private void reconnect(String pReconnectID) {
        int closeCode;
        var sessionId = SessionID.findSession(pReconnectID);

        if (sessionId != null) {
            ILog.INFO(SessionID.class, "Reconnection to session ID " + pReconnectID + " from " + this.sessionId.getLogString());
            var localSessionTransMgr = (SessionTransMgr)sessionId.getTransactionManager();
            // Locking the old manager makes the occupied check and setting the marker atomic, so
            // at most one reconnect attempt reaches the state switch at a time.
            synchronized(localSessionTransMgr) {
System.err.println("\n\n*** Reconnect session, occupied = " + (localSessionTransMgr.reconnectInfo != null) + " ***\n\n");
                if (localSessionTransMgr.reconnectInfo != null) {
                    closeCode = 4002;
                    ILog.WARNING(SessionID.class, "Cannot reconnect to already reconnecting session ID " + pReconnectID + " from " + this.sessionId.getLogString());
                } else {
                    // This marker stays in place only if the takeover succeeds; the finally block
                    // removes it on every other path.
                    localSessionTransMgr.reconnectInfo = new ReconnectInfo();

                    try {
                        var state = localSessionTransMgr.getCurrentState();

                        switch (state) {
                        case CONNECTED:
                        case INITIALIZING:
                        case CLOSING:
                            closeCode = 4002;
                            ILog.WARNING(SessionID.class, "Cannot reconnect to " + state + " session ID " + pReconnectID + " from " + this.sessionId.getLogString());
                            break;
                        case DISPOSED_ABORT:
                        case DISPOSED:
                            closeCode = 4001;
                            break;
                        case BROKEN:
                        case PAUSED:
                            // This instance's lock keeps its own sends and serial changes out
                            // while the serials and back-log are copied over.
                            synchronized(this) {
                                // The back-log is taken from the old manager, starting at the
                                // serial the client says it needs next.
                                var backlogTransactions = localSessionTransMgr.getBacklogTransactions(reconnectInfo.resumeSerial);
                                // backlogTransactions null means marker not found (marker was therefore removed from back-log, this is an error)
                                if (backlogTransactions != null) {
                                    var reconnectReplyTransaction = createManagementTransaction(11);
                                    // The old session's serials carry over, so the first new
                                    // transaction continues the sequence the client already knows.
                                    receiveSerial = localSessionTransMgr.receiveSerial;
                                    sendSerial = localSessionTransMgr.sendSerial;
                                    reconnectReplyTransaction.appendUShort(receiveSerial);
                                    // The reply carries the receive serial and the number of
                                    // replayed transactions; each one then follows wrapped in a
                                    // management code-12 transaction.
                                    reconnectReplyTransaction.appendUnsigned(backlogTransactions.length);
                                    sendOnComm(reconnectReplyTransaction, 0, true);

                                    if (backlogTransactions.length > 0) {
                                        for (var transaction : backlogTransactions) {
                                            var backlogTransaction = createManagementTransaction(12);
                                            backlogTransaction.append(transaction);
                                            sendOnComm(backlogTransaction, 0, true);
                                        }
                                    }
                                    // exchange session contents
                                    var oldSessionID = localSessionTransMgr.sessionId;
                                    // This connection's own SessionID is kept for the code-11
                                    // exchange, and it is what the finally check and
                                    // releaseReconnectedSession use to tell that the swap
                                    // happened.
                                    reconnectInfo.sessionId = this.sessionId;
                                    this.sessionId = oldSessionID;
                                    // From here on, statistics updates go to the old session's
                                    // object.
                                    statistics = localSessionTransMgr.statistics;
                                } else {
                                    closeCode = 4003;
                                    break; // failed reconnection, backlog transactions already overwritten
                                }
                            }

                            ILog.INFO(SessionID.class, "Waiting for Client acknowledge of successful reconnection of session " + this.sessionId.getLogString());
                            // the client acknowledges with management transaction 11
                            return;
                        default:
                            ILog.SEVERE(getClass(), "Unknown current connection state = " + state, "Reconnection session = " + this.sessionId.getFullLogInfo());
                            dispose(true);
                            return;
                        }
                    } finally {
                        // The marker on the old manager is kept only when the swap has happened; a
                        // failed or aborted attempt frees it.
                        if (reconnectInfo == null || reconnectInfo.sessionId == null) {
                            localSessionTransMgr.reconnectInfo = null;
                        }
                    }
                }
            }
        } else if (!SessionID.isDisposedSessionID(pReconnectID)) {
            // The ID is neither live nor known as disposed, so the attempt is aborted.
            ILog.WARNING(SessionID.class, "Attempt from " + this.sessionId.getLogString() + " to reconnect to session ID " + pReconnectID + " failed: possible attack?", "Reconnection session = " + this.sessionId.getFullLogInfo());
            dispose(true);
            return;
        } else {
            ILog.INFO(SessionID.class, "Attempt from " + this.sessionId.getLogString() + " to reconnect to session ID " + pReconnectID + " failed: it has been disposed of");
            closeCode = 4001;
        }

        // session failed to reconnect to another session instance, close the communication connection
        reconnectInfo = null;
        closeWithCode(closeCode);
        dispose(false);
    }

    /**
     * Every management transaction starts with byte 255 and then its code, which is exactly what
     * processManagementTransaction checks.
     */
    private SendTransaction createManagementTransaction(int pCode) {
        var trans = new SendTransaction();
        trans.appendByte(255);
        trans.appendByte(pCode);
        return trans;
    }

    /**
     * Sends the current time as code 250; the peer echoes it as code 251.
     */
    public void requestPingPong() {
        var transaction = createManagementTransaction(250);
        transaction.appendLong64(System.currentTimeMillis());
        synchronized(this) {
            // The send runs under the instance lock, like all other sends, so writes from
            // different threads do not interleave.
            sendOnComm(transaction, 0, true);
        }
    }

    private void sendPong(long pPingTime) {
        var transaction = createManagementTransaction(251);
        transaction.appendLong64(pPingTime);
        synchronized(this) {
            sendOnComm(transaction, 0, true);
        }
    }

    /**
     * Adds a code-252 sub-transaction with this side's expected receive serial, assigns the next
     * serial and stores the transaction in the back-log, all under one lock. Serial order and
     * back-log order therefore always match. The transaction stays in the back-log even when
     * sending fails, so a later reconnect can replay it.
     */
    public boolean sendTransaction(SendTransaction pTransaction) {
        var managementTransaction = createManagementTransaction(252);
        boolean result;

        synchronized(this) {
            managementTransaction.appendUShort(receiveSerial);
            pTransaction.append(managementTransaction);
            int currentSendSerial = sendSerial;

            // serial sequence = [1..65535]
            ++sendSerial;
            if (sendSerial > 65535) {
                sendSerial = 1;
            }

            // When the buffer is full this overwrites the oldest entry; a reconnect that needs it
            // then fails with 4003.
            sendBacklog[backlogIndex] = pTransaction;
            backlogIndex = (backlogIndex + 1) % sendBacklog.length;

            // Counted here rather than in sendOnComm, which counts only control transactions.
            statistics.onSent(pTransaction);
            result = sendOnComm(pTransaction, currentSendSerial, false);
        }

        return result;
    }

    /**
     * Sends 4005 with the reason appended, then aborts the session even when there is no
     * connection.
     */
    public void closeClientAuthenticationInfo(String pReason) {
        var localComm = comm;

        if (localComm != null) {
            localComm.close(4005, "iz!4005!" + pReason);
        }
        dispose(true);
    }

    /**
     * Sends 4004 with the reason appended, then aborts the session even when there is no
     * connection.
     */
    public void closeClient(String pReason) {
        var localComm = comm;

        if (localComm != null) {
            localComm.close(4004, "iz!4004!" + pReason);
        }
        dispose(true);
    }

    /**
     * Returns false on a missing or closed comm and on I/O or Jetty errors, which are only logged.
     * Other runtime exceptions are rethrown.
     */
    private boolean sendOnComm(SendTransaction pTransaction, int pSerial, boolean pIsControl) {
        if (pIsControl) {
            statistics.onSent(pTransaction.getTotalSendSize());
        }
        var localComm = comm;

        if (localComm != null && !localComm.isClosed()) {
            try {
                // pSerial is 0 for management transactions and the assigned serial for normal
                // ones.
                localComm.send(pTransaction, pSerial, false);
                return true;
            } catch (EOFException exc) {
                ILog.WARNING(getClass(), "Failed sending transaction, EOF: " + exc.getMessage());
            } catch (IOException exc) {
                ILog.WARNING(getClass(), "Failed sending transaction", exc);
            } catch (RuntimeException exc) {
                if (isWebSocketException(exc)) {
                    ILog.WARNING(getClass(), "Failed sending transaction", exc);
                } else {
                    throw exc;
                }
            }
        } else {
            ILog.WARNING(getClass(), "Communication to client closed, failed sending transaction, session " + this.sessionId.getLogString());
        }

        return false;
    }

    /**
     * @param pResumeSerial serial from which sending is to be resumed
     * @param pBacklogInfo [0] transaction count [1] backlog start index
     * @return true if pResumeSerial marker found
     */
    private boolean computeBacklog(int pResumeSerial, int[] pBacklogInfo) {
        boolean found = false;
        int count = 0;
        int backlogStartIndex = -1;

        // Equal serials mean nothing is missing: found with count 0 and start -1.
        if (pResumeSerial == sendSerial) {
            found = true;
        } else {
            if (sendSerial > pResumeSerial) {
                count = sendSerial - pResumeSerial;
            } else {
                // Wrapped case: with sendSerial 5 and a resume serial of 65533, count is 5 + 65535
                // - 65533 = 7, covering serials 65533, 65534, 65535 and 1 to 4.
                count = sendSerial + 65535 - pResumeSerial;
            }
            int backlogLength = sendBacklog.length;

            if (count <= 0) {
                ILog.SEVERE(getClass(), "Failed getBacklogSendTransactions: count is invalid = " + count, "Session = " + this.sessionId.getFullLogInfo());
            } else if (count > backlogLength) {
                ILog.WARNING(getClass(), "Reconnection to session " + this.sessionId + " impossible, transaction back-log is too deep", "Requested size = " + count, "Maximum available = " + backlogLength, "Session = " + this.sessionId.getFullLogInfo());
            } else {
                // Example: with a length of 8, backlogIndex 3 and count 2, the start is slot 1, so
                // slots 1 and 2 are the ones to replay.
                backlogStartIndex = (backlogIndex - count + backlogLength) % backlogLength;

                if (backlogStartIndex != backlogIndex) {
                    // Walks backward from the slot before the start down to, but not including,
                    // backlogIndex, nulling acknowledged entries; in the example slots 0, 7, 6, 5
                    // and 4 are cleared. When count equals the length, the start equals
                    // backlogIndex and nothing is cleared.
                    int i = (backlogStartIndex - 1 + backlogLength) % backlogLength;

                    while (i != backlogIndex) {
                        sendBacklog[i] = null;
                        i = (i - 1 + backlogLength) % backlogLength;
                    }
                }

                found = true;
            }
        }

        if (pBacklogInfo != null) {
            pBacklogInfo[0] = count;
            pBacklogInfo[1] = backlogStartIndex;
        }

        return found;
    }

    /**
     * Copies the needed transactions oldest first. It returns null when the resume serial is out
     * of reach or a needed slot was already cleared, and an empty array when nothing is missing.
     */
    private SendTransaction[] getBacklogTransactions(int pSerial) {
        var backlogInfo = new int[2];

        if (!computeBacklog(pSerial, backlogInfo)) {
            return null;
        }
        int backlogLength = sendBacklog.length;
        int count = backlogInfo[0];
        var result = new SendTransaction[count];
        int backlogStartIndex = backlogInfo[1];

        for (int i = 0; i < count; i++) {
            // circular increment
            var transaction = sendBacklog[backlogStartIndex];

            if (transaction == null) {
                ILog.SEVERE(getClass(), "Failed getBacklogSendTransactions: backlog transaction has already been cleared", "Index = " + backlogStartIndex, "Session = " + sessionId.getFullLogInfo());
                return null;
            }
            result[i] = transaction;
            // Advances around the ring, so a range that starts near the end continues at slot 0.
            backlogStartIndex = (backlogStartIndex + 1) % backlogLength;
        }

        return result;
    }
}
