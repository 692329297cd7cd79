/*
 * Translates between the 5250 data stream carried over the telnet connection and the screen buffer
 * and field table of one host session. Inbound records enter through receiveDatastream, which
 * validates the 10-byte GDS header and acts on the operation code. It then walks each CP-prefixed
 * command, handing write-to-display orders, field starts, rolls, error lines and save/restore
 * images to helpers that write into ScreenBuffer and FieldManager. Outbound records are built by
 * the send methods for AID keys, attention, help, system request and the replies to read, query
 * and save commands, all ending in writeDatastream. The pending read command, function-key mask,
 * insert cursor and error code set while parsing decide what later key sends contain.
 */
package com.galvedor.term.tn5250e;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.server.BinaryTrace;
import com.galvedor.server.Statistics;

import java.io.IOException;

/**
 * Writes the 5250 datastream handling while interacting with the current host session running on the socket and the
 * current display attached holding it's related state.
 */
class DataStream5250 {

    /**
     * AID byte sent for each function key; sendFunctionKey indexes it with fn_number - 1, so
     * fn_number must run from 1 to 24, and any other value throws ArrayIndexOutOfBoundsException.
     */
    static final private int []	 functionKeyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188 };
    /**
     * AID bytes for program attention keys 1 to 3, indexed with numb - 1 by
     * sendProgramAttentionKey.
     */
    static final private int []	 paKeyCodes	= { 108, 110, 107 };
    
    final HostSession5250 session;
	final SessionInfo sessionInfo;
	private final ScreenBuffer screen;
	private final FieldManager fields;

	/**
	 * Set by setTerminalModel from the model string; it gates the switch to 132 columns in
	 * clearUnitAlternate and one bit of the query reply.
	 */
	private boolean alternateModeAllowed;
	/**
	 * Always eight characters once accepted by setTerminalModel, because writeStructuredField
	 * reads indexes 0 to 7 of it.
	 */
	private String terminalModel;

	/**
	 * Read command stored from the host's last Read Input Fields or Read MDT Fields command, 0
	 * when none. It decides the record layout of the next AID key and is cleared once fields are
	 * sent or the unit is reset.
	 */
	private int pendingCommand;
	/**
	 * Set whenever an IC order, error line, restore or reset supplies a cursor during one inbound
	 * record; parseDatastream clears it first and tests it to decide whether the previous insert
	 * cursor is put back.
	 */
	private boolean cursorChanged;
	/**
	 * Insert and master cursor values are kept 1-based as they arrive in the data stream, with
	 * ICNONE and MCNONE (0) meaning none was given.
	 */
	private int insertCursorRow;
	private int insertCursorCol;
	private int masterCursorRow;
	private int masterCursorCol;
	/**
	 * Row given in the start-of-header order; writeErrorCode strips a matching leading and
	 * trailing character from the message only when this row lies inside the screen.
	 */
	private int errorRow;
	/**
	 * Bit n - 1 set means function key n is sent without field data. It is loaded from bytes 4 to
	 * 6 of the start-of-header order and saved and restored with the screen.
	 */
	private int functionKeyMask;
	/**
	 * Built from the error line by writeErrorCode or taken from a restored screen, and returned to
	 * the host by sendHelpKey when help is pressed on an error.
	 */
	private int errorCode;
	/**
	 * Scratch space for up to ten extended field control words, refilled by each startField call
	 * and passed with its count to FieldManager.addField.
	 */
	private transient int [] extendedAttributes;
	// GDS header only: length 10, record type 0x12A0, reserved, header length 4, flags ATN (attention), reserved, no operation
	private static byte [] attentionData = { 0, 10, 0x12, (byte)0xA0, 0, 0, 4, 0x40, 0, 0x00 };

	/**
	 * Starts as a 3179-2 model, which leaves alternateModeAllowed false until setTerminalModel is
	 * called with another model.
	 */
	DataStream5250(HostSession5250 hostSession, ScreenBuffer screen) {
	    extendedAttributes = new int [10];
	    
		session	= hostSession;
		sessionInfo	= session.sessionInfo;
		this.screen	= screen;

		setTerminalModel("3179-2");

		fields	= new FieldManager(screen, this);
	}

	/**
	 * Accepts only strings whose hyphen is at index 4 and that have at least six characters,
	 * padding them with blanks to eight. For example "3179-2" becomes "3179-2  ", while "ABC"
	 * leaves the previous model in place; alternateModeAllowed is updated for every string,
	 * accepted or not.
	 */
	void setTerminalModel(String s) {
		alternateModeAllowed = (s.indexOf("3477-") != -1) || (s.indexOf("3180-") != -1);

		if ((s.indexOf('-') == 4) && (s.length() >= 6)) {
			while (s.length() < 8)
				s = s + " ";
			terminalModel = s;
		}
	}

	/**
	 * Every outbound record passes through here: optional binary trace, outbound byte statistics,
	 * then the raw write to the telnet connection; an IOException from the write reaches the
	 * caller.
	 */
	private void writeDatastream(byte [] out, int outLen) throws IOException {
	    if (sessionInfo.doConnectorBinaryTrace())
	        BinaryTrace.dump(sessionInfo, "WRITE 5250 DATASTREAM", out, outLen, true);

	    Statistics.addConnectorOutboundIO(outLen);
	    session.telnetComm.write(out, outLen);
	}

	/**
	 * Fills the 10-byte GDS header into the first ten bytes of out, so callers build their payload
	 * from index 10 onward. The length field is the array length, so a 13-byte array gets 0x00
	 * 0x0D; a null array sends a header-only record of ten bytes.
	 */
	private void sendRecord(int UA, int flags, int op, byte [] out) throws IOException {

	    if (out == null)
	        out = new byte [10];
	    int n	= out.length;

	    out[0]	= (byte)(n >> 8);	// Length of DS
	    out[1]	= (byte) n;

	    out[2]	= (byte)(0x12);	// 4768 = GDS
	    out[3]	= (byte)(0xA0);

	    out[4]	= (byte)(UA >> 8);	// Unit Address
	    out[5]	= (byte) UA;

	    out[6]	= (byte)(4);		// Header Length

	    out[7]	= (byte) flags;	// Flags

	    out[8]	= (byte)(0);		// OpCode class

	    out[9]	= (byte) op;		// OpCode

	    writeDatastream(out, n);
	}

	/**
	 * Adds state 4, the same state applyWriteControl adds when it traces LOCK KEYBOARD. An I/O
	 * failure is logged rather than thrown, so callers never see an exception.
	 */
	void sendErrorDescriptionRequest(int code) {
		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: REQUEST ERROR DESCRIPTION FOR ERROR 0x" + Integer.toHexString(code));

		screen.addState(4);
		screen.notifyStateChange();

		// GDS header with the HLP flag (help in error state), no operation, then the operator error code
		final byte [] out = { 0, 12, 0x12, (byte)0xA0, 0, 0, 4, 0x01, 0, 0x00, (byte)(code >> 8), (byte) code };
		try {
			writeDatastream(out, 12);
		} catch (IOException e) {
			ILog.SEVERE(DataStream5250.class, "General I/O failure in 5250 datastream", e);
		}		
	}

	/**
	 * Only the reason byte varies. Callers invoke this and then throw their own IOException, so
	 * the host hears of the error even though the rest of the record is skipped.
	 */
	private void sendNegativeResponse(int reasonCode, String sReason) {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SEND NEGATIVE RESPONSE: CODE 0x1005, 0x01, 0x" + Integer.toHexString(reasonCode) + " = " + sReason);

		screen.addState(4);
		screen.notifyStateChange();

		// GDS header with the ERR flag (data stream output error), no operation, then the negative response code 1005 01 nn
		final byte [] out = { 0, 14, 0x12, (byte)0xA0, 0, 0, 4, (byte)0x80, 0, 0x00, 0x10, 0x05, 0x01, (byte) reasonCode };
		try {
			writeDatastream(out, 14);
		} catch (IOException e) {
			ILog.SEVERE(DataStream5250.class, "General I/O failure in 5250 datastream", e);
		}	
	}

	/**
	 * Each character of the text is converted through the session code page into the payload after
	 * the header, so "ABC" gives a 13-byte record. It is sent with flags 4 and operation 0.
	 */
	void sendSystemRequest(String reqString) {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING SYSTEM REQUEST: TEXT = \"" + reqString + "\"");

		final int len = reqString.length();
		final byte [] out = new byte [len + 10];

		for (int i=0;i<len;i++)
			out[10+i] = toByte(reqString.charAt(i));

		try {
			sendRecord(0, 4, 0x00, out);
		} catch (IOException e) {
			ILog.SEVERE(DataStream5250.class, "General I/O failure in 5250 datastream", e);
		}
	}

	/**
	 * Sends the fixed header-only record held in attentionData without touching screen state or
	 * fields, and always returns true.
	 */
	boolean sendAttentionKey() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING ATTENTION KEY");

		writeDatastream(attentionData, 10);
		return true;
	}

	/**
	 * The cursor is sent 1-based, so a cursor at buffer row 0, column 0 goes out as 1 and 1.
	 */
	boolean sendTestRequestKey() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING TEST REQUEST AID KEY");

		screen.addState(4);
		screen.notifyStateChange();

		// GDS header with the TRQ flag (test request), no operation, then the cursor row and column and no AID
		final byte [] out = { 0, 13, 0x12, (byte)0xA0, 0, 0, 4, 0x02, 0, 0x00,
				(byte)(screen.getCursorRow() + 1), (byte)(screen.getCursorColumn() + 1), 0 };
		writeDatastream(out, 13);
		return true;
	}

	/**
	 * The record layout follows the host's last Read Input Fields or Read MDT Fields command, as
	 * stored in pendingCommand.
	 */
	private void sendPendingFields(int aid, boolean sendFields) throws IOException {
		sendFields(pendingCommand, aid, sendFields);
	}

	/**
	 * Record layout is 10 header bytes, cursor row and column (1-based), an AID byte only when aid
	 * is nonzero, then field data. For example an AID key with 20 bytes of MDT field data makes 10
	 * + 2 + 1 + 20 = 33 bytes. FieldManager's length estimate and writeFields must agree exactly,
	 * otherwise an IOException is thrown before anything is sent.
	 */
	private void sendFields(int cmd, int aid, boolean sendFields) throws IOException {
		if (cmd == 0) {
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SEND FIELDS: NO COMMAND DEFINED, ASSUMING READ MDT FIELDS");

			// A key pressed with no outstanding read still gets a Read MDT Fields style reply.
			cmd = DataStream5250.CMD_READ_MDT_FIELDS;
		}

		boolean buildRecord = false;
		int dataLen = 12;

		if (aid != 0)
			dataLen++;

		// Field data starts right after the cursor position and the optional AID byte.
		final int fieldOffset = dataLen;

		byte [] out = null;

		switch (cmd) {

		case CMD_READ_INPUT_FIELDS:

			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SEND: READ INPUT FIELDS COMMAND: AID = 0x" + Integer.toHexString(aid) + ", CURSOR " + formatScreenAddress(screen.getCursor()));


			// Read Input Fields appends field data only when fields exist and the caller allows
			// it; otherwise only the cursor and AID are sent.
			if (fields.hasFields() && sendFields) {
				buildRecord = true;
				dataLen += fields.getDataLength(false, false);
			}

			out = new byte [dataLen];

			out[10] = (byte)(screen.getCursorRow() + 1);
			out[11] = (byte)(screen.getCursorColumn() + 1);

			if (aid != 0)
				out[12] = (byte) aid;

			if (buildRecord) {
				final int tmp_dataLen = fields.writeFields(out, fieldOffset, false, false);
				if (tmp_dataLen != dataLen)
					throw new IOException("DataStream5250: sendFields: invalid data size for Read Input Fields (should have been " + dataLen + " but was " + tmp_dataLen + ")");
			}
			sendRecord(0x00, 0x00, 0x03, out);
			break;

		case CMD_READ_MDT_FIELDS:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SEND: READ MDT FIELDS COMMAND: AID = 0x" + Integer.toHexString(aid) + ", CURSOR " + formatScreenAddress(screen.getCursor()));

			// The same two flags are passed to getDataLength and writeFields, so the computed size
			// matches what is written.
			if (sendFields)
				dataLen += fields.getDataLength(true, true);

			out = new byte [dataLen];

			out[10] = (byte)(screen.getCursorRow() + 1);
			out[11] = (byte)(screen.getCursorColumn() + 1);

			if (aid != 0)
				out[12] = (byte) aid;

			if (sendFields) {
				int tmp_dataLen = fields.writeFields(out, fieldOffset, true, true);		
				if (tmp_dataLen != dataLen)
					throw new IOException("DataStream5250: sendFields: invalid data size for Read MDT Fields (should have been " + dataLen + " but was " + tmp_dataLen +")");
			}
			sendRecord(0x00, 0x00, 0x03, out);
			break;

		// Any other stored command aborts the send with an IOException and nothing is written.
		default:
			throw new IOException("DataStream5250: sendFields: invalid command = 0x" + Integer.toHexString(cmd));
		}
	}

	ScreenField getFieldByIndex(int pos) {
		return fields.getField(pos);
	}

	ScreenField getFieldAt(int row, int col) {
		return fields.getField(row + (col * screen.getColumns()));
	}

	/**
	 * Fields are included unless the key's bit is set in functionKeyMask, but an outstanding Read
	 * Input Fields always includes them. With mask 0x5, key 3 (bit 2) goes without fields under
	 * Read MDT Fields. When fields are to go but canSendAid refuses, it returns false and nothing
	 * is sent. pendingCommand is cleared only after a send that carried fields.
	 */
	boolean sendFunctionKey(final int fn_number) throws IOException {

		final boolean sendFields = (((functionKeyMask & (1 << (fn_number - 1))) == 0) || (pendingCommand == DataStream5250.CMD_READ_INPUT_FIELDS));

		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING FUNCTION " + fn_number + " AID KEY, sendFields = " + sendFields + ", operation = " + ((pendingCommand == DataStream5250.CMD_READ_INPUT_FIELDS) ? "CMD_READ_INPUT_FIELDS" : "CMD_READ_MDT_FIELDS"));

		if (sendFields && !canSendAid())
			return false;

		screen.addState(4);
		screen.notifyStateChange();

		sendPendingFields(functionKeyCodes[fn_number-1], sendFields);

		if (sendFields)
			pendingCommand = 0;

		return true;
	}

	/**
	 * Never includes field data and leaves pendingCommand in place, so a later Enter still answers
	 * the same read command.
	 */
	boolean sendProgramAttentionKey(int numb) throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING PROGRAM ATTENTION " + numb + " KEY");

		screen.addState(4);
		screen.notifyStateChange();

		sendPendingFields(paKeyCodes[numb-1], false);
		return true;
	}

	/**
	 * Checks readiness with the Enter flag first, returning false without sending or adding state
	 * when the fields refuse; after a send with fields, the pending read is consumed.
	 */
	boolean sendEnterKey() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING ENTER AID KEY");

		if (!isReadyToSend(true))
			return false;

		screen.addState(4);
		screen.notifyStateChange();

		sendPendingFields(0xF1, true);
		pendingCommand	= 0;
		return true;
	}

	/**
	 * Same flow as sendEnterKey with a different AID byte; readiness is checked with the Enter
	 * flag set.
	 */
	boolean sendPageUpKey() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING PAGE UP AID KEY");

		if (!isReadyToSend(true))
			return false;

		screen.addState(4);
		screen.notifyStateChange();

		sendPendingFields(0xF4, true);
		pendingCommand	= 0;
		return true;
	}

	boolean sendPageDownKey() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING PAGE DOWN AID KEY");

		if (!isReadyToSend(true))
			return false;

		screen.addState(4);
		screen.notifyStateChange();

		sendPendingFields(0xF5, true);
		pendingCommand	= 0;
		return true;
	}

	/**
	 * Sends its AID without field data and, unlike the Enter-style keys, does no readiness check
	 * and keeps pendingCommand.
	 */
	void sendRecordBackspaceKey() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING RECORD BACKSPACE AID KEY");

		screen.addState(4);
		screen.notifyStateChange();

		sendPendingFields(0xF8, false);
	}

	/**
	 * On an error message the help request carries errorCode from the last error line or restored
	 * screen, and screen state is left unchanged; otherwise a help AID is sent without fields. It
	 * always returns true.
	 */
	boolean sendHelpKey(boolean atErrMsg) throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SENDING HELP KEY: Error state = " + atErrMsg);


		if (atErrMsg) {
			// GDS header with the HLP flag (help in error state), no operation, then the code of the error shown
			final byte [] ba = { 0, 12, 0x12, (byte)0xA0, 0, 0, 4, 0x01, 0, 0x00, (byte)(errorCode >> 8), (byte) errorCode };
			writeDatastream(ba, 12);
		}
		else {
			screen.addState(4);
			screen.notifyStateChange();

			sendPendingFields(0xF3, false);
		}
		return true;
	}


	/**
	 * Entry point for inbound records. A parse failure is traced and logged and the record
	 * dropped, so one bad record does not end the session; any negative response was already sent
	 * inside the parser.
	 */
	void receiveDatastream(final byte [] buffer, final int length) {

		try {
			parseDatastream(buffer, length);
		} catch (IOException e) {
			final String msg = "READ 5250 DATASTREAM: Error " + e.getMessage() + ", skipping data packet";

			if (sessionInfo.doConnectorBinaryTrace() || sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, msg);

			ILog.SEVERE(DataStream5250.class, "Host communication error: " + msg);
		}
	}


	/**
	 * Checks run in this order: at least ten bytes, first word equal to length, GDS type 0x12A0,
	 * and a zero reserved word. Each failure sends a negative response and throws before any
	 * screen change.
	 */
	private void parseDatastream(final byte [] buffer, final int length) throws IOException {

	    if (sessionInfo.doConnectorBinaryTrace())
	        BinaryTrace.dump(sessionInfo, "READ 5250 DATASTREAM", buffer, length, true);

	    Statistics.addConnectorInboundIO(length);

		if (length < 10) {
			sendNegativeResponse(0x21, "Premature datastream termination");
			throw new IOException("DataStream5250: Invalid length (<10) [length = " + length + "]");
		}

		int len = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);

		if (len != length) {
			sendNegativeResponse(0x12, "Invalid parameter in structured field");
			throw new IOException("DataStream5250: Invalid length, different from packet length [length = " + length + ", packet length=" + len + "]");
		}

		len = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);

		if (len != 0x12A0) {
			sendNegativeResponse(0x12, "Invalid parameter in structured field");
			throw new IOException("DataStream5250: Invalid data stream type - not GDS [0x" + Integer.toHexString(len) + "]");
		}

		len = ((buffer[4] & 0xff) << 8) | (buffer[5] & 0xff);

		if (len != 0) {
			sendNegativeResponse(0x12, "Invalid parameter in structured field");
			throw new IOException("DataStream5250: Invalid data stream reserved word - not 0x0000 [0x" + Integer.toHexString(len) + "]");
		}

		final int flags = buffer[7] & 0xff;

		final int op = buffer[9] & 0xff;

		// Adds 6 to the header length byte, so the usual value 4 puts the first command at offset
		// 10 and a longer header skips its extra bytes.
		int p = ((buffer[6] + 6)) & 0xff;

		final boolean doConnectorVerboseTrace = sessionInfo.doConnectorVerboseTrace();

		// Most operation codes are only traced, and the commands after the header are processed
		// below for every accepted code; an unknown code rejects the whole record.
		switch (op) {

		case 0x00:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: NO OPERATION");
			break;

		case 0x01:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: INVITE OPERATION");
			break;

		case 0x02:
			// Output-only records may carry two extra bytes after the header; skipping them leaves
			// p at the first command.
			p = skipOutputOnlyOperation(flags, buffer, p);
			break;
		case 0x03:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: PUT OPERATION");
			break;

		case 0x04:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SAVE SCREEN OPERATION");
			break;

		case 0x05:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: RESTORE SCREEN OPERATION");
			break;

		case 0x06:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: READ IMMEDIATE OPERATION");
			break;

		case 0x08:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: READ SCREEN OPERATION");
			break;

		case DataStream5250.OP_CANCEL_INVITE:

			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: CANCEL INVITE OPERATION");

			handleCancelInvite();
			break;

		case 0x0B:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: MESSAGE WAITING ON OPERATION");
			screen.addState(8);
			break;

		case 0x0C:
			if (doConnectorVerboseTrace)
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: MESSAGE WAITING OFF OPERATION");
			screen.removeState(8);
			break;

		default:
			sendNegativeResponse(0x12, "Invalid parameter in structured field");
			throw new IOException("DataStream5250: Invalid data stream opertation [opcode = 0x" + Integer.toHexString(op) + "]");
		}

		cursorChanged	= false;

		// The insert cursor from the previous record is kept aside so it can be put back if this
		// record leaves the display write-protected without supplying a new cursor.
		int storeInsertCursorRow = insertCursorRow;
		insertCursorRow = ICNONE;
		masterCursorRow = MCNONE;

		// A failure inside the command loop is held so the screen is still refreshed and listeners
		// notified for the part already applied, then rethrown at the end.
		IOException ioExcpt = null;

		try {
			boolean firstWriteToDisplay = true;

			while (p < length) {

				final int c = buffer[p++] & 0xff;

				if (c == DataStream5250.CP)
					switch (buffer[p++] & 0xff) {

					case CO_SAVE_SCREEN:
						saveScreen();
						continue;

					case CO_WRITE_TO_DISPLAY:
						// Returns the offset of the next CP or the end of the record; only the
						// first write-to-display in a record is flagged as first in chain.
						p = processWriteToDisplay(buffer, length, p, firstWriteToDisplay);
						firstWriteToDisplay	= false;
						continue;

					case CO_RESTORE_SCREEN:
						p = restoreScreen(buffer, p);
						continue;

					case CO_CLEAR_UNIT_ALTERNATE:
						// The single parameter byte selects the column mode.
						clearUnitAlternate(buffer[p++] & 0xff);
						continue;

					case CO_WRITE_ERROR_CODE:
						p = writeErrorCode(buffer, length, p);
						continue;

					case CO_ROLL:
						// Three parameter bytes follow: flags (direction and count), top line and
						// bottom line.
						rollLines(buffer[p++] & 0xff, buffer[p++] & 0xff, buffer[p++] & 0xff);
						continue;

					case CO_CLEAR_UNIT:
						clearUnit();
						continue;

					case CO_READ_INPUT_FIELDS:
						// Two parameter bytes follow; the second carries the control bits that
						// readInputFields applies.
						readInputFields(buffer[p++] & 0xff, buffer[p++] & 0xff);
						continue;

					case CO_CLEAR_FORMAT_TABLE:
						clearFormatTable();
						continue;

					case CO_READ_MDT_FIELDS:
						readMdtFields(buffer[p++] & 0xff, buffer[p++] & 0xff);
						continue;

					case CO_READ_SCREEN:
						readScreen();
						continue;

					case CO_READ_IMMEDIATE:
						readImmediate();
						continue;

					case CO_WRITE_STRUCTURED_FIELD:
						p = writeStructuredField(buffer, p);
						continue;

					default:
						sendNegativeResponse(0x1C, "Invalid datastream command in DP mode");
						throw new IOException("DataStream5250: Invalid command [0x" + Integer.toHexString(len) + "]");
					}

				// Reached only when the byte was not CP, since every matched command continues the
				// loop.
				sendNegativeResponse(0x1C, "Invalid datastream command in DP mode");
				throw new IOException("DataStream5250: Invalid data stream command [Command = 0x" + Integer.toHexString(c) + "]");
			}
		} catch (IOException e) {
			ioExcpt = e;
		}

		/* If keyboard is locked, restore old IC to cursor */
		if ((screen.isWriteProtected()) && (!cursorChanged))
			insertCursorRow = storeInsertCursorRow;

		screen.refreshAll();
		screen.notifyStateChange();

		if (doConnectorVerboseTrace)
		    BinaryTrace.dump(sessionInfo, "READ 5250 DATASTREAM - END");

		if (null != ioExcpt)
			throw ioExcpt;
	}

	private int skipOutputOnlyOperation(int flags, byte [] data, int offset) {

		if ((flags & DataStream5250.OP_OOO_EXTENDED_FLAGS) != 0) {
			final int extendedFlags = data[offset++] & 0xff;
			final int screenId = data[offset++] & 0xff;

			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: OUTPUT ONLY OPERATION: PARAMETERS 0x" + Integer.toHexString(extendedFlags) + "" + Integer.toHexString(screenId));
		} else if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: OUTPUT ONLY OPERATION");

		return offset;
	}

	private void handleCancelInvite() throws IOException {
		sendRecord(0x00, 0x00, 0x0A, null);
	}

	/**
	 * Applies the first control byte before any order, walks orders and data bytes until a CP or
	 * the end, then places the cursor and applies the second control byte. pos is a 0-based buffer
	 * index advanced by each character written, and aa is the current attribute, reset to -1 by
	 * SBA and SF. A failure in the loop is held until cursor, control bits and the field-change
	 * callback are done, then rethrown.
	 */
	private int processWriteToDisplay(byte [] ds, int len, int p, boolean firstWriteToDisplay) throws IOException {

		IOException ioExcpt = null;

		final int wcc1	= ds[p++] & 0xff;
		final int wcc2	= ds[p++] & 0xff;

		int aa		= -1;
		int pos	= 0;

		boolean fieldAdded = false;

		final boolean doConnectorVerboseTrace = sessionInfo.doConnectorVerboseTrace();

		applyWriteControl("WRITE TO DISPLAY", wcc1);

		// Collects displayable text so the trace shows runs of text between orders rather than one
		// line per byte.
		final StringBuilder text = (doConnectorVerboseTrace) ? new StringBuilder() : null;

		try {
			orders:
			while (p < len) {

				final int order = ds[p++] & 0xff;

				if (text != null && !isDisplayable(order) && text.length() > 0) {
					BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: TEXT DATA = \"" + text.toString() + "\"");
					text.setLength(0);
				}

				switch (order) {

				case DataStream5250.ORDER_SOH:
					p = startOfHeader(ds, p, firstWriteToDisplay);
					break;

				case DataStream5250.ORDER_RA: {
					final int row = ds[p++] & 0xff;
					pos = repeatToAddress(pos, ds[p++] & 0xff, row, ds[p++] & 0xff, aa);
					break;
				}

				case DataStream5250.ORDER_EA:
					final int hl = handleExtendedAttribute(pos, ds, p);
					pos = hl & 0xFFFF;
					p = (hl >> 16) & 0xFFFF;
					break;

				case DataStream5250.CP:
					// The next command follows.
					p--;
					break orders;

				case DataStream5250.ORDER_TD:
					sendNegativeResponse(0x1C, "Invalid datastream command in DP mode");
					throw new IOException("DataStream5250: Transparent Data Order is not supported!");

				case DataStream5250.ORDER_SBA: {
					final int row = ds[p++] & 0xff;
					pos = setBufferAddress(ds[p++] & 0xff, row);
					aa = -1;
					break;
				}

				case DataStream5250.ORDER_WEA:
					sendNegativeResponse(0x1C, "Invalid datastream command in DP mode");
					throw new IOException("DataStream5250: Write Extended Attribute Order is not supported!");

				// Records the insert cursor and cancels any master cursor given earlier in this
				// record, so the cursor logic after the loop uses the insert cursor.
				case DataStream5250.ORDER_IC:
					insertCursorCol = ds[p++] & 0xff;
					insertCursorRow = ds[p++] & 0xff;
					cursorChanged = true;
					masterCursorRow = MCNONE;

					if (doConnectorVerboseTrace)
						BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: ORDER: IC, " + formatRowCol(insertCursorRow, insertCursorCol));
					break;

				case DataStream5250.ORDER_MC:
					masterCursorCol = ds[p++] & 0xff;
					masterCursorRow = ds[p++] & 0xff;

					if (doConnectorVerboseTrace)
						BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: ORDER: MC, " + formatRowCol(masterCursorRow, masterCursorCol));
					break;

				// startField returns the new buffer position in the high 16 bits and the data
				// offset in the low 16 bits; the offset fits because the record length is a 16-bit
				// value.
				case DataStream5250.ORDER_SF:
					final int e = startField(pos, ds, len, p);
					p = e & 0xffff;
					pos = e >> 16;

					fieldAdded = true;
					aa = -1;
					break;

				// Bytes outside the displayable set are written as null characters. Attribute
				// bytes 0x20 to 0x3F become field-start cells tagged with 0x20000000 and the
				// attribute for the characters that follow. All other bytes are converted to
				// display characters.
				default:
					if (!isDisplayable(order)) {
						pos = screen.putCharWithAttr(pos, '\0', aa);

						if (text != null) 
							text.append("<attr? 0x" + Integer.toHexString(order) + ">");

					} else if (isAttributeByte(order)) {

						if (text != null){
							if ( text.length() > 0 ){
								BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: TEXT DATA = \"" + text.toString() + "\"");
								text.setLength(0);
							}
							BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: ATTRIBUTE, " + formatScreenAddress(pos) + ", ATTR = " + describeAttribute(order));
						}

						fieldAdded = true;
						pos = screen.putFieldStart(pos, order | 0x20000000);
						aa = order;
					} else {
						char uc;
						pos = screen.putCharWithAttr(pos, uc=toDisplayChar(order), aa);

						if (text != null)
							text.append((uc == (char) 0x0000) ? '.' : uc);
					}
				}
			}
		} catch (IOException e) {
			ioExcpt = e;
		}

		// A master cursor given in this record wins and is applied first; the IC handling below
		// skips its own move when one is present.
		if (masterCursorRow != ICNONE) {
			if (doConnectorVerboseTrace)
			    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: MC SETS CURSOR TO " + formatRowCol(masterCursorRow, masterCursorCol));
			screen.moveCursor(masterCursorRow - 1, masterCursorCol - 1);
		}

		// Cursor placement from IC or the field table only happens when the second control byte
		// has bit 0x08, the same bit applyControlBits traces as UNLOCK KEYBOARD.
		if ((wcc2 & 0x08) != 0) {

			if (insertCursorRow != ICNONE) {

				// Bit 0x40 of the second control byte suppresses the move to the insert cursor.
				if ((wcc2 & 0x40) != 0) {
					if (doConnectorVerboseTrace)
						BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: NO CURSOR MOVE IS SET: SKIPPING IC, " + formatRowCol(insertCursorRow, insertCursorCol));
				} else if (masterCursorRow == ICNONE) {
					if (doConnectorVerboseTrace)
						BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: MOVE CURSOR TO IC, " + formatRowCol(insertCursorRow, insertCursorCol));
					screen.moveCursor(insertCursorRow - 1, insertCursorCol - 1);
				} else {
					if (doConnectorVerboseTrace)
						BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: MC SKIPS MOVE CURSOR TO IC, " + formatRowCol(insertCursorRow, insertCursorCol));
				}
			} else {
				// Without an IC order the insert position comes from the field table; a negative
				// result means FieldManager found none.
				final int ui = fields.findInsertPosition();

				if (ui >= 0) {
					final int nc = screen.getColumns();

					insertCursorRow = ui%nc + 1;
					insertCursorCol = ui/nc + 1;
					cursorChanged = true;

					if (masterCursorRow != ICNONE) {
						if (doConnectorVerboseTrace)
							BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: MC IS SET, SKIPPING IC SET TO " + formatRowCol(insertCursorRow, insertCursorRow));
					}
					else if ((wcc2 & 0x40) != 0) {
						if (doConnectorVerboseTrace)
							BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: NO MOVE CURSOR IS SET, SKIPPING IC SET TO " + formatRowCol(insertCursorRow, insertCursorRow));
					} else
						screen.setCursor(ui);
				} else {
					if (masterCursorRow != ICNONE) {
						if (doConnectorVerboseTrace)
							BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE TO DISPLAY: SET IC, " + formatRowCol(1, 1));
						screen.setCursor(0);
					}
				}
			}
		}

		applyControlBits("WRITE TO DISPLAY", wcc2);

		// Attribute propagation and the field-change callback run only when an SF order or
		// attribute byte was seen, and run once per write-to-display rather than once per field.
		if (fieldAdded) {
			screen.propagateAttributes();
			session.hostSession.onFieldChange(session);
		}

		if (null != ioExcpt)
			throw ioExcpt;

		return p;
	}

	/**
	 * The low three bits of the control byte pick one of eight combinations. Values 1 to 7 all
	 * remove state 34 and add state 4 before resetting MDT flags or nulling fields, and 0 changes
	 * nothing. Higher bits are ignored, so 0x25 acts as 5.
	 */
	private void applyWriteControl(String sessionOrigin, int wcc1) {
		switch (wcc1 & 7) {
		case 0:
			break;

		case 1:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD");

			screen.removeState(34);
			screen.addState(4);
			break;

		case 2:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD, CLEAR MASTER MDT, RESET MDT IN NONBYPASS FIELDS");
			
			screen.removeState(34);
			screen.addState(4);
			fields.resetNonBypassMdt();
			break;

		case 3:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD, CLEAR MASTER MDT, RESET MDT IN ALL FIELDS");
			
			screen.removeState(34);
			screen.addState(4);
			fields.resetAllMdt();
			break;

		case 4:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD, NULL NONBYPASS FIELDS");
			
			screen.removeState(34);
			screen.addState(4);
			fields.nullFieldValues();
			break;

		case 5:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD, RESET MDT IN NONBYPASS FIELDS, NULL NONBYPASS FIELDS");
			
			screen.removeState(34);
			screen.addState(4);
			fields.resetNonBypassMdt();
			fields.nullNonBypassFields();
			break;

		case 6:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD, CLEAR MASTER MDT, RESET MDT IN NONBYPASS FIELDS");
			
			screen.removeState(34);
			screen.addState(4);
			fields.nullFieldValues();
			fields.resetNonBypassMdt();
			break;

		case 7:
			if (sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + sessionOrigin + ", LOCK KEYBOARD, CLEAR MASTER MDT, RESET MDT IN ALL FIELDS, NULL NONBYPASS FIELDS");
			
			screen.removeState(34);
			screen.addState(4);
			fields.resetAllMdt();
			fields.nullNonBypassFields();
			break;
		}
	}

	/**
	 * Bits are tested independently, except 0x01 and 0x02, where 0x01 wins when both are set. The
	 * trace line is written only when at least one bit produced text.
	 */
	private void applyControlBits(String origin, int wcc2) {

		final StringBuilder msg = (sessionInfo.doConnectorVerboseTrace()) ? new StringBuilder() : null;

		if ((wcc2 & 0x01) != 0) {

			if ( msg != null )
				msg.append(", SET MESSAGE WAITING ON");

			screen.addState(8);
		}
		else if ((wcc2 & 0x02) != 0) {

			if ( msg != null )
				msg.append(", SET MESSAGE WAITING OFF");

			screen.removeState(8);
		}

		if ((wcc2 & 0x04) != 0) {
			if (msg != null)
				msg.append(", SOUND ALARM");
			
			session.hostSession.soundAlarm(session);
		}

		if ((wcc2 & 0x08) != 0) {

			if ( msg != null )
				msg.append(", UNLOCK KEYBOARD");

			screen.removeState(38);
		}

		if (msg != null && msg.length() > 0)
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: " + origin + msg.toString());
	}

	/**
	 * Returns the display to 80 columns with an empty field table.
	 */
	private void clearUnit() {

		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: CLEAR UNIT");

		resetScreen(false);
	}

	/**
	 * Clears the field table before resizing, removes state 34 (plus 0x10 unless the user's PC
	 * insert mode is enabled), adds state 4 and homes the cursor. It also drops the function-key
	 * mask and any pending read, so an AID key afterwards falls back to Read MDT Fields.
	 */
	private void resetScreen(boolean set132Columns) {
		fields.clearFields();

		if (set132Columns)
			screen.resetTo132Columns();
		else
			screen.resetTo80Columns();

		int rmState = 34;

		if (!session.termProps.isUserPCInsertModeEnabled())
			rmState |= 0x10;

		screen.removeState(rmState);
		screen.addState(4);

		screen.setCursor(0);
		insertCursorRow	= ICNONE;
		cursorChanged	= true;

		functionKeyMask = 0;
		pendingCommand = 0;
	}

	/**
	 * A parameter of 0 asks for 132 columns, and any other value keeps 132 only when the screen
	 * already has 132 columns. Models without alternate mode always get 80, so 3179-2 with
	 * parameter 0 still resets to 80.
	 */
	private void clearUnitAlternate(int p1) {
		boolean alt132Cols = (p1 == 0);

		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: CLEAR UNIT ALTERNATE [change = " + alt132Cols + ", allowed = " + alternateModeAllowed + "]");

		if (!alternateModeAllowed)
			alt132Cols = false;
		else if (!alt132Cols)
			alt132Cols = (screen.getColumns() == 132);

		resetScreen(alt132Cols);
	}

	/**
	 * Unlike clearUnit, keeps screen content, cursor, function-key mask and pending read; only the
	 * fields are dropped and state 4 added.
	 */
	private void clearFormatTable() {

		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: CLEAR FORMAT TABLE");

		fields.clearFields();
		screen.addState(4);
	}

	/**
	 * Nothing is sent now: the command is stored and answered by the next AID key through
	 * sendPendingFields. Write control from the second byte is applied before storing, and control
	 * bits after.
	 */
	private void readMdtFields(int p1, int p2) {

		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: READ MDT FIELDS");

		applyWriteControl("READ MDT FIELDS", p2);
		pendingCommand = DataStream5250.CMD_READ_MDT_FIELDS;
		applyControlBits("READ MDT FIELDS", p2);
	}

	/**
	 * Answers at once with input field data and no AID byte, and leaves pendingCommand as it was.
	 */
	private void readImmediate() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: READ IMMEDIATE");

		sendFields(DataStream5250.CMD_READ_INPUT_FIELDS, 0, true);
	}

	private void readInputFields(int p1, int p2) {

		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: READ INPUT FIELDS");

		applyWriteControl("READ INPUT FIELDS", p2);
		pendingCommand = DataStream5250.CMD_READ_INPUT_FIELDS;
		applyControlBits("READ INPUT FIELDS", p2);
	}

	/**
	 * Sends one byte per cell after the header. A cell flagged 0x40000000 sends its attribute's
	 * low byte, a null character sends 0, and anything else goes through the code page; 1920 cells
	 * make a 1930-byte record.
	 */
	private void readScreen() throws IOException {
		if (sessionInfo.doConnectorVerboseTrace())
		    BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: READ SCREEN");

		final char [] ch = screen.getChars();
		final int []  aa = screen.getAttributes();
		final int len = ch.length;
		final byte [] out = new byte [len + 10];

		for (int i=0;i<len;i++)
			out[i+10] = (byte) ((aa[i]&0x40000000) != 0 ? aa[i] : (ch[i]=='\0' ? 0 : toByte(ch[i])));

		sendRecord(0, 0, 0x00, out);
	}

	/**
	 * The two length bytes count the whole structured field, so subtracting the four bytes already
	 * read (length, class, type) and then adding n moves p past it; length 5 skips one more byte.
	 * Only class 0xD9 type 0x70 is answered, and any other throws without a negative response.
	 */
	private int writeStructuredField(byte [] in, int p1) throws IOException {

		int p = p1;
		final int n = (((in[p++] & 0xFF) << 8) | (in[p++]&0xFF)) - 4;

		final int cls = in[p++]&0xFF;
		final int qt = in[p++]&0xFF;

		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE STRUCTURED FIELD: COMMAND CLASS = 0x" + Integer.toHexString(cls) + ", QUERY CODE = 0x" + Integer.toHexString(qt));

		if ((cls == 0xD9) && (qt == 0x70)) {

			p += n;

			// An 81-byte reply whose first ten bytes are overwritten by sendRecord. The model
			// string goes in without its hyphen (indexes 0 to 3 and 5 to 7), and one byte gains
			// 0x20 when alternate mode is allowed.
			final byte [] out =
				{	0, 0, 0, 0,
					0, 0, 0, 0,
					0, 0, 0, 0,
					(byte) 0x88, 0, 0x44, (byte) 0xD9,
					(byte) 0x70, (byte) 0x80, 6, 0,
					0, 0, 0, 0,
					0, 0, 0, 0,
					0, 0, 0, 0,
					0, 0, 0, 0,
					0, 0, 0, 1,
					toByte(terminalModel.charAt(0)),
					toByte(terminalModel.charAt(1)),
					toByte(terminalModel.charAt(2)),
					toByte(terminalModel.charAt(3)),
					toByte(terminalModel.charAt(5)),
					toByte(terminalModel.charAt(6)),
					toByte(terminalModel.charAt(7)),
					0, 0, 0, 0, 0, 0, 0, 1,
					0, 0, 0, 0, 0x58, (byte) (0x11 | (alternateModeAllowed?0x20:0)), 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0,
					0, 0 };

			sendRecord(0, 0, 3, out);

		} else
			throw new IOException("DataStream5250: Unknown values: " + " COMMAND CLASS = 0x" + Integer.toHexString(cls) + ", QUERY CODE = 0x" + Integer.toHexString(qt));

		return p;
	}

	/**
	 * Builds a record that begins, after the header, with CP and the restore command, so the host
	 * can send the same bytes back to be replayed by restoreScreen. Then come the cursor (2
	 * bytes), state, pending command, insert cursor (2), function-key mask (3), error code (2),
	 * error row, cell 0 attribute and saved field length (2). One byte per cell and FieldManager's
	 * saved fields follow.
	 */
	private void saveScreen() throws IOException {

		final int fl = fields.getFieldDataSize();
		final int sz = screen.getCellCount();
		final byte [] sc = new byte [27 + sz + fl];

		sc[10] = (byte) 0x04;
		sc[11] = (byte) 0x12;

		int p = screen.getCursor();
		sc[12] = (byte)(p >> 8);
		sc[13] = (byte) p;

		p = screen.getState();

		// A cell count of exactly 3564 sets bit 0x40, which restoreScreen reads back into
		// setWideMode.
		sc[14] = (byte)(p | (sz == 3564 ? 0x40 : 0));

		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SAVE SCREEN: INDICATORS = 0x" + Integer.toHexString(p & ~0xc8) + ", FUNCTION KEY MASK = 0x" + Integer.toHexString(functionKeyMask) + ", PENDING COMMAND = 0x" + Integer.toHexString(pendingCommand));

		sc[15] = (byte) pendingCommand;
		sc[16] = (byte) insertCursorRow;
		sc[17] = (byte) insertCursorCol;

		sc[18] = (byte)(functionKeyMask >> 16);
		sc[19] = (byte)(functionKeyMask >> 8);
		sc[20] = (byte) functionKeyMask;

		sc[21] = (byte)(errorCode >> 8);
		sc[22] = (byte) errorCode;
		sc[23] = (byte) errorRow;

		final int [] ta = screen.getAttributes();

		sc[24] = (byte) ta[0];
		p = fields.getSavedLength();

		sc[25] = (byte)(p >> 8);
		// The top bit of the length word marks a field start at cell 0; restoreScreen masks it off
		// before using the remaining 15 bits as the field data length.
		sc[25] |= (screen.isFieldStart(0) ? 0x80 : 0);
		sc[26] = (byte) p;

		p = 27;

		final char[] tc = screen.getChars();

		for (int i=0;i<sz;i++)
			sc[p++] = (byte) ((ta[i]&0x40000000) != 0 ? ta[i] : (tc[i]=='\0' ? 0 : toByte(tc[i])));

		// writeSavedFields must end exactly at the array end, which ties getFieldDataSize to what
		// is actually written.
		if ((p = fields.writeSavedFields(sc, p)) != sc.length)
			throw new IOException("DataStream5250: wrong size for Save Screen buffer");

		sendRecord(0, 0, 3, sc);
	}

	/**
	 * Reads the layout written by saveScreen from the byte after the restore command, and returns
	 * the offset after the saved fields.
	 */
	private int restoreScreen(byte [] in, int p1) {

		int p = p1;

		int ui = ((in[p++] & 0xFF) << 8) | (in[p++] & 0xFF);

		int fl = in[p++]&0xFF;

		screen.setWideMode((fl&0x40) != 0);
		// Keeps only bit 8 of the current state and takes the saved state minus bits 0xC8; current
		// 0x0C and saved 0x45 give 0x0D.
		screen.setState(screen.getState()&8 | (fl & ~0xc8));

		// Skips the saved pending command, so pendingCommand is left as it is.
		p++;

		insertCursorRow = in[p++];
		insertCursorCol = in[p++];

		// Stops parseDatastream from putting the previous insert cursor back over the restored
		// one.
		cursorChanged	= true;

		functionKeyMask = ((in[p++] & 0xFF) << 16) | ((in[p++] & 0xFF) << 8) | (in[p++] & 0xFF);

		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: RESTORE SCREEN: INDICATORS = 0x" + Integer.toHexString(fl & ~0xc8) + ", FUNCTION KEY MASK = 0x" + Integer.toHexString(functionKeyMask) + ", PENDING COMMAND = 0x" + Integer.toHexString(pendingCommand));

		errorCode = ((in[p++] & 0xFF) << 8) | (in[p++] & 0xFF);

		errorRow = in[p++]&0xFF;

		final int []  ta = screen.getAttributes();

		// Cell 0's attribute is rebuilt from the saved byte with the high bit set, plus 0xE0000000
		// when the saved length word carried its top bit.
		ta[0] = ((in[p++] & 0xFF) | 0x80000000);
		fl = in[p++]&0xFF;

		int fa = ((fl&0x7f)<<8) | (in[p++] & 0xFF);

		if ((fl & 0x80) != 0)
			ta[0] |= 0xe0000000;

		final char [] tc = screen.getChars();
		final int n = screen.getCellCount();

		// Attribute bytes become blank cells carrying the attribute with flags 0x40000000,
		// 0x80000000 and 0x20000000. Other bytes become characters with only the high bit set,
		// except cell 0, which keeps the rebuilt attribute.
		for (int i=0;i<n;i++) {
			final int c = in[p++]&0xFF;

			if (isAttributeByte(c)) {
				tc[i] = BLANK;
				ta[i] = c | 0x40000000 | 0x80000000 | 0x20000000;
			} else {
				tc[i] = toDisplayChar(c);
				ta[i] = (i == 0) ? ta[0] : Integer.MIN_VALUE;
			}
		}

		// Fields are restored before attributes are propagated and the cursor placed, and the
		// field-change callback runs last.
		p = fields.restoreFields(fa, in, p);
		screen.markDirty();
		screen.propagateAttributes();

		screen.setCursor(ui);
		
		session.hostSession.onFieldChange(session);

		return p;
	}

	/**
	 * If the first byte's top two bits are 01, it and the next byte form the field format word,
	 * followed by two-byte extended control words while the top two bits are nonzero. Then come
	 * the field attribute byte and a two-byte length. For example 40 00 81 20 22 00 0A gives
	 * format word 0x4000, one control word 0x8120, attribute 0x22 and length 10.
	 */
	private int startField(int pos, byte [] ds, int len, int p) throws IOException {

		StringBuilder sb = (sessionInfo.doConnectorVerboseTrace()) ? new StringBuilder() : null;

		int c = ds[p++]&0xff;

		boolean hasControlWord = false;
		int ea = 0;
		int n = 0;

		// A field format word adds state 4 and, unless the user's PC insert mode is enabled,
		// removes state 0x10.
		if ((c&0xC0) == 0x40) {
			if (!session.termProps.isUserPCInsertModeEnabled())
				screen.removeState(0x10);
			screen.addState(4);

			hasControlWord = true;
			ea = c<<8 | (ds[p++] & 0xff);

			if (sb != null)
				sb.append("" + Integer.toHexString(ea));

			for (c=ds[p++]&0xff;(c&0xC0)!=0;c=ds[p++]&0xff)
				extendedAttributes[n++] = (c << 8) | (ds[p++] & 0xff);							
		}

		final int fa = c;
		final int fieldLength = ((ds[p++] & 0xff) << 8) | (ds[p++] & 0xff);

		final int e = fields.addField(hasControlWord, pos, fa, ea, extendedAttributes, n, fieldLength);

		if (sb != null) {
			final String h = hasControlWord ? "" + ScreenField.describeControlWord(ea) : "";
			sb.append(", ").append(formatScreenAddress(pos)).append(", LENGTH = ").append(fieldLength).append(", ATTRIBUTE = ").append(describeAttribute(fa)).append(h);

			if (n > 0) {
				final String [] m = ScreenField.describeControlWords(extendedAttributes, n);
				final String [] lines = new String [m.length + 1];
				lines[0] = "DATASTREAM 5250: START FIELD" + sb;

				for (int i=0;i<m.length;i++)
					lines[i + 1] = m[i];

				BinaryTrace.dump(sessionInfo, lines);
			} else
				BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: START FIELD" + sb);
		}

		// Packs the position from FieldManager.addField into the high half and the data offset
		// into the low half, matching how processWriteToDisplay unpacks them.
		return (e << 16) | p;
	}

	/**
	 * The length byte must be 1 to 7, and the data is copied into a zeroed 7-byte buffer, so
	 * missing bytes read as 0. Byte 3 is the error row, and bytes 4 to 6 the function-key mask,
	 * which is read only when all seven are present. Fields and the insert cursor are cleared
	 * first, so the SF orders that follow build a new format.
	 */
	private int startOfHeader(byte [] ds, int p, boolean newinch) throws IOException {

		int l = ds[p++]&0xff;
		int p1 = p;

		if ((l == 0) || (l > 7)) {
			sendNegativeResponse(0x2B, "Invalid SOH length");
			throw new IOException("Invalid length of data in Start Of Header order (length=" + l + ")");
		}

		fields.clearFields();
		insertCursorRow	= ICNONE;

		final byte [] buf = new byte [7];

		for (int i=0;i<l;i++)
			buf[i] = ds[p++];

		errorRow = buf[3];

		// Bytes 00 00 05 give mask 5, masking keys 1 and 3 as the trace loop below lists them.
		functionKeyMask = (l < 7) ? 0 : (((buf[4] & 0xFF) << 16) | ((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF));

		if (sessionInfo.doConnectorVerboseTrace()) {

			final StringBuilder sb = new StringBuilder();
			sb.append(", Masked AID keys =");

			if (functionKeyMask == 0)
				sb.append(" <none>");
			else
				for (int i=0;i<24;i++)
					if ((functionKeyMask & (1 << i)) != 0)
						sb.append("" + (i+1));

			// Dump the SOH data.
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: START OF HEADER: Error row = " + errorRow + sb + ", displayLocked = " + screen.isWriteProtected() + ", firstInChain = " + newinch, ds, p1, l, true);
		}

		return p;
	}

	/**
	 * Converts a 1-based column and row to a 0-based buffer index: column 5, row 2 on 80 columns
	 * gives 4 + 80 = 84.
	 */
	private int setBufferAddress(int col, int row) {

		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: SET BUFFER ADDRESS, " + formatRowCol(col,row));

		return (col - 1) + (row - 1)*screen.getColumns();
	}

	/**
	 * Rejects a destination outside the screen or before the current position with a negative
	 * response. Otherwise it writes the character from pos onward using putCharWithAttr's returned
	 * next position until the destination is reached.
	 */
	private int repeatToAddress(int pos, int col, int row, int b, int attr) throws IOException {

		char uc = toDisplayChar(b);

		if (sessionInfo.doConnectorVerboseTrace()) {
			final char f = (uc!='\0') ? uc : '.';
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: REPEAT TO ADDRESS, CURRENT " + formatScreenAddress(pos) + ", DESTINATION " + formatRowCol(col, row)
			        + ", CHAR = \"" + f + "" + Integer.toHexString(b) + " ANSI 0x" + Integer.toHexString(uc));
		}

		int nc = screen.getColumns();
		int nr = screen.getRows();

		int to = (col - 1) + (row - 1)*nc;

		if ((col < 1) || (row < 1) || (col > nc) || (row > nr) || (to < pos)) {
			sendNegativeResponse(0x22, "Invalid row and column parameter in SBA, IC or RA order");
			throw new IOException("DataStream5250: Invalid address received in Repeat to Address order [addr = " + to + "" + col + "/" + row + "), current = " + to + "]");
		}

		while (true) {
			int from = screen.putCharWithAttr(pos, uc, attr);

			if (pos == to)
				break;

			pos = from;
		}
		return screen.putCharWithAttr(pos, uc, attr);
	}

	private int handleExtendedAttribute(int pos, byte [] ds, int p) throws IOException {
		sendNegativeResponse(0x1C, "Invalid datastream command in DP mode");
		throw new IOException("DataStream5250: EA not supported!");
	}

	/**
	 * The low five bits give the line count, and bit 0x80 the direction: set moves lines down
	 * toward bottomLine, clear moves them up. A count of 0 does nothing; lines are 1-based and the
	 * count may not exceed bottomLine - topLine.
	 */
	private void rollLines(int rollFlags, int topLine, int bottomLine) throws IOException {
		int lineCount	= rollFlags & 0x1f;

		if ((rollFlags&0x80) == 0)
			lineCount = -lineCount;

		if (sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: ROLL LINES: TOP LINE = " + topLine
			        + ", BOTTOM LINE = " + bottomLine + ", LINE COUNT (AND DIRECTION) = " + lineCount);

		if (lineCount == 0)
			return;

		if ((topLine == 0) || (bottomLine > screen.getRows()) || (topLine >= bottomLine) || (Math.abs(lineCount) > (bottomLine - topLine))) {
			sendNegativeResponse(0x2C, "Parameter error in Roll command");

			throw new IOException("DataStream5250: Invalid roll command parameters: " + "TOP LINE = " + topLine  + ", BOTTOM LINE = " + bottomLine + ", LINE COUNT (AND DIRECTION) = " + lineCount);
		}

		final char [] buf = screen.getChars();
		final int [] attr = screen.getAttributes();
		final int stride = screen.getColumns();

		int line;
		int b1;	// Address of roll line in buffer.

		if (lineCount < 0) {
			b1 = (topLine - 1) * stride;
			line = topLine - lineCount;
		} else {
			b1 = (bottomLine - 1) * stride;
			line = bottomLine - lineCount;
		}

		int b2;
		if (lineCount < 0)
			while (line <= bottomLine) {
				b2 = b1 - lineCount * stride;

				for (int p=0;p<stride;p++){
					buf[p+b1] = buf[p+b2];
					attr[p+b1] |= 0x80000000;
				}
				line++;
				b1 += stride;
			}
		else
			while (line >= topLine) {
				b2 = b1 - lineCount * stride;

				for (int p=0;p<stride;p++){
					buf[p+b1] = buf[p+b2];
					attr[p+b1] |= 0x80000000;
				}

				line--;
				b1 -= stride;
			}
		// After the upward loop b1 already points just past the last copied line, so only the
		// downward case has to move it to the vacated top lines.
		if (lineCount > 0)
			b1 = (topLine - 1) * stride;	// the vacated lines are at the top
		final int last = Math.abs(lineCount) * stride;

		for (int i=0;i<last;i++) {
			buf[b1] = '\0';
			attr[b1] |= 0x80000000;
			b1++;
		}
		screen.markDirty();
	}

	/**
	 * Reads message bytes until CP or the end. 0x13 takes two cursor bytes and moves the cursor at
	 * once; attribute bytes become blanks and set the attribute for later characters; other bytes
	 * become characters. The low nibbles of the 2nd to 5th stored bytes form errorCode, so 22 F1
	 * F2 F3 F4 gives 0x1234.
	 */
	private int writeErrorCode(byte [] ds, int len, int p) throws IOException {

		final boolean doConnectorVerboseTrace = sessionInfo.doConnectorVerboseTrace();
		final StringBuilder ts = new StringBuilder(132);
		final char [] tc = new char [132];
		final int [] ta = new int [132];

		int ti	= 0;
		int lastAttr	= 0;

		String ic_str = null;

		errorCode = 0;
		int cnt = 0;

		while (p != len) {
			final int c = ds[p++] & 0xff;

			if (c == 0x04) {
				p--;
				break; // Something else than a character data follows
			}

			if (c == 0x13) {

				insertCursorCol = ds[p++]&0xff;
				insertCursorRow = ds[p++]&0xff;
				cursorChanged = true;

				if (doConnectorVerboseTrace)
					ic_str = formatRowCol(insertCursorRow, insertCursorCol);

				screen.moveCursor(insertCursorRow - 1, insertCursorCol - 1);
				continue;
			}

			if (!isAttributeByte(c)) {
				char uc = toDisplayChar(c);
				ts.append(uc);
				tc[ti]	= uc;
				ta[ti]	= lastAttr | 0x80000000;
			} else {
				tc[ti]	= BLANK;
				ta[ti]	= c | 0x40000000 | 0x80000000;
				lastAttr	= c;
			}

			ti++;
			cnt++;

			if ((cnt >= 2) && (cnt <= 5))
				errorCode = (errorCode << 4) | (c & 0x0F);
		}

		String msg = ts.toString().trim();

		// When the error row lies on the screen, a message of more than two characters whose first
		// and last characters match loses both ends, so "*ERR*" becomes "ERR".
		if ((errorRow > 0) &&  (errorRow < screen.getRows())) {
			final int n = msg.length();
			if (n > 2 && msg.charAt(0) == msg.charAt(n-1))
				msg = msg.substring(1,n-1).trim();
		}
		msg = msg.replace('\0' , ' ');

		if (doConnectorVerboseTrace)
			BinaryTrace.dump(sessionInfo, "DATASTREAM 5250: WRITE ERROR CODE: TEXT = \"" + msg + "\"" + ((ic_str == null) ? "" : ": CURSOR AT " + ic_str));

		screen.setPendingField(msg, errorRow, tc, ta, ti);

		// After the message is handed to the screen, state 4 is removed, plus 0x10 unless the
		// user's PC insert mode is enabled.
		int rm = 4;

		if (!session.termProps.isUserPCInsertModeEnabled())
			rm |= 0x10;

		screen.removeState(rm);
		return p;
	}

	/**
	 * Data bytes 0x20 to 0xFE and the values 0, 0x1C, 0x1E, 0x0E and 0x0F count as displayable;
	 * processWriteToDisplay writes any other byte that is not an order as a null character.
	 */
	static boolean isDisplayable(int b) {
		return ((b >= 0x20) && (b <= 0xfe)) || (b == 0) || (b == 0x1C) || (b == 0x1E) || (b == 0x0E) || (b == 0x0F);
	}

	/**
	 * True exactly for 0x20 to 0x3F, the range describeAttribute names.
	 */
	static boolean isAttributeByte(int c) {
		return ((c & 0xe0) == 0x20);
	}

	/**
	 * 0 stays a null character, 0x1C and 0x1E map to '*' and ';', other values below 0x20 and 0xFF
	 * become blanks, and the rest go through the session code page.
	 */
	private char toDisplayChar(int b) {
		return b == 0 ? (char) 0 : (b == 0x1c) ? '*' : (b == 0x1e) ? ';' : (b < 0x20 || b == 0xff ? ' ' : toChar((byte) b));
	}

	char toChar(byte b) {
		return session.codepageConverter.convertByteToChar(b);
	}

	byte toByte(char c) {
		return session.codepageConverter.convertCharToByte(c);
	}

	FieldManager getFieldManager() {
		return fields;
	}

	boolean canSendAid() {
		return isReadyToSend(false);
	}

	/**
	 * With no fields defined any key may be sent; otherwise FieldManager decides, with enterKey
	 * passed through.
	 */
	boolean isReadyToSend(final boolean enterKey) {
		return !fields.hasFields() || fields.canSend(enterKey);
	}

	int getCursorAddress() {
		final int col = (insertCursorRow == ICNONE ? 1 : insertCursorRow);
		final int row = (insertCursorRow == ICNONE ? 1 : insertCursorCol);
		return (col - 1) + ((row - 1) * screen.getColumns());
	}

	// ====================================================================================================================================================================
	// OPERATIONS
	// ====================================================================================================================================================================
	static final private int OP_CANCEL_INVITE = 0x0A;

	// ====================================================================================================================================================================
	// CONTROL ORDERS
	// ====================================================================================================================================================================
	static final private byte ORDER_SOH = (byte) 0x01;
	static final private byte ORDER_RA = (byte) 0x02;
	static final private byte ORDER_EA = (byte) 0x03;
	static final private byte ORDER_TD = (byte) 0x10;
	static final private byte ORDER_SBA = (byte) 0x11;
	static final private byte ORDER_WEA = (byte) 0x12;
	static final private byte ORDER_IC = (byte) 0x13;
	static final private byte ORDER_MC = (byte) 0x14;
	static final private byte ORDER_SF = (byte) 0x1D;

	// ====================================================================================================================================================================
	// CHARACTERS
	// ====================================================================================================================================================================
	static final private char BLANK = ' ';

	// ====================================================================================================================================================================
	// INTERNALS
	// ====================================================================================================================================================================
	static final private int ICNONE = 0;
	/**
	 * Host cursor values are 1-based, so 0 is free to mean no cursor was given.
	 */
	static final private int MCNONE = 0;

	// ====================================================================================================================================================================
	// OUTPUT ONLY FLAGS
	// ====================================================================================================================================================================
	static final private int OP_OOO_EXTENDED_FLAGS = 0x04;

	// ====================================================================================================================================================================
	// COMMANDS
	// ====================================================================================================================================================================
	static final private int CMD_READ_MDT_FIELDS = 0x52;
	/**
	 * These equal the CO_READ_* command bytes, so pendingCommand holds the command byte as
	 * received.
	 */
	static final private int CMD_READ_INPUT_FIELDS = 0x42;

	
	// ====================================================================================================================================================================
	// COMMANDS
	// ====================================================================================================================================================================
	static final private int CO_WRITE_STRUCTURED_FIELD = 0xF3;
	static final private int CO_RESTORE_SCREEN = 0x12;
	static final private int CO_READ_INPUT_FIELDS = 0x42;
	static final private int CO_READ_MDT_FIELDS = 0x52;
	static final private int CO_WRITE_TO_DISPLAY = 0x11;
	static final private int CO_WRITE_ERROR_CODE = 0x21;
	static final private int CO_READ_IMMEDIATE = 0x72;
	static final private int CO_CLEAR_UNIT = 0x40;
	static final private int CO_CLEAR_UNIT_ALTERNATE = 0x20;
	static final private int CO_CLEAR_FORMAT_TABLE = 0x50;
	static final private int CO_ROLL = 0x23;
	static final private int CO_READ_SCREEN = 0x62;
	static final private int CO_SAVE_SCREEN = 0x02;

	// ====================================================================================================================================================================
	// DATASTREAM
	// ====================================================================================================================================================================
	static final private int CP = 0x04;

	/**
	 * Returns the attribute in hex followed by its colour and highlight name; values outside 0x20
	 * to 0x3F return a marker string instead.
	 */
	static final private String describeAttribute(final int attr) {

		if (!isAttributeByte(attr))
			return "** INVALID RANGE FOR DISPLAY ATTRIBUTE 0x" + Integer.toHexString(attr) + " **";

		String d;

		switch (attr) {

		case 0x20:
			d = "Green";
			break;
		case 0x21:
			d = "Green/Reverse image";
			break;
		case 0x22:
			d = "White";
			break;
		case 0x23:
			d = "White/Reverse image";
			break;
		case 0x24:
			d = "Green/Underscore";
			break;
		case 0x25:
			d = "Green/Underscore/Reverse image";
			break;
		case 0x26:
			d = "White/Underscore";
			break;
		case 0x27:
			d = "Nondisplay";
			break;
		case 0x28:
			d = "Red";
			break;
		case 0x29:
			d = "Red/Reverse image";
			break;
		case 0x2a:
			d = "Red/Blink";
			break;
		case 0x2b:
			d = "Red/Reverse image/Blink";
			break;
		case 0x2c:
			d = "Red/Underscore";
			break;
		case 0x2d:
			d = "Red/Underscore/Reverse image";
			break;
		case 0x2e:
			d = "Red/Underscore/Blink";
			break;
		case 0x2f:
			d = "Nondisplay";
			break;
		case 0x30:
			d = "Turquoise/Column separators";
			break;
		case 0x31:
			d = "Turquoise/Column separators/Reverse image";
			break;
		case 0x32:
			d = "Yellow/Column separators";
			break;
		case 0x33:
			d = "Yellow/Column separators/Reverse image";
			break;
		case 0x34:
			d = "Turquoise/Underscore";
			break;
		case 0x35:
			d = "Turquoise/Underscore/Reverse image";
			break;
		case 0x36:
			d = "Yellow/Underscore";
			break;
		case 0x37:
			d = "Nondisplay";
			break;
		case 0x38:
			d = "Pink";
			break;
		case 0x39:
			d = "Pink/Reverse image";
			break;
		case 0x3a:
			d = "Blue";
			break;
		case 0x3b:
			d = "Blue/Reverse image";
			break;
		case 0x3c:
			d = "Pink/Underscore";
			break;
		case 0x3d:
			d = "Pink/Underscore/Reverse image";
			break;
		case 0x3e:
			d = "Blue/Underscore";
			break;
		case 0x3f:
			d = "Nondisplay";
			break;
		default:
			{
				d = "Default color";

				if ((attr & 0x10) != 0)
					d += "/Column separators";
				if ((attr & 8) != 0)
					d += "/Blink";

				if ((attr&7) == 7)
					d += "/Nondisplay";
				else {
					if ((attr & 4) != 0)
						d += "/Underscore";
					if ((attr & 2) != 0)
						d += "/High intensity";
					if ((attr & 1) != 0)
						d += "/Reverse image";
				}
			}
			break;
		}

		return "" + Integer.toHexString(attr) + "" + d;
	}

	String formatScreenAddress(int pos) {
		return formatAddress(screen, pos);
	}

	/**
	 * Appends to the index a column/row pair derived from it, both 1-based: pos 84 on 80 columns
	 * gives 5/2.
	 */
	static String formatAddress(ScreenBuffer screen, int pos) {
		final int nc = screen.getColumns();
		return "ADDR = " + pos + "" + (pos%nc+1) + "/" + (pos/nc+1);
	}

	String formatRowCol(int row, int col) {
		return "ADDR = " + ((row - 1) + (col - 1)*screen.getColumns()) + "" + row + "/" + col;
	}

}
