/*
 * Bridges a local HostSession to a remote client. Session and screen events become byte-coded
 * SendTransaction records added to a shared HostSessionProps, and the client's ReadTransaction
 * records become keys, strings, cursor moves and copy requests on the session. The constructor
 * registers with the props; attachHostSession then registers with the session and its screen and,
 * when already connected, replays connect, size, full screen, cursor and state so the client
 * starts in sync. Most outbound events queue a record at once, while state and field changes only
 * set flags that onPreSend turns into records just before the props are sent, state first. Inbound
 * records are drained by processClientData whenever the props raise a remote-induced event.
 */
package com.galvedor.term.remote;

import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.Worker;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.term.ClientHostScreen;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostScreenListener;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionOwner;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.TerminalKeys;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.IPreSendHostSessionProps;
import com.galvedor.term.prop.TerminalProps;

/**
 * Holds one session reference at a time; every outbound record goes into sessionProps and every
 * inbound record is read from it.
 */
public class RemoteHostSession implements HostScreenListener, HostSessionOwner, IPreSendHostSessionProps, RemoteHostSessionListener {

    /**
     * When false, onFieldChange ignores field changes; together with sendAttributes it decides
     * whether onPreSend builds a code 96 record from the screen.
     */
    private final boolean sendFields;
    private HostSessionProps sessionProps;
    private HostSession session;

    /**
     * Passed with sendFields to the screen's append in onPreSend; if both are false no code 96
     * record is ever built.
     */
    private final boolean sendAttributes;

    private TerminalProps terminalProps;

    private ClientHostScreen clientScreen;

    /**
     * <code>isVerbose</code> determines if the client/server communication
     * should be reported to standard output.
     */
    public boolean isVerbose = false;

    /**
     * Both flags start true, so the first onPreSend with a session attached sends a state record
     * and, if enabled, a field record; each flag is cleared when its record is built and set again
     * by onFieldChange or onStateChange.
     */
    private boolean fieldsChanged = true;
    private boolean stateChanged = true;

    /**
     * Run after each state change seen by onStateChange while a session is attached; may be null.
     */
    private Runnable stateCallback;

    /**
     * The session's terminalSettings container, found or created in attachHostSession; input
     * handling reads autoReset from it and performTerminalCopy reads cutCopyParsing.
     */
    private PropCnr terminalSettings;

    private final Worker worker;

    /**
     * clientDataListener is an instance field initializer, so it is already set when the
     * constructor body registers it; until attachHostSession runs, this.session is null and the
     * handlers that check it skip their session calls.
     */
    public RemoteHostSession(final Worker worker, final HostSessionProps prop, final boolean sendFields, final boolean sendAttributes) {
        super();
        this.worker = worker;
        this.sessionProps = prop;
        this.sendFields = sendFields;
        this.sendAttributes = sendAttributes;

        prop.addPreSendListener(this);
        prop.addPropListener(this.clientDataListener);
    }

    /**
     * Must run before client keys, strings or copy requests can act on a session, since those read
     * this.session and terminalSettings; the callback is kept for onStateChange.
     */
    public void attachHostSession(final HostSession sess, final Runnable stateCallback) {
        this.session = sess;
        this.stateCallback = stateCallback;
        this.session.addListener(this);
        this.session.getScreen().addListener(this);
        this.terminalProps = this.session.getProperties();

        // Reuses the container if the session properties already hold one, otherwise adds an empty
        // one, so terminalSettings is non-null after attach; a PropException from adding it
        // becomes an InternalError.
        final Atom tsAtom = Atom.get("terminalSettings");

        PropCnr termProp = (PropCnr)this.terminalProps.getProp(tsAtom);
        if(termProp == null) {
            termProp = new PropCnr(tsAtom);
            try {
                this.terminalProps.addProp(termProp);
            } catch(final PropException e) {
                throw new InternalError("Shouldn't be", e);
            }
        }
        this.terminalSettings = termProp;

        // A session that is already connected raised its connect, size, screen and cursor events
        // before this listener existed, so they are replayed here in that order, followed by
        // state.
        if(sess.isConnected()) {

            final HostSessionPeer peer = sess.getPeer();

            // Send the current state so the client has something to go with initially.

            this.onConnectChange(peer, true);

            final Size si = sess.getHostScreenSize();
            this.onScreenSizeChange(peer, si.width, si.height);
            // Requests the whole screen as the range 0 to width*height-1; for an 80x24 screen that
            // is 0..1919.
            sess.onScreenChange(this, peer, 0, si.width * si.height - 1);
            final Position pos = sess.getCursor();
            // This goes through the HostScreenListener path, so it queues nothing if the session
            // is processing a host data stream at this moment.
            this.onCursorChanged(pos.x, pos.y);
            this.onStateChange(peer);
        }
    }

