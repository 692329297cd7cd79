package com.galvedor.term.tn5250e;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;

import java.io.IOException;

class ScreenBuffer {
   private static final int[] attributeMap = new int[]{2, 32, 7, 112, 1026, 1056, 1031, 0, 4, 64, 4, 64, 1028, 1088, 1028, 0, 3, 48, 6, 96, 1027, 1072, 1030, 0, 5, 80, 1, 16, 1029, 1104, 1025, 0};
   HostSession5250 session;
   private int rows;
   private int columns;
   private int cellCount;
   private char[] chars;
   private int[] attributes;
   private char[] messageLine;
   private boolean dirty;
   private boolean stateChanged;
   private int cursor;
   private int savedCursor;
   private int state;
   private int lastState = 1;
   private String pendingInput;
   private int pendingRow = -1;
   private char[] pendingChars;
   private int[] pendingAttributes;
   private int pendingLength;

   ScreenBuffer(HostSession5250 session) {
      this.session = session;
      this.columns = 80;
      this.rows = 24;
      this.cellCount = this.rows * this.columns;
      this.chars = new char[this.cellCount];
      this.attributes = new int[this.cellCount];
      this.resetTo80Columns();
   }

   void setWideMode(boolean wide) {
      if (this.cellCount == 3564 != wide) {
         if (wide) {
            this.columns = 132;
            this.rows = 27;
         } else {
            this.columns = 80;
            this.rows = 24;
         }

         this.cellCount = this.rows * this.columns;
         this.chars = new char[this.cellCount];
         this.attributes = new int[this.cellCount];
         this.session.hostSession.onScreenSizeChange(this.session, this.columns, this.rows);
      }
   }

   boolean isInsertMode() {
      return (this.state & 16) != 0;
   }

   boolean setInsertMode(boolean insert) {
      if (!this.isInhibited() && this.isWriteProtected()) {
         return false;
      } else {
         if (insert) {
            this.addState(16);
         } else {
            this.removeState(16);
         }

         this.notifyStateChange();
         return true;
      }
   }

   boolean toggleInsertMode() {
      return this.setInsertMode(!this.isInsertMode());
   }

   void addState(int flags) {
      int oldState = this.state;
      this.state |= flags;
      if (this.state != oldState) {
         if ((flags & 32) != 0) {
            this.messageLine = new char[130];
            this.savedCursor = this.cursor;
            this.moveCursor(1, this.rows - 1);
         }

         if ((oldState & 2) == 0 && (flags & 2) != 0) {
            this.pendingInput = null;
            this.removeState(32);
         }

         this.stateChanged = true;
      }
   }

   void removeState(int flags) {
      int oldState = this.state;
      this.state &= ~flags;
      if (this.state != oldState) {
         if ((flags & 32) != 0 && (oldState & 32) != 0) {
            this.messageLine = null;
            this.setCursor(this.savedCursor);
         }

         if ((flags & 2) != 0 && (oldState & 2) != 0) {
            this.commitPendingField();
         }

         this.stateChanged = true;
      }
   }

   int getState() {
      return this.state;
   }

   void setState(int state) {
      this.state = state;
   }

   void notifyStateChange() {
      if (this.lastState != this.state || this.stateChanged) {
         this.stateChanged = false;
         if ((this.lastState & 32) != (this.state & 32)) {
            this.session.hostSession.onScreenChange(this.session, this.columns * (this.rows - 1), this.columns * this.rows - 1);
         }

         this.lastState = this.state;
         this.session.hostSession.onStateChange(this.session);
      }

   }

   boolean isWriteProtected() {
      return (this.state & 6) != 0 && (this.state & 32) == 0;
   }

   boolean isInhibited() {
      return (this.state & 32) != 0;
   }

   boolean unlockKeyboard() {
      int flags = 34;
      if (!this.session.termProps.isUserPCInsertModeEnabled()) {
         flags |= 16;
      }

      this.removeState(flags);
      this.notifyStateChange();
      return true;
   }

