/*
 * Holds a 3270-style screen as two parallel arrays, one of characters and one of packed attribute
 * words. A character value of 1 marks a field start, and the attribute word at that cell is the
 * field's attribute. Keyboard operations such as typing, insert, delete, erase and tabbing edit
 * these arrays, but only while input is not inhibited. After an edit, notifyChangedRegions reports
 * every run of cells whose top attribute bit is set and then clears that bit. The inner AidSender
 * returns input to the host through the session's data stream handler, or sends the modified bytes
 * directly when the SSCP-LU flag is set, and it inhibits input while it does so.
 */
package com.galvedor.term.tn3270e;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.codepage.CodepageConverter;
import com.galvedor.server.BinaryTrace;
import com.galvedor.server.Statistics;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSessionPeer;

import java.io.IOException;

public class Display3270
{
  /**
   * Owning session; supplies the codepage, terminal properties, data stream handler and the
   * hostSession listener that receives every state, cursor, field and screen event.
   */
  private HostSession3270 session;
  /**
   * Inhibit reason 0 to 6; getStatusBits turns it into status flags and unlockKeyboard uses it to
   * decide whether an unforced unlock is allowed.
   */
  private int inhibitReason;
  final AidSender aidSender = new AidSender();

  /**
   * Codes for PA1 to PA3; sendPA indexes this with key - 1, so only keys 1 to 3 are valid.
   */
  static final int[] paKeys = { 108, 110, 107 };

  /**
   * Codes for PF1 to PF24; sendPF indexes this with key - 1, so keys run from 1 to 24.
   */
  static final int[] pfKeys = { 
    241, 242, 243, 244, 245, 246, 247, 248, 249, 122, 
    123, 124, 193, 194, 195, 196, 197, 198, 199, 200, 
    201, 74, 75, 76 };

  /**
   * Permutation that swaps bit 1 and bit 2 of a nibble (2 becomes 4, 5 becomes 3, 6 stays 6). It
   * reorders the two colour nibbles of an attribute into the colour word.
   */
  private static final int[] nibbleOrder = { 
    0, 1, 4, 5, 2, 3, 6, 7, 8, 9, 
    12, 13, 10, 11, 14, 15 };

  final CodepageConverter codepage;
  int rows;
  int columns;
  int defaultRows;
  int defaultColumns;
  int screenLength;
  /**
   * One cell per screen position, row-major; 0 is an empty cell and 1 is a field-start marker.
   */
  char[] characters;
  /**
   * Packed per-cell attributes. The top bit marks a cell changed since the last
   * notifyChangedRegions, bit 0 is the modified flag, 0x20 protected, 0x10 numeric and 0xC hidden
   * when both bits are set; 0x20000000 and 0x40000000 select special glyphs.
   */
  int[] attributes;
  /**
   * True once startField has placed a marker. The field searches and the updateFieldFlags walk
   * rely on a marker existing whenever this is true.
   */
  boolean hasFields;
  private boolean inhibited;
  private boolean insertMode;
  private int cursorPosition;
  /**
   * When set, AidSender sends raw modified data instead of going through the data stream handler.
   */
  private boolean sscpLuOwned;

  Display3270(HostSession3270 session, int width, int height)
  {
    this.session = session;
    this.codepage = session.codepageConverter;
    this.rows = height;
    this.defaultRows = height;

    this.columns = width;
    this.defaultColumns = width;

    // Cells are addressed as x + y * columns; for example, on 80 columns, (5, 2) is cell 165.
    this.screenLength = (width * height);
    this.characters = new char[this.screenLength];
    this.attributes = new int[this.screenLength];
    this.hasFields = false;

    // Starts inhibited with reason 0. unlockKeyboard accepts no reason-0 unlock, so the keyboard
    // opens only on a forced unlock.
    this.inhibited = true;
    this.insertMode = false;

    // Compares areas only, so a 160x12 screen (1920 cells) raises no size event, just like 80x24.
    if (this.screenLength != getDefaultWidth() * getDefaultHeight()) {
      this.session.hostSession.onScreenSizeChange(this.session, width, height);
    }
  }

  int getDefaultWidth()
  {
    return 80;
  }

  int getDefaultHeight()
  {
    return 24;
  }

  byte toHostByte(char ch)
  {
    return this.codepage.convertCharToByte(ch);
  }

  /**
   * Returns false while inhibited. Otherwise it succeeds, and the listener is notified only when
   * the mode actually flips.
   */
  boolean setInsertMode(boolean enabled)
  {
    if (isInhibited()) {
      return false;
    }
    if (this.insertMode == enabled) {
      return true;
    }
    this.insertMode = enabled;
    this.session.hostSession.onStateChange(this.session);
    return true;
  }

  boolean toggleInsertMode()
  {
    return setInsertMode(!this.insertMode);
  }

  boolean isInhibited()
  {
    return this.inhibited;
  }

  /**
   * Fires the state event only when the state or the reason changes. Reasons 5 and 6 map to the
   * field-full and non-numeric errors in getStatusBits, and those two also sound the alarm.
   */
  void inhibit(int reason)
  {
    if ((!this.inhibited) || (reason != this.inhibitReason)) {
      this.inhibitReason = reason;
      this.inhibited = true;

      if ((reason == 5) || (reason == 6)) {
        this.session.hostSession.soundAlarm(this.session);
      }
      this.session.hostSession.onStateChange(this.session);
    }
  }

  boolean resetInput()
  {
    return unlockKeyboard(false);
  }

  boolean unlockKeyboard(boolean force)
  {
    if (this.inhibited) {
      // Reasons 3 to 6 may be cleared by the user; reasons 0, 1 and 2 need force.
      if ((force) || (this.inhibitReason == 4) || (this.inhibitReason == 5) || (this.inhibitReason == 6) || (this.inhibitReason == 3))
      {
        this.inhibited = false;
        // insertMode is reset here without its own event, because the single onStateChange below
        // covers both changes.
        if (!this.session.terminalProps.isUserPCInsertModeEnabled()) {
          this.insertMode = false;
        }
        this.inhibitReason = 0;
        this.session.hostSession.onStateChange(this.session);
      } else {
        return false;
      }
    }
    else if (!this.session.terminalProps.isUserPCInsertModeEnabled()) {
      // When already unlocked, a reset still leaves insert mode unless the user PC insert mode
      // property keeps it.
      setInsertMode(false);
    }

    return true;
  }

