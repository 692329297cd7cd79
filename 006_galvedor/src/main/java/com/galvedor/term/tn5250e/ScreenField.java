package com.galvedor.term.tn5250e;

import com.galvedor.ILog;
import com.galvedor.server.BinaryTrace;

import java.io.IOException;

class ScreenField {
  
  // Data members
  private ScreenBuffer screen;
  private DataStream5250 connector;
  private int position;
  private int attribute;
  private int controlWord;
  private int[] fieldControlWords;
  private int length;
  private boolean modifiedFlag = true;
  
  // Constructors
  
  // Create a field from data stream fields.
  ScreenField(ScreenBuffer screen, DataStream5250 connector, int position, int attr, int control, int[] fcws, int fcwCount, int length) {
    this.screen = screen;
    this.connector = connector;
    this.position = position;
    this.attribute = attr;
    this.controlWord = control;
    this.length = length;
    
    // Remove the FCWs that are ignored.
    int index = 0;
    // index is not advanced after a removal, because the next FCW has just moved into that slot.
    // The caller's fcws array is rewritten in place.
    while (index < fcwCount) {
      int fcw = fcws[index];
      if (( fcw == 0x8100) // undocumented 5494 FCW, no action
          || (fcw == 0x8240)) { // ideographic-either entry field
        // Strip out the unwanted FCW, either by moving subsequent
        // FCWs down, or simply decrementing the count once we're
        // at the end of the array.
        --fcwCount;
        for (int j=index; j<fcwCount; ++j) {
          fcws[j] = fcws[j+1];
        }
      } else {
        ++index;
      }
    }
    
    // Copy the FCWs into our own array.
    if (fcwCount > 0) {
      // Show what's unsupported; if anything's still left:
      StringBuilder b = new StringBuilder();
      for (int i=0; i<fcwCount; ++i) {
        if (i > 0) {
          b.append(",");
        }
        b.append(" 0x");
        b.append(Integer.toHexString(fcws[i]));
        b.append("=");
        b.append(describeFcw(fcws[i]));
      }
      if (b.length() > 0) {
        ILog.WARNING(ScreenField.class,  "DataStream5250: FCW's are not currently supported: FCW(s) =" + b.toString());
      }
      // And copy the FCWs:
      fieldControlWords = new int[fcwCount];
      for (int i=0; i<fcwCount; ++i) {
        fieldControlWords[i] = fcws[i];
      }
    }
    
  }
  
  // Create a field from a serialized version.
  ScreenField(ScreenBuffer screen, DataStream5250 connector, byte[] data, int offset) {
    this.screen = screen;
    this.connector = connector;
    // Layout is 2 bytes of position (big-endian), 1 byte of attribute, 2 bytes of control word, 2
    // bytes of length, then a flag byte. That is 8 bytes, matching serializedLength().
    position = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
    attribute = data[offset++] & 0xFF;
    controlWord = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
    length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
    // Only bit 0 of the flag byte is read.
    modifiedFlag = (data[offset] & 0xFF & 1) != 0;
    // (fieldControlWords are not serialized.)
  }
  
  // Get the total serialized length of a ScreenField. Field Control Words are not serialized.
  static int serializedLength() {
    // Four 2-byte quantities, which is the 8 bytes written by writeTo.
    return (4 * 2);
  }
  
  // Serialize the field state into data[], starting at offset. Call serializedLength() to determine
  // the amount of space needed.
  int writeTo(byte[] data, int offset) {
    // Position, control word and length are written as 16 bits, and the attribute as 8 bits.
    // Higher bits are dropped.
    data[offset++] = (byte)(position >> 8);
    data[offset++] = (byte)position;
    data[offset++] = (byte)attribute;
    data[offset++] = (byte)(controlWord >> 8);
    data[offset++] = (byte)controlWord;
    data[offset++] = (byte)(length >> 8);
    data[offset++] = (byte)length;
    data[offset++] = (byte)(modifiedFlag ? 1 : 0);
    return offset;
  }
  
