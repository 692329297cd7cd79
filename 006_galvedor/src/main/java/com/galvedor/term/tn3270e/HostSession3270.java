/*
 * Runs one 3270 terminal conversation over a TelnetComm as the peer behind a HostSession. Key,
 * string and field requests through the HostSessionPeer methods are applied to the Display3270 and
 * its aid sender, while telnet callbacks feed inbound data to a DataStream3270 handler under a
 * lock on the host session object. connect opens the telnet connection, installs the datastream
 * handler and may start an associated printer session; disconnect undoes this, and a null
 * dataStreamHandler is the disconnected state that disconnect and the inbound handlers check. A
 * session built with an owner is forced to terminal type "3287-1" with TN3270E and uses a
 * secondary display.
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
import com.galvedor.term.TerminalKeys;
import com.galvedor.term.comm.TelnetComm;
import com.galvedor.term.comm.TelnetCommListener;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLEngine;

/**
 * Implementation of a 3270 host session
 */
public class HostSession3270 implements HostSessionPeer, TelnetCommListener {

    /**
     * Also the monitor that connect, disconnect and inbound datastream processing synchronize on.
     */
    final HostSession hostSession;
    final SessionInfo sessionInfo;
    
    final TerminalProps terminalProps;
    /**
     * Replaced by connect once a connection has been opened, so the comm callbacks compare their
     * argument with this field to ignore events from an older connection.
     */
    TelnetComm telnetComm;
    CodepageConverter codepageConverter;
    /**
     * Set by connect after the telnet connection opens and cleared by disconnect; null means not
     * connected.
     */
    DataStream3270 dataStreamHandler;
    /**
     * True while an inbound datastream is being applied, as reported by isProcessingDataStream.
     */
    private boolean processingDataStream;
    
    /**
     * A Display3270 for a primary session, a SecondaryDisplay3270 for one with an owner.
     */
    public final Display3270 display;
    
    int sessionFlags;
    
    /**
     * Printer session created only for a primary session whose properties ask for an associated
     * printer; connect and disconnect drive it along with this session.
     */
    private final AssociatedPrinter3270 associatedPrinter;
    private final HostSession3270 ownerSession;
    
    // true when the device name is pending. The device name
    // is pending when connection is established but no datastream
    // for printers has been proecessed
    private boolean deviceNamePending;
    
    /**
     * Copied from the properties at construction; when true getClientHostFieldFlags never reports
     * a numeric field.
     */
    boolean numericFieldOverride;
    
    
    /**
     * Create a parent HostSession 3270
     * @param hostSession The host session associated with this session
     * @param terminalProperties The supplied connection properties.
     * @throws IOException if the host session cannot be created
     */
    public HostSession3270(HostSession hostSession, TerminalProps terminalProperties) throws IOException {
        this(hostSession, terminalProperties, null);
    }