  void setSscpLuOwned(boolean sscpLuOwned)
  {
    if (this.sscpLuOwned != sscpLuOwned) {
      this.sscpLuOwned = sscpLuOwned;
      this.session.hostSession.onStateChange(this.session);
    }
  }

  int getStatusBits() {
    int i = 0;
    // Reason 0 contributes no bits, so an unlocked display reports only the SSCP-LU and insert
    // flags.
    switch (this.inhibitReason) {
    case 1:
      i = HostSessionPeer.STATE_Lock;
      break;
    case 2:
      i = HostSessionPeer.STATE_Lock | HostSessionPeer.STATE_Sending;
      break;
    case 3:
      i = HostSessionPeer.STATE_Lock | HostSessionPeer.STATE_ReceiveWait;
      break;
    case 4:
      i = HostSessionPeer.STATE_Lock | HostSessionPeer.STATE_Error | HostSessionPeer.STATE_OnFieldOrProtected;
      break;
    case 5:
      i = HostSessionPeer.STATE_Lock | HostSessionPeer.STATE_Error | HostSessionPeer.STATE_FieldFullError;
      break;
    case 6:
      i = HostSessionPeer.STATE_Lock | HostSessionPeer.STATE_Error | HostSessionPeer.STATE_NonNumericError;
    }

    i |= (this.sscpLuOwned ? HostSessionPeer.STATE_SSCPLUOwned : 0);

    if (this.insertMode) {
      i |= HostSessionPeer.STATE_InsertMode;
    }
    return i;
  }

  Size getSize()
  {
    return new Size(this.columns, this.rows);
  }

  public int getWidth()
  {
    return this.columns;
  }

  int getHeight()
  {
    return this.rows;
  }

  Size getDefaultSize()
  {
    return new Size(this.defaultColumns, this.defaultRows);
  }

  public int getScreenLength()
  {
    return this.screenLength;
  }

  /**
   * Switches to the fixed 80x24 model size without touching the stored default size.
   */
  void resizeToModelSize()
  {
    int i = getDefaultWidth();
    int j = getDefaultHeight();
    if ((this.columns != i) || (this.rows != j)) {
      boolean hadFields = this.hasFields;
      this.hasFields = false;
      // The cursor is homed before the size event, so listeners never see a cursor outside the new
      // screen.
      if (this.cursorPosition != 0) {
        this.cursorPosition = 0;
        this.session.hostSession.onCursorPositionChange(this.session, 0, 0);
      }
      this.columns = i;
      this.rows = j;
      this.screenLength = (i * j);
      this.characters = new char[this.screenLength];
      this.attributes = new int[this.screenLength];
      int k = this.screenLength;
      // Every cell of the fresh array is marked changed, so the next notifyChangedRegions repaints
      // the whole screen.
      while (--k >= 0) {
        this.attributes[k] |= 0x80000000;
      }
      this.session.hostSession.onScreenSizeChange(this.session, i, j);
      // The field event is raised only if fields existed before, because the new buffer has none.
      if (hadFields) {
        this.session.hostSession.onFieldChange(this.session);
      }
    }
  }

  void resizeToDefaultSize()
  {
    if ((this.columns != this.defaultColumns) || (this.rows != this.defaultRows)) {
      boolean hadFields = this.hasFields;
      this.hasFields = false;
      if (this.cursorPosition != 0) {
        this.cursorPosition = 0;
        this.session.hostSession.onCursorPositionChange(this.session, 0, 0);
      }
      this.columns = this.defaultColumns;
      this.rows = this.defaultRows;
      this.screenLength = (this.rows * this.columns);
      this.characters = new char[this.screenLength];
      this.attributes = new int[this.screenLength];
      int i = this.screenLength;
      while (--i >= 0) {
        this.attributes[i] |= 0x80000000;
      }
      this.session.hostSession.onScreenSizeChange(this.session, this.columns, this.rows);
      if (hadFields) {
        this.session.hostSession.onFieldChange(this.session);
      }
    }
  }

  /**
   * Stores the new default size and resizes only when it differs; resizeToDefaultSize checks the
   * current size again.
   */
  void setDefaultSize(int width, int height)
  {
    if ((width != this.defaultColumns) || (height != this.defaultRows)) {
      this.defaultColumns = width;
      this.defaultRows = height;
      resizeToDefaultSize();
    }
  }

  char[] getCharacters()
  {
    return this.characters;
  }

  public int[] getDisplayAttr()
  {
    return this.attributes;
  }

  void formatRange(char[] chars, int[] colors, int start, int end)
  {
    formatRangeWithPad(chars, colors, start, end, '\0');
  }