    /**
     * Removes only the session and screen listeners; the props listeners from the constructor stay
     * registered, and handlers that test this.session then skip their work.
     */
    public void detachHostSession() {
        if(this.session != null) {
            this.session.getScreen().removeListener(this);
            this.session.removeListener(this);
            this.session = null;
        }
    }

    /**
     * Reacts only to events marked remote-induced, and then drains every pending client record.
     */
    private final EventListener clientDataListener = new EventListener() {
        @Override
        public void onEvent(final GEvent e) {
            final boolean remoteInduced = e.isRemoteInduced();
            if(remoteInduced) {
                processClientData();
            }
        }
    };

    /**
     * Called from within HostSessionProps when properties are about to be
     * transmitted.  Used by server to insert state data into the outgoing
     * data stream.
     */
    @Override
    public void onPreSend(final HostSessionProps transmittedProperties) {
        final HostSession hs = this.session;

        // With no attached session nothing is added and both flags keep their values for a later
        // send.
        if(hs != null) {

            // Always send state change before any screen ops.

            if(this.stateChanged) {
                // Record layout: code 99, session state, last error text, device name; null
                // strings are sent as empty strings.
                this.stateChanged = false;
                final SendTransaction tr = new SendTransaction();
                tr.appendByte(99);
                tr.appendUnsigned(hs.getSessionState());
                final String er = hs.getLastError(false);
                tr.appendString((er == null) ? "" : er);
                final String dn = hs.getDeviceName();
                tr.appendString((dn == null) ? "" : dn);
                transmittedProperties.add(tr);
            }

            if(this.fieldsChanged) {
                // The flag is cleared even when neither fields nor attributes are sent, so that
                // change yields no record at all.
                this.fieldsChanged = false;
                if(this.sendFields || this.sendAttributes) {
                    final SendTransaction tr = new SendTransaction();
                    tr.appendByte(96);
                    hs.getScreen().append(tr, this.sendFields, this.sendAttributes);
                    transmittedProperties.add(tr);
                }
            }
        }
    }

    public HostSession getHostSession() {
        return this.session;
    }

    /**
     * Get the current client screen we're working with.
     */
    private ClientHostScreen getClientScreen() {
        return this.clientScreen;
    }

    /**
     * A single-byte code 16 record; onConnectChange queues it ahead of the allowed-characters
     * record.
     */
    void sendRefresh() {
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(16);
        this.sessionProps.add(tr);
    }

    // ////////////////////////////////////////////
    // //// Host Screen Listener Methods /////////
    // ///////////////////////////////////////////*/

    @Override
    public void onScreenClear() {
        // Discard if we are being driven by the host
        if(this.session != null && !this.session.isProcessingDataStream()) {
            // These HostScreenListener handlers drop events when no session is attached or while
            // the session is processing a host data stream; host-driven updates are forwarded by
            // the HostSessionListener methods further down.
            if(this.isVerbose) {
                System.out.println(">>> onScreenClear");
            }
            final SendTransaction tr = new SendTransaction();
            tr.appendByte(95);
            this.sessionProps.add(tr);
        }
    }

