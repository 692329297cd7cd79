/*
 * Connects a generic host session to a 5250 display over telnet. It owns a TelnetComm, a
 * ScreenBuffer and a DataStream5250 that is created for each connection. Outbound, input calls map
 * key codes, strings and cursor moves onto the screen buffer. Inbound, TelnetComm listener
 * callbacks pass received data to the data stream and report connection state to the host session
 * while holding the host session's monitor. A non-null dataStream marks a live connection: connect
 * sets it and disconnect clears it. Error and close callbacks from a comm that a reconnect has
 * replaced are ignored.
 */
package com.galvedor.term.tn5250e;

import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.codepage.CodepageConverter;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.comm.TelnetComm;
import com.galvedor.term.comm.TelnetCommListener;
import com.galvedor.term.prop.TerminalProps;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLEngine;

public class HostSession5250 implements HostSessionPeer, TelnetCommListener
{
	/**
	 * Serves as the lock for connect, disconnect and every listener callback that changes session
	 * state, so those steps never interleave.
	 */
	final HostSession hostSession;

	final SessionInfo sessionInfo;

	final ScreenBuffer screen;

	/**
	 * Non-null only between a successful connect and the next disconnect. Readers copy it into a
	 * local first, so a disconnect that nulls the field partway through a call cannot cause a
	 * NullPointerException.
	 */
	DataStream5250 dataStream;

	final CodepageConverter codepageConverter;

	final TerminalProps termProps;

	/**
	 * Replaced on every reconnect after the first open. onCommError and onCommClosed compare their
	 * argument with this field to tell the current connection from an older one.
	 */
	TelnetComm telnetComm;

	/**
	 * True only while receiveDatastream is running inside processInboundDataStream.
	 * isProcessingDataStream reports this value.
	 */
	private boolean processingDataStream;

	public HostSession5250(HostSession hostSession, TerminalProps termProps) throws IOException
	{
		this.hostSession = hostSession;
		this.termProps = termProps;
		// An SSL engine is built only for secure properties. Any failure is wrapped in an
		// IOException, so the constructor throws a single checked exception type.
		SSLEngine sslEngine = null;

		if (termProps.isSecure())
		{
			try
			{
				sslEngine = termProps.getSecureProps().createClientSSLEngine("5250 Host");
			}
			catch (Exception x)
			{
				throw new IOException("Failed creating SSL engine", x);
			}
		}

		this.sessionInfo = hostSession.getSessionInfo();

		this.telnetComm = new TelnetComm(sessionInfo, termProps, false, hostSession.getWorker(), this, sslEngine);
		// Assigned once from the first TelnetComm. The converter stays the same after connect
		// replaces telnetComm.
		this.codepageConverter = telnetComm.getCodepageConverter();
		// Built last because it receives this peer, and the converter and comm it may use are
		// already set by then.
		this.screen = new ScreenBuffer(this);
	}

	@Override
	public HostSession getHostSession()
	{
		return hostSession;
	}

	@Override
	public boolean is3270()
	{
		return false;
	}

	@Override
	public boolean isProcessingDataStream()
	{
		return processingDataStream;
	}

	@Override
	public boolean connect()
	{
		synchronized (hostSession)
		{
			try
			{
				ILog.INFO(HostSession5250.class, "Connecting to host " + termProps.getHost());

				// A comm that has been opened once is not reopened. A new one is built with a
				// fresh SSL engine, and an engine failure returns false without touching the old
				// comm.
				if (telnetComm.hasBeenOpen())
				{
					SSLEngine sslEngine = null;

					if (termProps.isSecure())
					{
						try
						{
							sslEngine = termProps.getSecureProps().createClientSSLEngine("5250 Host");
						}
						catch (Exception x)
						{
							ILog.SEVERE(getClass(), "Error connecting to host " + termProps.getHost(), x);
							return false;
						}
					}

					this.telnetComm = new TelnetComm(sessionInfo, termProps, false, hostSession.getWorker(), this, sslEngine);
				}
				telnetComm.open();

				// Each connection gets a new DataStream5250 bound to the shared screen. Being
				// non-null is what disconnect and the field-level input methods test to decide the
				// session is live.
				this.dataStream = new DataStream5250(this, screen);

				// Clears screen state 1, the same state that disconnect sets.
				screen.removeState(1);

				return true;
			}
			catch (IOException x)
			{
				// disconnect only resets the screen and notifies the host session when dataStream
				// is non-null. A failure in telnetComm.open() happens before a new data stream is
				// assigned, so dataStream still holds whatever it held before this call.
				telnetComm.close();
				disconnect();
				ILog.SEVERE(HostSession5250.class, "Error connecting to host " + termProps.getHost(), x);
				return false;
			}
		}
	}

