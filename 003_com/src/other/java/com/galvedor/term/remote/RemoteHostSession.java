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
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.IPreSendHostSessionProps;
import com.galvedor.term.prop.TerminalProps;

/**
 * Bridges a HostSession to a remote client. Host events go out as SendTransactions added to
 * sessionProps, and client requests arrive as ReadTransactions drained from it.
 */
public class RemoteHostSession implements HostScreenListener, HostSessionOwner,
		IPreSendHostSessionProps, RemoteHostSessionListener {
	private HostSession hostSession;
	/** Host session properties */
	private TerminalProps props;
	private PropCnr terminalSettings;
	private final Worker worker;
	private HostSessionProps sessionProps;
	private final boolean sendFields;
	private final boolean sendAttributes;
	private ClientHostScreen clientScreen;
	public boolean isVerbose = false;
	/**
	 * True if the hostScreen fields need to get sent the next time the session
	 * is dispatched, false otherwise.
	 */
	private boolean fieldsDirty = true;
	/**
	 * True if the hostSession's state has changed since the last call to
	 * <code>onPreSend()</code>.
	 */
	private boolean stateDirty = true;
	private Runnable stateChangeCallback;

	/**
	 * Only remote-induced events drain the incoming queue.
	 */
	private final EventListener remoteEventListener = new EventListener() {
		public void onEvent(GEvent ev) {
			if (ev.isRemoteInduced()) {
				drainClientData();
			}
		}
	};

	public RemoteHostSession(Worker worker, HostSessionProps sessionProps,
			boolean sendFields, boolean sendAttributes) {
		this.worker = worker;
		this.sessionProps = sessionProps;
		this.sendFields = sendFields;
		this.sendAttributes = sendAttributes;
		// Pending state and field messages are built in onPreSend, just before each send.
		sessionProps.addPreSendListener(this);
		sessionProps.addPropListener(remoteEventListener);
	}

	/**
	 * Associates the given hostsession to this remote session.
	 * 
	 * @param stateChangeCallback
	 *            A callback to get notified when this host session's state
	 *            changes
	 */
	public void attachHostSession(final HostSession hostSession,
			Runnable stateChangeCallback) {
		this.hostSession = hostSession;
		this.stateChangeCallback = stateChangeCallback;
		hostSession.addListener(this);
		this.hostSession.getScreen().addListener(this);
		props = hostSession.getProperties();
		// Contains this sessions ClientTerminal settings
		final Atom TERM_SETTINGS_ATOM = Atom.get("terminalSettings");
		// Created when missing so terminalSettings is never null for the autoReset and
		// cutCopyParsing lookups.
		PropCnr tmCnr = (PropCnr) props.getProp(TERM_SETTINGS_ATOM);
		if (tmCnr == null) {
			tmCnr = new PropCnr(TERM_SETTINGS_ATOM);
			try {
				props.addProp(tmCnr);
			} catch (PropException ex) {
				throw new InternalError("Shouldn't be", ex);
			}
		}
		terminalSettings = tmCnr;
		// Update client state
		synchronized (hostSession) {
			if (hostSession.isConnected()) {
				final HostSessionPeer peer = hostSession.getPeer();
				onConnectChange(peer, true);
				Size scr_size = hostSession.getHostScreenSize();
				onScreenSizeChange(peer, scr_size.width, scr_size.height);
				// The range is inclusive, so an 80x24 screen gives 0 to 1919.
				hostSession.onScreenChange(this, peer, 0, scr_size.width
						* scr_size.height - 1);
				final Position cursorPos = hostSession.getCursor();
				onCursorChanged(cursorPos.x, cursorPos.y);
				onStateChange(peer);
			}
		}
	}

	/**
	 * The sessionProps listeners from the constructor stay registered. Handlers that null-check
	 * hostSession then send nothing.
	 */
	public void detachHostSession() {
		if (hostSession != null) {
			hostSession.getScreen().removeListener(this);
			hostSession.removeListener(this);
			hostSession = null;
		}
	}

	/**
	 * A pre-send callback to write events pending from the host session to the
	 * wire.
	 */
	public void onPreSend(HostSessionProps props) {
		// Read once so a concurrent detach cannot null it between the check and the use.
		final HostSession hs = hostSession;
		if (hs != null) {
			if (stateDirty) {
				stateDirty = false; // must be before append
				SendTransaction st = new SendTransaction();
				st.appendByte(99);
				st.appendUnsigned(hs.getSessionState());
				String err = hs.getLastError(false);
				// Null becomes "" so the client can always read two strings after the state.
				st.appendString(err != null ? err : "");
				String deviceName = hs.getDeviceName();
				st.appendString(deviceName != null ? deviceName : "");
				props.add(st);

			}
			// pre-writes the fields, if they have changed.
			if (fieldsDirty) {
				fieldsDirty = false; // must be before append
				// The dirty flag is consumed even when neither fields nor attributes are sent.
				if (sendFields || sendAttributes) {
					SendTransaction tm = new SendTransaction();
					tm.appendByte(96);
					hs.getScreen().append(tm, sendFields, sendAttributes);
					props.add(tm);
				}
			}
		}
	}

	public HostSession getHostSession() {
		return hostSession;
	}

	/** Get the associated client hostScreen for this client hostSession */
	private ClientHostScreen getClientScreen() {
		return clientScreen;
	}

	void sendRefresh() {
		final SendTransaction st = new SendTransaction();
		st.appendByte(16);
		sessionProps.add(st);
	}

	/** Clears entire screen */
	public void onScreenClear() {
		final HostSession hs = hostSession;
		// Updates are suppressed while the host data stream is being processed.
		if (hs != null && !hs.isProcessingDataStream()) {
			if (isVerbose) {
				System.out.println(">>> onScreenClear");
			}
			final SendTransaction st = new SendTransaction();
			st.appendByte(95);
			sessionProps.add(st);
		}
	}

	public void onCursorChanged(int x1, int y1) {
		final HostSession hs = hostSession;
		if (hs != null && !hs.isProcessingDataStream()) {
			if (isVerbose) {
				System.out.println(">>> onCursorChanged " + x1 + "," + y1);
			}
			final SendTransaction st = new SendTransaction();
			st.appendByte(2);
			st.appendByte(x1);
			st.appendByte(y1);
			sessionProps.add(st);
		}
	}

	/**
	 * Sends the changed screen range, compressed, to the client host session.
	 */
	public void onScreenChanged(int x1, int y1) {
		final HostSession hs = hostSession;
		if (hs == null || hs.isProcessingDataStream())
			return;
		// Send a screen buffer update
		if (isVerbose) {
			System.out.println(">>> onScreenChanged " + x1 + "->" + y1);
		}
		HostScreen hostScreen = hs.getScreen();
		final char[] buf = hostScreen.getCharacters();
		final int scrLen = buf.length;
		final int[] attrs = hostScreen.getAttributes();
		// The range may wrap around the end of the screen buffer
		int maxLen = (y1 + scrLen - x1) % scrLen;
		maxLen += 1;
		char[] chars = new char[maxLen];
		byte[] lowByteAttrs = new byte[maxLen];
		byte[] highByteAttrs = new byte[maxLen];
		for (int i = 0, k = x1; i < maxLen; i++, k++) {
			k %= scrLen;
			chars[i] = buf[k];
			int attr = attrs[k];
			// Only the low 16 bits of each attribute are sent, as two byte planes that are packed
			// separately.
			lowByteAttrs[i] = (byte) (attr);
			highByteAttrs[i] = (byte) (attr >> 8);
		}
		ScreenCompression sc = hs.getScreenCompression();
		chars = sc.packChars(chars, 0, maxLen);
		lowByteAttrs = sc.packBytes(lowByteAttrs, 0, maxLen);
		highByteAttrs = sc.packBytes(highByteAttrs, 0, maxLen);
		SendTransaction st = new SendTransaction();
		st.appendByte(4);
		st.appendUnsigned(x1);
		st.appendUnsigned(y1);
		st.appendString(new String(chars));
		// The packed byte arrays are length-prefixed, while the chars go out as a string.
		st.appendUnsigned(lowByteAttrs.length);
		st.append(lowByteAttrs);
		st.appendUnsigned(highByteAttrs.length);
		st.append(highByteAttrs);
		sessionProps.add(st);
	}

	public void onScreenSizeChanged(int w, int h) {
		final HostSession hs = hostSession;
		if (hs != null && !hs.isProcessingDataStream()) {
			if (isVerbose) {
				System.out.println(">>> onScreenSizeChanged " + w + "x" + h);
			}
			final SendTransaction st = new SendTransaction();
			st.appendByte(1);
			st.appendByte(w);
			st.appendByte(h);
			sessionProps.add(st);
		}
	}

	public void onScreenChange(HostSessionPeer peer, int x1, int y1) {
		// Throw exception here, because we want the other onScreenChange call
		// with the char, byte data structs passed
		throw new InternalError("Never called!");
	}

	/**
	 * Uses the same id and layout as onScreenChanged, but the arrays go out as passed, with no
	 * packing here.
	 */
	public void onScreenChange(HostSessionPeer peer, int x1, int y1,
			char[] chars, byte[] lowByteAttrs, byte[] highByteAttrs) {
		if (isVerbose) {
			System.out.println(">>> onScreenChange " + x1 + "->" + y1);
		}
		// Do a real screen change here, utilizing the additional params
		SendTransaction st = new SendTransaction();
		st.appendByte(4); // Id
		st.appendUnsigned(x1); // x1
		st.appendUnsigned(y1); // y1
		st.appendString(new String(chars)); // chars
		st.appendUnsigned(lowByteAttrs.length);
		st.append(lowByteAttrs); // The low byte attributes
		st.appendUnsigned(highByteAttrs.length);
		st.append(highByteAttrs); // The high byte attributes
		sessionProps.add(st);
	}

	/** Update the client screen with all fields */
	public void onFieldChange(HostSessionPeer fromSession) {
		if (sendFields == false) {
			// Fields are not sent to the client
			return;
		}
		if (isVerbose) {
			System.out.println(">>> onFieldChange");
		}
		// Only marks the fields dirty. onPreSend sends them once, so several changes between sends
		// produce one message.
		fieldsDirty = true;
		sessionProps.flagEvent();
	}

	/** Updates the Client Session screen size */
	public void onScreenSizeChange(HostSessionPeer fromSession, int screenW,
			int screenH) {
		if (isVerbose) {
			System.out.println(">>> onScreenSizeChange " + screenW + "x"
					+ screenH);
		}
		final SendTransaction st = new SendTransaction();
		st.appendByte(1);
		st.appendByte(screenW);
		st.appendByte(screenH);
		sessionProps.add(st);
	}

	/**
	 * Movement of the cursor.
	 * 
	 * @param fromSession
	 *            the session which generated this event
	 * @param newX
	 *            the new X position
	 * @param newY
	 *            the new Y position
	 */
	public void onCursorPositionChange(HostSessionPeer fromSession, int newX,
			int newY) {
		if (isVerbose) {
			System.out.println(">>> onCursorPositionChange " + newX + "," + newY);
		}
		final SendTransaction st = new SendTransaction();
		st.appendByte(2);
		st.appendByte(newX);
		st.appendByte(newY);
		sessionProps.add(st);
	}

	/** Updates the Client Session connected state. */
	public void onConnectChange(HostSessionPeer fromSession, boolean isConnected) {
		// A refresh request goes out before the allowed characters.
		sendRefresh();
		if (isVerbose) {
			System.out.println(">>> onConnectChange connected = " + isConnected);
		}
		// The allowed characters may have changed.
		final SendTransaction st = new SendTransaction();
		st.appendByte(14);
		st.appendString(hostSession.getAllowedCharacters());
		sessionProps.add(st);
	}

	/**
	 * Updates the Client Session state. The state is sent with the next
	 * <code>onPreSend()</code>.
	 */
	public void onStateChange(HostSessionPeer fromSession) {
		final HostSession hs = hostSession;
		if (hs != null) {
			final int state = hs.getSessionState();
			if (isVerbose) {
				System.out.println(">>> onStateChange state = "
						+ Long.toHexString(state));
			}
			stateDirty = true;
			sessionProps.flagEvent();
			if (stateChangeCallback != null) {
				// The callback runs synchronously on the thread reporting the state change.
				stateChangeCallback.run();
			}

		}
	}

	public void onSessionFailure(HostSessionPeer fromSession, Throwable ex) {
		if (isVerbose) {
			System.out.println(">>> onSessionFailure: " + ex);
		}
	}

	/**
	 * Alarm is sent from server to the client.
	 */
	public void soundAlarm(HostSessionPeer session) {
		if (isVerbose) {
			System.out.println(">>> soundAlarm");
		}
		final SendTransaction st = new SendTransaction();
		st.appendByte(97);
		sessionProps.add(st);
	}

	public void onHostPrintPage(HostSessionPeer session) {
		// No Op
	}

	/**
	 * Print the current session - not supported.
	 */
	public boolean printSession(HostSessionPeer session) {
		return false;
	}

	// No Op always
	public int onHostDataStreamProcessing(HostSessionPeer session, boolean done) {
		return 0;
	}

	public Worker getWorker() {
		return worker;
	}

	public SessionInfo getSessionInfo() {
		return worker.getSessionInfo();
	}

	/**
	 * The caller drops negative results.
	 */
	private int mapKey(int rawKey, boolean alt, boolean control, boolean shift) {
		KeyboardRemapper kmap = hostSession.getKeyboardRemapper();
		return kmap != null ? kmap.mapToSendKey2(rawKey, alt, control, shift) : KeyboardRemapper.mapToSendKey(
				rawKey, alt, control, shift);
	}

	/** Responses to operations coming from the client session */
	private void drainClientData() {
		ReadTransaction st;
		// Handles every queued transaction before returning.
		while ((st = sessionProps.get()) != null) {
			dispatchTransaction(st);
		}
	}

	private void dispatchTransaction(final ReadTransaction st) {
		int op = st.readByte();
		if (isVerbose) {
			System.out.println("===> ClientTerminal: TRANSACTION CODE " + op);
		}
		final HostSession hs = hostSession;

		switch (op) {
		case 0: {
			// Key with modifier flags in the high bits
			int key = st.readUShort();
			if (isVerbose) {
				System.out.println("===> ClientTerminal: KEY " + Integer.toHexString(key));
			}
			if (hs != null) {
				// mask bit 0 - 12 where the raw keycode is stored
				int rawKey = key & 0x1fff;
				key = mapKey(rawKey, (key & 0x2000) != 0, (key & 0x4000) != 0,
						(key & 0x8000) != 0);
				if (key >= 0) {
					// Pass this off to the server
					boolean ok = true;
					// With an error pending and autoReset set, key 12 is sent first. If that
					// fails, the key is dropped.
					if (hs.hasError() && terminalSettings.getBool("autoReset")) {
						ok = hs.sendKey(12, true);
					}
					if (ok) {
						hs.sendKey(key, true);
					}
				}
			}
		}
			break;
		case 1: {
			if (isVerbose) {
				System.out.println("===> ClientTerminal: STRING (AutoReset?)");
			}
			if (hs != null) {
				boolean ok = true;
				if (hs.hasError() && terminalSettings.getBool("autoReset")) {
					ok = hs.sendKey(12, true);
				}
				// When key 12 fails, the string is left unread and discarded with the transaction.
				if (ok) {
					String sendChars = st.readString();
					if (isVerbose) {
						System.out.println("===> ClientTerminal: STRING [" + sendChars + "]");
					}
					hs.sendCharacterString(sendChars, true);
				}
			}
		}
			break;
		case 2: {
			if (hs != null) {
				hs.sendKey(12, true);
			}
		}
			break;
		case 3: {
			int x = st.readByte();
			int y = st.readByte();
			if (hs != null) {
				// Here the result of key 12 is ignored and the cursor move is tried anyway.
				if (hs.hasError() && terminalSettings.getBool("autoReset")) {
					hs.sendKey(12, true);
				}
				// A rejected move re-announces the real position so the client cursor snaps back.
				if (!hs.setCursor(x, y)) {
					// Notify that the position is what it actually is.
					// (force client update of cursor)
					final Position actualPos = hs.getCursor();
					hs.onCursorPositionChange(hs.getPeer(), actualPos.x, actualPos.y);
				}
			}
		}
			break;
		case 4: {
			handleTerminalCopy(st);
		}
			break;
		case 5: {
			boolean ok = true;
			// A single-byte key is sent as read, without mapKey.
			int key = st.readByte();
			if (hs != null) {
				if (hs.hasError() && terminalSettings.getBool("autoReset")) {
					ok = hs.sendKey(12, true);
				}
				if (ok) {
					hs.sendKey(key, true);
				}
			}
		}
			break;
		case 6: {
			ClientHostScreen hostScreen = getClientScreen();
			if (hostScreen == null) {
				return;
			}
			hostScreen.onClientInput(st);
		}
			break;
		case 7: {
			final String str = st.readString();
			final boolean insertMode = st.readBoolean();
			if (hs != null) {
				// Insert mode is set before the string so the string is typed in that mode.
				hs.setInsertMode(insertMode);
				hs.sendCharacterString(str, true);
			}
		}
			break;
		default:
			// Unknown codes are only logged, and the rest of the transaction is not read.
			ILog.SEVERE(RemoteHostSession.class,
					"RemoteHostSession.processClientData:" + " invalid transaction type [" + op + "]");
		}
	}

	void handleTerminalCopy(final ReadTransaction st) {
		final int copyType = st.readByte();
		int x1 = 0;
		int y1 = 0;
		int width = 0;
		int height = 0;
		String str = "";
		// Copy type 9 sends no range and no string
		if (copyType != 9) {
			x1 = st.readByte();
			y1 = st.readByte();
			width = st.readShort();
			height = st.readShort();
			// A selection dragged leftward arrives with a negative extent: x1=10, width=-4 becomes
			// x1=6, width=4.
			if (width < 0) {
				x1 += width;
				width = -width;
			}
			if (height < 0) {
				y1 += height;
				height = -height;
			}
			str = st.readString();
			setSelectionActive(width > 0);
		} else {
			setSelectionActive(false);
		}
		switch (copyType) {
		case 0:
			break;
		case 2: // Cut - copy, then clear the unprotected fields
			// Copy done is reported only when both the copy and the clear succeed.
			str = performTerminalCopy(x1, y1, width, height);
			if (str != null) {
				if (clearFields(x1, y1, width, height)) {
					sendCopyDone();
				}
			}
			break;
		case 3: // Copy
			str = performTerminalCopy(x1, y1, width, height);
			if (str != null) {
				sendCopyDone();
			}
			break;
		// Types 3 and 4 are handled identically.
		case 4: // Copy
			str = performTerminalCopy(x1, y1, width, height);
			if (str != null) {
				sendCopyDone();
			}
			break;
		case 5: // Paste
			str = pasteString(str);
			break;
		}
	}

	private void sendCopyDone() {
		SendTransaction st = new SendTransaction();
		st.appendByte(5);
		st.appendByte((byte) 0); // status
		sessionProps.add(st);
	}

	private void setSelectionActive(boolean b) {
		// noop
	}

	/**
	 * Blanks the unprotected parts of each row of the rectangle. Returns true when there is
	 * nothing to do, and false if the rectangle leaves the screen or a write fails. Rows already
	 * cleared stay cleared.
	 */
	private boolean clearFields(int x1, int y1, int width, int height) {
		final HostSession hs = hostSession;
		if (hs == null || width == 0 || height == 0) {
			return true;
		}
		final HostScreen screen = hs.getScreen();
		final int maxWidth = screen.getWidth();
		if (x1 + width > maxWidth || y1 + height > screen.getHeight()) {
			return false;
		}

		final HostFields fields = screen.getFields();
		final String clearString = "                                                                                                                                    ";

		for (; height > 0; height--, y1++) {
			int startPos = maxWidth * y1 + x1;
			int endPos = startPos + width - 1;
			HostField start = null;

			// Step1: Find the first field on the line
			for (int i = startPos; i <= endPos; i++) {
				start = fields.get(i);
				if (start != null) {
					break;
				}
			}
			if (start == null) {
				continue; // Attempt next line
			}

			// Step2: loop through line, handling left-field boundary case
			HostField boxNode = start;
			do {
				int bPos = boxNode.position;
				int bLen = boxNode.length;
				// Break if we're off of the current line
				if (bPos + bLen - 1 < startPos || bPos > endPos) {
					break;
				}

				// Only perform cut event on unprotected fields
				if (boxNode.isProtected == false) {

					int xPos = x1;
					int len = bLen;
					// Clips the field to the row span. With screen width 80, x1=10, y1=1 and width
					// 20, the span is 90..109. A field at 85 of length 10 clears 5 cells from
					// x=10, and one at 105 of length 10 clears 5 cells from x=25.
					if (bPos < startPos) {
						len -= startPos - bPos;
					} else {
						xPos += bPos - startPos;
					}
					if (xPos + len > x1 + width) {
						len = x1 + width - xPos;
					}

					// Set data in the allotted range
					if (!hs.setHostString(xPos, y1, 0, len, clearString)) {
						return false;
					}
				}

				boxNode = boxNode.getNextField();
			} while (boxNode != null);
		}
		return true;
	}

	/**
	 * Returns "" for an empty rectangle, and null if it leaves the screen or there are no fields.
	 * Callers treat null as failure. Every row, the last included, ends in '\n'.
	 */
	public String performTerminalCopy(int x0, int y0, int width, int height) {
		final HostSession hs = hostSession;
		if (hs == null || width == 0 || height == 0) {
			return "";
		}

		// In mode 0, a cell outside any field becomes a space and a tab. In mode 1, any run of
		// blanks or non-field cells becomes one tab between tokens and leading ones are dropped,
		// so "  AB   CD  " gives "AB\tCD\n". Other values give a space.
		final int vMode = terminalSettings.getInt("cutCopyParsing");
		final HostScreen screen = hs.getScreen();
		final int maxWidth = screen.getWidth();
		if (x0 + width > maxWidth || y0 + height > screen.getHeight()) {
			return null;
		}
		final HostFields fields = screen.getFields();
		if (fields == null) {
			return null;
		}

		// One extra slot per row for the newline. Mode 0 can outgrow it.
		final StringBuilder nsBuff = new StringBuilder((width + 1) * height);
		for (; height > 0; height--, y0++) {
			int tabs = 0;
			boolean linePartial = false;
			int startIdx = maxWidth * y0 + x0;
			int remWidth = width;
			while (remWidth > 0) {
				HostField boxNode = fields.get(startIdx);
				if (boxNode == null) {
					if (vMode == 0) {
						nsBuff.append(' ').append('\t');
					} else if (vMode == 1) {
						tabs = 1;
					} else {
						nsBuff.append(' ');
					}
				} else {
					// Get absolute char
					char pChar = boxNode.isHidden ? ' ' : screen.getCharAbsolute(startIdx);
					pChar = screen.mapBoxChar(pChar, startIdx);
					// Now add results to string result
					pChar = (pChar == '\0') ? ' ' : pChar;

					if (vMode == 1) {
						// If space, don't append blanks for multiple token fields
						if (pChar == ' ' && vMode == 1) {
							tabs = 1;
						} else {
							if (linePartial && tabs != 0) {
								nsBuff.append('\t');
							}
							linePartial = true;
							tabs = 0; // reset
							nsBuff.append(pChar);
						}
					} else {
						nsBuff.append(pChar);
					}
				}
				startIdx += 1;
				remWidth--;
			}

			// Remove trailing tabs
			int z = nsBuff.length();
			// Cannot reach into the previous row, which ends in '\n'.
			while (z > 0 && nsBuff.charAt(z - 1) == '\t') {
				nsBuff.setLength(--z);
			}
			nsBuff.append('\n');
		}
		return nsBuff.toString();
	}

	/** Paste is not handled here; always returns null. */
	private String pasteString(String in) {
		return null;
	}

	@Override
	public void onHostDataStreamProcessing(HostSessionPeer session, boolean done, int processTime) {
	}
}
