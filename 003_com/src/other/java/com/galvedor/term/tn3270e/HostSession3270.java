/*
 * Links one 3270 display or printer session to a host over Telnet and exposes it through the
 * HostSessionPeer interface, with most screen and keyboard calls passed on to a Display3270. The
 * constructor builds the TelnetComm and display, and connect() opens the link and creates the data
 * stream parser. TelnetComm callbacks then run inbound data through that parser while holding the
 * hostSession lock, which connect() and disconnect() also take. The streamProcessor field doubles
 * as the connected flag: it is set in connect() and cleared in disconnect(), and inbound display
 * data is dropped while it is null. A display session may own an associated printer session, which
 * it connects either right after its own connect or after its first inbound data stream.
 */
package com.galvedor.term.tn3270e;

import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.codepage.CodepageConverter;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.server.BinaryTrace;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.comm.TelnetComm;
import com.galvedor.term.comm.TelnetCommListener;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLEngine;

/**
 * Host session object interfaces with a IBM 3270 host
 */
public class HostSession3270 implements HostSessionPeer, TelnetCommListener {

    /**
     * Parent session; also the lock object that serializes connect, disconnect and inbound data
     * processing.
     */
    final HostSession hostSession;

    final SessionInfo sessionInfo;

    public final Display3270 display;

    final TerminalProps terminalProps;

    /**
     * Replaced with a new instance when reconnecting after a previous open, so it is volatile for
     * readers on other threads.
     */
    volatile TelnetComm telnetComm;

    // parser for inbound data streams; null while not connected, in which case the data stream is ignored
    volatile DataStreamParser3270 streamProcessor;

    // true when data stream is being processed
    private volatile boolean processingDataStream;

    int inboundSequence;

    // the client may override the numeric field restriction set by the host
    boolean numericFieldOverride;

    // codepage to string code converter
    CodepageConverter codepageConverter;

    /**
     * Printer session owned by this display session, or null when no printer is associated or when
     * this object is itself the printer.
     */
    private final AssociatedPrinterSession associatedPrinter;

    /**
     * Display session that owns this printer session; null for a display session.
     */
    private final HostSession3270 ownerSession;

    // the associated printer is connected once the first inbound data stream has been processed
    private boolean printerConnectPending;

    /**
     * This host session is a 3270 display terminal (vs. a 3270 printer)
     *
     * @param hostSession parent
     * @param termProps   terminal properties
     * @throws IOException on error
     */
    public HostSession3270(
        HostSession hostSession,
        TerminalProps termProps
    ) throws IOException {
        this(hostSession, termProps, null);
    }

    /**
     * This host session is a 3270 printer
     *
     * @param hostSession parent
     * @param termProps   terminal properties
     * @param mainSession session that owns this printer session
     * @throws IOException on error
     */
    HostSession3270(
        HostSession hostSession,
        TerminalProps termProps,
        HostSession3270 mainSession
    ) throws IOException {

        // Fields are assigned before the TelnetComm is created, because that TelnetComm gets this
        // object as its listener.
        this.hostSession = hostSession;
        terminalProps = termProps;
        ownerSession = mainSession;

        // give TelnetComm an SSL context if it is an SSL connection
        SSLEngine sslEngine = null;
        // A failure to create the SSL engine is wrapped in an IOException so the constructor has a
        // single checked exception type.
        if (termProps.isSecure()) {
            try {
                sslEngine = termProps.getSecureProps().createClientSSLEngine("3270 Host");
            } catch (Exception e) {
                throw new IOException("Failed creating SSL engine", e);
            }
        }

        sessionInfo = hostSession.getSessionInfo();

        numericFieldOverride = termProps.do3270NumericFieldOverride();
        Display3270 disp;
        AssociatedPrinterSession assocPrinter = null;

        // A null mainSession selects display setup; a non-null one selects printer setup.
        if (mainSession == null) {
            telnetComm = new TelnetComm(sessionInfo, termProps, true, hostSession.getWorker(), this, sslEngine);
            // The converter is taken from the TelnetComm built here and is used later by
            // getAllowedCharacters.
            codepageConverter = telnetComm.getCodepageConverter();

            // Starts at model 2 size (80x24); the real size is applied once the host accepts a
            // terminal type.
            disp = new Display3270(this, 80, 24);

            if (termProps.isPrinterAssociated()) {
                // create the associated printer session
                assocPrinter = new AssociatedPrinterSession(hostSession, termProps.clone(), this);
            }
        } else {
            // setup as printer
            termProps.setTerminalTypes(new String[]{"3287-1"});
            termProps.setDoTN3270E(true);

            telnetComm = new TelnetComm(sessionInfo, termProps, true, hostSession.getWorker(), this, sslEngine);
            codepageConverter = telnetComm.getCodepageConverter();

            // The cast requires that an object built with a main session is an
            // AssociatedPrinterSession; otherwise a ClassCastException is thrown here.
            disp = new Display3270Model4((AssociatedPrinterSession) this);
        }

        display = disp;
        associatedPrinter = assocPrinter;
    }