   // Clears an operator error: the error line gives way to the saved row again
   boolean resetKeyboard() {
      if ((this.state & 2) == 0) {
         return false;
      }

      this.removeState(2);
      this.notifyStateChange();
      return true;
   }

   boolean inhibitKeyboard() {
      if (!this.isInhibited()) {
         this.addState(32);
         this.notifyStateChange();
      }

      return true;
   }

   void reportError(int errorCode) {
      DataStream5250 dataStream = this.session.dataStream;
      if (dataStream != null) {
         dataStream.sendErrorDescriptionRequest(errorCode);
         this.addState(2);
         this.session.hostSession.soundAlarm(this.session);
         this.notifyStateChange();
      }
   }

   void reportFieldError() {
      this.reportError(6);
   }

   void reportPositionError() {
      this.reportError(5);
   }

   void reportOverflowError() {
      this.reportError(18);
   }

   void reportSyntaxError() {
      this.reportError(20);
   }

   void reportDataError() {
      this.reportError(7);
   }

   void reportInhibitError() {
      this.reportError(22);
   }

   private void commitPendingField() {
      if (this.pendingRow != -1) {
         int length = Math.min(this.pendingLength, this.columns);
         int pos = this.pendingRow * this.columns;

         int count;
         for(count = 0; count < length; pos++) {
            this.attributes[pos] |= Integer.MIN_VALUE;
            ++count;
         }

         this.pendingRow = -1;
         this.pendingChars = null;
         this.pendingAttributes = null;
         this.dirty = true;
         this.refreshAll();
      }
   }

   void setPendingField(String input, int row, char[] rowChars, int[] rowAttributes, int length) {
      int flags = 32;
      if (!this.session.termProps.isUserPCInsertModeEnabled()) {
         flags |= 16;
      }

      this.removeState(flags);
      this.addState(2);
      this.pendingInput = input;
      this.stateChanged = true;
      this.commitPendingField();
      if (row > 0 && row <= this.rows) {
         --row;
         int visibleLength = Math.min(length, this.columns);
         int pos = row * this.columns;

         int count;
         for(count = 0; count < visibleLength; pos++) {
            this.attributes[pos] |= Integer.MIN_VALUE;
            ++count;
         }

         this.pendingRow = row;
         this.pendingChars = rowChars;
         this.pendingAttributes = rowAttributes;
         this.pendingLength = visibleLength;
         this.dirty = true;
      }

   }

   void setPendingInput(String input) {
      this.pendingInput = input;
   }

   String takePendingInput(boolean clear) {
      String input = this.pendingInput;
      if (clear) {
         this.pendingInput = null;
      }

      return input;
   }