  /**
   * Fills chars and colors at the same indices start to end inclusive, mapping each cell to a
   * display glyph and a colour word. Markers and empty cells show as pad.
   */
  void formatRangeWithPad(char[] chars, int[] colors, int start, int end, char pad)
  {
    int j = 0;
    for (int k = start; k <= end; k++) {
      int i = this.attributes[k];
      char c = this.characters[k];
      int i1 = c;
      if (c == '\001') {
        c = pad;
      } else {
        if (c == 0) {
          c = pad;
        }
        // Graphic-escape cells map only three code points to visible symbols; any other character
        // in such a cell becomes a space.
        if ((i & 0x20000000) != 0) {
          switch (c) {
          case '\034':
            c = '*';
            break;
          case '\036':
            c = ';';
            break;
          case '?':
            c = '°';
            break;
          default:
            c = ' ';
          }
        }
        else if ((i & 0x40000000) != 0) {
          // Cells with the 0x40000000 flag draw diagonals: a backspace code becomes a diagonal, a
          // cent sign becomes the forward diagonal, and anything else becomes a middle dot.
          switch (c) {
          case '\b':
            c = '╲';

            // Use the other diagonal unless a neighbour above or below has the same flag
            int i2 = k / this.columns;
            if (((i2 > 0) && ((this.attributes[(k - this.columns)] & 0x40000000) != 0))
                || ((i2 < this.rows - 1) && ((this.attributes[(k + this.columns)] & 0x40000000) != 0))) {
              break;
            }
            c = '╱';
            break;
          case '¢':
            c = '╱';
            break;
          default:
            c = '·';
          }
        }
      }
      chars[k] = c;

      // Colour word: hidden gives 0; explicit colour nibbles are remapped through nibbleOrder,
      // with bits 8-11 going low and bits 12-15 going high, for example 0x0200 gives 4. Without
      // colour, 0x28 gives 7, 0x08 alone gives 4, 0x20 alone gives 1, and otherwise 2.
      if ((i & 0xC) == 12)
        j = 0;
      else if ((i & 0xFF00) != 0) {
        j = nibbleOrder[(i >> 8 & 0xF)] | nibbleOrder[(i >> 12 & 0xF)] << 4;

        if ((i & 0x8) != 0)
          j |= 8;
      }
      else if ((i & 0x28) == 40)
        j = 7;
      else if ((i & 0x28) == 8)
        j = 4;
      else if ((i & 0x20) == 32)
        j = 1;
      else {
        j = 2;
      }

      // Highlight handling is skipped for field markers, which take only the base colour.
      if (i1 != 1)
      {
        // A visible graphic-escape symbol gets bit 1024 and swapped nibbles. Nibble swapping keeps
        // bits 8-15, so 0x14 becomes 0x41 and 1024 survives.
        if (((i & 0x20000000) != 0) && (c != ' ')) {
          j |= 1024;
          j = j & 0xFF00 | (j & 0xF) << 4 | (j & 0xF0) >> 4;
        } else if ((i & 0x400000) != 0) {
          j |= 1024;
        }

        // Bit 0x200000 swaps the nibbles again, so a graphic-escape symbol that also carries it
        // ends with its original order.
        if ((i & 0x200000) != 0) {
          j = j & 0xFF00 | (j & 0xF) << 4 | (j & 0xF0) >> 4;
        }
      }

      // Unlike chars, colors receives only this computed word, with nothing from the raw
      // attribute.
      colors[k] = j;
    }
  }

  /**
   * Computes the same colour word as formatRangeWithPad, but from the attribute of the field
   * covering (x, y). Positions at or past the screen end give 0.
   */
  int getAttributeAt(int x, int y) {
    int j = x + y * this.columns;

    if (j >= this.screenLength) {
      return 0;
    }

    // The backward search includes j itself, so on a marker the marker's own attribute is used.
    int i = findFieldBefore(j);

    if (i < 0) {
      i = j;
    }
    int k = this.attributes[i];

    if ((k & 0xC) == 12)
      j = 0;
    else if ((k & 0xFF00) != 0) {
      j = nibbleOrder[(k >> 8 & 0xF)] | nibbleOrder[(k >> 12 & 0xF)] << 4;

      if ((k & 0x8) != 0)
        j |= 8;
    }
    else if ((k & 0x28) == 40)
      j = 7;
    else if ((k & 0x28) == 8)
      j = 4;
    else if ((k & 0x20) == 32)
      j = 1;
    else {
      j = 2;
    }

    if ((k & 0x400000) != 0) {
      j |= 1024;
    }
    if ((k & 0x200000) != 0) {
      j = j & 0xFF00 | (j & 0xF) << 4 | (j & 0xF0) >> 4;
    }

    return j;
  }

  /**
   * Reports whether any data cell of the field differs from the field's marker in attribute bits
   * 8-23, that is, carries locally changed colour or highlight bits.
   */
  boolean isFieldChanged(HostField field)
  {
    int j = field.position;
    // field.position is the first data cell, so the cell before it, with wrap, is the marker whose
    // bits serve as the reference.
    int i = this.attributes[((j + this.screenLength - 1) % this.screenLength)] & 0xFFFF00;

    for (int k = field.length; k > 0; k--) {
      if ((this.attributes[j] & 0xFFFF00) != i) {
        return true;
      }
      j = (j + 1) % this.screenLength;
    }
    return false;
  }

  boolean hasFieldsDefined() {
    return this.hasFields;
  }

  /**
   * Reports each maximal run of changed cells as one onScreenChange(start, endInclusive) and
   * clears the bits; changed cells 5, 6, 7 and 10 give (5, 7) and (10, 10). Runs do not join
   * across the screen end.
   */
  void notifyChangedRegions()
  {
    int j = 0;
    while (j < this.screenLength)
    {
      if ((this.attributes[j] & 0x80000000) != 0) {
        int i = j;
        this.attributes[i] &= 0x7FFFFFFF;
        j++;
        while ((j < this.screenLength) && ((this.attributes[j] & 0x80000000) != 0))
        {
          this.attributes[j] &= 0x7FFFFFFF;
          j++;
        }
        this.session.hostSession.onScreenChange(this.session, i, j - 1);
      }
      else {
        j++;
      }
    }
  }

  private void setCharAt(int pos, char ch, boolean graphicEscape) {
    // The cell takes the attribute of the field covering the previous cell, so text typed right
    // after a marker inherits that field's attribute.
    int i = findFieldBefore((pos - 1 + this.screenLength) % this.screenLength);

    if (i < 0) {
      i = pos;
    }
    // Clears both special-glyph bits, then sets the changed flag, the modified bit and, if
    // requested, the graphic-escape bit.
    this.attributes[pos] = (this.attributes[i] & 0x9FFFFFFF | 0x80000000 | 0x1 | (graphicEscape ? 0x20000000 : 0));

    this.characters[pos] = ch;
  }