	@Override
	public boolean disconnect()
	{
		synchronized (hostSession)
		{
			// Returns false once already disconnected, so a second call, for example from
			// onCommClosed after an explicit disconnect, does nothing.
			if (dataStream == null)
			{
				return false;
			}

			ILog.INFO(HostSession5250.class, "Disconnected from host " + termProps.getHost());

			this.telnetComm.close();
			this.dataStream = null;

			// The screen goes back to 80 columns and state 1 before onConnectChange runs, so
			// listeners see the disconnected screen.
			this.screen.resetTo80Columns();
			this.screen.setState(1);

			hostSession.onConnectChange(this, false);

			return true;
		}
	}

	// ==========================================================
	// HostSessionPeer interface
	//
	@Override
	public boolean sendCharacterString(String string)
	{
		return screen.typeString(string);
	}

	@Override
	public boolean sendKey(int sendKey)
	{
		// Stays false for unknown codes and when the screen operation throws an IOException, which
		// is logged.
		boolean result = false;

		try
		{
			// Codes 20 to 43 map to handleSpecialKey with the code minus 19, so code 31 gives 12.
			// Codes 8 and 93 make the same one-step move, and codes 60, 66, 67 and 70 move three
			// steps.
			switch (sendKey)
			{
				case 0 :
					result = screen.backtabField();
					break;

				case 2 :
					result = screen.deleteCharAtCursor();
					break;

				case 3 :
					result = screen.submitInput();
					break;

				case 4 :
					result = screen.deleteCharLeft();
					break;

				case 5 :
					result = screen.handleNewline();
					break;

				case 6 :
					result = screen.setInsertMode(true);
					break;

				case 8 :
					result = screen.moveCursorBy(-1, 0);
					break;

				case 9 :
					result = screen.backspace();
					break;

				case 10 :
					result = screen.typeChar((char) 0x20);
					break;

				case 12 :
					result = screen.unlockKeyboard();
					break;

				case 13 :
					result = screen.advanceField();
					break;

				case 14 :
					result = screen.moveCursorBy(0, -1);
					break;

				case 15 :
					result = screen.moveCursorBy(0, 1);
					break;

				case 18 :
					result = screen.moveCursorBy(1, 0);
					break;

				case 19 :
					result = screen.tab();
					break;

				case 20 :
					result = screen.handleSpecialKey(1);
					break;

				case 21 :
					result = screen.handleSpecialKey(2);
					break;

				case 22 :
					result = screen.handleSpecialKey(3);
					break;

				case 23 :
					result = screen.handleSpecialKey(4);
					break;

				case 24 :
					result = screen.handleSpecialKey(5);
					break;

				case 25 :
					result = screen.handleSpecialKey(6);
					break;

				case 26 :
					result = screen.handleSpecialKey(7);
					break;

				case 27 :
					result = screen.handleSpecialKey(8);
					break;

				case 28 :
					result = screen.handleSpecialKey(9);
					break;

				case 29 :
					result = screen.handleSpecialKey(10);
					break;

				case 30 :
					result = screen.handleSpecialKey(11);
					break;

				case 31 :
					result = screen.handleSpecialKey(12);
					break;

				case 32 :
					result = screen.handleSpecialKey(13);
					break;

				case 33 :
					result = screen.handleSpecialKey(14);
					break;

				case 34 :
					result = screen.handleSpecialKey(15);
					break;

				case 35 :
					result = screen.handleSpecialKey(16);
					break;

				case 36 :
					result = screen.handleSpecialKey(17);
					break;

				case 37 :
					result = screen.handleSpecialKey(18);
					break;

				case 38 :
					result = screen.handleSpecialKey(19);
					break;

				case 39 :
					result = screen.handleSpecialKey(20);
					break;

				case 40 :
					result = screen.handleSpecialKey(21);
					break;

				case 41 :
					result = screen.handleSpecialKey(22);
					break;

				case 42 :
					result = screen.handleSpecialKey(23);
					break;

				case 43 :
					result = screen.handleSpecialKey(24);
					break;

				case 45 :
					result = screen.backtab();
					break;

				case 48 :
					result = screen.eraseEndOfField();
					break;

				case 49 :
					result = screen.eraseField();
					break;

				case 50 :
					result = screen.handleKey(1);
					break;

				case 51 :
					result = screen.handleKey(2);
					break;

				case 52 :
					result = screen.handleKey(3);
					break;

				case 53 :
					result = screen.handleBackspace();
					break;

				case 55 :
					result = screen.deleteCharForward();
					break;

				case 56 :
					result = screen.clearScreen();
					break;

				case 57 :
					result = screen.inhibitKeyboard();
					break;

				case 58 :
					result = screen.toggleInsertMode();
					break;

				case 60 :
					result = screen.moveCursorBy(-3, 0);
					break;

				case 63 :
					result = screen.handleDelete();
					break;

				case 66 :
					result = screen.moveCursorBy(0, -3);
					break;

				case 67 :
					result = screen.moveCursorBy(0, 3);
					break;

				case 70 :
					result = screen.moveCursorBy(3, 0);
					break;

				case 71 :
					result = screen.moveToLineEnd();
					break;

				case 90 :
					result = screen.deleteCharAndShift();
					break;

				case 91 :
					result = screen.deleteChar();
					break;

				case 92 :
					result = screen.advanceOrSubmit();
					break;

				case 93 :
					result = screen.moveCursorBy(-1, 0);
					break;

				default :
					ILog.WARNING(HostSession5250.class, "Invalid host send key: key=" + sendKey + " - " + KeyboardRemapper.getKeyName(sendKey));
					break;
			}
		}
		catch (IOException x)
		{
			ILog.SEVERE(HostSession5250.class, "Communication error: sendKey exception", x);
		}

		return result;
	}