  // Update the attribute, control word and length for this field.
  void update(int attr, int control, int len) {
    this.attribute = attr;
    this.controlWord = control;
    this.length = len;
  }
  
  // Get the column at which this field starts.
  int getColumn() {
    // For example, with 80 columns, position 165 is row 2, column 5.
    return position % screen.getColumns();
  }
  
  // Get the row in which this field starts
  int getRow() {
    return position / screen.getColumns();
  }
  
  // Get the length of the field, either raw or trimmed after the last non-null character.
  int getTrimmedLength(boolean trimmed) {
    if (!trimmed) {
      return length;
    } else {
      int len = 0;
      // The sign cell of a Signed Numeric field is never counted. For example, length 6 holding
      // "12\0\0\0-" gives 2.
      int truelen = isSignedNumeric() ? length - 1 : length;
      int cellCount = screen.getCellCount();
      char[] chars = screen.getChars();
      
      // A trimmed length is the length of up to and including the last non-null character.
      for (int i=truelen-1; i>=0; --i) {
        // Cell indexes wrap modulo cellCount, so a field may run past the last screen cell back to
        // cell 0.
        if (chars[(position + i) % cellCount] != 0) {
          len = (i + 1);
          break;
        }
      }
      return len;
    }
  }

  // Write the raw or trimmed contents of the field into data[] starting at offset; returns the new offset.
  int writeData(byte[] data, int offset, boolean trimmed) {
    int cellCount = screen.getCellCount();
    char[] chars = screen.getChars();
    int len;
    
    if (trimmed) {
      len = 0;
      // The pre-decrement starts at the last data cell. A Signed Numeric field excludes its sign
      // cell from the trimmed length.
      int i = isSignedNumeric() ? length - 1 : length;
      while (--i >= 0) {
        if (chars[(position + i) % cellCount] != 0) {
          len = i + 1;
          break;
        }
      }
    } else {
      len = length;
    }
    int from0 = offset;
    int pos = position;
    for (int i = 0; i < len; ++i) {
      char ch = chars[pos];
      // Empty cells are sent as blanks.
      if (ch == 0) {
        ch = ' ';
      }
      data[offset++] = connector.toByte(ch);
      pos = (pos + 1) % cellCount;
    }
    if (isSignedNumeric() && offset > from0) {
      char ch = chars[(position + length - 1) % cellCount];
      if (ch  == '-') {
        // Negative: set the zone of the last digit to 0xD.
        data[offset-1] = (byte) ((data[offset-1] & 0xF)|0xD0);
      }
    }
    if (connector.sessionInfo.doConnectorVerboseTrace()) {
      BinaryTrace.dump(connector.sessionInfo, "WRITE 5250 DATASTREAM: FIELD: " + DataStream5250.formatAddress(screen, position) + ", LENGTH = " + length, data, from0, offset - from0, true);
    }
    return offset;
  }
  
  void markDirtyRegion() {
    screen.markDirty();
    // The end position wraps modulo cellCount like the field's cells.
    screen.notifyChanges(position, (position + length - 1) % screen.getCellCount());
  }
  
  // Test if the field is empty.
  boolean isEmpty() {
    int cellCount = screen.getCellCount();
    char[] chars = screen.getChars();
    boolean empty = true;
    int len = isSignedNumeric() ? length - 1 : length;
    for (int i=0; i<len; ++i) {
      if (chars[(position + i) % cellCount] != 0) {
        empty = false;
        break;
      }
    }
    return empty;
  }
  
  // Check if the field contains any null characters.
  boolean containsNull() {
    int cellCount = screen.getCellCount();
    char[] chars = screen.getChars();
    int len = isSignedNumeric() ? length - 1 : length;
    for (int i=0; i<len; ++i) {
      if (chars[(position + i) % cellCount] == 0) {
        return true;
      }
    }
    return false;
  }
  