    /**
     * onCursorChanged
     */
    @Override
    public void onCursorChanged(final int row, final int col) {
        // Discard if we are being driven by the host
        if(this.session != null && !this.session.isProcessingDataStream()) {
            if(this.isVerbose) {
                System.out.println(">>> onCursorChanged " + row + "," + col);
            }
            // Same code 2 layout as onCursorPositionChange: two single-byte coordinates, row
            // first.
            final SendTransaction tr = new SendTransaction();
            tr.appendByte(2);
            tr.appendByte(row);
            tr.appendByte(col);
            this.sessionProps.add(tr);
        }
    }

    /**
     * onScreenChanged
     */
    @Override
    public void onScreenChanged(int min, int max) {

        // Discard if we are being driven by the host
        if(this.session != null && !this.session.isProcessingDataStream()) {

            if(this.isVerbose) {
                System.out.println(">>> onScreenChanged " + min + "->" + max);
            }

            // The changed range may wrap around the end of the screen buffer.

            final HostScreen screen = session.getScreen();
            final char[] baseText = screen.getCharacters();
            // The character array's length serves as the buffer size for wrapping positions.
            final int size = baseText.length;
            final int[] baseAttrs = screen.getAttributes();

            // Cell count of the range, wrapping if max is below min: size 1920, min 1900, max 19
            // gives (19+1920-1900)%1920+1 = 40 cells; min 0, max 79 gives 80; min 5, max 4 gives
            // the whole 1920.
            final char[] newText = new char[(max + size - min) % size + 1];
            final byte[] newAttrs = new byte[newText.length];
            final byte[] highAttrs = new byte[newText.length];

            int slot = 0;
            // slot counts copied cells while i may run past the buffer end, so i % size restarts
            // at 0 for a wrapped range.
            for(int i = min; slot < newText.length; i++, slot++) {

                final int index = i % size;
                newText[slot] = baseText[index];

                // Split each attribute into its low and high byte.

                final int attr = baseAttrs[index];
                // Only the low two bytes of each attribute are kept: 0x1A3 gives low byte 0xA3 and
                // high byte 0x01.
                newAttrs[slot] = (byte)attr;
                highAttrs[slot] = (byte)(attr >> 8);
            }

            // Text and both attribute arrays are packed separately with the session's
            // ScreenCompression; the record carries the range, the packed text as a string, then
            // each packed attribute array preceded by its length.
            final ScreenCompression comp = session.getScreenCompression();
            final char[] packedText = comp.packChars(newText, 0, newText.length);
            final byte[] packedAttrs = comp.packBytes(newAttrs, 0, newText.length);
            final byte[] packedHigh = comp.packBytes(highAttrs, 0, newText.length);
            final SendTransaction tr = new SendTransaction();
            tr.appendByte(4);
            tr.appendUnsigned(min);
            tr.appendUnsigned(max);
            tr.appendString(new String(packedText));
            tr.appendUnsigned(packedAttrs.length);
            tr.append(packedAttrs);
            tr.appendUnsigned(packedHigh.length);
            tr.append(packedHigh);
            this.sessionProps.add(tr);
        }
    }

    @Override
    public void onScreenSizeChanged(final int row, final int col) {

        // Discard if we are being driven by the host
        if(this.session != null && !this.session.isProcessingDataStream()) {
            if(this.isVerbose) {
                System.out.println(">>> onScreenSizeChanged " + row + "x" + col);
            }
            final SendTransaction tr = new SendTransaction();
            tr.appendByte(1);
            tr.appendByte(row);
            tr.appendByte(col);
            this.sessionProps.add(tr);
        }
    }

    // ////////////////////////////////////////////
    // //// Host Session Listener Methods ////////
    // ///////////////////////////////////////////*/