	@Override
	public boolean setHostString(int row, int col, int offset, int length, String str)
	{
		return screen.putString(row, col, offset, length, str);
	}

	/**
	 * Writes a string as if typed into the field at row and col. It needs a connection, a valid
	 * cursor move and a field there. It then strips minus signs from signed numeric input, writes
	 * the rest, erases to the end of the field and puts the cursor back at row and col.
	 */
	@Override
	public boolean setHostStringAsKeys(int row, int col, int offset, int length, String str)
	{
		DataStream5250 dataStream = this.dataStream;
		if (dataStream == null)
		{
			return false;
		}

		if (!screen.moveCursor(row, col))
		{
			return false;
		}

		ScreenField field = dataStream.getFieldAt(row, col);

		if (field == null)
		{
			screen.reportPositionError();
			return false;
		}

		boolean negate = false;
		if (field.isSignedNumeric())
		{
			// Removes each '-' in the window from offset to offset plus length. length shrinks and
			// i does not advance, so the character that shifts into slot i is checked next. For
			// example, "1-2" with offset 0 and length 3 becomes "12" with length 2, and negate is
			// true.
			for (int i = 0; i < length;)
			{
				char c = str.charAt(offset + i);
				if (c == '-')
				{
					str = str.substring(0, offset + i) + str.substring(offset + i + 1);
					length--;
					negate = true;
					continue;
				}

				++i;
			}
		}

		// Reached when the window is empty or held only minus signs. Key 90 is sent when a minus
		// was seen, otherwise key 55, and then the cursor returns to the start.
		if (length == 0)
		{
			int sendKey = negate ? 90 : 55;

			if (!sendKey(sendKey))
			{
				return false;
			}

			return screen.moveCursor(row, col);
		}

		if (!screen.putString(row, col, offset, length, str))
		{
			return false;
		}

		int nextPosition = row + (col * screen.getColumns()) + length;
		// The modulo keeps the position inside the screen, so a value past the last cell wraps
		// around to the start.
		nextPosition = nextPosition % screen.getCellCount();

		// A negative entry erases from nextPosition and marks the field with a minus. Otherwise
		// the field's signed erase runs from the same position.
		if (negate)
		{
			if (!field.eraseToEndAndSetMinus(nextPosition))
			{
				return false;
			}
		}
		else
		{
			if (!field.eraseToEndSigned(nextPosition))
			{
				return false;
			}
		}

		return screen.moveCursor(row, col);
	}