  // Test if the field has been modified.
  boolean isModified() {
    // This is the modified bit in the control word. It is separate from modifiedFlag, which is the
    // value serialized in the flag byte.
    return (controlWord & 0x0800) != 0;
  }
  
  // Clear the flag that indicates the field has been modified.
  void clearModified() {
    controlWord = controlWord & (~0x0800);
  }
  
  // Set the flag that indicates the field has been modified.
  void setModified() {
    controlWord |= 0x0800;
  }
  
  // Get the starting position of the field.
  int getPosition() {
    return position;
  }
  
  // Get the length of the field.
  int getLength() {
    return length;
  }
  
  // Bypass field (cannot be modified by the operator)
  boolean isBypass() {
    return (controlWord & 0x2000) != 0;
  }

  // Force uppercase
  boolean isMonocase() {
    return (controlWord & 0x20) != 0;
  }

  // Automatically send data when field full (auto-Enter)
  boolean isAutoEnter() {
    return (controlWord & 0x80) != 0;
  }
  
  // Alpha shift, Alpha Only, Digits Only, I/O Only (feature), Katakana
  // Shift, Numeric Shift, Numeric Only or Signed Numeric
  int getShiftType() {
    return controlWord & 0x0700;
  }
   
  // Signed numeric shift type; the last cell of the field holds the sign.
  boolean isSignedNumeric() {
    return (controlWord & 0x0700) == 0x0700;
  }
  
  // Field exit required
  boolean isFieldExitRequired() {
    return (controlWord & 0x40) != 0;
  }
  
  // Mandatory enter: the field may not be left empty
  boolean isMandatoryEnter() {
    return (controlWord & 0x08) != 0;
  }
  
  // Get the adjustment bits for this field.
  int getAdjust() {
    return (controlWord & 0x0007);
  }
  
  // True if the adjustment mode is mandatory fill.
  boolean isMandatoryFill() {
    return (getAdjust() == 0x07);
  }
  
  // True if the adjustment mode is any variety of right adjust.
  boolean isRightAdjust() {
    // Signed Numeric always counts as right adjust, whatever its adjust bits.
    if (isSignedNumeric()) {
      return true;
    } else {
      int adjust = getAdjust();
      return (adjust == 0x05) || (adjust == 0x06);
    }
  }
  
  // Erase the field, so that all cells are set to null.
  void erase() {
    int cellCount = screen.getCellCount();
    int pos = position;
    for (int i=0;i<length; ++i) {
      screen.putChar(pos, (char)0);
      pos = (pos + 1) % cellCount;
    }
  }
  
  // Give this field focus, which means that the cursor will be placed at its starting position.
  void focus() {
    screen.setCursor(this.position);
  }
  
  // Check whether a position is within the field.
  boolean contains(int pos) {
    // Compares linear positions without wrapping modulo cellCount.
    return (pos >= position) && (pos < position + length);
  }

  // Check whether a position is after the start of the field.
  boolean isAfter(int pos) {
    return (pos > this.position);
  }
  
  // Check whether a position is before the start of the field
  boolean isBefore(int pos){
    return (pos < this.position);
  }
  
  // Validate the field on exit. This only applies the exit rules from the field's control word.
  boolean validateExit() {
    // Bypass fields always pass.
    boolean isValid = isBypass();
    
    if (!isValid) {
      isValid = true;
      
      // If Mandatory Fill, then the field cannot be only partially filled:
      if (isMandatoryFill() && isModified() && containsNull() && !isEmpty()) {
        screen.setCursor(this.position);
        screen.reportSyntaxError();
        isValid = false;
      }
      // Any field still untested can have a partly filled field.
    }
    
    return isValid;
  }
    
