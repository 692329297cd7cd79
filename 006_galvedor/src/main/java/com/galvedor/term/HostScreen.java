/*
 * Keeps the contents of a host terminal screen: a character grid and a parallel attribute array,
 * 80x24 by default, plus a cursor, the screen's fields and its pop-up windows. A HostSession fills
 * the arrays through onHostScreenChange, after which registered listeners are told the changed
 * range; clear, resize and cursor moves notify them too. Readers address cells absolutely, as x +
 * y * width, or relative to the current pop-up window, whose offsets are added first. append and
 * initialize exchange field and pop-up data behind a flag byte, and appendScreen writes the whole
 * buffer. Callers lock on getLockObject, which is the screen itself; its methods take no lock of
 * their own.
 */
package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.ReadTransaction;
import com.galvedor.Rect;
import com.galvedor.SendTransaction;

import java.util.ArrayList;

public class HostScreen {

    // ========================================================================
    // Screen attributes
    // ========================================================================
    public static final int ATTR_BOLD = (1 << 8);
    public static final int ATTR_BLINK = (1 << 9);
    public static final int ATTR_UNDERLINE = (1 << 10);
    // ========================================================================
    private int width;
    private int height;
    /**
     * characters and attributes always hold width * height cells and are replaced, not resized,
     * when the size changes.
     */
    private char[] characters;
    private int[] attributes;
    private Position cursor;
    /**
     * Recreated along with popupWindows on every size change, so a HostFields returned earlier by
     * getFields is then no longer the one in use.
     */
    private HostFields fields;
    private HostPopupWindow popupWindows;
    private final ArrayList<HostScreenListener> listeners = new ArrayList<>();

    /**
     * The arrays are allocated before resetState because clearBuffer fills them and HostFields and
     * HostPopupWindow are given this screen.
     */
    public HostScreen() {
        width = 80;
        height = 24;
        characters = new char[width * height];
        attributes = new int[characters.length];
        cursor = new Position(0, 0);

        resetState();
    }

    // ========================================================================
    // Thread locking
    // ========================================================================

    /**
     * Gets the object to synchronize on when accessing the screen buffer.
     *
     * @return A locking object.
     */
    public Object getLockObject() {
        // Returns the screen itself, so external synchronized blocks on it share one monitor; none
        // of the methods here synchronize on their own.
        return this;
    }

    // ========================================================================
    // Public methods
    // ========================================================================
    private void resetState() {
        // Clears without notifying, since no listener can be registered yet when this runs from
        // the constructor.
        clearBuffer(false);
        fields = new HostFields(this);
        popupWindows = new HostPopupWindow(this);
    }