    @Override
    public void onScreenChange(final HostSessionPeer sess, final int min, final int max) {
        // Any call to this overload raises InternalError; the six-argument overload is the one in
        // this class that forwards screen data.
        throw new InternalError("Never called!");
    }

    @Override
    public void onScreenChange(final HostSessionPeer sess, final int min, final int max, final char[] text, final byte[] low, final byte[] high) {
        if(this.isVerbose) {
            System.out.println(">>> onScreenChange " + min + "->" + max);
        }
        // Text and both attribute arrays arrive prepared and go into the same code 4 layout as
        // onScreenChanged without packing here.
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(4);
        tr.appendUnsigned(min);
        tr.appendUnsigned(max);
        tr.appendString(new String(text));
        tr.appendUnsigned(low.length);
        tr.append(low);
        tr.appendUnsigned(high.length);
        tr.append(high);
        this.sessionProps.add(tr);
    }

    // ======================================================================
    // = onFieldChange
    // ======================================================================
    @Override
    public void onFieldChange(final HostSessionPeer sess) {
        // Field changes are dropped unless fields are sent; with attributes only, just the initial
        // fieldsChanged value produces a field record.
        if(!this.sendFields) {
            return;
        }

        if(this.isVerbose) {
            System.out.println(">>> onFieldChange");
        }
        // Only flags the change; onPreSend builds the record from the screen at send time, so
        // several changes between sends yield one record.
        this.fieldsChanged = true;
        this.sessionProps.flagEvent();
    }

    @Override
    public void onScreenSizeChange(final HostSessionPeer sess, final int x, final int y) {
        if(this.isVerbose) {
            System.out.println(">>> onScreenSizeChange " + x + "x" + y);
        }
        // Same code 1 record as onScreenSizeChanged, x and y in the two byte slots.
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(1);
        tr.appendByte(x);
        tr.appendByte(y);
        this.sessionProps.add(tr);
    }

    @Override
    public void onCursorPositionChange(final HostSessionPeer sess, final int x, final int y) {
        if(this.isVerbose) {
            System.out.println(">>> onCursorPositionChange " + x + "," + y);
        }
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(2);
        tr.appendByte(x);
        tr.appendByte(y);
        this.sessionProps.add(tr);
    }

    @Override
    public void onConnectChange(final HostSessionPeer sess, final boolean connected) {
        // On every connect change, connecting or not, a refresh record is queued before the code
        // 14 record; that record reads this.session, so a session must be attached.
        sendRefresh();
        if(this.isVerbose) {
            System.out.println(">>> onConnectChange connected = " + connected);
        }
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(14);
        tr.appendString(this.session.getAllowedCharacters());
        this.sessionProps.add(tr);
    }

    @Override
    public void onStateChange(final HostSessionPeer sess) {
        final HostSession ses = this.session;
        if(ses != null) {
            final int state = ses.getSessionState();
            if(this.isVerbose) {
                System.out.println(">>> onStateChange state = " + Long.toHexString(state));
            }

            // Only marks the state as changed; onPreSend reads the current state when the props
            // are sent, so several changes collapse into one state record.
            this.stateChanged = true;
            this.sessionProps.flagEvent();

            // Runs on every state change while a session is attached, after the props are flagged.
            if(this.stateCallback != null) {
                this.stateCallback.run();
            }
        }
    }

    @Override
    public void onSessionFailure(final HostSessionPeer sess, final Throwable t) {
        // Failures are only printed when verbose; nothing is sent to the client.
        if(this.isVerbose) {
            System.out.println(">>> onSessionFailure: " + t);
        }
    }

    @Override
    public void soundAlarm(final HostSessionPeer sess) {
        if(this.isVerbose) {
            System.out.println(">>> soundAlarm");
        }
        // Code 97 record with no payload.
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(97);
        this.sessionProps.add(tr);
    }