  // Validate the field for entry. This only applies the entry rules from the field's control word.
  boolean validateEntry(boolean zeroFill) {
    boolean isValid = isBypass();
    
    if (!isValid) {
      isValid = true;
      
      // Mandatory Enter:
      if (zeroFill && isMandatoryEnter() && isEmpty()) {
        screen.setCursor(this.position);
        screen.reportDataError();
        isValid = false;
      }
      
      // Mandatory Fill:
      if (zeroFill && isValid && isMandatoryFill() && containsNull() && !isEmpty()) {
        screen.setCursor(this.position);
        screen.reportError(20);
        isValid = false;
      }
      
      // Right Adjust:
      if (zeroFill && isValid && isModified() && isRightAdjust() && containsNull() && !isEmpty()) {
        screen.setCursor(this.position);
        screen.reportError(0x20);
        isValid = false;
      }
    }
    
    return isValid;
  }
  
  // Called from keyboard processing to insert a character at a specified position (which should be within the field boundary).
  // Returns false if the character could not be inserted or must be discarded.
  boolean insertChar(int pos, char ch, boolean insertMode, boolean advance, boolean visual) {
    int errorCode = 0;
    
    if (isBypass()) {
      screen.reportPositionError();
      return false;
    }
    
    if (isMonocase()) {
      ch = Character.toUpperCase(ch);
    }
    
    boolean isAlpha = true;
    int cellCount = screen.getCellCount();
    switch (getShiftType()) {
      case 0x0000: // Alpha Shift
        isAlpha = true;
        break;
      case 0x0200: // Numeric Shift
        isAlpha = true;
        break;
      case 0x0100: { // Alpha Only (letters and " .,-")
        // A character counts as a letter when its upper and lower case forms differ.
        isAlpha = ((Character.toUpperCase(ch) != Character.toLowerCase(ch)) && ((ch == Character.toUpperCase(ch)) || (ch == Character.toLowerCase(ch)))) || (" .,-".indexOf(ch) != -1);
        errorCode = 0x0008;
        break;
      }
      case 0x0300: // Numeric Only
        isAlpha = ((ch >= '0') && (ch <= '9')) || (ch == '+') || (ch == '-') || (ch == ',') || (ch == '.') || (ch == ' ');
        errorCode = 0x0009;
        break;
      case 0x0500: // Digits Only
        isAlpha = ((ch >= '0') && (ch <= '9'));
        errorCode = 0x0009;
        break;
      case 0x0700: // Signed Numeric (the sign cell cannot be typed into)
        // The last cell of a Signed Numeric field holds the sign and rejects any typed character.
        isAlpha = (pos != (position + length - 1) % cellCount) && ((ch >= '0') && (ch <= '9'));
        errorCode = 0x0010;
        break;
      default: // Other shift types accept no input
        isAlpha = false;
        break;
    }
    
    if (!isAlpha) {
      screen.reportError(errorCode);
      return false;
    } else {
      setModified();
      modifiedFlag = false;
      // Runs before the character is written, so any field start it blanks out is overwritten by
      // the new character.
      notifyFieldChange();
      int finalPos = pos;
      if (insertMode) {
        // Attempt to insert char; the last insert position must contain a null (or a blank/underscore in smart insert mode):
        boolean allowSmartInsert = screen.session.termProps.isUserSmartInsertModeEnabled();
        char[] chars = screen.getChars();
        // The last data cell receives the character pushed off the end, so it must be empty before
        // an insert. A Signed Numeric field keeps its final cell for the sign, so the last data
        // cell is one cell earlier.
        finalPos = (position + length - (isSignedNumeric() ? 2 : 1)) % cellCount;
        char ch1 = chars[finalPos];
        if ((ch1 == (char)0) || (allowSmartInsert && ((ch1 == ' ') || (ch1 == '_')))) {
          int[] attrb = screen.getAttributes();
          final int ATTR_MODIFIED_FLAG = 0x80000000;
          // Offset of pos within the field. Adding cellCount keeps it non-negative when the field
          // wraps past the last screen cell back to cell 0.
          int count = (pos - position + cellCount) % cellCount;
          // Shift the characters from pos onwards one cell to the right.
          for (int i = length - (isSignedNumeric() ? 3 : 2); i >= count; --i) {
            int rotatePos = (position + i + 1) % cellCount;
            chars[rotatePos] = chars[(position + i) % cellCount];
            // The high attribute bit marks a cell as changed. The same flag is set by every
            // editing method here.
            attrb[rotatePos] = (attrb[rotatePos] | ATTR_MODIFIED_FLAG);
          }
        }else{ // the field is full, nothing can be inserted
          screen.reportOverflowError();
          return false;
        }
      }
      screen.putChar(pos, ch);
      screen.markDirty();
      if (visual) {
        screen.notifyChanges(pos, finalPos);
      }
      if (advance) {
        int newPos = (pos + 1) % cellCount;
        // Filling the last cell runs the exit rules, which may right-adjust the field or
        // auto-enter. The cursor moves to the next field only if those rules allow the exit.
        if (newPos == (position + length) % cellCount) { // at the end of field
          // Exit the field and advance to the next one if the exit rules allow it.
          if (exitField(false)) {
            screen.advanceField();
          }
        } else { // there is one more character to fill in
          screen.setCursor(newPos);
        }
      }
      return true;
    }
  }
  