	/**
	 * Ignores offset, len and str. The answer comes only from the field's hasSpecialAdjust, and it
	 * is false when disconnected or when no field is at that position.
	 */
	@Override
	public boolean doesHostNeedFieldExit(int row, int col, int offset, int len, String str)
	{
		DataStream5250 dataStream = this.dataStream;
		if (dataStream == null)
		{
			return false;
		}

		ScreenField field = dataStream.getFieldAt(row, col);

		if (field == null)
		{
			return false;
		}

		return field.hasSpecialAdjust();
	}

	@Override
	public boolean setCursor(int row, int col)
	{
		return screen.moveCursor(row, col);
	}

	@Override
	public Position getCursor()
	{
		return screen.getCursorPosition();
	}

	@Override
	public Size getScreenSize()
	{
		return screen.getSize();
	}

	@Override
	public int getScreenLength()
	{
		return screen.getCellCount();
	}

	@Override
	public int getSessionState()
	{
		return screen.getStatusBits();
	}

	@Override
	public void getCharactersAndAttributes(char[] characters, int[] attributes, int readMode, int screenPtr)
	{
		screen.readRange(characters, attributes, readMode, screenPtr);
	}

	@Override
	public void getCharactersAndAttributes(char[] characters, int[] attributes, int readMode, int screenPtr, char adjustChar)
	{
		screen.renderRange(characters, attributes, readMode, screenPtr, adjustChar);
	}

	@Override
	public void refreshHostFields(HostFields table)
	{
		if (screen != null)
		{
			screen.collectFields(table);
		}
	}

	@Override
	public String getLastError(boolean clear)
	{
		if (screen == null)
		{
			return null;
		}
		return screen.takePendingInput(clear);
	}

	@Override
	public void setLastError(String error)
	{
		if (screen == null)
		{
			return;
		}
		screen.setPendingInput(error);
	}

	/**
	 * Prefers a device name reported by the open comm. It falls back to the configured LU name
	 * when the comm is missing or closed, or reports no name.
	 */
	@Override
	public String getDeviceName()
	{
		if (telnetComm == null || telnetComm.isClosed())
		{
			return termProps.getLUName();
		}

		String deviceGiven = telnetComm.getDeviceName();

		if (deviceGiven != null)
		{
			return deviceGiven;
		}

		return termProps.getLUName();
	}

	@Override
	public boolean isPrinter()
	{
		return false;
	}

	@Override
	public boolean setInsertMode(boolean insert)
	{
		return screen.setInsertMode(insert);
	}

	@Override
	public boolean doesFieldHaveExtendedAttributes(HostField field)
	{
		return false;
	}

	@Override
	public int getNewCharAttribute(HostField field)
	{
		return 0;
	}

	@Override
	public int getClientHostFieldFlags(HostField field)
	{
		if (screen == null)
		{
			return 0;
		}

		DataStream5250 dataStream = this.dataStream;
		if (dataStream == null)
		{
			return 0;
		}

		final ScreenField dataField = dataStream.getFieldByIndex(field.position);
		if (dataField == null)
		{
			return 0;
		}

		return 0;
	}

	@Override
	public boolean isAutoReconnectSessionEnabled()
	{
		return termProps.doAutoReconnect();
	}

	/**
	 * -1 when disconnected, otherwise the data stream's cursor address.
	 */
	@Override
	public int getHomeAddress()
	{
		DataStream5250 dataStream = this.dataStream;
		return (dataStream == null) ? -1 : dataStream.getCursorAddress();
	}

	@Override
	public boolean setHostField(HostField field, String value, int[] attributes)
	{
		return false;
	}