  public int getFieldAttribute(int pos) {
    int i = findFieldBefore((pos - 1 + this.screenLength) % this.screenLength);

    if (i < 0) {
      i = pos;
    }
    // Strips the changed flag and both special-glyph bits, leaving only the field's display and
    // protection bits.
    return this.attributes[i] & 0x1FFFFFFF;
  }

  /**
   * Empties every cell and marks it changed without firing screen events; callers must run
   * notifyChangedRegions afterwards, as sendClear does.
   */
  void clearScreen() {
    boolean hadFields = this.hasFields;
    this.hasFields = false;
    int i = this.screenLength;
    while (--i >= 0) {
      this.characters[i] = 0;
      this.attributes[i] = 0x80000000;
    }
    if (hadFields)
      this.session.hostSession.onFieldChange(this.session);
  }

  /**
   * Deletes the character at the cursor by shifting the rest of the field, or the row when there
   * are no fields, one cell left and putting a null at the end.
   */
  boolean deleteCharacter()
  {
    if (isInhibited())
      return false;
    int i = this.cursorPosition;
    int j;
    // The cursor cell being a marker or carrying the protected bit locks input with reason 4.
    if ((this.characters[i] == 1) || ((this.attributes[i] & 0x20) != 0))
    {
      inhibit(4);
      return false;
    }
    // The end is the cell before the next marker, searched forward with wrap; if no other marker
    // is found, the end equals the cursor and nothing shifts.
    if (this.hasFields)
    {
      j = (i + 1) % this.screenLength;
      while (j != i)
      {
        if (this.characters[j] == 1) {
          j = (j - 1 + this.screenLength) % this.screenLength;
          break;
        }
        j = (j + 1) % this.screenLength;
      }
    }
    else
    {
      // Without fields, the range ends at the last cell of the cursor's row; for example, cursor
      // 165 on 80 columns gives 239.
      j = i - i % this.columns + this.columns - 1;
    }

    // Moves (j - i) cells from i + 1 down to i, with wrap, so the freed last cell can take the
    // null.
    shiftChars((i + 1) % this.screenLength, i, (j - i + this.screenLength) % this.screenLength);

    setCharAt(j, '\0', false);
    updateFieldFlags(i);
    notifyChangedRegions();
    return true;
  }

  boolean eraseAll() {
    if (isInhibited())
      return false;
    DataStreamHandler handler = this.session.dataStreamHandler;
    if (handler == null) {
      return false;
    }
    // The handler does the actual erasing; this method then resets modified flags and moves the
    // cursor.
    handler.eraseRange(0, this.screenLength - 1);

    // Only unprotected fields lose their modified flag here.
    clearFields(false);

    // Homes the cursor to the first unprotected field, or to cell 0 when there is none.
    int i = findNextUnprotectedField(0);

    setCursorAddress(i < 0 ? 0 : i);

    notifyChangedRegions();
    return true;
  }

  /**
   * Clears the modified flag of each field whose marker lies in the buffer; with all false,
   * protected fields keep theirs. The scan runs from 0 and does not wrap.
   */
  void clearFields(boolean all) {
    int i = findNextFieldStart(0);
    while (i >= 0) {
      if ((all) || ((this.attributes[i] & 0x20) == 0))
      {
        setFieldModified(i, false);
      }
      i = findNextFieldStart(i + 1);
    }
  }

  /**
   * Erases from the cursor to the end of its field, or to the screen end when there are no fields.
   */
  boolean eraseEndOfField() {
    if (isInhibited())
      return false;
    DataStreamHandler handler = this.session.dataStreamHandler;
    if (handler == null) {
      return false;
    }
    int j = this.cursorPosition;

    if (this.characters[j] == 1) {
      inhibit(4);
      return false;
    }

    int i;
    if (this.hasFields)
    {
      i = findFieldBefore(j);
      if (i < 0) {
        return false;
      }

      // An erase inside a protected field locks input with reason 4.
      if ((this.attributes[i] & 0x20) != 0) {
        inhibit(4);
        return false;
      }
      // The field is marked modified even though it only loses characters, so the cleared content
      // is sent back to the host.
      setFieldModified(i, true);

      // The erase ends at the cell before the next marker, found forward with wrap.
      i = (j + 1) % this.screenLength;
      while (i != j)
      {
        if (this.characters[i] == 1) {
          i = (i - 1 + this.screenLength) % this.screenLength;
          break;
        }
        i = (i + 1) % this.screenLength;
      }
    }
    else
    {
      // Without fields, the erase runs to the last screen cell, not just the end of the row.
      i = this.screenLength - 1;
    }

    handler.eraseRange(j, i);
    notifyChangedRegions();
    return true;
  }

  boolean typeCharacter(char ch)
  {
    return insertCharacter(ch, false);
  }

  /**
   * Types one character at the cursor, overwriting or inserting, and then advances the cursor.
   */
  boolean insertCharacter(char ch, boolean graphicEscape)
  {
    if (isInhibited()) {
      return false;
    }

    // Graphic-escape input accepts just four characters; normal input must convert to a non-zero
    // host byte.
    if (graphicEscape) {
      if ((ch != '?') && (ch != '\034') && (ch != '\036') && (ch != 'ÿ'))
      {
        return false; }
    }
    else if (toHostByte(ch) == 0) {
      return false;
    }

    int i = this.cursorPosition;

    // Rejects with reason 4 when the cursor is on a marker, its own cell is protected, or the
    // covering field is protected.
    if ((this.characters[i] == 1) || ((this.attributes[i] & 0x20) != 0) || ((this.hasFields) && ((this.attributes[findFieldBefore((i - 1 + this.screenLength) % this.screenLength)] & 0x20) != 0)))
    {
      inhibit(4);
      return false;
    }

    // Numeric cells take only digits, upper-case letters and the listed symbols unless numeric
    // override is on; letters are stored upper-cased, and other characters lock with reason 6.
    if (((this.attributes[i] & 0x10) != 0) && (!this.session.numericFieldOverride))
    {
      if (graphicEscape) {
        return false;
      }

      ch = Character.toUpperCase(ch);

      if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ +-_<>|,.:*!\"@$%&/(){}?~".indexOf(ch) < 0)
      {
        inhibit(6);
        return false;
      }
    }