  // Delete the character at position pos within this field, shifting the characters after pos up by one. A null is placed at the end of the field.
  boolean deleteChar(int pos) {
    if (isBypass()) {
      screen.reportPositionError();
      return false;
    }
    
    setModified();
    notifyFieldChange();
    modifiedFlag = false;
    
    int cellCount = screen.getCellCount();
    int corrPos = (pos - position + cellCount) % cellCount;
    
    char[] chars = screen.getChars();
    int[] attrb = screen.getAttributes();
    int pos0 = (position + length - (isSignedNumeric() ? 2 : 1)) % cellCount;
    // Moves each cell after pos one place left, up to the last data cell. That cell is then
    // nulled. The sign cell of a Signed Numeric field is not touched.
    for (int i = corrPos; i < (length - (isSignedNumeric() ? 2 : 1)); ++i) {
      int newPos = (i + position) % cellCount;
      chars[newPos] = chars[(newPos + 1) % cellCount];
      attrb[newPos] |= 0x80000000;
    }
    chars[pos0] = 0;
    attrb[pos0] = attrb[pos0] | 0x80000000;
    screen.markDirty();
    screen.notifyChanges(pos, pos0);
    return true;
  }
  
  // Erase from the current position to the end of the field, then advance to the next field or stop.
  boolean eraseToEndSigned(int pos) {
    if (isBypass()) {
      screen.reportPositionError();
      return false;
    }
    
    setModified();
      notifyFieldChange();
    eraseToEnd(pos);
    screen.advanceFieldOrStop(true);
    return true;
  }
  
  // Erase from the current position to the end of a Signed Numeric field and set the sign to '-'.
  boolean eraseToEndAndSetMinus(int pos) {
    if (isBypass()) {
      screen.reportPositionError();
      return false;
    } else if (!isSignedNumeric()) {
      screen.reportInhibitError();
      return false;
    } else if (isEmpty()) {
      // An empty field is erased and advanced without setting a sign.
      return eraseToEndSigned(pos);
    } else {
      setModified();
      notifyFieldChange();
      modifiedFlag = false;
      
      int cellCount = screen.getCellCount();
      int corrPos = (pos - position + cellCount) % cellCount;
      char[] chars = screen.getChars();
      int[] attrb = screen.getAttributes();
      int newPos = (corrPos + position) % cellCount;
      // Clears through the sign cell. After the loop, newPos is the field's last cell, which then
      // receives the '-'.
      for (int i = corrPos; i < length; ++i) {
        newPos = (i + position) % cellCount;
        chars[newPos] = 0;
        attrb[newPos] |= 0x80000000;
      }
      chars[newPos] = '-';
      attrb[newPos] |= 0x80000000;
      screen.markDirty();
      screen.notifyChanges(pos, newPos);
      screen.advanceFieldOrStop(true);
      return true;
    }
  }
  