    // ////////////////////////////////////////////
    // //// HostSessionOwner Methods /////////////
    // ///////////////////////////////////////////*/

    @Override
    public int onHostDataStreamProcessing(final HostSessionPeer peer, final boolean started) {
        // Returns 0 and takes no other action.
        return 0;
    }

    /**
     * The client prints the page of the printer session: its lines, without trailing blanks.
     */
    @Override
    public void onHostPrintPage(final HostSessionPeer peer) {
        // Reads the whole peer screen with blank as fill; the attribute array is filled but not
        // used.
        final Size size = peer.getScreenSize();
        final char[] chars = new char[size.width * size.height];
        peer.getCharactersAndAttributes(chars, new int[chars.length], 0, chars.length - 1, ' ');
        final StringBuilder page = new StringBuilder(chars.length + size.height);
        for(int row = 0; row < size.height; row++) {
            // Each row is cut from the flat buffer at row*width and its trailing whitespace
            // removed; with width 80, row 2 is chars 160..239.
            page.append(new String(chars, row * size.width, size.width).stripTrailing()).append('\n');
        }
        // Stripping the whole page also drops trailing empty rows, so "AB\nCD\n\n\n" is sent as
        // "AB\nCD".
        sendPrint(page.toString().stripTrailing());
    }

    /**
     * The client prints the screen it shows.
     */
    @Override
    public boolean printSession(final HostSessionPeer peer) {
        // Sends a print record with empty text and always returns true.
        sendPrint("");
        return true;
    }

    private void sendPrint(final String page) {
        final SendTransaction tr = new SendTransaction();
        // Record layout: the T_PRTWIN code, then the page text.
        tr.appendByte(HostSessionProps.T_PRTWIN);
        tr.appendString(page);
        this.sessionProps.add(tr);
    }

    // ////////////////////////////////////////////
    // //// HostSessionOwner Methods /////////////
    // ///////////////////////////////////////////*/

    @Override
    public Worker getWorker() {
        return this.worker;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return this.worker.getSessionInfo();
    }

    // ========================================
    // = mapKey
    // ========================================
    private int mapKey(final int code, final boolean shift, final boolean ctrl, final boolean alt) {
        // A session-specific remapper, if present, takes precedence over the static default
        // mapping.
        final KeyboardRemapper r = this.session.getKeyboardRemapper();
        if(r != null) {
            return r.mapToSendKey2(code, shift, ctrl, alt);
        }
        return KeyboardRemapper.mapToSendKey(code, shift, ctrl, alt);
    }

    // ========================================
    // = processClientData
    // ========================================
    private void processClientData() {
        // Loops until get returns null, handling records in the order the props return them.
        for(;;) {
            final ReadTransaction tr = this.sessionProps.get();
            if(tr == null) {
                break;
            }
            processTransaction(tr);
        }
    }

