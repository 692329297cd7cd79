package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.nio.SocketCommNIO;

/**
 * Interface to a Mainframe session. See {@link HostSessionOwner} and {@link HostSessionListener}.
 * 
 */
public interface HostSessionPeer {

	/**
	 * Session state flags, combined in the value of {@link #getSessionState()}.
	 */

	int STATE_Lock = ((1 << 0));

	/**
	 * When Error is set and no connection or input error bit is checked ahead of it, HostState
	 * shows the caller's last error text instead of a fixed message.
	 */
	int STATE_Error = ((1 << 1));

	/**
	 * SystemAvailable, InsertMode, Secure and MessageWaiting lie outside STATE_AnyLock. 0x1FF80033
	 * sets only bits 0, 1, 4, 5 and 19 to 28, so these bits never count as a lock.
	 */
	int STATE_SystemAvailable = ((1 << 2));

	int STATE_InsertMode = ((1 << 3));

	/**
	 * Sending and ReceiveWait refine Lock in HostState; Lock set without either of them yields the
	 * busy text.
	 */
	int STATE_Sending = ((1 << 4));

	int STATE_ReceiveWait = ((1 << 5));

	int STATE_Secure = ((1 << 6));

	int STATE_MessageWaiting = ((1 << 12));

	/**
	 * SSCPLUOwned, bit 18, lies just below the mask's upper range and is shown only when no error
	 * or lock bit is set.
	 */
	int STATE_SSCPLUOwned = ((1 << 18));

	/**
	 * The four input error bits, 22 to 25, are all in STATE_AnyLock. HostState checks MinusError,
	 * FieldFullError, OnFieldOrProtected and then NonNumericError, so with several set only the
	 * first one's text appears.
	 */
	int STATE_FieldFullError = ((1 << 22));

	int STATE_MinusError = ((1 << 23));

	int STATE_OnFieldOrProtected = ((1 << 24));

	int STATE_NonNumericError = ((1 << 25));

	/**
	 * Reconnecting wins over Connecting in HostState; both bits, 27 and 28, are inside
	 * STATE_AnyLock.
	 */
	int STATE_Connecting = ((1 << 27));

	int STATE_Reconnecting = ((1 << 28));

	/**
	 * Connected is bit 29, outside STATE_AnyLock, so a connected session with no other bits is not
	 * locked. Without this bit, and when not connecting, HostState reports Disconnected whatever
	 * else is set.
	 */
	int STATE_Connected = ((1 << 29));

	/**
	* Mask of the lock state bits.
	*/
	int STATE_AnyLock = 0x1FF80033;

	/**
	* Connect to the Mainframe session.
	*/
	boolean connect();

	/**
	* Disconnect the Mainframe session.
	*/
	boolean disconnect();

	/**
	 * Return the current screen dimensions for this host.
	 * 
	 * @return The screen size.
	 */
	Size getScreenSize();

	/**
	 * Get the length of the screen.
	 * 
	 * @return length of the screen.
	 */
	int getScreenLength();

	/**
	 * Sends a string of characters to the session.
	 * 
	 * @param string
	 *            String to send.
	 * @return If the values were sent to the session.
	 */
	boolean sendCharacterString(String string);

	/**
	 * Sends one key to the session.
	 * 
	 * @param key
	 *            Key to send.
	 * @return If the key was sent to the session.
	 */
	boolean sendKey(int key);

	/**
	 * Sets the contents of a screen range.
	 * 
	 * @param startx
	 *            Position of start, zero based.
	 * @param starty
	 *            Position of start, zero based.
	 * @param endx
	 *            Position of end, zero based, inclusive.
	 * @param endy
	 *            Position of end, zero based, inclusive.
	 * @param string
	 *            The string.
	 * 
	 * @return If the values were set.
	 */
	boolean setHostString(int startx, int starty, int endx, int endy, String string);

	/**
	 * Sets the contents of a screen range, sending the string as keys.
	 * 
	 * @param startx
	 *            Position of start, zero based.
	 * @param starty
	 *            Position of start, zero based.
	 * @param endx
	 *            Position of end, zero based, inclusive.
	 * @param endy
	 *            Position of end, zero based, inclusive.
	 * @param string
	 *            The string.
	 * 
	 * @return If the values were set.
	 * 
	 */
	boolean setHostStringAsKeys(int startx, int starty, int endx, int endy, String string);