  // Erase from the current position to the end of the field.
  boolean eraseToEnd(int pos) {
    if (isBypass()) {
      screen.reportPositionError();
      return false;
    }
    
    setModified();
    notifyFieldChange();
    modifiedFlag = false;
    
    int cellCount = screen.getCellCount();
    int corrPos = (pos - position + cellCount) % cellCount;
    char[] chars = screen.getChars();
    int[] attrb = screen.getAttributes();
    int newPos = (corrPos + position) % cellCount;
    for (int i = corrPos; i < length; ++i) {
      newPos = (i + position) % cellCount;
      chars[newPos] = 0;
      attrb[newPos] |= 0x80000000;
    }
    screen.markDirty();
    screen.notifyChanges(pos, newPos);
    return true;
  }
  
    /**
     * Called from keyboard processing to exit this field.
     * 
     * @param slideFields
     *          When true, only the mandatory fill rule is checked; the mandatory enter check, right adjust and
     *          auto enter are skipped.
     * @return boolean A flag to indicate if the exit can be permitted.
     */
  boolean exitField(boolean slideFields) {
    // Filter out bypass fields.
    if (isBypass()) {
      return true;
    }
    
    // Mandatory enter test (ME):
    if (!slideFields && isMandatoryEnter() && isModified() && isEmpty()) {
      screen.reportDataError();
      return false;
    }
    
    // Determine the fill character for right adjustment
    int fillChar = 0x00;
    int adjust = getAdjust();
    // A Signed Numeric field with no right-adjust or mandatory-fill setting is treated as right
    // adjust with blank fill.
    if ((adjust != 0x05) && (adjust != 0x06) && (adjust != 0x07) && isSignedNumeric()) {
      adjust = 0x06; // Right_adjust, blank_fill for Signed numeric
    }
    switch (adjust) {
      case 0x00: // no adjust
        break;
      case 0x05: // Right adjust, zero fill
        fillChar = 0x30;
        break;
      case 0x06: // Right adjust, blank fill
        fillChar = 0x20;
        break;
      // This check runs even when slideFields is true. It is the only rule applied in that mode.
      case 0x07: // Mandatory fill
        if (isModified() && !isEmpty() && containsNull()) {
          screen.reportSyntaxError();
          return false;
        }
        break;
    }

    if (!slideFields) {
      // Right adjust the field contents, filling the leading cells with fillChar.
      {
        int truelen = isSignedNumeric() ? length - 1 : length;
        if (fillChar != 0x00) {
          char[] tmpChars = new char[truelen];
          int cellCount = screen.getCellCount();
          char[] chars = screen.getChars();
          final int ATTR_MODIFIED_FLAG = 0x80000000;
          int[] attrb = screen.getAttributes();
          int corPos = 0;
          int corPosEnd = truelen;
          for (int i = 0; i < truelen; ++i) {
            tmpChars[i] = chars[(i + position) % cellCount];
          }
          // Right adjust skips leading nulls, then keeps everything up to the last non-null cell,
          // including any interior nulls. For example, truelen 5 holding "\0AB\0\0" gives corPos
          // 1, an end of 3 and a target of 3, so the result is fill, fill, fill, A, B.
          while ((corPos < corPosEnd) && (tmpChars[corPos] == (char)0x00)) {
            ++corPos;
          }
          int corPosEndNonNull = corPos;
          for (int i = corPos; i < corPosEnd; ++i) {
            if (tmpChars[i] != (char)0x00) {
              corPosEndNonNull = i + 1;
            }
          }
          int charListSize = corPosEndNonNull - corPos;
          int target = truelen - charListSize;
          for (int i = 0; i < target; ++i) {
            int location = (i + position) % cellCount;
            chars[location] = (char)fillChar;
            attrb[location] |= ATTR_MODIFIED_FLAG;
          }
          for (int i = 0; i < charListSize; ++i) {
            int location = (i + position + target) % cellCount;
            chars[location] = tmpChars[i + corPos];
            attrb[location] |= ATTR_MODIFIED_FLAG;
          }
          // Runs only when a fill character was applied.
          markDirtyRegion();
        }
      }
      // == End of filling

      modifiedFlag = true;
      
      // Auto enter: send the screen to the host.
      if (isAutoEnter()) {  
        if (!connector.isReadyToSend(true)) {
          return false;
        } else {
          try {
            connector.sendEnterKey();
          } catch (IOException ioe) {
            // Do Nothing.
          }
          // Returns false even after sending, so insertChar does not advance to the next field. An
          // IOException from the send is ignored.
          return false;
        }
      }
    }
    return true;
  }
  
