/*
 * Implements the client side of a Telnet connection to a 3270 or 5250 host on top of a
 * non-blocking socket, negotiating options and framing records. Socket events enter through
 * commListener. Inbound bytes run through the processInbound state machine, which collects record
 * data until IAC EOR and hands each record to TelnetCommListener. Option verbs go to
 * processCommand and subnegotiations to processSubnegotiation, which send the replies for terminal
 * type, TN3270E device type and functions, NEW-ENVIRON and START_TLS. Outbound records pass
 * through write or sendSSCPLUData, which double IAC bytes and append IAC EOR. The caller
 * constructs and then calls open(); acceptance of a terminal type is reported through
 * hostAcceptedDataStream, and read timeouts switch between a short fixed value during command
 * parsing and the keep-alive timeout once negotiated.
 */
package com.galvedor.term.comm;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.codepage.CodepageConverter;
import com.galvedor.codepage.CodepageMapper;
import com.galvedor.comm.SocketComm;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.server.BinaryTrace;
import com.galvedor.term.prop.TelnetCommProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * Holds per-connection negotiation state. open() resets only the parser, the terminal-type index
 * and the negotiated type, so the option-reply flags, the function set, the tn3270e flag and a
 * host-assigned luName keep whatever an earlier negotiation left in them.
 */
public class TelnetComm {
    /**
     * Indexed by the reason byte of a TN3270E DEVICE-TYPE REJECT. processDeviceTypeSubneg clamps
     * that byte to 7, so these eight entries cover every value and anything above 7 reports the
     * last one.
     */
    private static final String[] rejectReasons = { "The client used the CONNECT command to request a specific printer but the device-name requested is the partner to some terminal",
        "The requested device-name is already associated with another session",
        "The client used the ASSOCIATE command and either the device-type is not a printer or the device-name is not a terminal",
        "The resource-name or device-name specified in the CONNECT or ASSOCIATE command is not known to the server",
        "The server does not support the requested device-type",
        "The requested device-name is incompatible with the requested device-type (such as terminal/printer mismatch)",
        "An unknown error in device-type or device-name has occurred",
        "The server is unable to satisfy the type of request sent by the client; e.g. a specific terminal or printer was requested but the server does not have any such pools of device-names defined to it, or the ASSOCIATE command was used but no partner printers are defined to the server" };
    /**
     * Indexed by TN3270E function code, in step with the five flags of requestedFunctions, and
     * read only to build verbose trace text.
     */
    private static final String[] functionNames = { "Bind Image", "Data Stream Control", "Responses", "SCS Control Codes", "System Request" };
    /**
     * Alternating Integer option code and String name. The static block reads it two elements at a
     * time, so the array must keep strict code-then-name order with an even length.
     */
    private static final Object[] optionNames = { Integer.valueOf(0), "Binary Transmission", Integer.valueOf(1), "Echo", Integer.valueOf(2), "Reconnection", Integer.valueOf(3), "Suppress Go Ahead", Integer.valueOf(4), "Approx Message Size Negotiation", Integer.valueOf(5), "Status",
        Integer.valueOf(6), "Timing Mark", Integer.valueOf(7), "Remote Controlled Trans and Echo", Integer.valueOf(8), "Output Line Width", Integer.valueOf(9), "Output Page Size", Integer.valueOf(10), "Output Carriage-Return Disposition", Integer.valueOf(11),
        "Output Horizontal Tab Stops", Integer.valueOf(12), "Output Horizontal Tab Disposition", Integer.valueOf(13), "Output Formfeed Disposition", Integer.valueOf(14), "Output Vertical Tabstops", Integer.valueOf(15), "Output Vertical Tab Disposition",
        Integer.valueOf(16), "Output Linefeed Disposition", Integer.valueOf(17), "Extended ASCII", Integer.valueOf(18), "Logout", Integer.valueOf(19), "Byte Macro", Integer.valueOf(20), "Data Entry Terminal", Integer.valueOf(21), "SUPDUP", Integer.valueOf(22),
        "SUPDUP Output", Integer.valueOf(23), "Send Location", Integer.valueOf(24), "Terminal Type", Integer.valueOf(25), "End of Record", Integer.valueOf(26), "TACACS User Identification", Integer.valueOf(27), "Output Marking", Integer.valueOf(28),
        "Terminal Location Number", Integer.valueOf(29), "Telnet 3270 Regime", Integer.valueOf(30), "X.3 PAD", Integer.valueOf(31), "Negotiate About Window Size", Integer.valueOf(32), "Terminal Speed", Integer.valueOf(33), "Remote Flow Control", Integer.valueOf(34),
        "Linemode", Integer.valueOf(35), "X Display Location", Integer.valueOf(36), "Environment Option", Integer.valueOf(37), "Authentication Option", Integer.valueOf(38), "Encryption Option", Integer.valueOf(39), "New Environment Option", Integer.valueOf(40),
        "TN3270E", Integer.valueOf(41), "XAUTH", Integer.valueOf(42), "CHARSET", Integer.valueOf(43), "Telnet Remote Serial Port (RSP)", Integer.valueOf(44), "Com Port Control Option", Integer.valueOf(45), "Telnet Suppress Local Echo", Integer.valueOf(46),
        "Telnet Start TLS", Integer.valueOf(47), "KERMIT", Integer.valueOf(48), "SEND-URL", Integer.valueOf(49), "FORWARD_X", Integer.valueOf(138), "PRAGMA LOGON", Integer.valueOf(139), "SSPI LOGON", Integer.valueOf(140), "PRAGMA HEARTBEAT",
        Integer.valueOf(255), "Extended-Options-List" };
    /**
     * Filled once in the static block and read only for trace text; a code absent from it is
     * traced as ?Dec=n?.
     */
    private static final HashMap<Integer, String> optionNameMap = new HashMap<Integer, String>();
    /**
     * IAC NOP. It is sent after connect when no timing-mark keep-alive is configured, and as the
     * answer to an Are You There command.
     */
    private static final byte[] nopCommand;
    /**
     * Same two bytes as nopCommand, sent as the idle probe when useKeepAliveNop is set.
     */
    private static final byte[] keepAliveNopCommand;
    /**
     * IAC DO TIMING-MARK, used as the idle probe and as the first bytes after connect when
     * keep-alive is on without NOP. The host's WILL reply for option 6 reaches processCommand,
     * which sends nothing back for it.
     */
    private static final byte[] keepAliveTimingMarkCommand;
    /**
     * IAC WILL START_TLS followed by IAC SB START_TLS FOLLOWS IAC SE, written as one block when
     * the host sends DO START_TLS on an insecure socket. The host's own SB START_TLS FOLLOWS then
     * triggers startTls.
     */
    private static final byte[] startTlsCommand;
    /**
     * Searched by the constructor at even indexes only. The entry after a matching codepage is
     * taken as its charset and packed into packedCodepageCharset.
     */
    private static final int[] codepageKeyboardTable;

    // 5250 specific
    private static byte[] newEnvironSend;
    /**
     * NEW-ENVIRON entry names. Each starts with byte 3 and ends with byte 1, and sendNewEnviron
     * writes the entry's value text directly after it.
     */
    private static byte[] newEnvironDevName;
    private static byte[] newEnvironKbdType;
    private static byte[] newEnvironCodepage;
    private static byte[] newEnvironCharset;

    static {
        // Each pass increments i twice inside put. Java evaluates arguments left to right, so the
        // key is read at i and the name at i+1.
        for (int i = 0, end = optionNames.length; i < end; optionNameMap.put((Integer)optionNames[i++], (String)optionNames[i++]));

        nopCommand = new byte[] { (byte)0xff, (byte)0xf1 };
        keepAliveNopCommand = new byte[] { (byte)0xff, (byte)0xf1 };
        keepAliveTimingMarkCommand = new byte[] { (byte)0xff, (byte)0xfd, (byte)6 };
        startTlsCommand = new byte[] { (byte)0xff, (byte)0xfb, (byte)46, (byte)0xff, (byte)0xfa, (byte)46, (byte)1, (byte)0xff, (byte)0xf0 };
        // Pairs of host codepage and its charset value
        codepageKeyboardTable = new int[] { 37, 697, 1140, 695, 1046, 1177, 273, 697, 1141, 695, 277, 697, 1142, 695, 278, 697, 1143, 695, 280, 697, 1144, 695, 284, 697, 1145, 695, 285, 697, 1146, 695, 297, 697, 1147, 695,
            420, 235, 424, 941, 500, 697, 1148, 695, 838, 1176, 855, 1235, 857, 1237, 869, 1249, 870, 959, 1153, 959, 871, 697, 1149, 695, 874, 1176, 875, 925, 918, 1160, 1025, 1150, 1154, 1150, 1026, 1152, 1155, 1152,
            1097, 1219, 1112, 1305, 1156, 1305, 1122, 1307, 1157, 1307, 1123, 1326, 1158, 1326 };

        // Opening of every NEW-ENVIRON reply: IAC SB, option 39 and a zero byte. sendNewEnviron
        // appends the entries and the closing IAC SE.
        newEnvironSend = new byte[] { (byte)0xff, (byte)0xfa, (byte)39, (byte)0 };
        newEnvironDevName = new byte[] { (byte)3, (byte)68, (byte)69, (byte)86, (byte)78, (byte)65, (byte)77, (byte)69, (byte)1 };
        newEnvironKbdType = new byte[] { (byte)3, (byte)75, (byte)66, (byte)68, (byte)84, (byte)89, (byte)80, (byte)69, (byte)1 };
        newEnvironCodepage = new byte[] { (byte)3, (byte)67, (byte)79, (byte)68, (byte)69, (byte)80, (byte)65, (byte)71, (byte)69, (byte)1 };
        newEnvironCharset = new byte[] { (byte)3, (byte)67, (byte)72, (byte)65, (byte)82, (byte)83, (byte)69, (byte)84, (byte)1 };
    }