    private void processTransaction(final ReadTransaction tr) {
        // The first byte selects the handler, which reads the rest; for an unknown code the
        // payload is left unread.
        final int code = tr.readByte();

        if(this.isVerbose) {
            System.out.println("===> ClientTerminal: TRANSACTION CODE " + code);
        }

        final HostSession ses = this.session;

        switch(code){

            case 0: {
                final int key = tr.readUShort();
                if(this.isVerbose) {
                    System.out.println("===> ClientTerminal: KEY " + Integer.toHexString(key));
                }

                if(ses != null) {
                    // Low 13 bits hold the key code, the upper bits the shift, ctrl and alt flags
                    final int mappedKey = mapKey(key & 0x1fff, (key & 0x2000) != 0,
                            (key & 0x4000) != 0, (key & 0x8000) != 0);

                    // A negative mapped key is dropped. Example: raw 0x6041 maps code 0x41 with
                    // shift and ctrl set and alt clear.
                    if(mappedKey >= 0) {
                        boolean valid = true;
                        // With autoReset on and the session in error, a Reset is sent first, and
                        // the mapped key only goes through if that Reset was accepted.
                        if(ses.hasError() && this.terminalSettings.getBool("autoReset")) {
                            // Reset the error state first
                            valid = ses.sendKey(TerminalKeys.KEY_Reset, true);
                        }
                        if(valid) {
                            ses.sendKey(mappedKey, true);
                        }
                    }
                }
                break;
            }

            case 1: {

                boolean valid = true;

                if(this.isVerbose) {
                    System.out.println("===> ClientTerminal: STRING (AutoReset?)");
                }

                if(ses != null) {
                    if(ses.hasError() && this.terminalSettings.getBool("autoReset")) {
                        // Reset the error state first
                        valid = ses.sendKey(TerminalKeys.KEY_Reset, true);
                    }
                    if(valid) {
                        // The string is read only on this path, after the session and reset checks
                        // have passed.
                        String value = tr.readString();

                        if(this.isVerbose) {
                            System.out.println("===> ClientTerminal: STRING [" + value + "]");
                        }

                        ses.sendCharacterString(value, true);
                    }
                }
                break;

            }

            case 2: {
                if(ses != null) {
                    ses.sendKey(TerminalKeys.KEY_Reset, true);
                }
                break;
            }

            case 3: {
                final int row = tr.readByte();
                final int col = tr.readByte();

                if(ses != null) {
                    // Here the Reset result is not checked; the cursor move is tried either way.
                    if(ses.hasError() && this.terminalSettings.getBool("autoReset")) {
                        ses.sendKey(TerminalKeys.KEY_Reset, true);
                    }
                    // If the session rejects the position, it is asked to report its current
                    // cursor so the client can move back to it.
                    if(!ses.setCursor(row, col)) {
                        // Return to whence it came...
                        final Position pos = ses.getCursor();
                        ses.onCursorPositionChange(ses.getPeer(), pos.x, pos.y);
                    }
                }
                break;
            }

            case 4:
                this.handleTerminalTransaction(tr);
                break;

            case 5: {
                boolean valid = true;
                // The key is one raw byte passed to sendKey as is, without mapKey.
                final int key = tr.readByte();
                if(ses != null) {
                    if(ses.hasError() && this.terminalSettings.getBool("autoReset")) {
                        // Reset the error state first
                        valid = ses.sendKey(TerminalKeys.KEY_Reset, true);
                    }
                    if(valid) {
                        ses.sendKey(key, true);
                    }
                }
                break;
            }

            case 6: {
                final ClientHostScreen cs = getClientScreen();
                // With no client screen this record is dropped and processing of it ends.
                if(cs == null) {
                    return;
                }
                cs.onClientInput(tr);
                break;
            }

            case 7: {
                final String chars = tr.readString();
                final boolean insert = tr.readBoolean();
                if(ses != null) {
                    // Insert mode is set before the string is typed; unlike the other input codes
                    // there is no auto reset here.
                    ses.setInsertMode(insert);
                    ses.sendCharacterString(chars, true);
                }
                break;
            }

            default:
                // Unknown codes are logged and skipped; processClientData continues with the next
                // record.
                ILog.SEVERE(RemoteHostSession.class, "RemoteHostSession.processClientData: invalid transaction type [" + code + "]");

        }
    }