  // Return true if some kind of field-exit processing is required; false if not. This is either due to specific adjust or
  // field exit requirements.
  boolean hasSpecialAdjust() {
    // Right-adjust checks already include Signed Numeric fields. Mandatory fill is listed
    // separately.
    return (this.isFieldExitRequired() || this.isSignedNumeric() || this.isRightAdjust() || this.isMandatoryFill());
  }
  
  static String describeControlWord(int controlWord) {
    StringBuilder b = new StringBuilder();
    
    // Bypass or display:
    if ((controlWord & 0x2000) != 0) {
      b.append("Bypass");
    }
    
    // Duplicate Enable:
    if ((controlWord & 0x1000) != 0) {
      b.append(", Dup or Field Mark Enable");
    }
    
    // Modified:
    if ((controlWord & 0x0800) != 0) {
      b.append(", Modified");
    }
    
    // keyboard shift:
    switch (controlWord & 0x0700) {
      case 0x0000:
        b.append(", Alpha shift");
        break;
      case 0x0100:
        b.append(", Alpha only");
        break;
      case 0x0200:
        b.append(", Numeric shift");
        break;
      case 0x0300:
        b.append(", Numeric only");
        break;
      case 0x0400:
        b.append(", Katakana shift");
        break;
      case 0x0500:
        b.append(", Digits only");
        break;
      case 0x0600:
        b.append(", I/O-(feature input field)");
        break;
      case 0x0700:
        b.append(", Signed numeric");
        break;
    }
    
    // Auto send:
    if ((controlWord & 0x80) != 0) {
      b.append(", Auto Enter");
    }
    
    // FER:
    if ((controlWord & 0x40) != 0) {
      b.append(", Field Exit Required");
    }
    
    // Monocase:
    if ((controlWord & 0x20) != 0) {
      b.append(", Monocase");
    }
    
    // ME:
    if ((controlWord & 0x08) != 0) {
      b.append(", Mandatory Enter (ME)");
    }
    
    if ((controlWord & 0x80) != 0) {
      b.append(", Field Exit Required");
    }
    
    if ((controlWord & 0x80) != 0) {
      b.append(", Field Exit Required");
    }
    
    // Adjustment:
    switch (controlWord & 0x0007) {
      case 0x00:
        b.append(", No adjust specified");
        break;
      case 0x05:
        b.append(", Right adjust - zero fill");
        break;
      case 0x06:
        b.append(", Right adjust - blank fill");
        break;
      case 0x07:
        b.append(", Mandatory fill");
        break;
    }
    
    // Remove leading ", " if necessary:
    if (b.length() > 0) {
      // Every part except "Bypass" is prefixed with ", ". The shift switch covers all eight
      // values, so the text is never empty, and a leading comma is cut off.
      if (b.charAt(0) == ',') {
        return b.toString().substring(2);
      }
    }
    return b.toString();
  }
  