    /**
     * Adapter registered with the socket layer. It forwards events to the TelnetCommListener with
     * this TelnetComm as the source, and adds the first write after connect, inbound parsing and
     * the timeout policy.
     */
    private final SocketCommListener commListener = new SocketCommListener() {
        @Override
        public void onCommOpen(final SocketCommNIO comm) {
            listener.onCommOpen(TelnetComm.this);
        }

        @Override
        public void onCommState(final SocketCommNIO comm) {
            // Unlike the other callbacks, this one passes the SocketCommNIO itself to the listener
            // rather than the TelnetComm.
            listener.onCommState(comm);
        }

        @Override
        public void onCommConnected(final SocketCommNIO comm) {
            try {
                // The first write starts Telnet traffic. With keep-alive on and NOP off it sends
                // DO TIMING-MARK; otherwise it sends a bare NOP, so a keepAliveTimeout of 0 or
                // less always gives the NOP.
                writeRaw(TelnetComm.this.keepAliveTimeout > 0 && !TelnetComm.this.useKeepAliveNop ? TelnetComm.keepAliveTimingMarkCommand : TelnetComm.nopCommand);
            }
            catch (final IOException e) {
                // On a failed first write the listener gets the error and the socket is closed.
                // The return keeps onCommConnected from being reported.
                listener.onCommError(TelnetComm.this, e);
                close();
                return;
            }
            listener.onCommConnected(TelnetComm.this);
        }

        @Override
        public void onCommData(final SocketCommNIO comm, final ByteBuffer bf) {
            try {
                // IOExceptions from negotiation, such as an exhausted terminal-type list or a
                // malformed subnegotiation, become onCommError plus close. Any other Throwable is
                // only logged before closing, so the listener receives no onCommError for it.
                processInbound(bf);
            }
            catch (final IOException e) {
                listener.onCommError(TelnetComm.this, e);
                close();
            }
            catch (final Throwable t) {
                ILog.SEVERE(TelnetComm.class, "Failed processInboundDataStream", t);
                close();
            }
        }

        @Override
        public void onCommTimeout(final SocketCommNIO comm, final boolean isReceiveTimeout) {
            // Receive timeouts are set by setParseState: a fixed 10000 while an IAC sequence is
            // open or before negotiation, and keepAliveTimeout afterwards. Which limit expired is
            // deduced from the state tested below.
            if (isReceiveTimeout) {
                // No terminal type has been accepted yet, so the host stalled during negotiation.
                if (TelnetComm.this.negotiatedTerminalType == null) {
                    listener.onCommError(TelnetComm.this, new IOException("Failed host terminal type negotiation: unresponsive host, timeout"));
                    close();
                }
                else if (TelnetComm.this.commandPending) {
                    listener.onCommError(TelnetComm.this, new IOException("Host failed sending command block: unresponsive host, timeout"));
                    close();
                }
                else if (TelnetComm.this.keepAliveTimeout > 0) {
                    try {
                        TelnetComm.this.writeRaw(TelnetComm.this.useKeepAliveNop ? TelnetComm.keepAliveNopCommand : TelnetComm.keepAliveTimingMarkCommand);
                    }
                    catch (final IOException e) {
                        listener.onCommError(TelnetComm.this, e);
                        close();
                    }
                }
            }
            else {
                // A send timeout, set to 15000 in the constructor, is always fatal.
                listener.onCommError(TelnetComm.this, new IOException("Host does not accept sent data: unresponsive or blocking"));
                close();
            }
        }

        @Override
        public void onCommError(final SocketCommNIO comm, final IOException e) {
            listener.onCommError(TelnetComm.this, e);
        }

        @Override
        public void onCommClosed(final SocketCommNIO comm) {
            listener.onCommClosed(TelnetComm.this);
        }
    };

    /**
     * Connection settings. They are read at construction, and again for the keyboard type in
     * sendNewEnviron and for host and port in startTls; setSecure and setDoTN3270E write back into
     * them.
     */
    private final TelnetCommProps properties;
    /**
     * Receives the completed records, the accepted terminal type and every connection event.
     */
    private final TelnetCommListener listener;
    /**
     * Holds a SocketComm created in the constructor. All reads, writes, timeouts and the switch to
     * TLS go through it.
     */
    private final SocketCommNIO socketComm;
    /**
     * Built from the host codepage, and construction fails if it cannot be created. Its numeric
     * codepage picks the NEW-ENVIRON codepage and charset for 5250.
     */
    private final CodepageConverter hostConverter;
    /**
     * Used here only for its trace switches and as the target of trace dumps.
     */
    private final SessionInfo session;

    /**
     * TN3270E functions this side asks for, indexed by function code. It starts with codes 1, 3
     * and 4, is narrowed by a host REQUEST and is replaced by a host IS.
     */
    private boolean[] requestedFunctions = { false, true, false, true, true };
    /**
     * Tried in order, one per TERMINAL-TYPE request or DEVICE-TYPE request; never empty after
     * construction.
     */
    private String[] terminalTypes;
    /**
     * LU or device name from properties. A leading '-' selects ASSOCIATE instead of CONNECT in
     * sendDeviceTypeRequest, and a DEVICE-TYPE IS carrying a name overwrites it.
     */
    private String luName;
    /**
     * The low 16 bits hold the host codepage and the high 16 bits its charset. It stays 0 for
     * 3270, or for a codepage absent from codepageKeyboardTable, which leaves the NEW-ENVIRON
     * codepage entries out.
     */
    private int packedCodepageCharset;
    /**
     * Index of the terminal type last offered. It is -1 before the first offer and equals
     * terminalTypes.length once the list is used up.
     */
    private int terminalTypeIndex;
    /**
     * Flags set by markOptionSent once a WILL reply has been sent for an option slot, so the same
     * reply is not sent twice.
     */
    private boolean[] willOptionState;
    /**
     * Same as willOptionState, but for every other reply verb: DO, WONT and DONT alike.
     */
    private boolean[] doOptionState;
    /**
     * Slot indexes into willOptionState and doOptionState, chosen by markOptionSent from the
     * option code.
     */
    private static final int OS_BINARY = 0;
    private static final int OS_END_OF_RECORD = 1;
    private static final int OS_TIMING_MARK = 2;
    private static final int OS_NEW_ENVIRON = 3;
    private static final int OS_TN3270E = 4;
    private static final int OS_OTHER = 5;
    /**
     * Selects TN3270E framing: a five-byte header in write and header-based dispatch of inbound
     * records. It comes from properties for 3270, stays false for 5250, and is cleared when the
     * host starts TERMINAL-TYPE subnegotiation.
     */
    private boolean tn3270e;
    /**
     * True only when constructed for 5250. It gates acceptance of NEW-ENVIRON and leaves the LU
     * name out of TERMINAL-TYPE replies.
     */
    private boolean is5250;
    /**
     * Read timeout used when idle after negotiation. A value above 0 also turns on keep-alive
     * probes in onCommTimeout.
     */
    private int keepAliveTimeout;
    /**
     * Chooses NOP over DO TIMING-MARK, both as the keep-alive probe and as the first write.
     */
    private boolean useKeepAliveNop;
    private boolean autoReconnect;

    // NVT
    private byte[] inboundBuffer;
    /**
     * Number of valid bytes in inboundBuffer. It is reset to 0 after each record, command or
     * subnegotiation, so the buffer only ever holds the item being parsed.
     */
    private int inboundLength;