    // Insert shifts only when the cursor cell already holds a character; typing into an empty cell
    // just stores it.
    if ((this.insertMode) && (this.characters[i] != 0)) {
      // With smart insert, a trailing space or underscore may be pushed out of a full field
      // instead of raising field-full.
      boolean smartInsert = this.session.terminalProps.isUserSmartInsertModeEnabled();
      int j;

      if (this.hasFields) {
        // The last cell before the next marker; the search does not wrap, so with no marker ahead
        // the screen's last cell is used.
        j = findNextFieldStart(i) - 1;
        if (j < 0)
          j = this.screenLength - 1;
      } else {
        j = i - i % this.columns + this.columns - 1;
      }

      char c = this.characters[j];
      // If the field's last cell is occupied, no room remains and the input locks with reason 5.
      if ((c != 0) && ((!smartInsert) || ((c != ' ') && (c != '_'))))
      {
        inhibit(5);
        return false;
      }
      if (j != i) {
        // Shifts cursor..end-1 right by one cell so the new character can go at the cursor.
        if (j > i) {
          shiftChars(i, (i + 1) % this.screenLength, (j - i + this.screenLength) % this.screenLength);
        }
        else
        {
          // For an end before the cursor, the range wraps past the screen end: cells from 0 shift
          // first, the last screen cell moves into cell 0, then the tail from the cursor shifts.
          shiftChars(0, 1, j);
          setCharAt(0, this.characters[(this.screenLength - 1)], (this.attributes[(this.screenLength - 1)] & 0x20000000) != 0);
          shiftChars(i, (i + 1) % this.screenLength, (this.screenLength - i - 1 + this.screenLength) % this.screenLength);
        }

      }

      setCharAt(i, ch, graphicEscape);
    } else {
      setCharAt(i, ch, graphicEscape);
    }
    // Any accepted keystroke sets the modified flag of the covering field.
    updateFieldFlags(i);

    int j = (i + 1) % this.screenLength;

    // Hitting the next marker, or typing the graphic-escape code 034, jumps to the next
    // unprotected field.
    if ((this.characters[j] == 1) || ((graphicEscape) && (ch == '\034')))
    {
      nextField();
    } else {
      setCursorAddress(j);
    }
    notifyChangedRegions();