  static String[] describeControlWords(int[] fieldControlWords, int fcwCount) {
    // Slot 0 holds the heading, so the array is one longer than fcwCount.
    String[] result = new String[fcwCount+1];
    result[0] = "  Field Control Word(s):";
    for (int fcwIndex=0; fcwIndex<fcwCount; ++fcwIndex) {
      result[fcwIndex+1] = ("    " + describeFcw(fieldControlWords[fcwIndex]));
    }
    return result;
  }
  
  // Map a single FCW into a description:
  static String describeFcw(int fcw) {
    switch (fcw) {
      case 0x8101:
        return "Magnetic stripe reader entry field";
      case 0x8102:
        return "Selector light pen or cursor select field";
      case 0x8103:
        return "Magnetic stripe reader and selector light pen entry field";
      case 0x8106:
        return "Selector light pen and selectable attention entry field";
      case 0x8100:
        return "Undocumented 5494 FCW - no action, value 0x8100";
      case 0x8200:
        return "Ideographic-only entry field";
      case 0x8220:
        return "Ideographic data type entry field";
      case 0x8240:
        return "Ideographic-either entry field";
      case 0x8280:
      case 0x82C0:
        return "Ideographic-open entry field";
      case 0x8501:
        return "Forward edge trigger entry field";
      case 0x8601:
        return "Continued entry field";
      case 0x8680:
        return "Word Wrap entry field";
      case 0xb140:
        return "Self-check modulus 11 entry field";
      case 0xb1A0:
        return "Self-check modulus 10 entry field";
    }
    // Values not matched exactly above are grouped by their high byte. The low byte is reported as
    // the parameter.
    if ((fcw & 0xFF00) == 0x8000) {
      return "Entry field resequencing (sequence number = " + (fcw & 0xFF);
    } else if ((fcw & 0xFF00) == 0x8400) {
      return "Transparency entry field. Attribute = 0x" + Integer.toHexString(fcw & 0xFF);
    } else if ((fcw & 0xFF00) == 0x8800) {
      return "Cursor progression entry field. next entry field in the specified sequence = " + (fcw & 0xFF);
    } else if ((fcw & 0xFF00) == 0x8900) {
      return "Highlighted entry field. Attribute = 0x" + Integer.toHexString(fcw & 0xFF);
    } else if ((fcw & 0xFF00) == 0x8A00) {
      return "Pointer device selection entry field. AID key to return = 0x" + Integer.toHexString(fcw & 0xFF);
    } else {
      return "Unknown 5494 FCW, value = 0x" + Integer.toHexString(fcw);
    }
  }
  
  /*
   * If a field start lies within this field, overwrite the cells from there to the end of the field with blanks
   * carrying this field's attribute, then repaint the field and notify the host session of the field change.
   */
  private void notifyFieldChange() {
    // Only the first field start found inside this field is handled. From there to the field's
    // end, every cell takes this field's attribute, with the changed bit set, and a blank.
    boolean attrFound = false;
    {
      int cellCount = screen.getCellCount();
      int i = 0;
      while (i < length) {
        int corPosFieldBegins = (i + position) % cellCount;
        if (!screen.isFieldStart(corPosFieldBegins)) {
          ++i;
        }else {
          attrFound = true;
          int[] attrb = screen.getAttributes();
          while (i < length) {
            attrb[corPosFieldBegins] = attribute | 0x80000000;
            // putChar returns the position used for the next cell.
            corPosFieldBegins = screen.putChar(corPosFieldBegins, ' ');
            ++i;
          }
          break;
        }
      }
    }
    if (attrFound) {
      markDirtyRegion();
      HostSession5250 hs = screen.session;
      // The host session is told only when a field start was overwritten.
      hs.hostSession.onFieldChange(hs);
    }
  }
  
}