    // NVT parser state
    private int parseState;
    /**
     * PS_DATA collects record bytes and PS_COMMAND follows an IAC. PS_CLOSURE_COMMAND waits for
     * the option after WILL, WONT, DO or DONT, and the two subcommand states collect an IAC SB
     * body up to IAC SE.
     */
    private static final int PS_DATA = 0;
    private static final int PS_COMMAND = 1;
    private static final int PS_CLOSURE_COMMAND = 2;
    private static final int PS_SUBCOMMAND_DATA = 3;
    private static final int PS_SUBCOMMAND_COMMAND = 4;

    // Misc
    private boolean commandPending;
    /**
     * Terminal type the host accepted, without its prefix. It is null until then, and the timeout
     * handler and setParseState use it to tell negotiation from idle time.
     */
    private String negotiatedTerminalType;

    /**
     * Validates settings and precomputes negotiation values but opens nothing. It throws
     * IOException for an empty terminal-type list, a codepage converter that cannot be created, or
     * a 5250 keyboard type that is not three characters.
     */
    public TelnetComm(final SessionInfo session, final TelnetCommProps properties, final boolean is3270, final Worker worker, final TelnetCommListener listener, final SSLEngine sslEngine) throws IOException {
        this.willOptionState = new boolean[6];
        this.doOptionState = new boolean[6];
        this.inboundBuffer = new byte[4096];
        this.session = session;
        this.properties = properties;
        this.listener = listener;

        socketComm = new SocketComm(properties, worker, commListener, sslEngine);
        this.luName = properties.getLUName();
        this.autoReconnect = properties.doAutoReconnect();
        this.keepAliveTimeout = properties.getKeepAliveTimeout();
        this.useKeepAliveNop = properties.useKeepAliveNOP();
        // Both read limits start at 10000 so that a silent host fails negotiation quickly.
        // setParseState moves the read limit to keepAliveTimeout once a type is accepted.
        socketComm.setNonConnectedReadTimeout(10000L);
        socketComm.setReadTimeout(10000L);
        socketComm.setWriteTimeout(15000L);
        this.terminalTypes = properties.getTerminalTypes();
        // Rejecting an empty list here lets processCommand and processDeviceTypeSubneg clamp
        // indexes into terminalTypes without a length check.
        if (this.terminalTypes.length == 0) throw new IOException("No terminal types are specified");

        final String codepage = properties.getHostCodepage();
        this.hostConverter = CodepageMapper.createCodepageConverter(codepage);
        if (this.hostConverter == null) throw new IOException("Terminal host codepage \"" + codepage + "\" could not be created");

        // The 3270 path returns here, so is5250 stays false and packedCodepageCharset stays 0.
        if (is3270) {
            // TN3270
            this.tn3270e = properties.doTN3270E();
            return;
        }

        // TN5250
        this.is5250 = true;

        String kbdType = properties.get5250KbdType();
        // A null or empty keyboard type is allowed and yields an empty value in NEW-ENVIRON; any
        // other value must have exactly three characters.
        if (kbdType != null && !kbdType.isEmpty() && kbdType.length() != 3) throw new IOException("TelnetHost5250 failure: invalid keyboard type '*KBDTYPE:" + kbdType + "', must be 3 letters");

        final int codepageValue = this.hostConverter.getCodePageValue();
        // i is incremented in the comparison and again by the loop, so codepages are read only at
        // even indexes. For a codepage value of 37 the first pair matches, and the result is 37 |
        // 697 << 16, which is 45678629. With no match the field stays 0.
        for (int i = 0; i < codepageKeyboardTable.length; i++) {
            if (codepageValue != codepageKeyboardTable[i++]) continue;
            this.packedCodepageCharset = codepageValue | codepageKeyboardTable[i] << 16;
            break;
        }
    }

    /**
     * Get the socket comm object
     *
     * @return The socket comm object
     */
    public SocketCommNIO getSocketCommNIO() {
        return socketComm;
    }

    /**
     * Null until the host accepts a type, either through BINARY or through a TN3270E DEVICE-TYPE
     * IS.
     */
    public String getTerminalType() {
        return this.negotiatedTerminalType;
    }

    public TelnetCommProps getProperties() {
        return this.properties;
    }

    /**
     * Get the host codepage converter
     *
     * @return The host codepage converter
     */
    public CodepageConverter getCodepageConverter() {
        return this.hostConverter;
    }

    /**
     * Open the telnet connection
     *
     * @throws IOException
     */
    public void open() throws IOException {
        // Telnet verification
        if (this.terminalTypes.length == 0) throw new IOException("No terminal types specified");

        // The parser is reset after the socket is opened. The -1 index makes the first
        // terminal-type offer use index 0.
        socketComm.open();
        this.parseState = PS_DATA;
        this.inboundLength = 0;
        this.terminalTypeIndex = -1;
        this.negotiatedTerminalType = null;
    }

    /**
     * Returns true if the communications interface has been open.
     *
     * @return has been open or not
     */
    public boolean hasBeenOpen() {
        return socketComm.hasBeenOpen();
    }

    public SocketCommNIO.State getState() {
        return socketComm.getState();
    }

    public boolean isClosed() {
        return socketComm.isClosed();
    }

    /**
     * Close the communications interface
     *
     * @return the result of closing the socket comm object
     */
    public boolean close() {
        // Passes true when the socket already reports CLOSING and false otherwise.
        return socketComm.close(socketComm.getState() == SocketCommNIO.State.CLOSING);
    }

    /**
     * Send data stream to the communications interface
     *
     * @param byteArray
     * @throws IOException
     * @throws IndexOutOfBoundsException
     */
    public void write(final byte[] byteArray) throws IOException {
        write(byteArray, byteArray.length);
    }

    /**
     * Send data stream to the communications interface
     *
     * @param byteArray Byte array
     * @param length Length of data stream in byteArray
     * @throws IOException
     * @throws IndexOutOfBoundsException
     */
    public void write(final byte[] byteArray, final int length) throws IOException {
        // Counts the 255 bytes first, so the output array is allocated once at its exact size.
        int offset = 0;
        for (int i = length - 1; i >= 0; i--)
            if (byteArray[i] == (byte)255) offset++;

        // The size is the data, plus one extra byte per 255, plus IAC EOR, plus five header bytes
        // under TN3270E. For {1, 255, 2} without TN3270E that is 3 + 1 + 2 = 6 bytes, sent as 1,
        // 255, 255, 2, 255, 239.
        offset += length + 2 + (this.tn3270e ? 5 : 0);
        int limit = (this.tn3270e ? 5 : 0);
        final byte[] newData = new byte[offset];
        // Data starts after the header. The five header bytes stay zero, which is the data-type
        // code that dispatchDataStream also treats as 3270 data.
        offset = limit;
        for (int i = 0; i < length; i++) {
            if (byteArray[i] == (byte)255) newData[offset++] = (byte)255;
            newData[offset++] = byteArray[i];
        }
        // IAC EOR ends the record; afterwards offset equals the array length.
        newData[offset++] = (byte)255;
        newData[offset++] = (byte)239;

        writeRaw(newData, offset);
    }

    /**
     * Send raw byte array to the communications interface
     *
     * @param byteArray Byte array
     * @throws IOException
     */
    public void writeRaw(final byte[] byteArray) throws IOException {
        writeRaw(byteArray, byteArray.length);
    }

    /**
     * Send raw byte array to the communications interface
     *
     * @param byteArray Byte array
     * @param length The length of the data stream
     * @throws IOException
     * @throws IndexOutOfBoundsException
     */
    public void writeRaw(final byte[] byteArray, final int length) throws IOException {
        // Sends the bytes as given, with no IAC doubling and no EOR, so callers must have framed
        // them already.
        if (this.session.doCommunicationBinaryTrace()) BinaryTrace.dump(this.session, "WRITE TELNET", byteArray, length);
        socketComm.send(ByteBuffer.wrap(byteArray, 0, length));
    }

    private void appendInboundByte(final int value) {
        // When full, the buffer grows by 512 bytes and keeps its contents; it never shrinks.
        if (this.inboundLength == this.inboundBuffer.length) {
            final byte[] newBuffer = new byte[this.inboundLength + 512];
            System.arraycopy(this.inboundBuffer, 0, newBuffer, 0, this.inboundLength);
            this.inboundBuffer = newBuffer;
        }
        this.inboundBuffer[this.inboundLength++] = (byte)value;
    }