    @Override
    public HostSession getHostSession() {
        return hostSession;
    }

    @Override
    public boolean is3270() {
        return true;
    }

    @Override
    public boolean isProcessingDataStream() {
        return processingDataStream;
    }

    /**
     * Connect this 3270 session to the host of the terminal properties
     *
     * @return true if connected
     */
    @Override
    public boolean connect() {

        // Holds the hostSession lock so connecting cannot interleave with disconnect or inbound
        // data processing.
        synchronized (hostSession) {
            // open a connection to the host
            try {
                ILog.INFO(getClass(), "Connecting to host " + terminalProps.getHost());

                // A TelnetComm that has been opened before is not reused; a new one, with a fresh
                // SSL engine when secure, is built for the reconnect.
                if (telnetComm.hasBeenOpen()) {
                    // need to reconnect -- create a new telnet comm
                    SSLEngine sslEngine = null;
                    if (terminalProps.isSecure()) {
                        try {
                            sslEngine = terminalProps.getSecureProps().createClientSSLEngine("3270 Host");
                        } catch (Exception e) {
                            ILog.SEVERE(getClass(), "Error connecting to host " + terminalProps.getHost(), e);
                            // Here an SSL failure is logged and reported as false, while in the
                            // constructor it is thrown.
                            return false;
                        }
                    }
                    telnetComm = new TelnetComm(sessionInfo, terminalProps, true, hostSession.getWorker(), this, sslEngine);
                }
                telnetComm.open();

                // The parser is created only after open succeeds, so a failed open leaves
                // streamProcessor unchanged.
                if (isPrinter()) {
                    streamProcessor = new PrinterDataStreamParser((AssociatedPrinterSession) this);
                } else {
                    streamProcessor = new DataStreamParser3270(this);
                    // Resets to 80x24 on each connect, undoing any model size applied during an
                    // earlier connection.
                    display.setScreenSize(80, 24);

                    // connect the associated printer now if it has a device name, else after the first inbound data stream
                    if (associatedPrinter != null) {
                        String deviceName = associatedPrinter.getDeviceName();
                        // A null, empty or '-'-prefixed device name means the printer has no LU of
                        // its own yet. It then waits for the first inbound data stream so it can
                        // take this session's LU name. Example: "-" defers, "LU01" connects now.
                        if (deviceName == null || deviceName.isEmpty() || deviceName.charAt(0) == '-') {
                            // defer connecting the printer
                            printerConnectPending = true;
                        } else {
                            printerConnectPending = false;
                            associatedPrinter.connect();
                        }
                    }
                }
                return true;

            } catch (IOException e) {
                // On an open failure the comm is closed, then disconnect() resets the session
                // state if a parser exists from an earlier connection.
                telnetComm.close();
                disconnect();
                ILog.SEVERE(getClass(), "Error connecting to host " + terminalProps.getHost(), e);

            }
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        synchronized (hostSession) {
            // The associated printer is disconnected first, even when this session is already
            // disconnected.
            if (associatedPrinter != null) {
                associatedPrinter.disconnect();
            }
            // A null parser means not connected, so the call returns false and skips the close,
            // the screen reset and the connect-change notice.
            if (streamProcessor == null) {
                return false;
            }

            ILog.INFO(getClass(), "Disconnected from host " + terminalProps.getHost());

            telnetComm.close();

            // Clearing the pending flag stops a late inbound stream from connecting the printer
            // after disconnect.
            printerConnectPending = false;
            // From here on, processInboundDataStream ignores incoming data.
            streamProcessor = null;
            display.clearScreen();
            display.setCursorAddress(0);
            if (!isPrinter()) {
                hostSession.getScreen().clear();
            }

            hostSession.onConnectChange(this, false);
        }
        return true;
    }

    /**
     * Sets the display size from a terminal type string. Example: "IBM-3278-5" becomes "3278-5"
     * after the first '-', and its first character '3' gives model 3, which is 80x32. "3278-5"
     * becomes "5", which gives model 5, which is 132x27.
     */
    private void applyTerminalModel(String terminalType) throws IOException {
        if (isPrinter()) {
            return;
        }

        // the model number is the first digit after the first '-'
        int model = 2;
        try {
            // With no '-', indexOf returns -1 and the whole string is kept. Whatever follows a ','
            // or a later '-' is cut off before the first character is read.
            String s = terminalType.substring(terminalType.indexOf('-') + 1);
            int i = s.indexOf(',');
            if (i >= 0) {
                s = s.substring(0, i);
            }
            i = s.indexOf('-');
            if (i >= 0) {
                s = s.substring(0, i);
            }
            // A non-digit first character gives a value outside 2 to 5 (for example 'X' gives 40),
            // which falls to the 80x24 default. An empty remainder or a null type throws and
            // becomes the IOException below.
            model = s.charAt(0) - '0';
        } catch (Exception ignore) {
            String errmsg = "TN3270E: Invalid terminal model number [" + terminalType + "]";
            ILog.SEVERE(HostSession3270.class, errmsg);
            throw new IOException(errmsg);
        }

        int rows, cols;
        switch (model) {
            case 3:
                rows = 32;
                cols = 80;
                break;
            case 4:
                rows = 43;
                cols = 80;
                break;
            case 5:
                rows = 27;
                cols = 132;
                break;
            case 2:
            default:
                rows = 24;
                cols = 80;
        }

        display.setScreenSize(cols, rows);
    }

    /**
     * Typing goes through the display, so field and keyboard-lock rules apply as they do for
     * keystrokes.
     */
    @Override
    public boolean sendCharacterString(String s) {
        // sends a character string into the host screen starting at the cursor position
        return display.typeString(s);
    }

    /**
     * Maps the numeric key codes to display actions, AID keys or Telnet special keys. Returns
     * false for unknown codes, which are logged as warnings, and for I/O errors, which are logged
     * as severe.
     */
    @Override
    public boolean sendKey(int ch) {
        boolean ok = false;
        try {
            switch (ch) {
                case 0:
                    ok = display.attention();
                    break;
                case 1:
                    ok = display.aidKeys.sendClear();
                    break;
                case 2:
                    ok = display.systemRequest();
                    break;
                case 3:
                    ok = display.aidKeys.sendTestRequest();
                    break;
                case 4:
                    ok = display.resetKeyboard();
                    break;
                case 6:
                    ok = display.setInsertMode(true);
                    break;
                case 8:
                    // Codes 8 and 93 both move the cursor one column left.
                    ok = display.moveCursor(-1, 0);
                    break;
                case 9:
                    ok = display.cursorHome();
                    break;
                case 10:
                    ok = display.typeCharacter(' ');
                    break;
                case 12:
                    // Codes 20 through 43 send PF1 through PF24, because the PF number is the code
                    // minus 19.
                    ok = display.eraseEndOfField();
                    break;
                case 13:
                    ok = display.enter();
                    break;
                case 14:
                    ok = display.moveCursor(0, -1);
                    break;
                case 15:
                    ok = display.moveCursor(0, 1);
                    break;
                case 18:
                    ok = display.moveCursor(1, 0);
                    break;
                case 19:
                    ok = display.tab();
                    break;
                case 20:
                    ok = display.aidKeys.sendPF(1);
                    break;
                case 21:
                    ok = display.aidKeys.sendPF(2);
                    break;
                case 22:
                    ok = display.aidKeys.sendPF(3);
                    break;
                case 23:
                    ok = display.aidKeys.sendPF(4);
                    break;
                case 24:
                    ok = display.aidKeys.sendPF(5);
                    break;
                case 25:
                    ok = display.aidKeys.sendPF(6);
                    break;
                case 26:
                    ok = display.aidKeys.sendPF(7);
                    break;
                case 27:
                    ok = display.aidKeys.sendPF(8);
                    break;
                case 28:
                    ok = display.aidKeys.sendPF(9);
                    break;
                case 29:
                    ok = display.aidKeys.sendPF(10);
                    break;
                case 30:
                    ok = display.aidKeys.sendPF(11);
                    break;
                case 31:
                    ok = display.aidKeys.sendPF(12);
                    break;
                case 32:
                    ok = display.aidKeys.sendPF(13);
                    break;
                case 33:
                    ok = display.aidKeys.sendPF(14);
                    break;
                case 34:
                    ok = display.aidKeys.sendPF(15);
                    break;
                case 35:
                    ok = display.aidKeys.sendPF(16);
                    break;
                case 36:
                    ok = display.aidKeys.sendPF(17);
                    break;
                case 37:
                    ok = display.aidKeys.sendPF(18);
                    break;
                case 38:
                    ok = display.aidKeys.sendPF(19);
                    break;
                case 39:
                    ok = display.aidKeys.sendPF(20);
                    break;
                case 40:
                    ok = display.aidKeys.sendPF(21);
                    break;
                case 41:
                    ok = display.aidKeys.sendPF(22);
                    break;
                case 42:
                    ok = display.aidKeys.sendPF(23);
                    break;
                case 43:
                    ok = display.aidKeys.sendPF(24);
                    break;
                case 45:
                    ok = display.deleteCharacter();
                    break;
                case 50:
                    ok = display.aidKeys.sendPA(1);
                    break;
                case 51:
                    ok = display.aidKeys.sendPA(2);
                    break;
                case 52:
                    ok = display.aidKeys.sendPA(3);
                    break;
                case 55:
                    // Enter runs only when the keyboard reset succeeds, because of the
                    // short-circuit &&.
                    ok = display.resetKeyboard() && display.enter();
                    break;
                case 56:
                    ok = display.eraseInput();
                    break;
                case 57:
                    // Codes 57 and 63 go straight to the Telnet layer instead of the display.
                    ok = telnetComm.sendSpecialKey(1);
                    break;
                case 58:
                    ok = display.backspace();
                    break;
                case 60:
                    ok = display.moveCursor(-3, 0);
                    break;
                case 63:
                    ok = telnetComm.sendSpecialKey(0);
                    break;
                case 66:
                    ok = display.moveCursor(0, -3);
                    break;
                case 67:
                    ok = display.moveCursor(0, 3);
                    break;
                case 70:
                    ok = display.moveCursor(3, 0);
                    break;
                case 71:
                    ok = display.newLine();
                    break;
                case 93:
                    ok = display.moveCursor(-1, 0);
                    break;
                case 97:
                    ok = display.typeControlCharacter('\u001c', true);
                    break;
                case 98:
                    ok = display.typeControlCharacter('\u001e', true);
                    break;
                // Codes not listed here, for example 5, 7 or 11, take this branch and leave ok
                // false.
                default:
                    ILog.WARNING(getClass(), "Invalid host send key: key=" + ch + " - " + KeyboardRemapper.getKeyName(ch));
            }
        } catch (IOException e) {
            ILog.SEVERE(getClass(), "Communication error: sendKey exception", e);
        }

        return ok;
    }


    @Override
    public boolean setHostString(int x, int y, int attributes, int dataSize, String data) {
        return display.setHostString(x, y, attributes, dataSize, data);
    }

    /**
     * Acts like typing a string at x:y. The keyboard is reset, the data is written, and the cursor
     * is left just after it, wrapping past the end of the screen. Example: on an 80x24 screen,
     * x=10, y=23 and dataSize=80 give (10+1840+80) % 1920 = 10, which is row 0, column 10.
     */
    @Override
    public boolean setHostStringAsKeys(int x, int y, int attributes, int dataSize, String data) {
        boolean ok = false;

        // move cursor to x:y
        if (display.setCursor(x, y)) {
            // insert data
            int newCursorPos = (x + (y * display.getWidth()) + dataSize) % display.getScreenLength();
            // Each step runs only if the one before it succeeded, and ok is false if any step
            // fails.
            ok = display.resetKeyboard() &&
                    display.setHostString(x, y, attributes, dataSize, data) &&
                    display.setCursorAddress(newCursorPos);
        }

        return ok;
    }

    /**
     * Always false in this class.
     */
    @Override
    public boolean doesHostNeedFieldExit(int x, int y, int attributes, int dataSize, String data) {
        return false;
    }

    @Override
    public boolean setCursor(int x, int y) {
        return display.setCursor(x, y);
    }

    /**
     * Always returns null, and setLastError below stores nothing.
     */
    @Override
    public String getLastError(boolean clearIt) {
        return null;
    }

    @Override
    public void setLastError(String s) {
    }

    @Override
    public Position getCursor() {
        return display.getCursor();
    }

    @Override
    public Size getScreenSize() {
        return display.getScreenSize();
    }

    @Override
    public int getScreenLength() {
        return display == null ? 0 : display.getScreenLength();
    }

    @Override
    public int getSessionState() {
        return display.getSessionState();
    }

    @Override
    public void getCharactersAndAttributes(char[] srcCharBuf, int[] srcAttrBuf, int offset, int len) {
        display.getCharactersAndAttributes(srcCharBuf, srcAttrBuf, offset, len);
    }

    @Override
    public void getCharactersAndAttributes(char[] srcCharBuf, int[] srcAttrBuf, int offset, int len, char firstChar) {
        display.getCharactersAndAttributes(srcCharBuf, srcAttrBuf, offset, len, firstChar);
    }

    // prints this session through the host session
    void printScreen() {
        hostSession.printSession(this);
    }

    @Override
    public void refreshHostFields(HostFields primaryHostFields) {
        display.refreshHostFields(primaryHostFields);
    }

    /**
     * Prefers the LU name the host assigned on the live connection. It falls back to the
     * configured LU name when there is no comm, when the comm is closed, or when it reports no
     * name.
     */
    @Override
    public String getDeviceName() {
        if (telnetComm == null || telnetComm.isClosed()) {
            return terminalProps.getLUName();
        }

        String luName = telnetComm.getDeviceName();
        return luName == null ? terminalProps.getLUName() : luName;
    }

    /**
     * Returns false here; the casts to AssociatedPrinterSession and PrinterDataStreamParser
     * elsewhere run only when isPrinter() returns true.
     */
    @Override
    public boolean isPrinter() {
        return false;
    }

    @Override
    public boolean setInsertMode(boolean mode) {
        return display.setInsertMode(mode);
    }

    @Override
    public boolean doesFieldHaveExtendedAttributes(HostField attrHostField) {
        return display.doesFieldHaveExtendedAttributes(attrHostField);
    }

    @Override
    public int getNewCharAttribute(HostField attrHostField) {
        // The new character attribute is looked up by the field attribute's x and y coordinates.
        return display.getNewCharAttribute(attrHostField.x, attrHostField.y);
    }

    @Override
    public int getClientHostFieldFlags(HostField hostFieldAttr) {
        // returns Attr flags to be used by the client: 1 for a numeric field unless overridden
        return numericFieldOverride || !display.isNumericField(hostFieldAttr.x, hostFieldAttr.y) ? 0 : 1;
    }

    @Override
    public boolean isAutoReconnectSessionEnabled() {
        return terminalProps.doAutoReconnect();
    }

    /**
     * Get host specified home address
     *
     * @return home address
     */
    @Override
    public int getHomeAddress() {
        return display.getHomeAddress();
    }

    @Override
    public boolean setHostField(HostField attrHostField, String hostFieldData, int[] wpAttrs) {
        display.setHostField(attrHostField, hostFieldData, wpAttrs);
        // Reports the changed range with a wrapping end position. Example: position 1900 and
        // length 30 on a 1920-cell screen give an end of 1929 % 1920 = 9.
        hostSession.onScreenChange(this, attrHostField.position, (attrHostField.position + attrHostField.length - 1) % display.getScreenLength());
        return true;
    }

    /**
     * String containing the set of characters allowed for user input
     *
     * @return the characters of the codes 0x40 to 0xFE
     */
    @Override
    public String getAllowedCharacters() {
        // Holds the 191 codes from 0x40 to 0xFE. Code i goes to index i-64, so 64 goes to b[0] and
        // 254 to b[190], and the converter maps them with this session's code page.
        byte[] b = new byte[191];
        for (int i = 64; i <= 254; i++) {
            b[i - 64] = (byte) i;
        }
        return codepageConverter.convertByteToString(b);
    }

    /**
     * @return true if the screen is field formatted
     */
    @Override
    public boolean isFieldFormatted() {
        return display.isFieldFormatted();
    }

    public AssociatedPrinterSession getAssociated3270Printer() {
        return associatedPrinter;
    }

    public HostSession3270 getOwnerHostSession() {
        return ownerSession;
    }

    @Override
    public boolean isDisplayInSystemRequestMode() {
        return false;
    }

    @Override
    public void onCommOpen(TelnetComm telnetComm) {
    }

    /**
     * Records the remote address, host name, port and TLS state in the session info before any
     * data arrives, then notifies the parent of a state change.
     */
    @Override
    public void onCommConnected(TelnetComm telnetComm) {
        // called when connected (before data is received)
        SocketCommNIO comm = telnetComm.getSocketCommNIO();
        String hostname = comm.getRemoteHost();
        boolean isSecure = comm.isSecure();
        String tlsLabel = isSecure ? "secure " : "";

        InetSocketAddress socketAddress = comm.getSocketAddress();
        // The same host name is passed as both name arguments.
        sessionInfo.assignRemoteAddress(socketAddress, hostname, hostname, comm.port, isSecure);

        ILog.INFO(getClass(), "Connected to " + tlsLabel+" host " + socketAddress);

        hostSession.onStateChange(this);
    }

    /**
     * Called when the host accepts a terminal type. The screen is resized for that model before
     * connected listeners are told, so they see the final size.
     */
    @Override
    public void hostAcceptedDataStream(TelnetComm telnetComm, String terminalType) {
        try {
            applyTerminalModel(terminalType);
            hostSession.onConnectChange(this, true);

        } catch (IOException e) {
            // couldn't set the terminal type
            ILog.SEVERE(getClass(), "HostSession3270: Cannot set terminal type \"" + terminalType + "\"", e.getMessage());
            // An unusable terminal type is reported as a session failure and then ends the
            // connection.
            hostSession.onSessionFailure(this, e);
            disconnect();
        }
    }

    @Override
    public void processInboundDataStream(TelnetComm telnetComm, byte[] data, int start, int len) throws IOException {
        synchronized (hostSession) {
            // Reads the volatile field once into a local, so the null check and the parse use the
            // same parser.
            DataStreamParser3270 streamProcessor = this.streamProcessor;
            if (streamProcessor == null) {
                return;
            }

            // process the data stream on the display session
            processingDataStream = true;
            hostSession.onHostDataStreamProcessing(this, true);

            try {
                streamProcessor.processDataStream(data, start, len);
            } finally {
                processingDataStream = false;
            }

            hostSession.onHostDataStreamProcessing(this, false);
        }

        // Runs outside the lock, once, after the first data stream handled after a deferred
        // printer connect. The flag is cleared first so later streams do not repeat it.
        if (printerConnectPending) {
            printerConnectPending = false;

            if (associatedPrinter != null) {
                String deviceName = associatedPrinter.getDeviceName();
                // The device name is checked again, so a printer that got its own name meanwhile
                // is not given this session's LU name or connected here.
                if (deviceName == null || deviceName.isEmpty() || deviceName.charAt(0) == '-') {
                    // give our current LU name to the printer before it connects
                    String luName = getDeviceName();
                    // A null LU name is passed to the printer props as an empty string.
                    associatedPrinter.terminalProps.setLUName(luName == null ? "" : luName);
                    associatedPrinter.connect();
                }
            }
        }
    }

    @Override
    public void processInboundSCSDataStream(TelnetComm telnetComm, byte[] data, int len) throws IOException {
        // SCS data is handled only by a printer session; a display session ignores it.
        if (isPrinter()) {
            // process the data stream as print page data
            synchronized (hostSession) {
                ((PrinterDataStreamParser) streamProcessor).processScsData(data, len);
            }
        }
    }

    @Override
    public void processInboundSSCPLUDataStream(TelnetComm telnetComm, byte[] data, int start, int len) throws IOException {
        // The trace dump runs before the parser check, so SSCP-LU data is traced even while
        // disconnected.
        if (sessionInfo.doConnectorBinaryTrace()) {
            BinaryTrace.dump(sessionInfo, "READ DATASTREAM - SSCP-LU DATA", data, start, len, true);
        }

        // process the data stream on the display session
        DataStreamParser3270 streamProcessor = this.streamProcessor;
        if (streamProcessor != null) {
            synchronized (hostSession) {
                processingDataStream = true;
                hostSession.onHostDataStreamProcessing(this, true);

                try {
                    // SSCP-LU data replaces the whole screen. The display is reset and cleared and
                    // the cursor set to 0 before parsing, then the keyboard is unlocked and the
                    // screen refreshed and announced.
                    display.resetDisplay();
                    display.clearScreen();
                    display.setCursorAddress(0);
                    streamProcessor.processSscpLuDataStream(start, data, len, true);
                    display.aidKeys.unlockKeyboard();
                    display.refresh(true);
                    display.fireScreenChange();
                } finally {
                    processingDataStream = false;
                }

                hostSession.onHostDataStreamProcessing(this, false);
            }
        }
    }

    @Override
    public void processPrintEOJ(TelnetComm telnetComm) throws IOException {
        // The end of job applies only to printer sessions; display sessions ignore it.
        if (isPrinter()) {
            // end the current print job
            ((PrinterDataStreamParser) streamProcessor).endOfJob();
        }
    }

    @Override
    public void onCommError(TelnetComm telnetComm, IOException e) {
        // Takes the hostSession lock so failure handling does not overlap connect, disconnect or
        // data processing.
        synchronized (hostSession) {
            hostSession.onSessionFailure(this, e);
        }
    }

    @Override
    public SocketCommNIO getComm() {
        return telnetComm.getSocketCommNIO();
    }

    @Override
    public void onCommState(SocketCommNIO socketCommNIO) {
        hostSession.onStateChange(this);
    }

    /**
     * A closed comm is treated like a disconnect request. If the session is already disconnected,
     * disconnect() only disconnects the associated printer and returns false.
     */
    @Override
    public void onCommClosed(TelnetComm telnetComm) {
        // disconnect things
        disconnect();
    }
}