	/**
	 * Checks if the host needs a field exit for the given string.
	 * 
	 * @param startx
	 *            Position of start, zero based.
	 * @param starty
	 *            Position of start, zero based.
	 * @param entryPointx
	 *            Position of entry, zero based.
	 * @param entryPointy
	 *            Position of entry, zero based.
	 * @param string
	 *            String corresponding to the field.
	 * 
	 * @return True if a field exit is needed.
	 */
	boolean doesHostNeedFieldExit(int startx, int starty, int entryPointx, int entryPointy, String string);

	/**
	 * Sets the cursor position.
	 * 
	 * @param x
	 *            Column, zero based.
	 * @param y
	 *            Row, zero based.
	 * @return If the cursor was set.
	 */
	boolean setCursor(int x, int y);

	/**
	 * Get the current cursor position.
	 * 
	 * @return The cursor position.
	 * 
	 */
	Position getCursor();

	/**
	 * Gets the characters and attributes of a region of the screen.
	 * 
	 * @param characters
	 *            The returned characters.
	 * @param attributes
	 *            The returned attributes.
	 * @param offset
	 *            Start offset.
	 * @param length
	 *            Length of part that must be read.
	 */
	void getCharactersAndAttributes(char[] characters, int[] attributes, int offset, int length);

	/**
	 * Gets the characters and attributes of a region of the screen.
	 * 
	 * @param characters
	 *            The returned characters.
	 * @param attributes
	 *            The returned attributes.
	 * @param offset
	 *            Start offset.
	 * @param length
	 *            Length of part that must be read.
	 * @param fillValue
	 *            Fill character.
	 */
	void getCharactersAndAttributes(char[] characters, int[] attributes, int offset, int length, char fillValue);

	/**
	 * Get the current session state as the STATE_ flags OR'ed together.
	 * 
	 * @return The session state flags.
	 */
	int getSessionState();

	/**
	 * Returns the last error text.
	 * 
	 * @param clear
	 *            If true the last error is cleared.
	 * 
	 * @return The last error text.
	 */
	String getLastError(boolean clear);

	/**
	 * Set the last error text.
	 * 
	 * @param message
	 *            The error text.
	 */
	void setLastError(String message);

	/**
	 * Refreshes the given host fields.
	 */
	void refreshHostFields(HostFields fields);

	/**
	 * Get the host session communications layer.
	 * 
	 * @return The socket communications object.
	 */
	SocketCommNIO getComm();

	/**
	 * Checks if this is a 3270 session.
	 * 
	 * @return true for a 3270 session.
	 */
	boolean is3270();

	boolean isPrinter();

	String getDeviceName();

	boolean isProcessingDataStream();

	/**
	 * Sets the insert mode for the host.
	 * 
	 * @param insertMode
	 *            The insert mode.
	 * @return The result of the change.
	 */
	boolean setInsertMode(boolean insertMode);

	/**
	 * Does field have extended attributes.
	 * 
	 * @param field
	 *            Host field to check
	 * @return True if the field has extended attributes.
	 */
	boolean doesFieldHaveExtendedAttributes(HostField field);

	/**
	 * Get the attribute for new characters in a field.
	 * 
	 * @param field
	 *            Host field.
	 * 
	 * @return The character attribute.
	 */
	int getNewCharAttribute(HostField field);

	/**
	 * Get the client field flags of the host field.
	 * 
	 * @param field
	 *            Host field to get, must be valid,
	 * @return The client field flags.
	 */
	int getClientHostFieldFlags(HostField field);

	boolean isAutoReconnectSessionEnabled();

	/**
	 * Get the "home" position.
	 * 
	 * @return The home address.
	 */
	int getHomeAddress();

	/**
	 * Transmits an entire field to the host.
	 * 
	 * @param field
	 *            Host field to write into. It must be valid.
	 * @param string
	 *            String value of the field.
	 * @param fieldMapping
	 *            Mapping of the positions in the string.
	 * @return The result of the transmission.
	 */
	boolean setHostField(HostField field, String string, int[] fieldMapping);

	/**
	 * Gets the characters allowed for the host session.
	 * 
	 * @return The allowed characters.
	 */
	String getAllowedCharacters();

	boolean isFieldFormatted();

	boolean isDisplayInSystemRequestMode();

	HostSession getHostSession();

}