    /**
     * Every move to a non-data state marks a command as pending, and every return to PS_DATA
     * clears it. The read timeout is changed only on those transitions, not on every call.
     */
    private void setParseState(final int newState) {
        // Use a short read timeout while a command is being parsed
        if (newState == PS_DATA) {
            if (this.commandPending) {
                this.commandPending = false;
                // Before a terminal type is accepted the short limit stays in force; afterwards
                // the idle limit becomes keepAliveTimeout.
                socketComm.setReadTimeout(this.negotiatedTerminalType == null ? 10000L : this.keepAliveTimeout);
            }
        }
        else {
            if (!this.commandPending) {
                this.commandPending = true;
                socketComm.setReadTimeout(10000L);
            }
        }
        this.parseState = newState;
    }

    private void processInbound(final ByteBuffer data) throws IOException {
        // mark and reset leave the buffer position unchanged, so the trace copy does not consume
        // bytes the parser still needs.
        if (this.session.doConnectorBinaryTrace()) {
            final int len = data.remaining();
            final byte[] byteData = new byte[len];
            data.mark();
            data.get(byteData);
            data.reset();
            BinaryTrace.dump(this.session, "READ TELNET", byteData, len);
        }

        int value;
        while (data.hasRemaining()) {
            // Masked to 0–255 so that the comparisons with 255, 250 and the other codes work on
            // unsigned values.
            value = data.get() & 0xff;

            // Parse state machine
            switch (this.parseState) {
                // Each case ends in continue, and so does every branch of the inner switch under
                // PS_COMMAND, so control never falls into the next case.
                case PS_DATA:
                    if (value == 255) {
                        setParseState(PS_COMMAND);
                        continue;
                    }
                    appendInboundByte(value);
                    continue;

                case PS_COMMAND:
                    switch (value) {
                        // Abort Output, Are You There, NOP, Interrupt Process, Data Mark and Break
                        // all return to data and discard any record bytes collected before the
                        // IAC.
                        case 245:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: ABORT OUTPUT");
                            setParseState(PS_DATA);
                            this.inboundLength = 0;
                            continue;
                        case 246:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: ARE YOU THERE? YES WE ARE!");
                            setParseState(PS_DATA);
                            // Answers Are You There with a NOP so the host sees a reply.
                            writeRaw(TelnetComm.nopCommand);
                            this.inboundLength = 0;
                            continue;
                        case 241:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: NO OPERATION");
                            setParseState(PS_DATA);
                            this.inboundLength = 0;
                            continue;
                        case 244:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: INTERRUPT PROCESS");
                            setParseState(PS_DATA);
                            this.inboundLength = 0;
                            continue;
                        case 242:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: DATA MARK");
                            setParseState(PS_DATA);
                            this.inboundLength = 0;
                            continue;
                        case 243:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: BREAK");
                            setParseState(PS_DATA);
                            this.inboundLength = 0;
                            continue;
                        // IAC EOR completes a record. The collected bytes are dispatched before
                        // the buffer is emptied.
                        case 239:
                            setParseState(PS_DATA);
                            dispatchDataStream();
                            this.inboundLength = 0;
                            continue;
                        // IAC SB starts a subnegotiation. The buffer is emptied so it holds only
                        // the SB body, starting with the option code, and any pending record bytes
                        // are discarded.
                        case 250:
                            setParseState(PS_SUBCOMMAND_DATA);
                            this.inboundLength = 0;
                            continue;
                        case 251:
                        case 252:
                        case 253:
                        case 254:
                            setParseState(PS_CLOSURE_COMMAND);
                            // The verb is kept in byte 0 so that the next byte, the option, can be
                            // paired with it in PS_CLOSURE_COMMAND. Pending record bytes are
                            // discarded.
                            this.inboundBuffer[0] = (byte)value;
                            this.inboundLength = 1;
                            continue;
                        // IAC IAC is an escaped data byte 255.
                        case 255:
                            setParseState(PS_DATA);
                            appendInboundByte(value);
                            continue;
                        // Any other code after IAC is logged and discards the partial record;
                        // parsing carries on rather than failing.
                        default:
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: INVALID OPERATION AFTER IAC: State=0x" + Integer.toString(value));
                            ILog.SEVERE(TelnetComm.class, "Invalid Telnet read operation: IAC + State=0x" + Integer.toString(value));
                            setParseState(PS_DATA);
                            this.inboundLength = 0;
                            continue;
                    }
                case PS_CLOSURE_COMMAND:
                    // For IAC DO 24 this calls processCommand(253, 24); the buffer is then cleared
                    // for the next item.
                    processCommand(this.inboundBuffer[0] & 0xff, value);
                    setParseState(PS_DATA);
                    this.inboundLength = 0;
                    continue;
                case PS_SUBCOMMAND_DATA:
                    // An IAC inside the body may be an escaped 255 or the start of IAC SE; the
                    // next byte decides.
                    if (value == 255) {
                        setParseState(PS_SUBCOMMAND_COMMAND);
                        continue;
                    }
                    appendInboundByte(value);
                    continue;
                case PS_SUBCOMMAND_COMMAND:
                    if (value == 240) {
                        // The ByteBuffer is passed on so that, for START_TLS, startTls can hand
                        // the bytes that follow IAC SE to the secure-mode switch.
                        processSubnegotiation(data);
                        setParseState(PS_DATA);
                        this.inboundLength = 0;
                        continue;
                    }
                    // IAC IAC inside the body keeps a single 255.
                    if (value == 255) {
                        appendInboundByte(value);
                        setParseState(PS_SUBCOMMAND_DATA);
                        continue;
                    }
                    // The byte is dropped and the state stays PS_SUBCOMMAND_COMMAND, so the next
                    // byte is again read as if it followed an IAC.
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: INVALID OPERATION: Invalid character between Telnet IAC SB..nn..IAC SE, nn = 0x" + Integer.toString(value));
                    ILog.SEVERE(TelnetComm.class, "Telnet read error: Invalid character between Telnet IAC SB..nn..IAC SE, nn = 0x" + Integer.toString(value));
                    continue;
            }
        }
    }

    /**
     * Routes one complete record, the bytes up to IAC EOR, to the listener. Without TN3270E the
     * whole buffer is passed on; with TN3270E, byte 0 of the five-byte header picks the handler.
     * Every IOException is logged and rethrown wrapped.
     */
    private void dispatchDataStream() throws IOException {
        try {
            int dsOffset;
            int dsLength;

            // Non TN3270E, dispatch full data stream
            if (!this.tn3270e) {
                this.listener.processInboundDataStream(this, this.inboundBuffer, 0, this.inboundLength);
                return;
            }

            // For traces
            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ DATASTREAM CODE " + this.inboundBuffer[0] + ": ---> DATA", this.inboundBuffer, this.inboundLength, true);

            // TN3270E
            switch (this.inboundBuffer[0]) {
                // A record of 5 header bytes and 10 data bytes has an inboundLength of 15, so the
                // listener gets offset 5 and length 10.
                case 0: // TN3270E DATA
                    dsOffset = 5;
                    dsLength = this.inboundLength - dsOffset;
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E BEFORE PROCESS DATASTREAM", this.inboundBuffer, dsOffset, dsLength, true);
                    this.listener.processInboundDataStream(this, this.inboundBuffer, dsOffset, dsLength);
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E AFTER PROCESS DATASTREAM");
                    break;

                // Unlike types 0 and 7, SCS data is passed from offset 0 with the header included.
                case 1: // SCS Data
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: SCS DATA", this.inboundBuffer, this.inboundLength, true);

                    this.listener.processInboundSCSDataStream(this, this.inboundBuffer, this.inboundLength);
                    break;

                // Types 2 to 6 are only traced and are otherwise dropped.
                case 2: // Device Type (response)
                    // Ignore device type response
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: DEVICE RESPONSE SKIPPED", this.inboundBuffer, this.inboundLength, true);
                    break;

                case 3: // TN3270E BIND
                    // Ignore data bind
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: BIND DATA SKIPPED", this.inboundBuffer, this.inboundLength, true);
                    break;

                case 4: // Data unbind
                    // Ignore data unbind
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: UNBIND DATA SKIPPED", this.inboundBuffer, this.inboundLength, true);
                    break;

                case 5: // NVT data, not supported, ignore
                    // Ignore NVT data
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: NVT DATA SKIPPED", this.inboundBuffer, this.inboundLength);
                    break;

                case 6: // Request (response), not supported, ignore
                    // Ignore request response
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: REQUEST SKIPPED", this.inboundBuffer, this.inboundLength, true);
                    break;

                case 7: // SSCP-LU data
                    // Dispatch SSCP-LU data
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: SSCP-LU DATA", this.inboundBuffer, this.inboundLength, true);
                    // Same header stripping as type 0: offset 5 and length inboundLength minus 5.
                    this.listener.processInboundSSCPLUDataStream(this, this.inboundBuffer, 5, this.inboundLength - 5);
                    break;

                case 8: // PRINT-EOJ
                    // Dispatch PRINT-EOJ
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: PRINT-EOJ", this.inboundBuffer, this.inboundLength, true);

                    this.listener.processPrintEOJ(this);
                    break;

                default: // Unknown header codes
                    // Throw exception in unknown data type
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E READ: UNKNOWN TN3270E HEADER CODE", this.inboundBuffer, this.inboundLength, true);
                    // An unknown type code ends processing of this input with an IOException,
                    // which onCommData turns into an error report and a close.
                    throw new IOException("TN3270E: Unknown header code received: " + this.inboundBuffer[0]);
            }
        }
        catch (final IOException e) {
            // Logged here and rethrown with the original as the cause; onCommData then reports the
            // wrapped exception to the listener.
            ILog.SEVERE(TelnetComm.class, "General Telnet I/O error", e);
            throw new IOException("General Telnet I/O error", e);
        }
    }