    /**
     * Handle a client terminal transaction operation.
     * 
     * @param tr the transaction to process. The tr must be
     * positioned at the OP code of the transaction.
     */
    void handleTerminalTransaction(final ReadTransaction tr) {
        // After the op byte: column and row as bytes, column and row counts as signed shorts, then
        // a string; op 9 carries none of these.
        final int op = tr.readByte();

        int col = 0;
        int row = 0;
        int cols = 0;
        int rows = 0;
        String data = "";

        if(op != 9) {
            col = tr.readByte();
            row = tr.readByte();
            // Negative sizes describe a region extending backwards; normalize them.
            cols = tr.readShort();
            rows = tr.readShort();
            // Example: col 10 with cols -4 becomes col 6 with cols 4, the same four cells counted
            // forward; rows works the same way.
            if(cols < 0) {
                col += cols;
                cols = -cols;
            }
            if(rows < 0) {
                row += rows;
                rows = -rows;
            }
            data = tr.readString();
            this.setTransferFlag(cols > 0);
        } else {
            this.setTransferFlag(false);
        }

        String str;
        switch(op){

            // Copies the region, then blanks its unprotected fields and acknowledges only when
            // that succeeds; a null copy (off screen or no fields) skips both.
            case 2:
                str = performTerminalCopy(col, row, cols, rows);
                if(str == null) {
                    break;
                }
                if(clearFields(col, row, cols, rows)) {
                    sendCopyAck();
                }
                break;

            case 5:
                str = processString(data);
                break;

            // Ops 3 and 4 copy and acknowledge without clearing anything.
            case 3:
                str = performTerminalCopy(col, row, cols, rows);
                if(str == null) {
                    break;
                }
                sendCopyAck();
                break;

            case 4: {
                str = performTerminalCopy(col, row, cols, rows);
                if(str == null) {
                    break;
                }
                sendCopyAck();
            }
        }
    }

    /**
     * Hook for the start or end of a data transfer; currently does nothing.
     */
    private void setTransferFlag(final boolean b) {
    }

    /**
     * Code 5 record with one zero byte.
     */
    private void sendCopyAck() {
        final SendTransaction tr = new SendTransaction();
        tr.appendByte(5);
        tr.appendByte(0);
        this.sessionProps.add(tr);
    }

    /**
     * Blanks the unprotected fields within the given region.
     */
    private boolean clearFields(final int col, int row, final int cols, int rows) {
        final HostSession ses = this.session;
        // No session or an empty region counts as success, so op 2 still acknowledges.
        if(ses == null || cols == 0 || rows == 0) {
            return true;
        }

        final HostScreen screen = ses.getScreen();
        final int scolumns = screen.getWidth();

        // Same bounds rule as performTerminalCopy: the region must start on screen and end at or
        // before the right and bottom edges.
        if(col < 0 || row < 0 || cols < 0 || rows < 0
                || !((col + cols) <= scolumns && (row + rows) <= screen.getHeight())) {
            return false; // out of bounds
        }
        final HostFields fields = screen.getFields();

        while(rows > 0) {

            // Linear positions of this row's slice; width 80, row 2, col 5, cols 10 gives
            // 165..174.
            final int startPos = scolumns * row + col;
            final int endPos = scolumns * row + col + cols - 1;
            HostField field = null;

            // find the first field in this row, if any
            for(int i = startPos; i <= endPos; i++) {
                // The first position in the slice that returns a field starts the walk; if none
                // does, nothing in this row is cleared.
                field = fields.get(i);
                if(field != null) {
                    break;
                }
            }
            if(field != null) {
                do {
                    final int fieldStart = field.position;
                    final int fieldEnd = field.position + field.length - 1;
                    // Walks following fields until one lies wholly before or after the slice.
                    if(fieldEnd < startPos || fieldStart > endPos) {
                        break;
                    }
                    if(!field.isProtected) {
                        // Start column and width clipped to the region: slice 165..174, field at
                        // 160 of length 20 gives rstart 5, rcolumns 20-5 = 15, clipped to 15-5 =
                        // 10; a field at 170 of length 3 gives rstart 10, rcolumns 3.
                        int rstart = (fieldStart < startPos) ? col : col + fieldStart - startPos;
                        int rcolumns = field.length;
                        if(fieldStart < startPos) {
                            rcolumns -= startPos - fieldStart;
                        }
                        if((rstart + rcolumns) > col + cols) {
                            rcolumns = col + cols - rstart;
                        }
                        final String blanks = "                                                                                                                                    ";
                        // A failed write returns false at once, leaving earlier rows already
                        // blanked.
                        if(!ses.setHostString(rstart, row, 0, rcolumns, blanks)) {
                            return false;
                        }
                    }
                    field = field.getNextField();
                }while(field != null);
            }
            rows--;
            row++;
        }

        return true;
    }