    /**
     * Create primary/secondary session
     * @param hostSession The host session associated with this session
     * @param terminalProperties The supplied connection properties.
     * @param ownerSession optional owner session if this is a secondary host session
     * @throws IOException if the host session cannot be created
     */
    HostSession3270(HostSession hostSession, TerminalProps terminalProperties, HostSession3270 ownerSession) throws IOException {
        this.hostSession = hostSession;
        this.terminalProps = terminalProperties;
        this.ownerSession = ownerSession;

        // The SSL engine is built before any connection when the properties are secure; a failure
        // becomes an IOException that aborts construction.
        SSLEngine sslEngine = null;
        if (terminalProperties.isSecure()) {
            try {
                sslEngine = terminalProperties.getSecureProps().createClientSSLEngine("3270 Host");
            } catch (Exception ex) {
                throw new IOException("Failed creating SSL engine", ex);
            }
        }

        this.sessionInfo = hostSession.getSessionInfo();
        this.numericFieldOverride = terminalProperties.do3270NumericFieldOverride();
        
        AssociatedPrinter3270 associatedPrinter = null;
        Display3270 display = null;
        
        // A primary session gets its own TelnetComm, a display starting at 80 by 24 and, when
        // configured, an associated printer built from a clone of the properties with this session
        // as owner.
        if (ownerSession == null) {
            this.telnetComm = new TelnetComm(
                this.sessionInfo,
                terminalProperties,
                true,
                this.hostSession.getWorker(),
                this,
                sslEngine
            );
            this.codepageConverter = this.telnetComm.getCodepageConverter();
            display = new Display3270(this, 80, 24);

            if (terminalProperties.isPrinterAssociated()) {
                associatedPrinter = new AssociatedPrinter3270(
                    hostSession,
                    terminalProperties.clone(),
                    this
                );
            }
        }
        else {
            // Secondary host session setup: device type "3287-1" with
            // TN3270E processing enabled.
            terminalProperties.setTerminalTypes(new String[] {"3287-1"});
            // These setters change the passed properties object itself; the primary session hands
            // the printer a clone, so its own properties keep their values.
            terminalProperties.setDoTN3270E(true);
            
            this.telnetComm = new TelnetComm(
                this.sessionInfo,
                terminalProperties,
                true,
                this.hostSession.getWorker(),
                this,
                sslEngine
            );
            
            this.codepageConverter = this.telnetComm.getCodepageConverter();
            
            // A secondary session must itself be an AssociatedPrinter3270, otherwise this cast
            // throws ClassCastException.
            display = new SecondaryDisplay3270((AssociatedPrinter3270)this);
        }

        this.display = display;
        this.associatedPrinter = associatedPrinter;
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
    
    @Override
    public boolean connect() {
        boolean opens;
        // Holding the host session lock keeps connect from interleaving with disconnect or inbound
        // datastream processing.
        synchronized (hostSession) {
            try {
                ILog.INFO(this.getClass(), "Connecting to host "+terminalProps.getHost());
                
                // A TelnetComm that has been opened before is not reused: a new one with a new SSL
                // engine is built from the same properties, and an engine failure returns false
                // with the old comm left in place.
                if (telnetComm.hasBeenOpen()) {
                    SSLEngine sslEngine = null;
                    if (terminalProps.isSecure()) {
                        try {
                            sslEngine = terminalProps.getSecureProps().createClientSSLEngine("3270 Host");
                        } catch (Exception ex) {
                            ILog.SEVERE(this.getClass(), "Error connecting to host "+terminalProps.getHost(), ex);
                            return false;
                        }
                    }
                    telnetComm = new TelnetComm(
                        this.sessionInfo,
                        this.terminalProps,
                        true,
                        this.hostSession.getWorker(),
                        this,
                        sslEngine
                    );
                }
                // The datastream handler is built only after open returns: a printer gets
                // DataStream3270Printer, a display gets DataStream3270 and its default size reset
                // to 80 by 24.
                telnetComm.open();
                
                if (this.isPrinter()) {
                    dataStreamHandler = new DataStream3270Printer(
                        (AssociatedPrinter3270)this
                    );
                }
                else {
                    dataStreamHandler = new DataStream3270(this);
                    display.setDefaultSize(80, 24);
                    
                    if (associatedPrinter != null) {
                        // defer connecting the associated printer until
                        // the device name is preset on the datastream.
                        String deviceName = associatedPrinter.getDeviceName();
                        // A null, empty or '-'-prefixed printer device name defers the printer
                        // connect until the first inbound datastream; any other name connects the
                        // printer at once.
                        if (deviceName == null || deviceName.isEmpty() || deviceName.charAt(0) == '-') {
                            this.deviceNamePending = true;
                        }
                        else {
                            this.deviceNamePending = false;
                            associatedPrinter.connect();
                        }
                    }
                }
                opens = true;
            }
            catch (IOException ex) {
                // On failure the comm is closed and disconnect runs, re-entering the same monitor
                // without blocking, to disconnect the printer and reset any earlier connection
                // state.
                opens  = false;
                telnetComm.close();
                disconnect();
                ILog.SEVERE(this.getClass(), "Error connecting to host "+terminalProps.getHost(), ex);
            }
        }

        return opens;
    }
    
    @Override
    public boolean disconnect() {
        boolean closed;
        
        synchronized (hostSession) {
            // The printer is disconnected first, even when this session is already disconnected.
            if (this.associatedPrinter != null) {
                this.associatedPrinter.disconnect();
            }
            
            if (dataStreamHandler == null) {
                // already disconnected
                closed = false;
            }
            else {
                // Clearing dataStreamHandler marks the session disconnected, so a repeated call
                // returns false and late inbound data is dropped; onConnectChange is reported only
                // on this path.
                ILog.INFO(this.getClass(), "Disconnected from host "+terminalProps.getHost());
                this.telnetComm.close();
                deviceNamePending = false;
                dataStreamHandler = null;
                display.clearScreen();
                display.setCursorAddress(0);
                hostSession.onConnectChange(this, false);
                closed = true;
            }
        }
        
        return closed;
    }
    
    /**
     * Derives the display size from the model digit in the negotiated terminal type, except for
     * printers. The text after the first '-' is cut at the first ',' and then at the next '-', and
     * its first character minus '0' is the model: "3278-4,E" gives "4" and 80 by 43, "3278-5"
     * gives 132 by 27. A type without '-' is read from its start; a null type or empty remainder
     * raises IOException, and model 2 or any other value keeps 80 by 24.
     */
    private void setTerminalModel(String terminalType) throws IOException {
        // do nothing if this is a printer
        if (this.isPrinter()) {
            return;
        }
        
        int model;

        try {
            String modelPart;

            modelPart = terminalType.substring(terminalType.indexOf('-')+1);
            int comma = modelPart.indexOf(',');
            if (comma >= 0) {
                modelPart = modelPart.substring(0, comma);
            }
            int psg = modelPart.indexOf('-');
            if (psg >= 0) {
                modelPart = modelPart.substring(0, psg);
            }
            model = modelPart.charAt(0) - '0';
        }
        catch (Exception ex) {
            String error = "TN3270E: Invalid terminal model number [" + terminalType + "]";
            ILog.SEVERE(HostSession3270.class, error);
            throw new IOException(error);
        }
        
        int width = 80;
        int height = 24;

        switch (model) {
                case 2:
                    // ignore
                    break;
                case 3:
                    height = 32;
                    break;
                case 4:
                    height = 43;
                    break;
                case 5:
                    height = 27;
                    width = 132;
                    break;
        }
        
        display.setDefaultSize(width, height);
    }
    
    @Override
    public boolean sendCharacterString(String text) {
        return display.writeText(text);
    }
    
    @Override
    public boolean sendKey(int key) {
        boolean keyAccepted = false;

        try {
            // Each key maps to one display or aid-sender action and keyAccepted carries that
            // action's result; an unknown key logs a warning and returns false.
            switch (key) {
                case TerminalKeys.KEY_LeftTab:
                    keyAccepted = display.previousField();
                    break;
                case TerminalKeys.KEY_Clear:
                    keyAccepted = display.aidSender.sendClear();
                    break;
                case TerminalKeys.KEY_Delete:
                    keyAccepted = display.deleteCharacter();
                    break;
                case TerminalKeys.KEY_Enter:
                    keyAccepted = display.aidSender.sendEnter();
                    break;
                case TerminalKeys.KEY_EraseEOF:
                    keyAccepted = display.eraseEndOfField();
                    break;
                case TerminalKeys.KEY_Insert:
                    keyAccepted = display.setInsertMode(true);
                    break;
                case TerminalKeys.KEY_CursorLeft:
                    keyAccepted = display.moveCursor(-1, 0);
                    break;
                case TerminalKeys.KEY_NewLine:
                    keyAccepted = display.newLineField();
                    break;
                case TerminalKeys.KEY_Space:
                    keyAccepted = display.typeCharacter(' ');
                    break;
                case TerminalKeys.KEY_Reset:
                    keyAccepted = display.resetInput();
                    break;
                case TerminalKeys.KEY_RightTab:
                    keyAccepted = display.nextField();
                    break;
                case TerminalKeys.KEY_CursorUp:
                    keyAccepted = display.moveCursor(0, -1);
                    break;
                case TerminalKeys.KEY_CursorDown:
                    keyAccepted = display.moveCursor(0, 1);
                    break;
                case TerminalKeys.KEY_CursorRight:
                    keyAccepted = display.moveCursor(1, 0);
                    break;
                case TerminalKeys.KEY_Home:
                    keyAccepted = display.firstField();
                    break;

                case TerminalKeys.KEY_PF1:
                    keyAccepted = display.aidSender.sendPF(1);
                    break;
                case TerminalKeys.KEY_PF2:
                    keyAccepted = display.aidSender.sendPF(2);
                    break;
                case TerminalKeys.KEY_PF3:
                    keyAccepted = display.aidSender.sendPF(3);
                    break;
                case TerminalKeys.KEY_PF4:
                    keyAccepted = display.aidSender.sendPF(4);
                    break;
                case TerminalKeys.KEY_PF5:
                    keyAccepted = display.aidSender.sendPF(5);
                    break;
                case TerminalKeys.KEY_PF6:
                    keyAccepted = display.aidSender.sendPF(6);
                    break;
                case TerminalKeys.KEY_PF7:
                    keyAccepted = display.aidSender.sendPF(7);
                    break;
                case TerminalKeys.KEY_PF8:
                    keyAccepted = display.aidSender.sendPF(8);
                    break;
                case TerminalKeys.KEY_PF9:
                    keyAccepted = display.aidSender.sendPF(9);
                    break;
                case TerminalKeys.KEY_PF10:
                    keyAccepted = display.aidSender.sendPF(10);
                    break;
                case TerminalKeys.KEY_PF11:
                    keyAccepted = display.aidSender.sendPF(11);
                    break;
                case TerminalKeys.KEY_PF12:
                    keyAccepted = display.aidSender.sendPF(12);
                    break;
                case TerminalKeys.KEY_PF13:
                    keyAccepted = display.aidSender.sendPF(13);
                    break;
                case TerminalKeys.KEY_PF14:
                    keyAccepted = display.aidSender.sendPF(14);
                    break;
                case TerminalKeys.KEY_PF15:
                    keyAccepted = display.aidSender.sendPF(15);
                    break;
                case TerminalKeys.KEY_PF16:
                    keyAccepted = display.aidSender.sendPF(16);
                    break;
                case TerminalKeys.KEY_PF17:
                    keyAccepted = display.aidSender.sendPF(17);
                    break;
                case TerminalKeys.KEY_PF18:
                    keyAccepted = display.aidSender.sendPF(18);
                    break;
                case TerminalKeys.KEY_PF19:
                    keyAccepted = display.aidSender.sendPF(19);
                    break;
                case TerminalKeys.KEY_PF20:
                    keyAccepted = display.aidSender.sendPF(20);
                    break;
                case TerminalKeys.KEY_PF21:
                    keyAccepted = display.aidSender.sendPF(21);
                    break;
                case TerminalKeys.KEY_PF22:
                    keyAccepted = display.aidSender.sendPF(22);
                    break;
                case TerminalKeys.KEY_PF23:
                    keyAccepted = display.aidSender.sendPF(23);
                    break;
                case TerminalKeys.KEY_PF24:
                    keyAccepted = display.aidSender.sendPF(24);
                    break;

                case TerminalKeys.KEY_End:
                    keyAccepted = display.moveToFieldEnd();
                    break;

                case TerminalKeys.KEY_PA1:
                    keyAccepted = display.aidSender.sendPA(1);
                    break;
                case TerminalKeys.KEY_PA2:
                    keyAccepted = display.aidSender.sendPA(2);
                    break;
                case TerminalKeys.KEY_PA3:
                    keyAccepted = display.aidSender.sendPA(3);
                    break;

                // The cursor moves to the next field only if erasing to the end of the field was
                // accepted.
                case TerminalKeys.KEY_FieldExit:
                    keyAccepted = display.eraseEndOfField();
                    if (keyAccepted) {
                        keyAccepted = display.nextField();
                    }
                    break;

                case TerminalKeys.KEY_EraseInput:
                    keyAccepted = display.eraseAll();
                    break;

                // System request and attention go out as telnet special keys rather than through
                // the display.
                case TerminalKeys.KEY_SystemRequest:
                    keyAccepted = telnetComm.sendSpecialKey(1);
                    break;

                case TerminalKeys.KEY_InsertToggle:
                    keyAccepted = display.toggleInsertMode();
                    break;

                case TerminalKeys.KEY_CursorLeftFast:
                    keyAccepted = display.moveCursor(-3, 0);
                    break;

                case TerminalKeys.KEY_Attention:
                    keyAccepted = telnetComm.sendSpecialKey(0);
                    break;

                case TerminalKeys.KEY_CursorUpFast:
                    keyAccepted = display.moveCursor(0, -3);
                    break;
                case TerminalKeys.KEY_CursorDownFast:
                    keyAccepted = display.moveCursor(0, 3);
                    break;
                case TerminalKeys.KEY_CursorRightFast:
                    keyAccepted = display.moveCursor(3, 0);
                    break;

                // Destructive backspace is handled as a back tab, while plain backspace only moves
                // the cursor one position left.
                case TerminalKeys.KEY_DestructiveBackspace:
                    keyAccepted = display.backTab();
                    break;

                case TerminalKeys.KEY_Backspace:
                    keyAccepted = display.moveCursor(-1, 0);
                    break;

                // Dup and field mark insert fixed control characters at the cursor through
                // insertCharacter.
                case TerminalKeys.KEY_Dup:
                    keyAccepted = display.insertCharacter((char)0x1c, true);
                    break;

                case TerminalKeys.KEY_FieldMark:
                    keyAccepted = display.insertCharacter((char)0x1e, true);
                    break;
                    
                default:
                    ILog.WARNING(this.getClass(), "Invalid host send key: key="+ key + " - " + KeyboardRemapper.getKeyName(key));
            }
        }
        catch (IOException e) {
            // keyAccepted keeps the value it had when the exception was thrown, which is false
            // unless Field exit's erase had already succeeded.
            ILog.SEVERE(this.getClass(), "Communication error: sendKey exception", e);
        }
        
        return keyAccepted;
    }
    
    @Override
    public boolean setHostString(int column, int row, int clientAttribute, int hostAttribute, String newString) {
        return display.writeString(column, row, clientAttribute, hostAttribute, newString);
    }

    @Override
    public boolean setHostStringAsKeys(int column, int row, int clientAttribute, int hostAttribute, String newData) {
        // A cursor position the display rejects fails the whole write before anything is erased.
        if (!display.setCursorPosition(column, row)) {
            return false;
        }

        // Linear target address wrapped at the screen length: with width 80 and length 1920,
        // column 70, row 23 and hostAttribute 20 give (70 + 1840 + 20) % 1920 = 10.
        int targetPosition = (column + row * display.getWidth() + hostAttribute) % display.getScreenLength();
        // The chain erases to field end, writes, then moves the cursor, and stops with false at
        // the first step that fails.
        return (
            display.eraseEndOfField()
            && display.writeString(column, row, clientAttribute, hostAttribute, newData)
            && display.setCursorAddress(targetPosition)
        );
    }

    @Override
    public boolean doesHostNeedFieldExit(int column, int row, int clientAttribute, int hostAttribute, String newData) {
        // There is no need to do anything with a 3270 session
        return false;
    }

    @Override
    public boolean setCursor(int column, int row) {
        return display.setCursorPosition(column, row);
    }

    @Override
    public String getLastError(boolean reset) {
        // No error text is kept for 3270 sessions, so null is always returned and setLastError
        // ignores its argument.
        return null;
    }

    @Override
    public void setLastError(String error) {
        /* NO OP */
    }

    @Override
    public Position getCursor() {
        return display.getCursorPosition();
    }

    @Override
    public Size getScreenSize() {
        return display.getSize();
    }

    @Override
    public int getScreenLength() {
        return (display == null)? 0: display.getScreenLength();
    }

    @Override
    public int getSessionState()
    {
        return display.getStatusBits();
    }
    @Override
    public void getCharactersAndAttributes(char[] charBuffer, int[] attributesBuffer, int firstAddress, int readCount) {
        display.formatRange(charBuffer, attributesBuffer, firstAddress, readCount);
    }

    @Override
    public void getCharactersAndAttributes(char[] charBuffer, int[] attributesBuffer, int firstAddress, int readCount, char blankFill) {
        display.formatRangeWithPad(charBuffer, attributesBuffer, firstAddress, readCount, blankFill);
    }

    /**
     * Print this session through the host session
     */
    void printSession() {
        hostSession.printSession(this);
    }
    
    @Override
    public void refreshHostFields(HostFields hostFields) {
        display.collectFields(hostFields);
    }

    /**
     * @see com.galvedor.term.HostSessionPeer#getDeviceName()
     */
    @Override
    public String getDeviceName() {
        // Before connecting or after the comm closes the LU name from the properties is used;
        // while open the host-supplied device name wins, falling back to the LU name when the host
        // has sent none.
        String name;
        
        if (telnetComm == null || telnetComm.isClosed()) {
            // use static prop value
            name = terminalProps.getLUName();
        }
        else {
            // use session information provided by the host
            name = telnetComm.getDeviceName();
            if (name == null) {
                // host has not provide the information, use static prop value
                name = terminalProps.getLUName();
            }
        }
        
        return name;
    }

    /**
     * Return if this is a printer of not
     */
    @Override
    public boolean isPrinter() {
        // Always false in this class, so the printer branches here run only when isPrinter returns
        // true.
        return false;
    }

    /**
     * Set insert mode
     */
    @Override
    public boolean setInsertMode(boolean insertOn) {
        return display.setInsertMode(insertOn);
    }

    @Override
    public boolean doesFieldHaveExtendedAttributes(HostField hostField) {
        return display.isFieldChanged(hostField);
    }

    @Override
    public int getNewCharAttribute(HostField hostField) {
        return display.getAttributeAt(hostField.x, hostField.y);
    }

    /**
     * Return client host field flags
     */
    @Override
    public int getClientHostFieldFlags(HostField hostField) {
        // Bit 1 marks a numeric field at the field's position and is never set while numeric field
        // override is on.
        int flags = 0;
        if (!numericFieldOverride && display.isNumericAt(hostField.x, hostField.y)) {
            flags |= 1;
        }
        return flags;
    }
    
    @Override
    public boolean isAutoReconnectSessionEnabled() {
        return terminalProps.doAutoReconnect();
    }
    
    @Override
    public int getHomeAddress() {
        return display.getFirstFieldStart();
    }

    /**
     * Write a host field and report the changed region
     */
    @Override
    public boolean setHostField(HostField hostField, String data, int[] attributes) {
        // The redraw range is inclusive and wraps: position 1910 with length 20 on a 1920-position
        // screen reports 1910 to (1910 + 20 - 1) % 1920 = 9.
        display.writeField(hostField, data, attributes);
        
        // mark updates for redraw
        hostSession.onScreenChange(this, hostField.position, (hostField.position + hostField.length - 1) % display.getScreenLength());
        return true;
    }
    
    /**
     * Return the characters of the host code points 0x40 to 0xFE.
     */
    @Override
    public String getAllowedCharacters() {
        // 191 bytes cover host code points 0x40 up to 0x40 + 190 = 0xFE, converted together
        // through the session's codepage converter.
        byte[] allowed = new byte[191];
        for (int i = 0; i < allowed.length; i++) {
            allowed[i] = (byte)(0x40 + i);
        }
        return this.codepageConverter.convertByteToString(allowed);
    }
    
    /**
     * Return whether fields are defined for this screen
     */
    @Override
    public boolean isFieldFormatted() {
        return display.hasFieldsDefined();
    }

    /**
     * Return associated 3270 printer
     */
    public AssociatedPrinter3270 getAssociated3270Printer() {
        return associatedPrinter;
    }
    
    /**
     * Return owner session for secondary sessions. For primary
     * host session return "null".
     */
    public HostSession3270 getOwnerHostSession() {
        return ownerSession;
    }

    /**
     * For 3270 session system request status is always inactive
     */
    @Override
    public boolean isDisplayInSystemRequestMode() {
        return false;
    }
    
    /**
     * IMPLEMENT TELNET COMM LISTENER
     */
    @Override
    public void onCommOpen(TelnetComm telNetComm) {
    }

    @Override
    public void onCommConnected(TelnetComm telNetComm) {
        // Records the remote address, host name, port and security of the connected socket in the
        // session info before the host session is told of the state change.
        SocketCommNIO comm = telNetComm.getSocketCommNIO();
        String hostName = comm.getRemoteHost();
        boolean isSecure = comm.isSecure();
        String localResourceName = isSecure? "secure ": "";
        InetSocketAddress socketAddress = comm.getSocketAddress();
        this.sessionInfo.assignRemoteAddress(socketAddress, hostName, this.sessionInfo.getDomain(), comm.port, isSecure);
        
        ILog.INFO(this.getClass(), "Connected to " + localResourceName + " host " + socketAddress);
        hostSession.onStateChange(this);
    }

    @Override
    public void hostAcceptedDataStream(TelnetComm telNetComm, String terminalType) {
        // The display is sized from the negotiated type before the connect change is reported; an
        // unusable type reports a session failure and disconnects.
        try {
            // TN3270E: Terminal model number established
            setTerminalModel(terminalType);
            hostSession.onConnectChange(this, true);
        } catch (IOException e) {
            ILog.SEVERE(this.getClass(), "HostSession3270: Cannot set terminal type \"" + terminalType +"\"", e.getMessage());
            hostSession.onSessionFailure(this, e);
            disconnect();
        }
    }

    @Override
    public void processInboundDataStream(TelnetComm telNetComm, byte[] readBuffer, int startOffset, int count) throws IOException {
        // synchronize on host session to verify conncection still exists
        // and block other threads from doing write/read I/o operations
        
        synchronized (hostSession) {
            // The handler is read under the lock, and a null one means disconnect already ran, so
            // the data is dropped.
            DataStream3270 dsHandler = dataStreamHandler;
            if (dsHandler == null) {
                return;
            }

            processingDataStream = true;
            hostSession.onHostDataStreamProcessing(this, true);
            dsHandler.readDatastream(readBuffer, startOffset, count);
            processingDataStream = false;
            hostSession.onHostDataStreamProcessing(this, false);
        }
        
        // A deferred printer connect happens once, after the first datastream processed since
        // connect: a printer device name still null, empty or '-'-prefixed is replaced by this
        // session's device name, or an empty string when there is none, before the printer
        // connects.
        if (this.deviceNamePending) {
            this.deviceNamePending = false;
            
            if (this.associatedPrinter != null) {
                String deviceName = associatedPrinter.getDeviceName();
                if (deviceName == null || deviceName.isEmpty() || deviceName.charAt(0) == '-') {
                    deviceName = getDeviceName();
                    associatedPrinter.terminalProps.setLUName(deviceName != null? deviceName: "");
                    associatedPrinter.connect();
                }
            }
        }
    }

    @Override
    public void processInboundSCSDataStream(TelnetComm telNetComm, byte[] readBuffer, int count) throws IOException {
        // SCS data is handled only when isPrinter is true, where the handler is a
        // DataStream3270Printer.
        if (isPrinter()) {
            synchronized (hostSession) {
                ((DataStream3270Printer)dataStreamHandler).readScsStream(readBuffer, count);
            }
        }
    }

    @Override
    public void processInboundSSCPLUDataStream(TelnetComm telNetComm, byte[] readBuffer, int startOffset, int count) throws IOException {
        // if binary tracing is enabled for this resource, write SSCP_LU stream to trace
        if (this.sessionInfo.doConnectorBinaryTrace()) {
            BinaryTrace.dump(sessionInfo, "READ DATASTREAM - SSCP-LU DATA", readBuffer, startOffset, count, true);
        }
        
        // A null handler means the session is disconnected and the SSCP-LU data is dropped.
        DataStream3270 dsHandler = dataStreamHandler;
        if (dsHandler == null) {
            return;
        }

        // synchronized to verify connection still exists
        // and block other threads from doing write/read I/o Operations
        synchronized (hostSession) {
            processingDataStream = true;
            hostSession.onHostDataStreamProcessing(this, true);
            
            // SSCP-LU data replaces the whole screen: the display returns to its model size, is
            // cleared and the cursor homed before the orders are written with unknown orders
            // ignored.
            display.resizeToModelSize();
            display.clearScreen();
            display.setCursorAddress(0);


            final boolean ignoreUnknown = true;
            dsHandler.writeOrders(startOffset, readBuffer, count, ignoreUnknown);
            // Resetting the pending aid, unlocking the keyboard and notifying changed regions
            // leave the SSCP-LU screen shown and ready for input.
            this.display.aidSender.resetAid();
            display.unlockKeyboard(true);
            
            display.notifyChangedRegions();
            
            processingDataStream = false;
            hostSession.onHostDataStreamProcessing(this, false);
        }
    }

    /**
     * Reset printer page. 
     */
    @Override
    public void processPrintEOJ(TelnetComm telNetComm) throws IOException {
        // A printer handler erases its buffer between jobs; display sessions ignore end of job.
        if (isPrinter()) 
        {
            // prepare the printer for the next job
            ((DataStream3270Printer)dataStreamHandler).eraseAll();
        }
    }

    @Override
    public void onCommError(TelnetComm telNetComm, IOException ex) {
        // a connection replaced by a reconnection no longer concerns the session
        if (telNetComm == this.telnetComm) {
            hostSession.onSessionFailure(this, ex);
        }
    }

    /**
     * IMPLEMENT COMM API LISTENER
     */
    @Override
    public SocketCommNIO getComm() {
        return telnetComm.getSocketCommNIO();
    }

    @Override
    public void onCommState(SocketCommNIO telNetComm) {
        hostSession.onStateChange(this);
    }

    @Override
    public void onCommClosed(TelnetComm telNetComm) {
        // Only the current comm triggers disconnect; closing a comm that connect has since
        // replaced is ignored.
        if (telNetComm == this.telnetComm) {
            disconnect();
        }
    }

}