    /**
     * Process a middle Telnet command - (do, dont, will, wont)
     *
     * @param action The action
     * @param facility The facility id
     * @throws IOException
     */
    private void processCommand(final int action, final int facility) throws IOException {
        // Handles one IAC WILL, WONT, DO or DONT with its option. The index is clamped because it
        // is -1 before the first offer and may equal the list length once exhausted; for example,
        // -1 reads entry 0.
        final int typeIndex = this.terminalTypeIndex >= 0 && this.terminalTypeIndex < this.terminalTypes.length ? this.terminalTypeIndex : 0;
        final String terminalType = this.terminalTypes[typeIndex];

        if (this.session.doCommunicationVerboseTrace()) {
            String sAction;
            switch (action) {
                case 251:
                    sAction = "WILL";
                    break;
                case 252:
                    sAction = "WONT";
                    break;
                case 253:
                    sAction = "DO";
                    break;
                case 254:
                    sAction = "DONT";
                    break;
                default:
                    sAction = "?CMD dec=" + action + "?";
                    break;
            }

            String sOption = optionNameMap.get(Integer.valueOf(facility));
            if (sOption == null) sOption = "?Dec=" + facility + "?";

            BinaryTrace.dump(this.session, "TELNET READ: COMMAND [" + sAction + " " + sOption.replace(' ', '_') + "]");
        }

        // WILL and DO are answered by accepting or refusing. WONT and DONT get a reply only for
        // TN3270E, end the session for BINARY, TERMINAL-TYPE and EOR, and are ignored for any
        // other option.
        switch (action) {
            case 251: // will
            case 253:// do
                switch (facility) {
                    case 46:

                        // On DO, start TLS unless we are already secure
                        if (action != 251 && !socketComm.isSecure()) {
                            // Only DO on an insecure socket is accepted. WILL START_TLS from the
                            // host, or DO on an already secure socket, falls through to the error
                            // and close below.
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET WRITE: COMMAND [WILL Telnet_Start_TLS] and IAC SB START_TLS FOLLOWS IAC SE (upgrading to secure TLS/SSL connection)");
                            writeRaw(TelnetComm.startTlsCommand);
                            break;
                        }

                        this.listener.onCommError(this, new IOException("Host requires TLS (SSL), but connection is already secured"));
                        close();
                        break;

                    case 40:

                        // TN3270E or pure 3270?
                        if (this.tn3270e) {
                            // WILL is answered with DO and DO with WILL. markOptionSent lets each
                            // direction be answered only once, which stops a reply loop if the
                            // host repeats itself.
                            final int otherAction = action == 251 ? 253 : 251;
                            if (markOptionSent(otherAction, facility)) break;

                            // We must negotiate TN3270E
                            sendCommand(otherAction, facility);
                            break;
                        }

                        if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E IS REQUIRED FOR THIS SERVER");
                        // In designer run mode the TN3270E setting is switched on in the
                        // properties before the error is reported and the connection is closed.
                        if (RunMode.isDesignerRunMode()) this.properties.setDoTN3270E(true);

                        this.listener.onCommError(this, new IOException("Host requires TN3270E option"));
                        close();
                        break;

                    case 39:

                        // TN5250 and New-Environ?
                        if (this.is5250 && (this.packedCodepageCharset != 0 || this.luName != null && !this.luName.isEmpty())) {
                            // Accepted only for 5250 with either a known codepage or a non-empty
                            // LU name; in every other case the option is refused below.
                            final int otherAction = action == 251 ? 253 : 251;
                            if (markOptionSent(otherAction, facility)) break;

                            sendCommand(otherAction, facility);
                            break;
                        }

                        // Otherwise refuse the option
                        sendCommand(action == 251 ? 254 : 252, facility);
                        // Refusal maps WILL to DONT and DO to WONT.
                        break;

                    case 6:

                        // Must indicate we can do TIMING-MARK
                        if (action == 253) sendCommand(251, facility);
                        // DO TIMING-MARK is always answered with WILL, without markOptionSent, so
                        // every DO gets its own reply. WILL TIMING-MARK, the host's answer to this
                        // side's probe, gets none.
                        break;

                    case 0: // BINARY
                    case 24: // TERMINAL-TYPE
                    case 25: // EOR

                        // Accept option
                        final int otherAction = action == 251 ? 253 : 251;
                        // Accepted once per direction, as with TN3270E; if the reply was already
                        // sent, nothing below runs.
                        if (markOptionSent(otherAction, facility)) break;

                        sendCommand(otherAction, facility);

                        // BINARY accepted: the current terminal type is taken as accepted
                        if (facility == 0) {
                            // Acceptance of BINARY is taken as acceptance of the terminal type
                            // currently offered. If the host sends both DO and WILL BINARY, both
                            // reach here, but the equality check reports the type to the listener
                            // only once.
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET: TERMINAL ACCEPTED [" + terminalType + "]");
                            if (!terminalType.equals(this.negotiatedTerminalType)) {
                                ILog.FINE(TelnetComm.class, "Negotiated terminal type: " + terminalType);
                                this.negotiatedTerminalType = terminalType;

                                this.listener.hostAcceptedDataStream(this, terminalType);
                            }
                        }
                        break;

                    default:
                        // Any option not listed is refused, WILL with DONT and DO with WONT.
                        sendCommand(action == 251 ? 254 : 252, facility);
                        break;
                }
                break;

            case 252: // wont
            case 254:// dont
                switch (facility) {
                    // A refused TN3270E is acknowledged once with the matching negative, WONT with
                    // DONT and DONT with WONT. The tn3270e flag itself is cleared only if the host
                    // later starts TERMINAL-TYPE subnegotiation.
                    case 40:

                        // There is some negotiation problem if TN3270E is rejected
                        if (this.tn3270e) {
                            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E IS NOT SUPPORTED TO THIS SERVER, USING NORMAL TN3270 INSTEAD");
                        }

                        final int otherAction = action == 252 ? 254 : 252;
                        if (markOptionSent(otherAction, facility)) break;

                        sendCommand(otherAction, facility);
                        break;

                    case 0: // BINARY
                    case 24: // TERMINAL-TYPE
                    case 25: // EOR

                        // Refusal of BINARY, TERMINAL-TYPE or EOR means the host is not a 3270/5250 host
                        this.listener.onCommError(this, new IOException("Host is not of " + (this.is5250 ? "5250" : "3270") + " type"));
                        // The session is closed after the error is reported. Refusals of options
                        // other than these four fall out of this switch with no reply.
                        close();
                        break;
                }
                break;
        }
    }

    /**
     * Returns true if a reply with this verb was already recorded for the option's slot. Otherwise
     * it records the reply and returns false. Action 251 uses willOptionState, and every other
     * verb uses doOptionState.
     */
    private boolean markOptionSent(final int action, final int facility) {
        final boolean[] option = action == 251 ? this.willOptionState : this.doOptionState;
        int opt;

        // Only codes 40, 39, 6, 25 and 0 have a slot of their own; every other code, including
        // TERMINAL-TYPE 24, shares OS_OTHER.
        switch (facility) {
            case 40:
                opt = OS_TN3270E;
                break;
            case 39:
                opt = OS_NEW_ENVIRON;
                break;
            case 6:
                opt = OS_TIMING_MARK;
                break;
            case 25:
                opt = OS_END_OF_RECORD;
                break;
            case 0:
                opt = OS_BINARY;
                break;
            default:
                opt = OS_OTHER;
                break;
        }
        if (option[opt]) return true;
        option[opt] = true;
        return false;
    }