    /**
     * performCopy
     * 
     * Returns the screen text of the rectangular area described
     * by the arguments.
     * 
     * @param col base column
     * @param row base row
     * @param cols number of columns to copy
     * @param rows number of rows to copy
     * @return the copied text, an empty string if there is no session or
     * the area is empty, or null if the area is off the screen or
     * the screen has no fields
     */
    public String performTerminalCopy(final int col, int row, final int cols, int rows) {
        final HostSession ses = this.session;
        // No session or an empty region yields an empty string, which handleTerminalTransaction
        // treats as a successful copy.
        if(ses == null || cols == 0 || rows == 0) {
            return "";
        }

        // cutCopyParsing picks the layout: 0 writes a space and a tab for each cell without a
        // field, 1 turns runs of blank or fieldless cells into one tab between characters, any
        // other value writes a single space.
        final int type = this.terminalSettings.getInt("cutCopyParsing");

        final HostScreen screen = ses.getScreen();
        final int scolumns = screen.getWidth();

        // If off the top left or bottom right hand corner
        if(col < 0 || row < 0 || cols < 0 || rows < 0
                || !((col + cols) <= scolumns && (row + rows) <= screen.getHeight())) {
            return null;
        }

        final HostFields fields = screen.getFields();
        if(fields == null) {
            return null;
        }

        // Sized for cols characters plus a newline per row; type 0 can exceed this and the builder
        // grows.
        final StringBuilder buffer = new StringBuilder(((cols + 1) * rows));

        while(rows > 0) {
            boolean hasTab = false;
            boolean lastFieldSelected = false;

            int startPos = ((scolumns * row) + col);
            int caretCount = cols;
            while(caretCount > 0) {
                final HostField field = fields.get(startPos);
                if(field == null) {
                    if(type == 0) {
                        buffer.append(' ');
                        buffer.append('\t');
                    } else if(type == 1) {
                        hasTab = true;
                    } else {
                        // type paste parsing put in a single space
                        buffer.append(' ');
                    }
                } else {
                    // Hidden fields copy as spaces, the screen maps box-drawing characters, and a
                    // zero result is copied as a space.
                    char ch = screen.mapBoxChar(field.isHidden ? ' ' : screen.getCharAbsolute(startPos), startPos);

                    if(ch == 0) {
                        ch = ' ';
                    }

                    // Trace for cells A, B, blank, blank, C: A and B are appended, the blanks set
                    // hasTab, and C adds a tab first, giving "AB\tC"; leading and trailing blanks
                    // add no tab.
                    if(type == 1) {
                        if(ch == ' ' && type == 1) {
                            hasTab = true;
                        } else {
                            if(lastFieldSelected && hasTab) {
                                buffer.append('\t');
                            }
                            lastFieldSelected = true;
                            hasTab = false;
                            buffer.append(ch);
                        }
                    } else {
                        buffer.append(ch);
                    }
                }

                caretCount--;
                startPos++;
            }

            // Trailing tabs are removed back toward the previous row's newline; a type 0 row "A"
            // plus one fieldless cell, "A \t", becomes "A ".
            int blen = buffer.length();
            while(blen > 0 && buffer.charAt(blen - 1) == '\t') {
                blen--;
                buffer.setLength(blen);
            }

            // Every row, the last included, ends with a newline.
            buffer.append('\n');

            row++;
            rows--;
        }

        return buffer.toString();
    }

    private String processString(final String str) {
        return null;
    }

    @Override
    public void onHostDataStreamProcessing(final HostSessionPeer peer, final boolean start, final int status) {
    }

}