   boolean submitInput() throws IOException {
      DataStream5250 dataStream = this.session.dataStream;
      if (dataStream == null) {
         return false;
      } else if (this.isInhibited()) {
         String message = new String(this.messageLine);
         this.removeState(32);
         dataStream.sendSystemRequest(message.replace('\u0000', ' ').trim());
         this.notifyStateChange();
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else if (!dataStream.isReadyToSend(true)) {
         return false;
      } else {
         return dataStream.sendEnterKey();
      }
   }

   boolean handleSpecialKey(int key) throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            return dataStream.sendFunctionKey(key);
         }
      }
   }

   boolean handleKey(int key) throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if ((this.state & 2) != 0) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            return dataStream.sendProgramAttentionKey(key);
         }
      }
   }

   boolean handleNewline() throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if ((this.state & 4) != 0) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            return dataStream.sendHelpKey((this.state & 2) != 0);
         }
      }
   }

   boolean handleBackspace() throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            return dataStream.sendTestRequestKey();
         }
      }
   }

   boolean handleDelete() throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if ((this.state & 2) != 0) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            return dataStream.sendAttentionKey();
         }
      }
   }

   boolean advanceField() {
      return this.advanceFieldOrStop(false);
   }

   boolean advanceFieldOrStop(boolean stop) {
      if (this.isInhibited()) {
         this.moveCursor(1, this.rows - 1);
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         return dataStream == null ? false : dataStream.getFieldManager().nextField(this.cursor, stop);
      }
   }

   boolean backtabField() {
      if (this.isInhibited()) {
         this.moveCursor(1, this.rows - 1);
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         return dataStream == null ? false : dataStream.getFieldManager().previousField(this.cursor);
      }
   }

   int getStatusBits() {
      int bits = 0;
      if ((this.state & 2) != 0) {
         bits = bits | 2 | 1;
      }

      if ((this.state & 4) != 0) {
         bits |= 1;
      }

      if ((this.state & 8) != 0) {
         bits |= 4096;
      }

      if ((this.state & 16) != 0) {
         bits |= 8;
      }

      return bits;
   }

   Size getSize() {
      return new Size(this.columns, this.rows);
   }

   int getColumns() {
      return this.columns;
   }

   int getRows() {
      return this.rows;
   }

   int getCellCount() {
      return this.cellCount;
   }

   char[] getChars() {
      return this.chars;
   }

   int[] getAttributes() {
      return this.attributes;
   }

   void refreshAll() {
      this.notifyChanges(0, this.cellCount - 1);
   }

   void markDirty() {
      this.dirty = true;
   }

   void notifyChanges(int from, int to) {
      if (this.dirty) {
         this.dirty = false;
         int pendingStart = this.pendingRow == -1 ? 9999 : this.pendingRow * this.columns;
         int pendingEnd = pendingStart + this.pendingLength - 1;

         for(int pos = from; pos <= to; ++pos) {
            int attr;
            if (pos >= pendingStart && pos <= pendingEnd) {
               attr = this.pendingAttributes[pos - pendingStart];
            } else {
               attr = this.attributes[pos];
            }

            // the high bit marks a changed cell; report each changed run once
            if ((attr & Integer.MIN_VALUE) != 0) {
               int runStart = pos;
               if (pos >= pendingStart && pos <= pendingEnd) {
                  this.pendingAttributes[pos - pendingStart] = attr & Integer.MAX_VALUE;
               } else {
                  this.attributes[pos] = attr & Integer.MAX_VALUE;
               }

               ++pos;

               for(; pos < this.cellCount; ++pos) {
                  if (pos >= pendingStart && pos <= pendingEnd) {
                     attr = this.pendingAttributes[pos - pendingStart];
                  } else {
                     attr = this.attributes[pos];
                  }

                  if ((attr & Integer.MIN_VALUE) == 0) {
                     break;
                  }

                  if (pos >= pendingStart && pos <= pendingEnd) {
                     this.pendingAttributes[pos - pendingStart] = attr & Integer.MAX_VALUE;
                  } else {
                     this.attributes[pos] = attr & Integer.MAX_VALUE;
                  }
               }

               this.session.hostSession.onScreenChange(this.session, runStart, pos - 1);
            }
         }
      }

   }

   void readRange(char[] outChars, int[] outAttributes, int from, int to) {
      this.renderRange(outChars, outAttributes, from, to, (char)0);
   }

   void renderRange(char[] outChars, int[] outAttributes, int from, int to, char nullChar) {
      int pendingStart = this.pendingRow == -1 ? 9999 : this.pendingRow * this.columns;
      int pendingEnd = pendingStart + this.pendingLength - 1;
      boolean forceAttribute = false;
      int messageStart = 9999;
      if (this.messageLine != null) {
         messageStart = this.columns * (this.rows - 1);
      }

      for(int pos = from; pos <= to; ++pos) {
         char ch;
         int attr;
         if (pos > messageStart) {
            if (pos != messageStart && pos != this.cellCount - 1) {
               ch = this.messageLine[pos - messageStart - 1];
               if (ch == 0) {
                  ch = nullChar;
               }

               attr = 1027;
            } else {
               ch = ' ';
               attr = 3;
            }
         } else {
            int rawAttr;
            if (pos >= pendingStart && pos <= pendingEnd) {
               ch = this.pendingChars[pos - pendingStart];
               rawAttr = this.pendingAttributes[pos - pendingStart];
            } else {
               ch = this.chars[pos];
               rawAttr = this.attributes[pos];
            }

            if (ch == 0) {
               ch = nullChar;
            }

            if ((rawAttr & 1073741824) != 0) {
               ch = ' ';
               attr = 0;
            } else {
               attr = attributeMap[rawAttr & 31];
               if ((rawAttr & 4) != 0 && (rawAttr & 7) != 7) {
                  attr |= 1024;
               }
            }

            if (forceAttribute && attr == 0) {
               attr = 4;
            }
         }

         outChars[pos] = ch;
         outAttributes[pos] = attr;
      }

   }

   int putChar(int pos, char ch) {
      this.dirty = true;
      this.chars[pos] = ch;
      this.attributes[pos] = this.attributes[pos] & 536870911 | Integer.MIN_VALUE;
      return (pos + 1) % this.cellCount;
   }

   int putCharWithAttr(int pos, char ch, int attr) {
      this.dirty = true;
      this.chars[pos] = ch;
      if (attr != -1) {
         this.attributes[pos] = this.attributes[pos] & 0x9fffff00 | Integer.MIN_VALUE | attr;
      } else {
         this.attributes[pos] = this.attributes[pos] & 536870911 | Integer.MIN_VALUE;
      }

      return (pos + 1) % this.cellCount;
   }

   int putFieldStart(int pos, int attr) {
      if (pos >= 0 && pos < this.cellCount) {
         this.dirty = true;
         this.chars[pos] = ' ';
         this.attributes[pos] = attr | 1073741824 | Integer.MIN_VALUE;
      }

      return (pos + 1) % this.cellCount;
   }

   boolean isFieldStart(int pos) {
      return pos >= 0 && pos < this.cellCount ? (this.attributes[pos] & 1073741824) != 0 : false;
   }

   int putAttribute(int pos, int attr) {
      this.dirty = true;
      this.attributes[pos] = this.attributes[pos] & 255 | Integer.MIN_VALUE | attr;
      return (pos + 1) % this.cellCount;
   }

   void propagateAttributes() {
      boolean propagate = false;
      int fieldAttr = 0;

      for(int pos = 0; pos < this.cellCount; ++pos) {
         if (pos == 1362) {
            pos = 1362;
         }

         int attr = this.attributes[pos];
         if ((attr & 1073741824) != 0) {
            fieldAttr = attr & 255;
            propagate = (attr & 536870912) != 0;
            if (propagate) {
               this.attributes[pos] &= 0xdfffffff;
            }
         } else if (propagate && (attr & 255) != fieldAttr) {
            this.dirty = true;
            this.attributes[pos] = fieldAttr | Integer.MIN_VALUE;
         }
      }

   }

   void resetTo80Columns() {
      this.dirty = true;
      if (this.columns != 80) {
         this.columns = 80;
         this.rows = 24;
         this.cellCount = this.rows * this.columns;
         this.chars = new char[this.cellCount];
         this.attributes = new int[this.cellCount];
         this.session.hostSession.onScreenSizeChange(this.session, this.columns, this.rows);
      }

      for(int pos = 0; pos < this.cellCount; ++pos) {
         this.chars[pos] = 0;
         this.attributes[pos] = Integer.MIN_VALUE;
      }

      this.attributes[0] = 1073741824;
      this.moveCursor(0, 0);
   }

   void resetTo132Columns() {
      this.dirty = true;
      if (this.columns != 132) {
         this.columns = 132;
         this.rows = 27;
         this.cellCount = this.rows * this.columns;
         this.chars = new char[this.cellCount];
         this.attributes = new int[this.cellCount];
         this.session.hostSession.onScreenSizeChange(this.session, this.columns, this.rows);
      }

      for(int pos = 0; pos < this.cellCount; ++pos) {
         this.chars[pos] = 0;
         this.attributes[pos] = Integer.MIN_VALUE;
      }

      this.attributes[0] = 1073741824;
      this.moveCursor(0, 0);
   }

   boolean deleteCharAtCursor() {
      if (this.isInhibited()) {
         int column = this.getCursorColumn();
         if (this.getCursorRow() != this.rows - 1 || column < 1 || column > this.columns - 2) {
            this.reportPositionError();
            return false;
         }

         for(int index = column; index < this.columns - 2; ++index) {
            this.messageLine[index - 1] = this.messageLine[index];
         }

         this.messageLine[this.columns - 3] = 0;
         this.session.hostSession.onScreenChange(this.session, this.cursor, this.cellCount - 2);
         return true;
      }

      if (this.isWriteProtected()) {
         return false;
      }

      DataStream5250 dataStream = this.session.dataStream;
      if (dataStream == null) {
         return false;
      }

      ScreenField field = dataStream.getFieldByIndex(this.cursor);
      if (field != null && !field.isBypass()) {
         return field.deleteChar(this.cursor);
      }

      this.reportPositionError();
      return false;
   }

   boolean typeChar(char ch) {
      return this.isInhibited() ? this.typeOIA(ch) : this.typeCharAt(this.cursor, ch, this.isInsertMode(), true, true);
   }

   private boolean typeOIA(char ch) {
      int column = this.getCursorColumn();
      if (this.getCursorRow() == this.rows - 1 && column >= 1 && column <= this.columns - 2) {
         if (this.isInsertMode()) {
            if (this.messageLine[this.columns - 3] != 0) {
               this.reportOverflowError();
               return false;
            }

            for(int index = this.columns - 3; index > column - 1; --index) {
               this.messageLine[index] = this.messageLine[index - 1];
            }

            this.messageLine[column - 1] = ch;
            this.session.hostSession.onScreenChange(this.session, this.cursor, this.cellCount - 2);
         } else {
            this.messageLine[column - 1] = ch;
            this.session.hostSession.onScreenChange(this.session, this.cursor, this.cursor);
         }

         this.setCursor((this.cursor + 1) % this.cellCount);
         return true;
      } else {
         this.reportPositionError();
         return false;
      }
   }

   boolean typeCharAt(int pos, char ch, boolean insert, boolean autoAdvance, boolean validate) {
      if (this.isInhibited()) {
         return false;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else if (dataStream.toByte(ch) == 0) {
            return false;
         } else {
            ScreenField field = dataStream.getFieldByIndex(pos);
            if (field != null && !field.isBypass()) {
               return field.insertChar(pos, ch, insert, autoAdvance, validate);
            } else {
               this.reportPositionError();
               return false;
            }
         }
      }
   }

   boolean putString(int column, int row, int offset, int length, String text) {
      int pos = (column + this.columns * row) % this.cellCount;

      for(int count = 0; count < length; ++count) {
         if (!this.typeCharAt(pos, text.charAt(offset++), false, false, false)) {
            return false;
         }

         pos = (pos + 1) % this.cellCount;
      }

      this.refreshAll();
      return true;
   }

   boolean typeString(String text) {
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         if (!this.typeChar(text.charAt(index))) {
            return false;
         }
      }

      return true;
   }

   boolean moveToLineEnd() {
      if (!this.isInhibited() && this.isWriteProtected()) {
         return false;
      } else {
         int oldCursor = this.cursor;
         this.moveCursorBy(-1, 0);
         if (this.deleteCharAtCursor()) {
            return true;
         } else {
            this.setCursor(oldCursor);
            return false;
         }
      }
   }

   void collectFields(HostFields fields) {
      DataStream5250 dataStream = this.session.dataStream;
      if (dataStream == null) {
         return;
      }

      int pos = 0;
      boolean first = true;

      while(pos < this.cellCount) {
         int next = pos + 1;
         int attr = this.attributes[pos];
         boolean fieldStart = (attr & 1073741824) != 0;
         if (first || fieldStart) {
            // text before the first field start counts as a field when an input field begins at 0
            if (!fieldStart && first && dataStream.getFieldByIndex(0) != null) {
               fieldStart = true;
               next = 0;
            }

            HostField hostField = new HostField();
            hostField.position = next;
            ScreenField field = dataStream.getFieldByIndex(next);
            if ((attr & 7) == 7) {
               hostField.isHidden = true;
            }

            if (field == null) {
               hostField.isProtected = true;
               hostField.type = 1;
               hostField.justification = 0;

               while(next < this.cellCount && (this.attributes[next] & 1073741824) == 0) {
                  ++next;
               }

               hostField.length = next - pos - 1;
               if (!fieldStart) {
                  --hostField.position;
                  ++hostField.length;
               }
            } else {
               hostField.isFieldExitRequired = field.isFieldExitRequired();
               hostField.isLowerTranslatedToUpper = field.isMonocase();
               hostField.isProtected = field.isBypass();
               switch(field.getShiftType()) {
               case 0:
                  hostField.type = 1;
                  break;
               case 256:
                  hostField.type = 2;
                  break;
               case 512:
                  hostField.type = 9;
                  break;
               case 768:
                  hostField.type = 5;
                  break;
               case 1024:
                  hostField.type = 10;
                  break;
               case 1280:
                  hostField.type = 6;
                  break;
               case 1536:
                  hostField.type = 3;
                  break;
               case 1792:
                  hostField.type = 7;
               }

               switch(field.getAdjust()) {
               case 5:
                  hostField.justification = 1;
                  break;
               case 6:
                  hostField.justification = 2;
                  break;
               case 7:
                  hostField.justification = 3;
                  break;
               default:
                  hostField.justification = 0;
               }

               hostField.length = field.getLength();

               while(next < this.cellCount && (this.attributes[next] & 1073741824) == 0) {
                  ++next;
               }
            }

            fields.add(hostField);
         }

         pos = next;
         first = false;
      }

   }

   int getCursor() {
      return this.cursor;
   }

   Position getCursorPosition() {
      return new Position(this.cursor % this.columns, this.cursor / this.columns);
   }

   int getCursorColumn() {
      return this.cursor % this.columns;
   }

   int getCursorRow() {
      return this.cursor / this.columns;
   }

   boolean setCursor(int newCursor) {
      if (this.cursor != newCursor) {
         if (newCursor < 0 || newCursor >= this.cellCount) {
            return false;
         }

         this.cursor = newCursor;
         this.session.hostSession.onCursorPositionChange(this.session, newCursor % this.columns, newCursor / this.columns);
      }

      return true;
   }

   boolean moveCursor(int column, int row) {
      return this.setCursor(column + row * this.columns);
   }

   boolean moveCursorBy(int columnDelta, int rowDelta) {
      if (!this.isInhibited() && this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            ScreenField field = dataStream.getFieldByIndex(this.cursor);
            int target = (this.cursor + columnDelta + rowDelta * this.columns + this.cellCount) % this.cellCount;
            if (field != null && field != dataStream.getFieldByIndex(target) && !field.validateExit()) {
               return false;
            } else {
               return this.setCursor(target);
            }
         }
      }
   }

   boolean tab() throws IOException {
      if (this.isInhibited()) {
         this.moveCursor(1, this.rows - 1);
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            int address = dataStream.getCursorAddress();
            if (this.cursor == address) {
               return this.advanceOrSubmit();
            } else {
               this.setCursor(address);
               return true;
            }
         }
      }
   }

   boolean backtab() {
      int index;
      if (this.isInhibited()) {
         for(index = this.columns - 3; index >= 0; --index) {
            if (this.messageLine[index] != 0 && this.messageLine[index] != ' ') {
               this.moveCursor(index + 2, this.rows - 1);
               return true;
            }
         }

         this.moveCursor(1, this.rows - 1);
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            ScreenField field = dataStream.getFieldByIndex(this.cursor);
            if (field == null) {
               return false;
            } else {
               index = field.getPosition();

               for(int offset = field.getLength() - 1; offset >= 0; --offset) {
                  int pos = (index + offset) % this.cellCount;
                  if (this.chars[pos] != 0 && this.chars[pos] != ' ') {
                     this.setCursor((pos + 1) % this.cellCount);
                     return true;
                  }
               }

               this.setCursor(index);
               return true;
            }
         }
      }
   }

   boolean backspace() {
      if (this.isInhibited()) {
         this.moveCursor(1, this.rows - 1);
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            int lineEnd = (this.cursor - this.cursor % this.columns + this.columns - 1 + this.cellCount) % this.cellCount;
            if (!dataStream.getFieldManager().nextField(lineEnd, false)) {
               this.setCursor((lineEnd + 1) % this.cellCount);
            }

            this.notifyStateChange();
            return false;
         }
      }
   }

   boolean eraseEndOfField() throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else if (!dataStream.canSendAid()) {
            return false;
         } else {
            return dataStream.sendPageUpKey();
         }
      }
   }

   boolean eraseField() throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else if (!dataStream.canSendAid()) {
            return false;
         } else {
            return dataStream.sendPageDownKey();
         }
      }
   }

   boolean deleteCharForward() throws IOException {
      if (this.isInhibited()) {
         if (this.cursor > this.cellCount - this.columns && this.cursor != this.cellCount - 1) {
            for(int index = this.cursor - this.cellCount + this.columns - 1; index < this.columns - 2; ++index) {
               this.messageLine[index] = 0;
            }

            this.session.hostSession.onScreenChange(this.session, this.cursor, this.cellCount - 2);
            this.moveCursor(1, this.rows - 1);
            return true;
         } else {
            this.reportPositionError();
            return false;
         }
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            ScreenField field = dataStream.getFieldByIndex(this.cursor);
            if (field != null && !field.isBypass()) {
               return field.eraseToEndSigned(this.cursor);
            } else {
               this.reportPositionError();
               return false;
            }
         }
      }
   }

   boolean deleteCharAndShift() throws IOException {
      if (this.isInhibited()) {
         return this.deleteCharForward();
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            ScreenField field = dataStream.getFieldByIndex(this.cursor);
            if (field != null && !field.isBypass()) {
               return field.eraseToEndAndSetMinus(this.cursor);
            } else {
               this.reportPositionError();
               return false;
            }
         }
      }
   }

   boolean deleteChar() throws IOException {
      return this.deleteCharForward();
   }

   boolean advanceOrSubmit() throws IOException {
      if (this.isInhibited()) {
         this.reportFieldError();
         return false;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            int address = dataStream.getCursorAddress();
            if (address == this.cursor) {
               if (!dataStream.canSendAid()) {
                  return false;
               }

               dataStream.sendRecordBackspaceKey();
            } else {
               this.setCursor(address);
            }

            return true;
         }
      }
   }

   boolean clearScreen() {
      if (this.isInhibited()) {
         for(int index = 0; index < this.columns - 2; ++index) {
            this.messageLine[index] = 0;
         }

         this.session.hostSession.onScreenChange(this.session, this.cellCount - this.columns, this.cellCount - 2);
         this.moveCursor(1, this.rows - 1);
         return true;
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            boolean cleared = dataStream.getFieldManager().clearUnit();
            this.refreshAll();
            return cleared;
         }
      }
   }

   boolean deleteCharLeft() {
      if (this.isInhibited()) {
         if (this.cursor > this.cellCount - this.columns && this.cursor != this.cellCount - 1) {
            for(int index = this.cursor - this.cellCount + this.columns - 1; index < this.columns - 2; ++index) {
               this.messageLine[index] = 0;
            }

            this.session.hostSession.onScreenChange(this.session, this.cursor, this.cellCount - 2);
            return true;
         } else {
            this.reportPositionError();
            return false;
         }
      } else if (this.isWriteProtected()) {
         return false;
      } else {
         DataStream5250 dataStream = this.session.dataStream;
         if (dataStream == null) {
            return false;
         } else {
            ScreenField field = dataStream.getFieldByIndex(this.cursor);
            if (field != null && !field.isBypass()) {
               return field.eraseToEnd(this.cursor);
            } else {
               this.reportPositionError();
               return false;
            }
         }
      }
   }

}