    /**
     * Writes the three-byte sequence IAC, verb, option, for example 255, 251, 0 for WILL BINARY,
     * and traces it first when verbose tracing is on.
     */
    private void sendCommand(final int action, final int facility) throws IOException {
        if (this.session.doCommunicationVerboseTrace()) {
            String sAction;
            switch (action) {
                case 251:
                    sAction = "WILL";
                    break;
                case 252:
                    sAction = "WONT";
                    break;
                case 253:
                    sAction = "DO";
                    break;
                case 254:
                    sAction = "DONT";
                    break;
                default:
                    sAction = "?CMD dec=" + action + "?";
                    break;
            }

            String sOption = optionNameMap.get(Integer.valueOf(facility));
            if (sOption == null) sOption = "?Dec=" + facility + "?";

            BinaryTrace.dump(this.session, "TELNET WRITE: COMMAND [" + sAction + " " + sOption.replace(' ', '_') + "]");
        }
        writeRaw(new byte[] { (byte)0xff, (byte)action, (byte)facility });
    }

    /**
     * Handles a complete IAC SB ... IAC SE body held in inboundBuffer, whose byte 0 is the option
     * code. An empty body or an unhandled option throws IOException.
     */
    private void processSubnegotiation(final ByteBuffer data) throws IOException {
        if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET IAC SB...IAC SE:", this.inboundBuffer, this.inboundLength);
        if (this.inboundLength < 1) {
            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET IAC SB...IAC SE: Invalid IAC SB [no data] IAC SE", this.inboundBuffer, this.inboundLength);
            throw new IOException("Invalid IAC SB [no data] IAC SE");
        }

        // Process
        switch (this.inboundBuffer[0]) {
            // A TN3270E subnegotiation is parsed further by processTn3270eSubneg.
            case 40:
                processTn3270eSubneg();
                break;

            // The content of the host's NEW-ENVIRON body is not examined; the full reply is always
            // sent.
            case 39:
                sendNewEnviron();
                break;

            // A TERMINAL-TYPE request means the host uses plain Telnet negotiation, so TN3270E
            // framing is switched off before the next type is sent.
            case 24:

                // Reset TN3270E, we are not using it
                this.tn3270e = false;
                sendTerminalType();
                break;

            // The START_TLS body is checked, and the switch to TLS made, in startTls.
            case 46:
                startTls(data);
                break;

            default:
                if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET: IAC SB...IAC SE: Invalid Telnet IAC SB nn = 0x" + Integer.toString(this.inboundBuffer[0] & 0xff), this.inboundBuffer, this.inboundLength);
                throw new IOException("Invalid Telnet IAC SB nn = 0x" + Integer.toString(this.inboundBuffer[0] & 0xff));
        }
    }

    /**
     * Offers the next terminal type on each TERMINAL-TYPE request, so a host that rejects a type
     * by asking again walks through the list. Once every entry has been offered, the request fails
     * with an IOException.
     */
    private void sendTerminalType() throws IOException {
        if (++this.terminalTypeIndex >= this.terminalTypes.length) {
            // Are we still here after trying the terminal list?
            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET: HOST DID NOT ACCEPT TERMINAL TYPE");
            throw new IOException("Telnet Negotiation: Host did not accept the terminal types specified");
        }

        if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET WRITE: SEND TERMINAL COMMAND [IBM-" + this.terminalTypes[this.terminalTypeIndex] + "]");
        final byte[] data = Utilities.getBytes(this.terminalTypes[this.terminalTypeIndex]);
        // The reply takes 10 framing bytes, plus the type, plus '@' and the name when an LU name
        // is sent. With type ABC and LU name XY, bytes 0–7 are the header, 8–10 the type, 11 the
        // '@', 12–13 the name and 14–15 IAC SE: 16 bytes in all.
        final int l = data.length;

        // Get lu name, only when not TN5250
        final int luNameLen = !this.is5250 && this.luName != null && !this.luName.isEmpty() ? this.luName.length() + 1 : 0;

        // Send
        final byte[] dataToSend = new byte[10 + l + luNameLen];
        dataToSend[0] = (byte)0xff;
        dataToSend[1] = (byte)0xfa;
        dataToSend[2] = (byte)24;
        dataToSend[3] = (byte)0;
        dataToSend[4] = (byte)73; // I
        dataToSend[5] = (byte)66; // B
        dataToSend[6] = (byte)77; // M
        dataToSend[7] = (byte)45; // -
        for (int i = 0; i < l; i++)
            dataToSend[8 + i] = data[i];

        // Append device name, only when not TN5250
        if (luNameLen > 0) {
            // The '@' separates the type from the device name within the same reply.
            dataToSend[8 + l] = '@';
            final byte[] luNameData = Utilities.getBytes(this.luName);
            for (int i = 0; i < luNameLen - 1; i++)
                dataToSend[9 + l + i] = luNameData[i];
        }

        // IAC SE
        dataToSend[8 + l + luNameLen] = (byte)0xff;
        dataToSend[9 + l + luNameLen] = (byte)0xf0;

        // Write both IAC SB IAC SE (TERMINAL-TYPE)
        writeRaw(dataToSend);
    }

    /**
     * Writes the NEW-ENVIRON reply. It consists of the opening bytes, the device-name entry when
     * luName is set, and, for 5250 with a known codepage, the keyboard-type, codepage and charset
     * entries, followed by IAC SE.
     */
    private void sendNewEnviron() throws IOException {
        // Unpacks the value packed by the constructor. For 45678629 this gives codepage 37 and
        // charset 697, both written below as decimal text.
        final int codepage = this.packedCodepageCharset & 0xffff;
        final int charset = this.packedCodepageCharset >> 16 & 0xffff;

        if (this.session.doCommunicationVerboseTrace()) {
            String devName = this.luName;
            if (devName == null || devName.length() == 0) devName = "n/a";
            BinaryTrace.dump(this.session, "TELNET WRITE: SEND NEW-ENVIRON COMMAND [DEVNAME=" + devName + ",CODEPAGE=" + codepage + ",CHARSET=" + charset + "]");
        }

        final ByteArrayOutputStream stream = new ByteArrayOutputStream(100);
        stream.write(TelnetComm.newEnvironSend);
        // The device-name entry is sent for any non-empty luName, including one that starts with
        // '-'.
        if (this.luName != null && this.luName.length() > 0) {
            stream.write(TelnetComm.newEnvironDevName);
            stream.write(Utilities.getBytes(this.luName));
        }

        // Only on 5250
        if (this.packedCodepageCharset != 0) {
            // The keyboard-type entry is always written here, with an empty value when no keyboard
            // type is configured.
            stream.write(TelnetComm.newEnvironKbdType);
            final String kbdType = this.properties.get5250KbdType();
            if (kbdType != null && !kbdType.isEmpty()) stream.write(Utilities.getBytes(kbdType));
            stream.write(TelnetComm.newEnvironCodepage);
            stream.write(Utilities.getBytes(Integer.toString(codepage)));
            stream.write(TelnetComm.newEnvironCharset);
            stream.write(Utilities.getBytes(Integer.toString(charset)));
        }

        // IAC SE
        stream.write(255);
        stream.write(240);

        // Write data
        writeRaw(stream.toByteArray());
    }

    /**
     * Dispatches a TN3270E subnegotiation on byte 1: FUNCTIONS (3), DEVICE-TYPE (2) or SEND (8);
     * byte 0 is the option code 40. Any other code, or a body shorter than two bytes, throws.
     */
    private void processTn3270eSubneg() throws IOException {
        if (this.inboundLength < 2) {
            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: Invalid IAC SB TN3270E [no data] IAC SE", this.inboundBuffer, this.inboundLength);
            throw new IOException("Invalid IAC SB TN3270E [no data] IAC SE");
        }

        switch (this.inboundBuffer[1]) {
            case 3:

                // FUNCTIONS
                processFunctionsSubneg();
                break;

            case 2:
                processDeviceTypeSubneg();
                break;

            case 8:

                // SEND DEVICE TYPE
                if (this.inboundLength == 3 && this.inboundBuffer[2] == 2) {
                    // Response to TN3270E: SB tn3270e device-type send
                    this.terminalTypeIndex = -1;
                    // Only the exact three-byte body 40, 8, 2 is accepted. Because the index
                    // restarts at -1 and the constructor rejects an empty list, this call always
                    // offers the first type, so its result can be ignored here.
                    sendDeviceTypeRequest();
                    break;
                }

                // Invalid TN3270E subcommand, throw exception
                if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: Invalid IAC SB TN3270E SEND DEVICE-TYPE IAC SE", this.inboundBuffer, this.inboundLength);
                throw new IOException("Invalid IAC SB TN3270E SEND DEVICE-TYPE IAC SE");

            default:
                if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: Invalid IAC SB TN3270E ..nn.. IAC SE", this.inboundBuffer, this.inboundLength);
                throw new IOException("Invalid IAC SB TN3270E ..nn.. IAC SE");
        }
    }