	@Override
	public String getAllowedCharacters()
	{
		// EBCDIC codes 0x40 to 0xFE
		byte[] bytes = new byte[191];
		// Fills 191 entries, 254 minus 64 plus 1. Index i minus 64 places byte 0x40 at 0 and 0xFE
		// at 190, and the session codepage converts them in that order.
		for (int i = 64; i <= 254; i++)
		{
			bytes[i - 64] = (byte) i;
		}
		return codepageConverter.convertByteToString(bytes);
	}

	@Override
	public boolean isFieldFormatted()
	{
		return true;
	}

	@Override
	public boolean isDisplayInSystemRequestMode()
	{
		return screen.isInhibited();
	}

	// ==========================================================
	// TelnetCommListener interface
	//
	@Override
	public void onCommOpen(TelnetComm comm)
	{
	}

	/**
	 * Records the remote address, exact host, port and secure flag in sessionInfo before the state
	 * change is reported, so the host session sees the new address.
	 */
	@Override
	public void onCommConnected(TelnetComm comm)
	{
		SocketCommNIO socket = comm.getSocketCommNIO();
		String exact = socket.getRemoteHost();
		boolean secure = socket.isSecure();
		String secureString = (secure) ? "secure " : "";

		InetSocketAddress socketAddress = socket.getSocketAddress();
		sessionInfo.assignRemoteAddress(socketAddress, exact, sessionInfo.getDomain(), socket.port, secure);

		ILog.INFO(getClass(), "Connected to " + secureString + " host " + socketAddress);
		synchronized (hostSession)
		{
			hostSession.onStateChange(this);
		}
	}

	@Override
	public void hostAcceptedDataStream(TelnetComm comm, String termttype)
	{
		synchronized (hostSession)
		{
			DataStream5250 dataStream = this.dataStream;
			if (dataStream != null)
			{
				dataStream.setTerminalModel(termttype);
			}
			hostSession.onConnectChange(this, true);
		}
	}

	/**
	 * With no data stream it throws EOFException instead of dropping the bytes. Otherwise the
	 * processing flag and onHostDataStreamProcessing are set to true before receiveDatastream and
	 * set back to false after it returns.
	 */
	@Override
	public void processInboundDataStream(TelnetComm comm, byte[] buffer, int offset, int length) throws IOException
	{
		synchronized (hostSession)
		{
			DataStream5250 dataStream = this.dataStream;

			if (dataStream == null)
			{
				throw new EOFException("Host session is disconnected");
			}

			this.processingDataStream = true;
			hostSession.onHostDataStreamProcessing(this, true);
			dataStream.receiveDatastream(buffer, length);
			this.processingDataStream = false;
			hostSession.onHostDataStreamProcessing(this, false);
		}
	}

	/**
	 * SCS, SSCP-LU and print end-of-job input all fail with an IOException, because this peer
	 * handles only display data.
	 */
	@Override
	public void processInboundSCSDataStream(TelnetComm comm, byte[] buffer, int length) throws IOException
	{
		throw new IOException("No support for SCS datastream for 5250");
	}

	@Override
	public void processInboundSSCPLUDataStream(TelnetComm comm, byte[] buffer, int offset, int length) throws IOException
	{
		throw new IOException("No support for SCS datastream for 5250");
	}

	@Override
	public void processPrintEOJ(TelnetComm comm) throws IOException
	{
		throw new IOException("No printer support for 5250");
	}

	@Override
	public void onCommError(TelnetComm comm, IOException x)
	{
		// a connection replaced by a reconnection no longer concerns the session
		if (comm != this.telnetComm)
		{
			return;
		}
		synchronized (hostSession)
		{
			hostSession.onSessionFailure(this, x);
		}
	}

	/**
	 * Always returns the socket of the current comm, which changes after a reconnect.
	 */
	@Override
	public SocketCommNIO getComm()
	{
		return telnetComm.getSocketCommNIO();
	}

	@Override
	public void onCommState(SocketCommNIO comm)
	{
		synchronized (hostSession)
		{
			hostSession.onStateChange(this);
		}
	}

	/**
	 * Only a close of the current comm disconnects the session. A close from a replaced comm
	 * leaves the new connection alone.
	 */
	@Override
	public void onCommClosed(TelnetComm comm)
	{
		if (comm == this.telnetComm)
		{
			disconnect();
		}
	}
}
