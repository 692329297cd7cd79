/*
 * Implements HostSessionPeer with fixed answers and no connection. Each send and connect call, and
 * each set call that returns a boolean, returns false and changes nothing. Queries return
 * constants for an 80 by 24 3270 screen with the cursor at the origin. The only state is the
 * HostSession given to the constructor, which getHostSession hands back.
 */
package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.nio.SocketCommNIO;

public class EmptyHostSession implements HostSessionPeer {
    private final HostSession hs;

    /**
     * Package-private, so only classes in this package create it; hs is kept solely so
     * getHostSession can return it.
     */
    EmptyHostSession(HostSession hs) {
        this.hs = hs;
    }

    @Override
    public boolean is3270() {
        return true;
    }

    @Override
    public boolean isProcessingDataStream() {
        return false;
    }

    @Override
    public boolean connect() {
        return false;
    }

    /**
     * Returns true although nothing was connected, while connect always returns false.
     */
    @Override
    public boolean disconnect() {
        return true;
    }

    @Override
    public boolean sendCharacterString(String s) {
        return false;
    }

    @Override
    public boolean sendKey(int k) {
        return false;
    }

    @Override
    public boolean setHostString(int startx, int starty, int endx, int endy, String string) {
        return false;
    }

    @Override
    public boolean setHostStringAsKeys(int startx, int starty, int endx, int endy, String string) {
        return false;
    }

    @Override
    public boolean doesHostNeedFieldExit(int startx, int starty, int entryPointx, int entryPointy, String string) {
        return false;
    }

    @Override
    public boolean setCursor(int x, int y) {
        return false;
    }

    /**
     * A new Position is built on each call.
     */
    @Override
    public Position getCursor() {
        return new Position(0, 0);
    }

    @Override
    public Size getScreenSize() {
        return new Size(80, 24);
    }

    /**
     * Equals the cell count of getScreenSize, 80 * 24 = 1920, so the two must be changed together.
     */
    @Override
    public int getScreenLength() {
        return 1920;
    }

    @Override
    public int getSessionState() {
        return 0;
    }

    /**
     * Forwards to the five-argument form with char 0 as the default character.
     */
    @Override
    public void getCharactersAndAttributes(char[] buffer, int[] attributes, int offset, int length) {
        getCharactersAndAttributes(buffer, attributes, offset, length, (char) 0);
    }

    /**
     * Writes nothing, so callers reading buffer and attributes see whatever those arrays already
     * held, not blanks.
     */
    @Override
    public void getCharactersAndAttributes(char[] buffer, int[] attributes, int offset, int length, char defaultChar) {
    }

    @Override
    public void refreshHostFields(HostFields hostFields) {

    }

    @Override
    public boolean setInsertMode(boolean insert) {
        return false;
    }

    /**
     * Null rather than an empty string, whatever clear is, because setLastError discards its
     * argument and no error is ever stored.
     */
    @Override
    public String getLastError(boolean clear) {
        return null;
    }

    @Override
    public void setLastError(String error) {

    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public boolean isPrinter() {
        return false;
    }

    @Override
    public boolean doesFieldHaveExtendedAttributes(HostField hf) {
        return false;
    }

    @Override
    public int getNewCharAttribute(HostField hf) {
        return 0;
    }

    @Override
    public int getClientHostFieldFlags(HostField hf) {
        return 0;
    }

    @Override
    public boolean isAutoReconnectSessionEnabled() {
        return false;
    }

    @Override
    public int getHomeAddress() {
        return 0;
    }

    @Override
    public boolean setHostField(HostField field, String string, int[] fieldMapping) {
        return false;
    }

    /**
     * An empty string, so no character is listed as allowed.
     */
    @Override
    public String getAllowedCharacters() {
        return "";
    }

    @Override
    public boolean isFieldFormatted() {
        return false;
    }

    @Override
    public boolean isDisplayInSystemRequestMode() {
        return false;
    }

    /**
     * There is no socket, so callers get null and must check before use.
     */
    @Override
    public SocketCommNIO getComm() {
        return null;
    }

    @Override
    public HostSession getHostSession() {
        return hs;
    }
}