    /**
     * Builds IAC SB TN3270E DEVICE-TYPE REQUEST with the next terminal type and an optional name.
     * It returns false without sending when every type has been offered, and the REJECT handler
     * turns that false into an IOException.
     */
    private boolean sendDeviceTypeRequest() throws IOException {
        if (++this.terminalTypeIndex >= this.terminalTypes.length) {
            // Are we still here after trying the terminal list?
            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: HOST DID NOT ACCEPT TERMINAL TYPE");
            return false;
        }

        if (this.session.doCommunicationVerboseTrace()) {
            // Verbose
            String luName = this.luName;
            String associateOrConnect;
            // For the trace only: the name is shown without its leading '-'.
            if (this.luName != null && this.luName.startsWith("-")) {
                associateOrConnect = "ASSOCIATE";
                luName = luName.substring(1);
            }
            else associateOrConnect = "CONNECT";

            BinaryTrace.dump(this.session, "TELNET WRITE: TN3270E DEVICE-TYPE REQUEST: IBM-" + this.terminalTypes[this.terminalTypeIndex] + ", " + associateOrConnect + "-NAME = " + luName);
        }

        // IAC SB TN3270E DEVICE-TYPE REQUEST ...
        final byte[] request = new byte[200];
        // With type ABC and name -XY, the request is 5 header bytes, 4 prefix bytes, 3 type bytes,
        // the ASSOCIATE byte 0, 2 name bytes and IAC SE. p ends at 17, which is the length
        // written.
        request[0] = (byte)0xff;
        request[1] = (byte)0xfa;
        request[2] = (byte)40;
        request[3] = (byte)2;
        request[4] = (byte)7;

        // Terminal type with IBM-
        request[5] = (byte)73; // I
        request[6] = (byte)66; // B
        request[7] = (byte)77; // M
        request[8] = (byte)45; // -

        // Add terminal type
        int p = 9;
        final byte[] termData = Utilities.getBytes(this.terminalTypes[this.terminalTypeIndex]);

        final int termLength = termData.length;
        for (int i = 0; i < termLength; i++)
            request[p++] = termData[i];

        // Add LU name if any
        if (this.luName != null && this.luName.length() > 0) {
            // A leading '-' is stripped and marked with 0 for ASSOCIATE; any other name is sent
            // whole after 1 for CONNECT.
            if (this.luName.charAt(0) == '-') {
                // Associate
                request[p++] = 0;
                // Copy data
                final byte[] data = Utilities.getBytes(this.luName.substring(1));
                for (int i = 0, dataLength = data.length; i < dataLength; i++)
                    request[p++] = data[i];
            }
            else {
                // Connect
                request[p++] = 1;
                // Copy
                final byte[] data = Utilities.getBytes(this.luName);
                for (int i = 0, dataLength = data.length; i < dataLength; i++)
                    request[p++] = data[i];
            }
        }

        // IAC SE
        request[p++] = (byte)0xff;
        request[p++] = (byte)0xf0;

        // Send
        writeRaw(request, p);
        return true;
    }

    /**
     * Reacts to the host's DEVICE-TYPE answer in byte 2. IS (4) records the accepted type and name
     * and proposes functions, REJECT (6) offers the next type, and any other code throws.
     */
    private void processDeviceTypeSubneg() throws IOException {
        switch (this.inboundBuffer[2]) {
            case 4: {
                // Response to TN3270E: SB tn3270e device-type IS <type>
                String deviceName;
                int p;
                // Scans for byte 1, which separates the device type from the name the host
                // assigned. If none is found, p ends at inboundLength and the whole remainder is
                // the type.
                for (p = 3; p < this.inboundLength && this.inboundBuffer[p] != 1; p++)
                    ;

                // Copy LUNAME, if any
                if (p < this.inboundLength) {
                    // Copy LUNAME
                    final int dataLength = this.inboundLength - p - 1;
                    final byte[] data = new byte[dataLength];
                    for (int i = 0; i < dataLength; i++)
                        data[i] = this.inboundBuffer[p + 1 + i];
                    // The host-assigned name replaces luName, so getDeviceName and later requests
                    // use it.
                    this.luName = Utilities.createString(data);
                }

                // Copy DEVICE type
                final int deviceLength = p - 3;
                // For the body 40, 2, 4, then seven type bytes, then 1, X, Y: p stops at 10, the
                // type is bytes 3–9, and the name is the two bytes after p.
                final byte[] device = new byte[deviceLength];
                for (int i = 0; i < deviceLength; i++)
                    device[i] = this.inboundBuffer[i + 3];
                deviceName = Utilities.createString(device);

                // Accepted
                if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: HOST SESSION ACCEPTED, DEVICE " + deviceName + ", NAME " + this.luName);
                // Unprefix IBM-, if any
                if (deviceName.toUpperCase().startsWith("IBM-")) deviceName = deviceName.substring(4);
                // The type has its four-byte prefix removed when that prefix matches
                // case-insensitively. The listener is told only when the type differs from the one
                // already negotiated, while the function proposal below is sent every time.
                if (!deviceName.equals(this.negotiatedTerminalType)) {
                    ILog.FINE(TelnetComm.class, "Negotiated terminal type: " + deviceName);
                    this.negotiatedTerminalType = deviceName;
                    this.listener.hostAcceptedDataStream(this, deviceName);
                }

                // Propose functions
                sendFunctionRequest(true);
            }
            break;

            // A REJECT must carry byte 5 at position 3, before the reason byte; any other layout
            // throws.
            case 6: {
                // Response to TN3270E: SB tn3270e device-type REJECT REASON <reason>
                if (this.inboundBuffer[3] != 5) {
                    // Invalid TN3270E subcommand, throw exception
                    if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: Invalid IAC SB TN3270E DEVICE-TYPE REJECT nn, nn=0x" + Integer.toHexString(this.inboundBuffer[3] & 0xff), this.inboundBuffer, this.inboundLength);
                    throw new IOException("Invalid IAC SB TN3270E DEVICE-TYPE REJECT nn, nn=0x" + Integer.toHexString(this.inboundBuffer[3] & 0xff));
                }

                // Rejection of resource (terminal[/LU]) - try next terminal if any
                int reason = this.inboundBuffer[4] & 0xff;

                // Clamp reason to the known reasons
                if (reason > 7) reason = 7;

                // Clamp the terminal type index to the list
                int ptIndex = this.terminalTypeIndex;
                // The index is clamped only to pick a name for the messages: -1 reads entry 0 and
                // an exhausted index reads the last entry. A reason byte of 10, for example, is
                // clamped to 7 and reports the last text in rejectReasons.
                if (ptIndex < 0) ptIndex = 0;
                else if (ptIndex > this.terminalTypes.length - 1) ptIndex = this.terminalTypes.length - 1;
                final String terminalType = this.terminalTypes[ptIndex];

                if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: REJECTED TERMINAL TYPE " + this.terminalTypes[ptIndex] + " REASON: " + TelnetComm.rejectReasons[reason]);

                // A false result means every type was rejected, and the last reason is reported in
                // the exception.
                if (!sendDeviceTypeRequest()) throw new IOException("Device type " + terminalType + " with LU name " + this.luName + " rejected.\n\nREASON: " + TelnetComm.rejectReasons[reason] + ".");
            }
            break;

            default: {
                // Invalid TN3270E subcommand, throw exception
                if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TN3270E: Invalid IAC SB TN3270E DEVICE-TYPE nn, nn=0x" + Integer.toHexString(this.inboundBuffer[2] & 0xff), this.inboundBuffer, this.inboundLength);
                throw new IOException("Invalid IAC SB TN3270E DEVICE-TYPE nn, nn=0x" + Integer.toHexString(this.inboundBuffer[2] & 0xff));
            }

        }
    }

    /**
     * Sends TN3270E FUNCTIONS with subcommand 7 or 4, followed by one byte per enabled flag. With
     * the initial flags this is 255, 250, 40, 3, 7, 1, 3, 4, 255, 240, so p is 10.
     */
    private void sendFunctionRequest(final boolean isRequest) throws IOException {
        // Functions subnegotiation: 7 when requesting, 4 otherwise
        final byte[] request = new byte[50];
        request[0] = (byte)0xff;
        request[1] = (byte)0xfa;
        request[2] = (byte)40;
        request[3] = (byte)3;
        request[4] = (byte)(isRequest ? 7 : 4);

        // Copy functions to data
        int p = 5;
        // Function codes are the indexes of the true flags, in ascending order.
        for (int i = 0; i < this.requestedFunctions.length; i++)
            if (this.requestedFunctions[i]) request[p++] = (byte)i;

        // IAC SE
        request[p++] = (byte)0xff;
        request[p++] = (byte)0xf0;

        // Verbose
        if (this.session.doCommunicationVerboseTrace()) {
            final StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < this.requestedFunctions.length; i++) {
                if (!this.requestedFunctions[i]) continue;
                if (buffer.length() > 0) buffer.append(", ");
                buffer.append(TelnetComm.functionNames[i]);
            }
            BinaryTrace.dump(this.session, "TN3270E: REQUEST FUNCTIONS: " + buffer);
        }