    public void addListener(HostScreenListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HostScreenListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Unlike the internal clears during construction and resizing, this one tells listeners
     * through onScreenClear.
     */
    public void clear() {
        clearBuffer(true);
    }

    public void analyzePopupWindows() {
        popupWindows.analyze();
    }

    public int getPopupWindowCount() {
        return popupWindows.getCount();
    }

    public Rect[] getPopupWindows() {
        return popupWindows.getPopupWindows();
    }

    public Rect getPopupWindow(int index) {
        return popupWindows.getPopupWindow(index);
    }

    /**
     * Every relative accessor below adds these offsets to turn pop-up coordinates into absolute
     * ones.
     */
    public int getCurrentPopupWindowXOffset() {
        return popupWindows.getCurrentXOffset();
    }

    public int getCurrentPopupWindowYOffset() {
        return popupWindows.getCurrentYOffset();
    }

    public Rect getCurrentPopupWindow() {
        return popupWindows.getCurrent();
    }

    public int getCurrentPopupWindowIndex() {
        return popupWindows.getCurrentIndex();
    }

    public void setCurrentPopupWindow(int index) {
        popupWindows.setCurrent(index);
    }

    // ========================================================================
    // iizi data serialization
    // ========================================================================
    public void append(SendTransaction trn, boolean hasFields, boolean hasPopupWindows) {

        // Bit 1 marks field data and bit 2 pop-up data. Fields are always written before pop-ups,
        // and initialize reads them in that order.
        trn.appendByte((hasFields ? 1 : 0) | (hasPopupWindows ? 2 : 0));

        if (hasFields) {
            fields.writeTo(trn);
        }

        if (hasPopupWindows) {
            popupWindows.writeTo(trn);
        }
    }

    /**
     * Reads into the existing fields and pop-up objects; a part whose flag bit is clear is left
     * unchanged.
     */
    public void initialize(ReadTransaction trn) {
        int flags = trn.readByte();

        if ((flags & 1) != 0) {
            fields.readFrom(trn);
        }

        if ((flags & 2) != 0) {
            popupWindows.readFrom(trn);
        }
    }

    // ========================================================================
    // Buffer operations
    // ========================================================================
    private void clearBuffer(boolean event) {
        int i, l;

        // Blank every cell and reset its color attribute to 2.
        for (i = 0, l = characters.length; i < l; i++) {
            characters[i] = ' ';
            attributes[i] = 2;
        }

        if (event) {
            for (HostScreenListener listener : listeners) {
                listener.onScreenClear();
            }
        }
    }

    public void setSize(int newWidth, int newHeight) {
        // An unchanged size returns early, keeping the contents and sending no event. Any change
        // discards the contents, fields and pop-up windows before listeners hear of the new size.
        if (newWidth != width
                || newHeight != height) {
            width = newWidth;
            height = newHeight;
            int s = newWidth * newHeight;
            characters = new char[s];
            attributes = new int[s];
            clearBuffer(false);
            fields = new HostFields(this);
            popupWindows = new HostPopupWindow(this);
        } else {
            return;
        }

        for (var listener : listeners) {
            listener.onScreenSizeChanged(newWidth, newHeight);
        }
    }

    public void setCursor(int x, int y) {
        // Listeners hear only of a real move to a cell inside the screen. An unchanged or
        // out-of-range position, such as x = 80 on an 80-column screen, is ignored silently.
        if (cursor.x != x
                || cursor.y != y) {
            if (x >= 0
                    && y >= 0
                    && x < width
                    && y < height) {
                cursor.x = x;
                cursor.y = y;
            } else {
                return;
            }
        } else {
            return;
        }

        for (var listener : listeners) {
            listener.onCursorChanged(x, y);
        }
    }

    public void onHostScreenChange(HostSession session, int changeFrom, int changeTo) {
        // The session writes straight into this screen's arrays for the range
        // changeFrom..changeTo; listeners are told only after the write.
        session.getCharactersAndAttributes(characters, attributes, changeFrom, changeTo, (char) 0);

        for (var listener : listeners) {
            listener.onScreenChanged(changeFrom, changeTo);
        }
    }

    /**
     * Returns the backing array itself, so a caller's writes change the screen; the same holds for
     * getAttributes.
     */
    public char[] getCharacters() {
        return characters;
    }

    public int[] getAttributes() {
        return attributes;
    }

    // ========================================================================
    // Public properties - Getters
    // ========================================================================

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public HostFields getFields() {
        return fields;
    }

    public boolean isFieldFormatted() {
        // Field-formatted means at least one field exists; a null fields object reads as
        // unformatted.
        if (fields == null) {
            return false;
        }
        return fields.getCount() > 0;
    }

    public HostField getFieldAbsolute(int absoluteOffset) {
        return fields == null ? null : fields.get(absoluteOffset);
    }

    public HostField getFieldAbsolute(int absoluteX, int absoluteY) {
        return fields == null ? null : fields.get(absoluteX, absoluteY);
    }

    /**
     * The current pop-up offsets are added to the coordinates before the field lookup.
     */
    public HostField getFieldRelative(int relativeX, int relativeY) {
        int x = popupWindows.getCurrentXOffset();
        int y = popupWindows.getCurrentYOffset();
        return fields == null ? null : fields.get(relativeX + x, relativeY + y);
    }

    public HostField getFirstFieldAbsolute(int absoluteOffset) {
        return fields == null ? null : fields.getFirst(absoluteOffset);
    }

    public HostField getFirstFieldAbsolute(int absoluteX, int absoluteY) {
        return fields == null ? null : fields.getFirst(absoluteX, absoluteY);
    }

    public HostField getFirstFieldRelative(int relativeX, int relativeY) {
        int x = popupWindows.getCurrentXOffset();
        int y = popupWindows.getCurrentYOffset();
        return fields == null ? null : fields.getFirst(relativeX + x, relativeY + y);
    }

    /**
     * Gets the character at the specified absolute position.
     *
     * @param offset The absolute position.
     * @return The character at the specified position or a space.
     */
    public char getCharAbsolute(int offset) {
        // Out-of-range offsets are caught and give a space, as do NUL cells.
        try {
            char c = characters[offset];
            if (c == 0) {
                c = ' ';
            }
            return c;
        } catch (Throwable ignore) {
        }
        return ' ';
    }

    public char getCharAbsolute(int absoluteX, int absoluteY) {
        try {
            // Only the flat index is bounds-checked, so an x past the row end wraps to the next
            // row: on an 80-column screen, (80, 0) reads the cell at (0, 1).
            char c = characters[absoluteX + absoluteY * width];
            if (c == 0) {
                c = ' ';
            }
            return c;
        } catch (Throwable ignore) {
        }
        return ' ';
    }

    /**
     * Gets the color attributes for a location in the screen.
     *
     * @param absoluteX The X position.
     * @param absoluteY The Y position.
     * @return The color attributes, contains background and foreground.
     */
    public int getColorAbsolute(int absoluteX, int absoluteY) {
        try {
            // Keeps only the low byte, dropping the bold, blink and underline bits.
            return attributes[absoluteX + absoluteY * width] & 0xFF;
        } catch (Throwable ignore) {
        }
        return 7; // Normal
    }

    
    public int getColorAbsolute(int offset) {
        try {
            return attributes[offset] & 0xFF;
        } catch (Throwable ignore) {
        }
        return 7; // Normal
    }
    
    /**
     * Gets the color attributes for a location in the screen. This could be
     * pointing to a location in a pop-up window.
     *
     * @param relativeX The X position within the application.
     * @param relativeY The Y position within the application.
     * @return The color attributes, contains background and foreground.
     */
    public int getColorRelative(int relativeX, int relativeY) {
        return getColorAbsolute(relativeX + popupWindows.getCurrentXOffset(), relativeY + popupWindows.getCurrentYOffset());        
    }
    
    public String getStringAbsolute(int absoluteX, int absoluteY, int length) {
        try {
            // Reading wraps at the end of the buffer. On 80x24, ten characters from (75, 23) start
            // at offset 1915 and continue from offset 0 after five cells.
            int offset = absoluteX + width * absoluteY;
            int l = characters.length;
            char[] s = new char[length];
            for (int i = 0; i < length; i++, offset++) {
                offset %= l;
                // invisible on screen?
                int a = attributes[offset] & 0xFF;
                char c = characters[offset];
                // A NUL cell, or a cell whose low and high color nibbles are equal, reads as a
                // space, so text drawn in its background color does not appear.
                s[i] = (a & 0xF) == (a >> 4) || c == 0 ? ' ' : c; 
            }
            return new String(s);
        } catch (Throwable ignore) {
        }
        // A negative length or negative start offset ends in an exception above and yields the
        // empty string.
        return "";
    }
    
    public String getStringAbsolute(int absoluteX, int absoluteY, int length, boolean hidden) {
        return hidden ? getHiddenStringAbsolute(absoluteX, absoluteY, length) : getStringAbsolute(absoluteX, absoluteY, length);
    }
    
    /**
     * Same wrapping read as getStringAbsolute but without the visibility test, so color-hidden
     * text comes back as stored; only NUL becomes a space.
     */
    public String getHiddenStringAbsolute(int absoluteX, int absoluteY, int length) {
        try {
            int offset = absoluteX + width * absoluteY;
            int l = characters.length;
            char[] s = new char[length];
            for (int i = 0; i < length; i++, offset++) {
                offset %= l;
                char c = characters[offset];
                s[i] = (c == 0 ? ' ' : c);
            }
            return new String(s);
        } catch (Throwable ignore) {
        }
        return "";
    }

    public String getStringRelative(int relativeX, int relativeY, int length) {
        return getStringAbsolute(relativeX + popupWindows.getCurrentXOffset(), relativeY + popupWindows.getCurrentYOffset(), length);
    }
    
    /**
     * Both coordinates are shifted by the current pop-up window, as in getStringRelative.
     */
    public String getStringRelative(int absoluteX, int absoluteY, int length, boolean hidden) {
        return hidden ? getHiddenStringRelative(absoluteX, absoluteY, length) : getStringRelative(absoluteX, absoluteY, length);
    }
    
    public String getHiddenStringRelative(int relativeX, int relativeY, int length) {
        return getHiddenStringAbsolute(relativeX + popupWindows.getCurrentXOffset(), relativeY + popupWindows.getCurrentYOffset(), length);
    }

    public boolean isEmpty() {
        try {
            // The last row is skipped: on 80x24 only the first 1840 cells are checked, so text on
            // the bottom row alone still counts as empty.
            int l = width * (height - 1);
            for (int i = 0; i < l; i++) {
                char c = characters[i];
                if (c != ' '
                        && c != 0) {
                    return false;
                }
            }

            return true;
        } catch (Throwable ignore) {
        }

        return true;
    }

    /**
     * Gets the cursor position, absolute.
     *
     * @return The cursor position, in absolute format.
     */
    public Position getCursorAbsolute() {
        return new Position(cursor);
    }
    
    /**
     * Gets the cursor position, relative to the current pop-up window.
     * @return The cursor position.
     */
    public Position getCursorRelative() {
        // p is a new object, so shifting it by the pop-up offsets leaves the stored cursor
        // unchanged.
        Position p = new Position(cursor);
        p.x -= popupWindows.getCurrentXOffset();
        p.y -= popupWindows.getCurrentYOffset();
        return p;
    }    

    // =========================================================================
    // galvedor
    // =========================================================================
    public void appendScreen(SendTransaction trn) {
        // A null transaction writes nothing.
        if (trn == null) {
            return;
        }
        // Layout: marker 15, then width, height and cursor x and y as bytes, then all characters
        // as one string, then one attribute byte per cell.
        trn.appendByte(15);                     // Screen marker
        trn.appendByte(width);                      // Screen size X
        trn.appendByte(height);                     // Screen size Y
        trn.appendByte(cursor.x);                   // Cursor position X
        trn.appendByte(cursor.y);                   // Cursor position Y
        trn.appendString(new String(characters)); 
        int l = characters.length;
        byte[] attr = new byte[l];
        for (int i = l - 1; i >= 0; i--) {
            int a = attributes[i];
            // Keeps the low seven color bits and moves the underline bit (bit 10) into bit 7,
            // dropping bold and blink. For example, 0x412 becomes 0x12 | 0x80 = 0x92.
            attr[i] = (byte) ((a & 0x7F) | ((a >> 3) & 0x80));
        }
        trn.append(attr);
    }

    /**
     * Maps a box char to a proper ASCII char.
     *
     * @param c The source character.
     * @param pos The absolute position of the character.
     * @return An ASCII char.
     */
    public char mapBoxChar(char c, int pos) {        
        switch (c) {
            case '┌':
            case '┐':
            case '└':
            case '┘':
            case '┬':
            case '┴':
            case '├':
            case '┤':
            case '┼':
                c = '+';
                break;

            case '─':
            case '╱':
                c = '-';
                break;

            case '│':
                c = '|';
                break;

            case '←':
                c = '<';
                break;

            case '→':
                c = '>';
                break;

            case '↑':
                c = '^';
                break;

            case '↓':
                c = 'v';
                break;

            // A falling diagonal becomes '+' when a rising diagonal sits directly left or right of
            // it on the same row, and '|' otherwise. localX keeps the test from crossing a row
            // edge: at pos 160 on an 80-wide screen, the left cell is not checked.
            case '╲':
                int x = this.width;
                int localX = pos % x;
                if (localX > 0 && getCharAbsolute(pos - 1) == '╱'
                        || localX < x - 1 && getCharAbsolute(pos + 1) == '╱') {
                    c = '+';
                } else {
                    c = '|';
                }
                break;

            default:
                break;
        }

        return c;
    }

    /**
     * Gets the screen current contents to evaluate for text detection - this
     * includes user prompt and entry fields.
     *
     * @return The screen contents.
     */
    public String getScreenChars() {
        int length = height * width;
        // Starts from the visibility-aware read, so hidden text is already blank before box
        // characters are mapped.
        char[] buffer = getStringAbsolute(0, 0, length).toCharArray();
        for (int i = length - 1; i >= 0; i--) {
            char c = buffer[i];
            if (c == 0) {
                c = ' ';
            }
            // mapBoxChar reads neighbours from the raw characters array, not this buffer, so a
            // color-hidden '╱' still turns a neighbouring '╲' into '+'.
            buffer[i] = mapBoxChar(c, i);
        }
        return new String(buffer);
    }
    
    public int getLengthExclusive(int currentX, int currentY, int targetX, int targetY) {
        return getLengthExclusive(currentX + currentY * width, targetX + targetY * width);
    }
    
    /**
     * Gets the distance between two absolute screen positions, wrapping
     * around the end of the screen.
     * @param offset1 The start position.
     * @param offset2 The end position, excluded from the length.
     * @return The distance.
     */
    public int getLengthExclusive(int offset1, int offset2) {
        // Example on 80x24: from 1910 to 5 wraps, giving 5 + 1920 - 1910 = 15; equal offsets give
        // 0.
        if (offset2 >= offset1) {
            return offset2 - offset1;
        }
        else {
            return (offset2 + height * width) - offset1;
        }
    }
    
    public int getLengthInclusive(int currentX, int currentY, int targetX, int targetY) {
        return getLengthInclusive(currentX + currentY * width, targetX + targetY * width);
    }
    
    /**
     * Gets the distance between two absolute screen positions. The larger value
     * is self-included in the length.
     * @param offset1 The start position.
     * @param offset2 The end position, included in the length.
     * @return The distance.
     */
    public int getLengthInclusive(int offset1, int offset2) {
        // One more than the exclusive length: equal offsets give 1, and 1910 to 5 on 80x24 gives
        // 16.
        if (offset2 >= offset1) {
            return (offset2 - offset1) + 1;
        }
        else {
            return (offset2 + 1 + height * width) - offset1;
        }
    }
    
    /**
     * No bounds check is made, so an x beyond the width lands on a later row.
     */
    public int getPosition(int currentX, int currentY) {                
        return currentX + currentY * width;
    }
}