    return true;
  }

  /**
   * Writes count characters from text[offset] starting at (x, y), wrapping at the screen end. It
   * stops at the first rejected character, keeping and reporting what was already written.
   */
  boolean writeString(int x, int y, int offset, int count, String text) {
    if (isInhibited()) {
      return false;
    }
    int j = (x + this.columns * y) % this.screenLength;

    for (int k = 0; k < count; k++)
    {
      char c = text.charAt(offset++);

      if (toHostByte(c) == 0) {
        if (k != 0)
          notifyChangedRegions();
        return false;
      }

      // A protected cell or a marker ends the write without locking the keyboard, unlike typing.
      if ((this.characters[j] == 1) || ((this.attributes[j] & 0x20) != 0))
      {
        if (k != 0) {
          notifyChangedRegions();
        }
        return false;
      }
      if (((this.attributes[j] & 0x10) != 0) && (!this.session.numericFieldOverride))
      {
        c = Character.toUpperCase(c);

        if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ +-_<>|,.:*!\"@$%&/(){}?~".indexOf(c) < 0)
        {
          if (k != 0) {
            notifyChangedRegions();
          }
          inhibit(6);
          return false;
        }
      }

      // Unchanged cells are skipped, so they are neither marked changed nor flag their field as
      // modified.
      if (this.characters[j] != c) {
        setCharAt(j, c, false);
        updateFieldFlags(j);
      }
      j = (j + 1) % this.screenLength;
    }

    notifyChangedRegions();
    return true;
  }

  /**
   * Types text through typeCharacter from the cursor; the first failure stops the loop, and
   * characters already typed stay.
   */
  boolean writeText(String text)
  {
    boolean success = true;
    int i = text.length();

    for (int j = 0; j < i; j++) {
      if (!typeCharacter(text.charAt(j)))
      {
        success = false;
        break;
      }
    }
    return success;
  }

  /**
   * Copies count cells from one wrapping position to another and marks each destination changed.
   */
  private void shiftChars(int from, int to, int count) {
    int i;
    // For a left shift, a forward copy reads each source before it is overwritten; shiftChars(11,
    // 10, 3) sets 10 from 11, 11 from 12 and 12 from 13.
    if (to < from)
    {
      i = count;
      while (--i >= 0) {
        this.characters[to] = this.characters[from];
        this.attributes[to] = (this.attributes[from] | 0x80000000);

        from = (from + 1) % this.screenLength;
        to = (to + 1) % this.screenLength;
      }
    } else {
      // Copy backwards so overlapping ranges are not overwritten
      i = (to + count) % this.screenLength;
      // For example, shiftChars(10, 11, 3) copies 13 from 12, 12 from 11 and 11 from 10.
      int j = (from + count) % this.screenLength;

      int k = count;
      while (--k >= 0) {
        j = (j - 1 + this.screenLength) % this.screenLength;
        i = (i - 1 + this.screenLength) % this.screenLength;

        this.characters[i] = this.characters[j];
        this.attributes[i] = (this.attributes[j] | 0x80000000);
      }
    }
  }

  /**
   * Inside unprotected data this behaves as a destructive backspace. At a field boundary it moves
   * the cursor to just past the last non-null character of the previous unprotected field.
   */
  boolean backTab()
  {
    if (isInhibited())
      return false;
    // Without fields, it moves one cell left with wrap and deletes there; the result of the move
    // is not checked.
    if (!this.hasFields) {
      moveCursor(-1, 0);

      return deleteCharacter();
    }
    int j = (this.cursorPosition - 1 + this.screenLength) % this.screenLength;
    if ((this.characters[j] != 1) && ((this.attributes[j] & 0x20) == 0))
    {
      moveCursor(-1, 0);

      return deleteCharacter();
    }
    // Finds the first data cell of an earlier unprotected field, retrying from the screen end when
    // nothing lies before the cursor.
    int i = findPrevFieldStart(j);

    if (i < 0) {
      i = findPrevFieldStart(this.screenLength - 1);
      if (i < 0) {
        return false;
      }
    }

    // The marker that ends that field, or the first marker on screen if the field runs to the
    // screen end.
    i = findNextFieldStart(i);
    if (i < 0) {
      i = findNextFieldStart(0);
    }
    i = (i - 1 + this.screenLength) % this.screenLength;

    // Walks back over null cells; the stop at the marker means an empty field lands on its first
    // data cell.
    while (this.characters[i] == 0)
      i = (i - 1 + this.screenLength) % this.screenLength;

    i = (i + 1) % this.screenLength;

    setCursorAddress(i);
    return true;
  }

  /**
   * Overwrites the field's cells with text, wrapping at the screen end. Each cell gets attrs[m],
   * or the first cell's own attribute when attrs is null, so a non-null attrs needs at least
   * text.length() entries.
   */
  void writeField(HostField field, String text, int[] attrs) {
    int i = field.position;

    if (findFieldBefore(i) < 0)
    {
      i = field.position;
    }

    int j = this.attributes[i];
    int k = text.length();

    for (int m = 0; m < k; m++) {
      int n = (i + m) % this.screenLength;

      this.characters[n] = text.charAt(m);

      int i1 = attrs != null ? attrs[m] : j;
      // The cell becomes changed and modified with both special-glyph bits cleared; callers must
      // run notifyChangedRegions to report it.
      this.attributes[n] = (i1 & 0x9FFFFFFF | 0x80000000 | 0x1);
    }

    updateFieldFlags(field.position);
  }

  /**
   * Walks back with wrap from pos to the governing marker and sets that field modified if it is
   * not already.
   */
  private void updateFieldFlags(int pos) {
    if (!this.hasFields) {
      return;
    }
    while (this.characters[pos] != 1)
    {
      pos--; if (pos < 0) {
        pos = this.screenLength - 1;
      }
    }

    if ((this.attributes[pos] & 0x1) == 0)
      setFieldModified(pos, true); 
  }

  /**
   * Sets or clears bit 0 on the marker at pos and on each following cell up to the next marker,
   * marking them changed. The do-while ensures the marker at pos itself is updated.
   */
  void setFieldModified(int pos, boolean modified)
  {
    int i = 0x80000000;
    if (modified)
      i |= 1;
    do
    {
      this.attributes[pos] = (this.attributes[pos] & 0xFFFFFFFE | i);
      pos = (pos + 1) % this.screenLength;
    }while (this.characters[pos] != 1);
  }

  int getAttributeByte(int pos)
  {
    return this.attributes[pos] & 0xFF;
  }

  /**
   * Linear search for a marker at pos or later; it does not wrap and returns -1 when there are no
   * fields.
   */
  int findNextFieldStart(int pos)
  {
    if (this.hasFields)
      for (int i = pos; i < this.screenLength; i++)
        if (this.characters[i] == 1)
          return i;
    return -1;
  }

  /**
   * Returns the first data cell of the next unprotected field whose marker is at or after pos.
   * Markers followed directly by another marker are skipped as empty, and a marker in the last
   * cell gives -1.
   */
  int findNextUnprotectedField(int pos)
  {
    if (this.hasFields) {
      for (int i = pos; i < this.screenLength; i++) {
        if ((this.characters[i] == 1) && ((this.attributes[i] & 0x20) == 0)) {
          if (i + 1 == this.screenLength)
            return -1;
          if (this.characters[(i + 1)] != 1) {
            return i + 1;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Searches backward from pos - 1, skipping a marker right there, for an unprotected non-empty
   * field and returns its first data cell. From mid-field this yields the current field's start;
   * from a field's first cell it yields the previous field's start. It does not wrap.
   */
  int findPrevFieldStart(int pos)
  {
    if (this.hasFields) {
      pos--;
      if (pos < 0)
        return -1;
      if (this.characters[pos] == 1) {
        pos--;
      }
      for (int i = pos; i >= 0; i--) {
        if ((this.characters[i] == 1) && ((this.attributes[i] & 0x20) == 0) && (this.characters[(i + 1)] != 1)) {
          return i + 1;
        }
      }
    }
    return -1;
  }

  /**
   * Searches backward from pos inclusive, wrapping once round the screen, for the marker that
   * governs pos; it returns -1 when there are no fields or no marker.
   */
  int findFieldBefore(int pos) {
    if (this.hasFields) {
      int i = pos;
      do {
        if (this.characters[i] == 1)
          return i;
        i = (i - 1 + this.screenLength) % this.screenLength;
      }while (i != pos);
    }

    return -1;
  }

  void startField(int pos, int attr) {
    // Clears the four local-override flags (bits 24-28) from the marker's attribute and marks it
    // changed.
    int i = attr & 0xE0FFFFFF | 0x80000000;

    this.hasFields = true;
    this.characters[pos] = '\001';
    this.attributes[pos] = i;
    propagateAttributes(pos, i);
  }

  // Applies the field attribute to every position up to the next field start, keeping locally set bits
  private void propagateAttributes(int pos, int attr) {
    while (true) {
      pos++; if (pos >= this.screenLength) {
        pos = 0;
      }
      if (this.characters[pos] == 1) {
        return;
      }
      // For each override flag a cell carries, it keeps the bits that flag guards: 0x1000000
      // guards 0xF00, 0x2000000 guards 0xF000, 0x8000000 guards 0x700000 and 0x10000000 guards
      // 0x800000.
      int i = this.attributes[pos];
      int j = i & 0x60000000;
      int k = 0;
      if ((i & 0x1000000) != 0) {
        k = 0x01000F00;
      }
      if ((i & 0x2000000) != 0) {
        k |= 0x200F000;
      }
      if ((i & 0x8000000) != 0) {
        k |= 0x08700000;
      }
      if ((i & 0x10000000) != 0) {
        k |= 0x10800000;
      }

      // For example, a cell 0x01000300 under field attribute 0x0420 becomes 0x81000320: the
      // field's 0x20 plus the cell's own colour 0x300.
      this.attributes[pos] = ((attr & ~k & 0xFFFFFF | k & i | j | 0x80000000));
    }
  }

  /**
   * Acts only when pos holds a marker. It re-derives the attributes that cell's range would take
   * with the preceding field governing.
   */
  void clearFieldAt(int pos)
  {
    if (this.characters[pos] != 1) {
      return;
    }
    int i = pos - 1;
    if (i < 0) {
      i = this.screenLength - 1;
    }
    int j = findFieldBefore(i);
    if (j < 0) {
      j = findFieldBefore(this.screenLength - 1);
    }
    int k;
    int m;
    // The backward search found pos itself, so no other marker exists.
    if (j == pos)
    {
      // This was the only field on the screen
      boolean hadFields = this.hasFields;
      this.hasFields = false;
      for (k = this.screenLength - 1; k >= 0; k--) {
        m = this.attributes[k];
        int n = m & 0x60000000;
        int i1 = 0;
        if ((m & 0x1000000) != 0) {
          i1 = 0x01000F00;
        }
        if ((m & 0x2000000) != 0) {
          i1 |= 0x200F000;
        }
        if ((m & 0x8000000) != 0) {
          i1 |= 0x08700000;
        }
        if ((m & 0x10000000) != 0) {
          i1 |= 0x10800000;
        }
        // Each cell keeps only its special-glyph bits, its override flags and the bits they guard,
        // marked changed.
        this.attributes[k] = (m & i1 | n | 0x80000000);
      }
      if (hadFields)
        this.session.hostSession.onFieldChange(this.session);
    }
    else
    {
      // Otherwise the marker takes the preceding field's attribute and spreads it until the next
      // marker.
      k = this.attributes[j] | 0x80000000;
      this.attributes[pos] = k;
      propagateAttributes(pos, k); 
    }
  }

  /**
   * Appends one HostField per marker, in screen order from the first marker after cell 0. Each
   * entry has its first data cell, its hidden and protected flags, type 6 if numeric or 1
   * otherwise, and its length up to the next marker with wrap.
   */
  void collectFields(HostFields fields) {
    boolean first = true;
    int i = this.screenLength - 1;
    while (true)
    {
      int k = (i + 1) % this.screenLength;
      // The walk ends when it wraps back to cell 0 after the first step, which also ends a screen
      // without markers after one pass.
      if (this.characters[i] != 1) {
        if ((k == 0) && (!first))
          return;
      } else {
        HostField field = new HostField();
        int j = this.attributes[i];

        field.position = k;

        if ((j & 0xC) == 12)
          field.isHidden = true;
        if ((j & 0x20) == 32) {
          field.isProtected = true;
        }
        field.justification = 0;
        field.type = ((j & 0x10) != 0 ? 6 : 1);
        while (this.characters[k] != 1) {
          k = (k + 1) % this.screenLength;
        }
        // For example, with markers at 0 and 100 on 1920 cells, the fields are (1, 99) and (101,
        // 1819); the second wraps, so the loop returns.
        field.length = ((k - i - 1 + this.screenLength) % this.screenLength);
        fields.add(field);
        if ((k <= i) && (!first))
          return;
      }
      i = k;
      first = false;
    }
  }

  boolean isNumericAt(int x, int y) {
    // Reads the cell's own numeric bit, not the field's, and gives false outside the screen.
    int j = x + y * this.columns;
    if ((j < 0) || (j >= this.screenLength)) {
      return false;
    }
    return (this.attributes[j] & 0x10) != 0;
  }

  int getCursorAddress() {
    return this.cursorPosition;
  }

  Position getCursorPosition() {
    return new Position(this.cursorPosition % this.columns, this.cursorPosition / this.columns);
  }

  /**
   * Returns false for out-of-range addresses, but an unchanged address succeeds without that
   * check. The event reports column and row.
   */
  boolean setCursorAddress(int address)
  {
    if (this.cursorPosition != address) {
      if ((address < 0) || (address >= this.screenLength)) {
        return false;
      }
      this.cursorPosition = address;
      this.session.hostSession.onCursorPositionChange(this.session, address % this.columns, address / this.columns);
    }

    return true;
  }

  boolean setCursorPosition(int x, int y) {
    return setCursorAddress(x + y * this.columns);
  }

  boolean moveCursor(int dx, int dy) {
    if (isInhibited()) {
      return false;
    }
    // Wraps round the whole screen; for example, moving -1 from cell 0 on 1920 cells lands on
    // 1919.
    return setCursorAddress((this.cursorPosition + dx + dy * this.columns + this.screenLength) % this.screenLength);
  }

  boolean nextField()
  {
    if (isInhibited()) {
      return false;
    }
    // From inside a field this finds the next field, then falls back to the first field on screen,
    // then to cell 0.
    int i = findNextUnprotectedField(this.cursorPosition);

    if (i < 0)
      i = findNextUnprotectedField(0);
    return setCursorAddress(i < 0 ? 0 : i);
  }

  boolean previousField()
  {
    if (isInhibited()) {
      return false;
    }
    int i = findPrevFieldStart(this.cursorPosition);

    if (i < 0)
      i = findPrevFieldStart(this.screenLength - 1);
    return setCursorAddress(i < 0 ? 0 : i);
  }

  boolean firstField()
  {
    if (isInhibited()) {
      return false;
    }
    int i = findNextUnprotectedField(0);

    return setCursorAddress(i < 0 ? 0 : i);
  }

  /**
   * Returns -1 when there are no fields or no unprotected non-empty field.
   */
  int getFirstFieldStart()
  {
    return findNextUnprotectedField(0);
  }

  /**
   * Moves the cursor to the end of the data in the cursor's unprotected field, just after the last
   * non-blank character, and fails in protected or field-less areas.
   */
  boolean backspace() {
    if (isInhibited()) {
      return false;
    }
    int i = findFieldBefore(this.cursorPosition);

    if ((i < 0) || ((this.attributes[i] & 0x20) != 0)) {
      return false;
    }
    int j = findNextFieldStart(this.cursorPosition);

    if (j < 0) {
      return false;
    }
    // Starts from the field's last data cell and walks back over spaces and nulls, stopping at the
    // marker when the field is blank.
    j--;

    while ((j >= 0) && ((this.characters[j] == ' ') || (this.characters[j] == 0))) {
      j--;
    }
    // A field filled to its last cell would put the cursor on the next marker, so the cursor stays
    // on that last cell instead.
    if ((this.characters[(j + 1)] == 1) && (j >= 0)) {
      return setCursorAddress(j);
    }
    return setCursorAddress(j + 1);
  }

  // Moves the cursor after the last character of the field that is neither null nor blank
  boolean moveToFieldEnd() {
    if (isInhibited()) {
      return false;
    }
    int i = findFieldBefore(this.cursorPosition);

    if ((i < 0) || ((this.attributes[i] & 0x20) != 0)) {
      return false;
    }
    // Scans the whole field with wrap, remembering the cell after each non-blank character; an
    // empty field leaves the cursor at its first cell.
    int j = (i + 1) % this.screenLength;
    int end = j;

    while (this.characters[j] != 1) {
      if ((this.characters[j] != 0) && (this.characters[j] != ' ')) {
        end = (j + 1) % this.screenLength;
      }
      j = (j + 1) % this.screenLength;
    }
    // A full field would put the end on the next marker, so it steps back onto the field's last
    // cell.
    if (this.characters[end] == 1) {
      end = (end - 1 + this.screenLength) % this.screenLength;
    }
    return setCursorAddress(end);
  }

  boolean newLineField() {
    if (isInhibited()) {
      return false;
    }
    // Starts at the first cell of the next row, wrapping to 0 after the last row; cursor 165 on 80
    // columns starts at 240.
    int i = findNextUnprotectedField((this.cursorPosition - this.cursorPosition % this.columns + this.columns) % this.screenLength);

    if (i < 0) {
      i = findNextUnprotectedField(0);
    }
    return setCursorAddress(i < 0 ? 0 : i);
  }

  /**
   * Packs the host bytes of every non-null data cell with the modified bit into buffer in screen
   * order, with no addresses or separators. buffer needs screenLength bytes, and the count written
   * is returned.
   */
  int getModifiedData(byte[] buffer) {
    int j = 0;

    for (int i = 0; i < this.screenLength; i++)
      if (((this.attributes[i] & 0x1) != 0) && (this.characters[i] != 1) && (this.characters[i] != 0))
      {
        buffer[(j++)] = toHostByte(this.characters[i]);
      }
    return j;
  }

  /**
   * Sends attention keys to the host and remembers the last code sent.
   */
  class AidSender
  {
    /**
     * The value that resetAid restores and that the AID holds before any key is sent.
     */
    private int aid = 96;

    boolean sendClear() throws IOException {
      // In SSCP-LU mode, Clear sends the modified data without clearing the screen.
      if (Display3270.this.sscpLuOwned)
      {
        sendDatastream();
        return true;
      }
      if (Display3270.this.isInhibited()) {
        return false;
      }
      // Clears locally, homes the cursor and reports the repaint before sending the key.
      Display3270.this.clearScreen();
      Display3270.this.setCursorAddress(0);
      Display3270.this.notifyChangedRegions();
      return sendAid(109);
    }

    boolean sendEnter() throws IOException {
      return sendAid(125);
    }

    private void sendDatastream() throws IOException {
      // Reason 2 marks sending; a missing handler ends the call at that point and nothing is sent.
      Display3270.this.inhibit(2);

      int i = Display3270.this.screenLength;
      byte[] data = new byte[i];
      int j = Display3270.this.getModifiedData(data);

      if (Display3270.this.session.dataStreamHandler == null) {
        return;
      }
      if (Display3270.this.session.sessionInfo.doConnectorBinaryTrace()) {
        BinaryTrace.dump(Display3270.this.session.sessionInfo, "WRITE DATASTREAM", data, j, true);
      }

      // Counts the outbound bytes before handing them to the telnet connection as SSCP-LU data.
      Statistics.addCommunicationOutboundIO(j);

      Display3270.this.session.telnetComm.sendSSCPLUData(data, j);
      // Reason 3 is a waiting state that unlockKeyboard clears without force.
      Display3270.this.inhibit(3);
    }

    private boolean sendAid(int code) throws IOException {
      if (Display3270.this.sscpLuOwned)
      {
        sendDatastream();
        return true;
      }
      if (Display3270.this.isInhibited()) {
        return false;
      }
      DataStreamHandler handler = Display3270.this.session.dataStreamHandler;
      if (handler == null) {
        return false;
      }
      // Stored before readModified, so getAid reports the key that started this read.
      this.aid = code;
      Display3270.this.inhibit(2);
      // Input stays inhibited with reason 2 while the handler reads modified fields, then moves to
      // reason 3.
      handler.readModified(false, false);
      Display3270.this.inhibit(3);
      return true;
    }

    boolean sendPA(int key) throws IOException {
      return sendAid(Display3270.paKeys[(key - 1)]);
    }

    boolean sendPF(int key) throws IOException {
      return sendAid(Display3270.pfKeys[(key - 1)]);
    }

    void resetAid() {
      this.aid = 96;
    }

    int getAid() {
      return this.aid;
    }
  }
}