        // Send
        writeRaw(request, p);
    }

    /**
     * Parses the function list from byte 3 on. An IS (4) from the host replaces requestedFunctions
     * outright. A REQUEST (7) is intersected with the current set and answered with REQUEST when
     * anything differed or an out-of-range code appeared, or otherwise with IS to confirm. Any
     * other subcommand throws.
     */
    private void processFunctionsSubneg() throws IOException {
        final int length = this.requestedFunctions.length;
        boolean replyRequired = false;
        final boolean[] functions = new boolean[length];

        // Facilities
        final StringBuilder buffer = this.session.doCommunicationVerboseTrace() ? new StringBuilder() : null;

        // Scan functions
        for (int p = 3; p < this.inboundLength; p++) {
            // Codes of five or above have no flag. They are skipped, and they force a
            // counter-request when the subcommand is REQUEST.
            final int function = this.inboundBuffer[p] & 0xff;

            // Out of range? Skip it and mark that a reply is needed
            if (function >= length) {
                if (buffer != null) BinaryTrace.dump(this.session, "TN3270E: IAC SB TN3270E FUNCTIONS REQUEST: VALUE IN ERROR 0x" + Integer.toHexString(function), this.inboundBuffer, this.inboundLength);

                // Need to send counter request
                replyRequired = true;
                continue;
            }

            // Activate function
            functions[function] = true;

            // Verbose
            if (buffer != null) {
                if (p > 3) buffer.append(", ");
                buffer.append(TelnetComm.functionNames[function]);
            }
        }

        switch (this.inboundBuffer[2]) {
            // The accepted set is copied in full, so codes the host omitted become false. This
            // ends function negotiation with no reply.
            case 4: // Final set of functions

                // We accept the specified functions
                System.arraycopy(functions, 0, this.requestedFunctions, 0, length);

                // Verbose
                if (buffer != null) BinaryTrace.dump(this.session, "TN3270E: FINAL NEGOTIATION OF FUNCTIONS FOR SESSION: " + buffer);
                break;

            case 7: // Functions requested by the server

                // Same as client request? Check
                for (int i = 0; i < length; i++) {
                    // If not same as client, change to the minimum set (AND function here)
                    if (this.requestedFunctions[i] != functions[i]) {
                        // Example: this side holds codes 1, 3 and 4, and the host requests 1 and
                        // 2. Indexes 2, 3 and 4 differ: 2 stays false and 3 and 4 become false,
                        // leaving only code 1, which is sent back as REQUEST. If the host then
                        // requests just 1, nothing differs and IS with code 1 is sent.
                        replyRequired = true;
                        this.requestedFunctions[i] &= functions[i];
                    }
                }

                // Verbose
                if (buffer != null) BinaryTrace.dump(this.session, "TN3270E: FUNCTIONS FROM SERVER: " + buffer);

                // Propose functions our set that host does not agree with
                sendFunctionRequest(replyRequired);
                // sendFunctionRequest sends REQUEST when replyRequired is true and IS when it is
                // false.
                break;

            default: // Invalid command
                // Verbose
                if (buffer != null) BinaryTrace.dump(this.session, "TN3270E: FUNCTIONS FROM SERVER: Invalid IAC SB TN3270E FUNCTIONS nn, nn=0x" + Integer.toHexString(this.inboundBuffer[2]) + ", functions = " + buffer);

                // Invalid TN3270E subcommand, throw exception
                throw new IOException("Invalid IAC SB TN3270E FUNCTIONS nn, nn=0x" + Integer.toHexString(this.inboundBuffer[2] & 0xff) + ", functions = " + buffer);
        }
    }

    /**
     * Returns luName, which may by now be the name the host assigned, or null when it is unset or
     * empty.
     */
    public String getDeviceName() {
        return this.luName == null || this.luName.isEmpty() ? null : this.luName;
    }

    /**
     * Frames SSCP-LU data as write does under TN3270E, but with data type 7 in header byte 0, and
     * sends it whatever the tn3270e flag. For {255, 1} the size is 1 escape + 2 data + 7 = 10
     * bytes, sent as 7, 0, 0, 0, 0, 255, 255, 1, 255, 239.
     */
    public void sendSSCPLUData(final byte[] data, final int dataLength) throws IOException {
        // Calculate how many bytes that must be escaped
        int adjustLength = 0;
        for (int i = dataLength - 1; i >= 0; i--)
            if (data[i] == (byte)255) adjustLength++;

        // Add overhead for TN3270E header and IAC EOR
        adjustLength += dataLength + 7;
        final byte[] dataToSend = new byte[adjustLength];

        // Add tn3270e header
        dataToSend[0] = 7;
        // Header bytes 1–4 stay zero; data starts after the five-byte header.
        int p = 5;

        // Copy data
        for (int i = 0; i < dataLength; i++) {
            // Byte IAC (255) must always be followed by another IAC
            if (data[i] == (byte)255) dataToSend[p++] = (byte)255;
            dataToSend[p++] = data[i];
        }

        // Add IAC EOR and send
        dataToSend[p++] = (byte)255;
        dataToSend[p++] = (byte)239;
        writeRaw(dataToSend, p);
    }

    /**
     * Sends a Telnet control sequence for one of two special keys, and only under TN3270E. Key 0
     * sends Interrupt Process (244) and key 1 Abort Output (245), each followed by IAC DM. It
     * returns false without sending when TN3270E is off, and throws for any other key number.
     */
    public boolean sendSpecialKey(final int keyNumber) throws IOException {
        if (!this.tn3270e) return false;

        // Telnet specific escape sequences
        if (keyNumber >= 0 && keyNumber <= 1) {
            // Escape sequence (to be sent RAW, so none are escaped!!)
            // IAC AO IAC DM = Abort Output
            // IAC IP IAC DM = Interrupt Process
            writeRaw(new byte[] { (byte)255, (byte)(keyNumber == 1 ? 245 : 244), (byte)255, (byte)242 }, 4);
            return true;
        }

        throw new IOException("Invalid special key parameter");
    }

    /**
     * Switches the socket to TLS after the host's SB START_TLS FOLLOWS. The body must be exactly
     * option 46 followed by 1, or an IOException is thrown.
     */
    private void startTls(final ByteBuffer data) throws IOException {
        // Valid data?
        if (inboundLength != 2 || this.inboundBuffer[1] != 1) {
            // TELNET: IAC SB START_TLS ..nn.. IAC SE, 'nn' should have been FOLLOWS
            if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "START_TLS: Invalid IAC SB START_TLS ..nn.. IAC SE, 'nn' should have been FOLLOWS", this.inboundBuffer, this.inboundLength);

            throw new IOException("Invalid IAC SB START_TLS ..nn.. IAC SE, 'nn' should have been FOLLOWS");
        }

        // Create SSL engine
        SSLContext sslContext;
        SSLEngine sslEngine;
        try {
            // Uses the default key and trust managers and a client-mode engine for the configured
            // host and port. Any failure in these steps is rethrown as IOException with the cause
            // attached.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            sslEngine = sslContext.createSSLEngine(this.properties.getHost(), this.properties.getPort());
            sslEngine.setUseClientMode(true);
            final SSLParameters sslParameters = sslEngine.getSSLParameters();
            // HTTPS endpoint identification makes the handshake check the server certificate
            // against the host name.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(sslParameters);
        }
        catch (final Exception e) {
            final IOException eio = new IOException("Failed creation of SSL engine");
            eio.initCause(e);
            throw eio;
        }

        if (this.session.doCommunicationVerboseTrace()) BinaryTrace.dump(this.session, "TELNET READ: IAC SB START_TLS FOLLOWS IAC SE: Upgrading to secure TLS/SSL connection, beginning SSL handshake");

        // Start handshake
        this.properties.setSecure(true);
        // properties is marked secure first. The remaining input buffer is then handed over
        // together with the engine, so bytes already received after IAC SE are available to the
        // secure-mode switch.
        socketComm.enterSecureMode(sslEngine, data);
    }
}
