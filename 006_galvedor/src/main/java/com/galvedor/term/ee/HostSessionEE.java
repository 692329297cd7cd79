/*
 * Serves pre-recorded terminal screens as a host session, taken either from an EEM master file or
 * from a single capture file, instead of talking to a live host. It keeps its own character and
 * attribute buffers for the current screen. Local editing keys (typing, insert, delete, erase,
 * cursor moves) change those buffers and report every screen, cursor, field and state change to
 * the owning HostSession. AID keys such as Enter, PF and PA go to an EERuntime together with the
 * current screen and buffer, and the public onScreenLock and onScreenChange methods lock the
 * screen or load a new one. A null current screen means disconnected, so connect must succeed
 * before keys or host strings have any effect. Edit mode, allowed only when the master can edit,
 * lets protected fields be typed into and blocks AID keys, and the capture-editing methods save
 * the single captured screen back to its file.
 */
package com.galvedor.term.ee;

import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.util.XOutputFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***********************************************************
* Class HostSessionEE implements HostSessionPeer.
*
* This is a host session peer that serves the screens of
* an EE master or a screen capture.
**********************************************************/

public class HostSessionEE implements HostSessionPeer {
   //===================================================
   // Private data
   //===================================================
   private final HostSession session;
   /**
    * Session configuration: supplies the EEM and capture file names and the insert-mode options
    * read when screens load and when the keyboard unlocks.
    */
   private final TerminalProps props;
   /**
    * Current screen; null means disconnected, and most methods then return false or a default
    * value.
    */
   private EEScreen screen;
   /**
    * Receives AID key presses; created once in the constructor and bound to the master.
    */
   private EERuntime runtime;
   private EEMaster master;
   /**
    * Product of screen width and height; the buffers are indexed linearly as x + y * screenWidth.
    */
   private int screenLength;
   /**
    * Width and height change only when a loaded screen has a different size, so onScreenSizeChange
    * fires only then.
    */
   private int screenWidth;
   private int screenHeight;
   /**
    * Cursor column and row; changed only through setCursorPosition so the session is told of each
    * move.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Set by lockKeyboard and lockKeyboardOnError, cleared by unlockKeyboard and by loading a
    * screen; while set, most keys are refused.
    */
   private boolean keyboardLocked;
   /**
    * Chooses the reported error in getSessionState: true for a full field, false for a cursor
    * outside a field or on a protected field.
    */
   private boolean lockedOnError;
   private boolean insertMode;
   /**
    * Set by onScreenLock and cleared when the next screen arrives; blocks AID keys and is reported
    * as STATE_Lock.
    */
   private boolean screenLocked;

   /**
    * Local screen text; a zero char marks an empty position and is replaced by the caller's
    * background char on read.
    */
   private char[] characters;
   /**
    * Per-position attributes: the low nibble is the foreground colour, bits 4 to 7 the background
    * colour and bit 0x400 underline, as written by setForeground, setBackground and
    * setRefreshedFields.
    */
   private int[] attributes;
   /**
    * Supplied by refreshHostFields; null until then, which every method treats as a screen with no
    * fields.
    */
   private HostFields hostFields;

   /**
    * When true, protected fields accept input and AID keys are refused.
    */
   private boolean editMode;

   /**
    * True while loadScreen or onScreenChange is replacing the screen.
    */
   private boolean processingDataStream;

   /**
    * Construct a EE host session peer.
    */
   public HostSessionEE(HostSession session, TerminalProps props)
      throws IOException {
      this.session = session;
      this.props = props;

      // An EEM file name takes precedence; a capture file is used only when no EEM name is set,
      // and with neither the session cannot be built.
      String fileNameEEM = props.getEEMFileName();
      if (fileNameEEM == null) {
         String fileNameCapture = props.getCaptureFileName();
         if (fileNameCapture == null) {
            throw new IOException("No EEM file name is defined for the EE terminal session");
         }
         master = new EEMaster();
         master.loadCapture(fileNameCapture);
      } else {
         // The canonical path makes different spellings of the same file resolve to the same path.
         master = EEMaster.getEEMaster(new File(fileNameEEM).getCanonicalPath());
      }
      runtime = new EERuntime(master);
   }

   //===================================================
   // HostSessionPeer implementation
   //===================================================
   public boolean is3270() {
      // Before connect there is no screen, so the session reports 3270 by default.
      return screen == null ? true : screen.is3270();
   }

   public boolean isProcessingDataStream() {
      return processingDataStream;
   }

   public boolean connect() {
      // Locks on the session, the same monitor used by loadScreen and onScreenChange, so a connect
      // cannot interleave with a screen load.
      synchronized (session) {
         // Only the first connect loads a screen; a repeated call while connected returns true
         // without reloading.
         if (this.screen == null) {
            this.screen = this.master.getInitialScreen();
            // A master with no initial screen leaves the session disconnected, resets the cursor
            // and reports failure.
            if (this.screen == null) {
               this.session.onConnectChange(this,false);
               this.session.onStateChange(this);
               this.setCursorPosition(0,0);
               return false;
            }
            // The connect notice goes out before loadScreen, so listeners see the connection
            // before the size, cursor and screen events.
            this.session.onConnectChange(this,true);
            this.loadScreen(this.screen);
         }
         return true;
      }
   }

   public boolean disconnect() {
      synchronized (session) {
         if (this.screen == null) {
            return false;
         }
         // Clearing the screen is what marks the session disconnected; the buffers stay but are no
         // longer read by getCharactersAndAttributes.
         this.screen = null;
         this.session.onConnectChange(this,false);
         this.session.onStateChange(this);
         this.setCursorPosition(0,0);
         return true;
      }
   }

   //===================================================
   // Key sending methods
   //===================================================
   public boolean sendCharacterString(String string) {
      // Exit if the session is not connected or the keyboard is locked...
      if ((this.screen == null) || this.keyboardLocked) {
         return false;
      }
      // In smart insert mode on a 3270 screen a trailing underscore counts as free space for
      // insertion.
      boolean smartInsertMode = this.is3270() && this.props.isUserSmartInsertModeEnabled();
      // Characters are placed one at a time and the cursor advances after each; if the next
      // position is outside any field, advanceCursor jumps to the next field, so a long string can
      // flow across fields.
      for (int numAdded=0,len=string.length(); numAdded < len; numAdded++) {
         // Lock the keyboard if the cursor is not in a field or the cursor in a protected field outside of edit mode...
         HostField field = this.hostFields == null ? null : this.hostFields.get(this.cursorX,this.cursorY);
         // Typing outside a field, or on a protected field outside edit mode, locks the keyboard
         // without the field-full error; characters already placed stay.
         if ((field == null) || (field.isProtected && !this.editMode)) {
            this.lockKeyboard();
            return false;
         }
         int fieldIndex = this.cursorX + this.cursorY * this.screenWidth;
         // Positions from the cursor to the field end, cursor included: a field at 100 of length
         // 10 with the cursor at 105 gives 5 (105 to 109); zero means there is no room left.
         int numRemaining = field.position + field.length - fieldIndex;
         if (numRemaining == 0) {
            this.lockKeyboardOnError();
            return false;
         }
         // Insertion needs the field's last position to be blank, null or, in smart insert mode,
         // an underscore, because that character is pushed out; otherwise the keyboard locks with
         // a field-full error.
         if (this.insertMode) {
            char ch = this.characters[fieldIndex + numRemaining-1];
            if ((ch != ' ') && (ch != 0x00) && (!smartInsertMode || (ch != '_'))) {
               this.lockKeyboardOnError();
               return false;
            }
            // Shifts right from the field end backwards so nothing is overwritten before it is
            // copied: with 5 remaining at 105, 109 gets 108, 108 gets 107, 107 gets 106 and 106
            // gets 105, then 105 takes the new char.
            for (int shiftFrom=1; shiftFrom < numRemaining; shiftFrom++) {
               this.characters[fieldIndex + numRemaining-shiftFrom] = this.characters[fieldIndex + numRemaining-(shiftFrom+1)];
            }
            this.characters[fieldIndex] = string.charAt(numAdded);
            // The whole tail of the field moved, so it is repainted from the cursor to the field
            // end.
            this.session.onScreenChange(this,fieldIndex,fieldIndex + numRemaining-1);
         } else {
            this.characters[fieldIndex] = string.charAt(numAdded);
            this.session.onScreenChange(this,fieldIndex,fieldIndex);
         }
         // Does nothing if the keyboard is locked; otherwise moves one position forward, skipping
         // to the next field when that position is outside every field.
         this.advanceCursor(true);
      }
      return true;
   }

   /**
    * Maps KeyboardRemapper key codes to local actions or AID keys; an unmapped code is logged and
    * the key is refused.
    */
   public boolean sendKey(int keyCode) {
      boolean accepted = false;
      if (this.screen == null) {
         return false;
      }
      switch (keyCode) {
         case 0       : accepted = this.moveToPreviousField(); break;
         case 1       : accepted = this.sendEnterKey(); break;
         case 2       : accepted = this.deleteCharacter(); break;
         case 3       : accepted = this.sendClearKey(); break;
         case 4       : accepted = this.eraseToFieldEnd(); break;
         case 5       : accepted = this.sendAttentionKey(); break;
         case 6       : accepted = this.setInsertMode(true); break;
         case 8       : accepted = this.moveCursorRelative(-1,0); break;
         case 9       : accepted = this.moveCursorToNextLine(); break;
         // Code 10 types a single space through the normal typing path, with all its field checks.
         case 10      : accepted = this.sendCharacterString(" "); break;
         case 12      : accepted = this.unlockKeyboard(); break;
         case 13      : accepted = this.moveToNextField(); break;
         case 14      : accepted = this.moveCursorRelative(0,-1); break;
         case 15      : accepted = this.moveCursorRelative(0,1); break;
         case 18      : accepted = this.moveCursorRelative(1,0); break;
         case 19      : accepted = this.moveToFirstField(); break;
         case 20      : accepted = this.sendPfKey(1); break;
         case 21      : accepted = this.sendPfKey(2); break;
         case 22      : accepted = this.sendPfKey(3); break;
         case 23      : accepted = this.sendPfKey(4); break;
         case 24      : accepted = this.sendPfKey(5); break;
         case 25      : accepted = this.sendPfKey(6); break;
         case 26      : accepted = this.sendPfKey(7); break;
         case 27      : accepted = this.sendPfKey(8); break;
         case 28      : accepted = this.sendPfKey(9); break;
         case 29      : accepted = this.sendPfKey(10); break;
         case 30      : accepted = this.sendPfKey(11); break;
         case 31      : accepted = this.sendPfKey(12); break;
         case 32      : accepted = this.sendPfKey(13); break;
         case 33      : accepted = this.sendPfKey(14); break;
         case 34      : accepted = this.sendPfKey(15); break;
         case 35      : accepted = this.sendPfKey(16); break;
         case 36      : accepted = this.sendPfKey(17); break;
         case 37      : accepted = this.sendPfKey(18); break;
         case 38      : accepted = this.sendPfKey(19); break;
         case 39      : accepted = this.sendPfKey(20); break;
         case 40      : accepted = this.sendPfKey(21); break;
         case 41      : accepted = this.sendPfKey(22); break;
         case 42      : accepted = this.sendPfKey(23); break;
         case 43      : accepted = this.sendPfKey(24); break;
         case 45      : accepted = this.moveToFieldEnd(); break;
         case 48      : accepted = this.sendEraseInputKey(); break;
         case 49      : accepted = this.sendResetKey(); break;
         case 50      : accepted = this.sendPaKey(1); break;
         case 51      : accepted = this.sendPaKey(2); break;
         case 52      : accepted = this.sendPaKey(3); break;
         // These codes erase to the field end and then move to the next field; the move happens
         // only if the erase was accepted.
         case 55      :
         case 90      :
         case 91      : {
            accepted = this.eraseToFieldEnd();
            if (accepted) {
               accepted = this.moveToNextField();
            }
            break;
         }
         case 56      : accepted = this.eraseUnprotectedFields(); break;
         case 58      : accepted = this.toggleInsertMode(); break;
         case 60      : accepted = this.moveCursorRelative(-3,0); break;
         case 63      : accepted = this.sendSysReqKey(); break;
         case 66      : accepted = this.moveCursorRelative(0,-3); break;
         case 67      : accepted = this.moveCursorRelative(0,3); break;
         case 70      : accepted = this.moveCursorRelative(3,0); break;
         case 71      : accepted = this.backspace(); break;
         case 93      : accepted = this.moveCursorBackward(); break;
         default: {
            ILog.WARNING(HostSessionEE.class,"Invalid host send key: key=" + keyCode + " - " + KeyboardRemapper.getKeyName(keyCode));
         }
      }
      return accepted;
   }

   //===================================================
   // Data stream methods
   //===================================================
   public boolean setHostString(int column, int row, int offset, int length, String string) {
      if (this.screen == null) {
         return false;
      }
      boolean keyboardLockedFromHost = false;
      int xMin = -1;
      int xMax = -1;
      // Linear start index; later indexes wrap modulo screenLength past the last position.
      int fieldIndex = column + this.screenWidth * row;
      for (int numAdded=0; numAdded < length; numAdded++) {
         HostField field = this.hostFields == null ? null : this.hostFields.get(fieldIndex);
         // Stops at the first position outside an unprotected field (any field in edit mode); the
         // characters written before it stay.
         if ((field == null) || field.isProtected && !this.editMode) {
            keyboardLockedFromHost = true;
            break;
         }
         char newChar = string.charAt(offset);
         // Only changed characters widen the repaint range: writing "AB" at index 10 where index
         // 10 already holds 'A' repaints just index 11.
         if (this.characters[fieldIndex] != newChar) {
            if (xMin < 0) {
               xMin = fieldIndex;
            }
            xMax = fieldIndex;
            this.characters[fieldIndex] = newChar;
         }
         fieldIndex = (fieldIndex+1) % this.screenLength;
         offset++;
      }
      // One screen-change event covers the first to the last changed index; nothing is sent if no
      // character changed.
      if ((xMin >= 0)) {
         this.session.onScreenChange(this,xMin,xMax);
      }
      if (!keyboardLockedFromHost) {
         return true;
      }
      this.lockKeyboard();
      return false;
   }

   /**
    * Unlike setHostString, this goes through the keyboard path: the cursor is moved, the rest of
    * the field is blanked, and the substring is typed so field checks, insert mode and cursor
    * advance all apply.
    */
   public boolean setHostStringAsKeys(int column, int row, int offset, int length, String string) {
      if (this.screen == null) {
         return false;
      }
      this.setCursorPosition(column,row);
      // If the erase is refused (keyboard locked, cursor not in an enterable field) nothing is
      // typed.
      if (this.eraseToFieldEnd()) {
         return this.sendCharacterString(string.substring(offset,offset+length));
      }
      return false;
   }

   /**
    * Returns false in every case.
    */
   public boolean doesHostNeedFieldExit(int column, int row, int offset, int length, String string) {
      return false;
   }

   public boolean setCursor(int column, int row) {
      if (this.screen == null) {
         return false;
      }
      this.setCursorPosition(column,row);
      return true;
   }

   public Position getCursor() {
      return new Position(this.cursorX,this.cursorY);
   }

   /**
    * Before connect a default 80 by 24 screen is reported, matching the 1920 positions of
    * getScreenLength.
    */
   public Size getScreenSize() {
      if (this.screen == null) {
         return new Size(80,24);
      }
      return this.screen.getScreenSize();
   }

   public int getScreenLength() {
      if (this.screen == null) {
         return 80*24;
      }
      return this.screen.getScreenLength();
   }

   /**
    * Builds bit flags: zero when disconnected, otherwise system-available plus insert, error and
    * lock bits.
    */
   public int getSessionState() {
      int state;
      if (this.screen == null) {
         state = 0;
      } else {
         state = HostSessionPeer.STATE_SystemAvailable;
         if (this.insertMode) {
            state |= HostSessionPeer.STATE_InsertMode;
         }
         if (this.keyboardLocked) {
            // A lock from a full field reports STATE_Error with STATE_FieldFullError; a lock from
            // a protected or non-field position reports STATE_Error with STATE_OnFieldOrProtected.
            state |= HostSessionPeer.STATE_Error | (this.lockedOnError ? HostSessionPeer.STATE_FieldFullError : HostSessionPeer.STATE_OnFieldOrProtected);
         }
         if (this.screenLocked) {
            state |= HostSessionPeer.STATE_Lock;
         }
      }
      return state;
   }

   public void getCharactersAndAttributes(char[] characters, int[] attributes,
                                          int firstPosition, int lastPosition) {
      // A zero background char leaves empty positions as zero.
      this.getCharactersAndAttributes(characters,attributes,firstPosition,lastPosition,(char)0x0);
   }

   public void getCharactersAndAttributes(char[] characters, int[] attributes,
                                          int firstPosition, int lastPosition,
                                          char backgroundChar) {
      // Copies the inclusive range into the caller's arrays at the same indexes, so they must hold
      // at least lastPosition + 1 entries; when disconnected nothing is written.
      if (this.screen != null) {
         for (int i=firstPosition; i <= lastPosition; i++) {
            characters[i] = this.characters[i];
            if (characters[i] == (char)0) {
               characters[i] = backgroundChar;
            }
            attributes[i] = this.attributes[i];
         }
      }
   }

   public void refreshHostFields(HostFields hostFields) {
      // Fields are kept even while disconnected and passed to the screen only when one is loaded.
      this.hostFields = hostFields;
      if (this.screen != null) {
         this.screen.refreshHostFields(hostFields);
      }
   }

   //===================================================
   // Private methods
   //===================================================
   private void loadScreen(EEScreen screen) {
      // Java monitors are reentrant, so the call from onScreenChange, which already holds this
      // lock, proceeds.
      synchronized (this.session) {
         this.processingDataStream = true;
         this.session.onHostDataStreamProcessing(this,true);

         this.screen = screen;
         Size size = screen.getScreenSize();

         this.screenLength = size.width * size.height;
         this.characters = new char[this.screenLength];
         this.attributes = new int[this.screenLength];
         screen.getScreenData(this.characters,this.attributes);

         // The stored size starts at zero, so the first loaded screen reports its size to the
         // listener.
         if ((this.screenWidth != size.width) || (this.screenHeight != size.height)) {
            this.screenWidth = size.width;
            this.screenHeight = size.height;
            this.session.onScreenSizeChange(this,this.screenWidth,this.screenHeight);
         }
         Position position = screen.getCursorPos();
         // The cursor comes from the recorded screen; setCursorPosition notifies only if the
         // position really changes.
         this.setCursorPosition(position.x,position.y);
         this.session.onFieldChange(this);
         this.session.onScreenChange(this,0,this.screenLength-1);

         // A new screen clears every lock; insert mode is kept only when the PC insert mode option
         // is enabled.
         this.screenLocked = false;
         this.keyboardLocked = false;
         this.lockedOnError = false;
         if (!this.props.isUserPCInsertModeEnabled()) {
            this.insertMode = false;
         }
         this.session.onStateChange(this);

         this.processingDataStream = false;
         this.session.onHostDataStreamProcessing(this,false);
      }
   }

   /**
    * Returns true even when the keyboard was not locked; the state event is sent only when
    * something changed.
    */
   private boolean unlockKeyboard() {
      if (this.keyboardLocked) {
         this.lockedOnError = false;
         this.keyboardLocked = false;
         this.lockedOnError = false;
         if (!this.props.isUserPCInsertModeEnabled()) {
            this.insertMode = false;
         }
         this.session.onStateChange(this);
      }
      return true;
   }

   public boolean setInsertMode(boolean enableInsertMode) {
      // Insert mode cannot change while the keyboard is locked; an unchanged mode sends no event.
      if (this.keyboardLocked) {
         return false;
      }
      if (enableInsertMode != this.insertMode) {
         this.insertMode = enableInsertMode;
         this.session.onStateChange(this);
      }
      return true;
   }

   private boolean toggleInsertMode() {
      return this.setInsertMode(!this.insertMode);
   }

   /**
    * Only place the cursor fields change; no event is sent when the position is the same.
    */
   private void setCursorPosition(int x, int y) {
      if ((x != this.cursorX) || (y != this.cursorY)) {
         this.cursorX = x;
         this.cursorY = y;
         this.session.onCursorPositionChange(this,x,y);
      }
   }

   private boolean moveCursorRelative(int dx, int dy) {
      if (this.keyboardLocked) {
         return false;
      }
      // Wraps in both directions; adding the width first keeps the result non-negative, so width
      // 80, x 1 and dx -3 give (1 - 3 + 80) % 80 = 78.
      this.setCursorPosition((this.cursorX + dx + this.screenWidth) % this.screenWidth,
                             (this.cursorY + dy + this.screenHeight) % this.screenHeight);
      return true;
   }

   private boolean moveCursorBackward() {
      if (this.keyboardLocked) {
         return false;
      }
      // Steps back one linear position, wrapping from a row start to the previous row end and from
      // 0 to the last position: width 80 at (0,1) gives 79, which is (79,0).
      int position = (this.cursorX + this.cursorY * this.screenWidth - 1 + this.screenLength) % this.screenLength;
      this.setCursorPosition(position % this.screenWidth,position / this.screenWidth);
      return true;
   }

   private boolean advanceCursor(boolean adjustForFields) {
      if (this.keyboardLocked) {
         return false;
      }
      // One position forward, wrapping from the last position to 0.
      int position = (this.cursorX + this.cursorY * this.screenWidth + 1) % this.screenLength;
      int cx = position % this.screenWidth;
      int cy = position / this.screenWidth;
      // With adjustment on, a position outside every field sends the cursor to the next field
      // instead.
      if (adjustForFields) {
         HostField field = this.hostFields == null ? null : this.hostFields.get(cx,cy);
         if (field == null) {
            return this.moveToNextField();
         }
      }
      this.setCursorPosition(cx,cy);
      return true;
   }

   private boolean moveCursorToNextLine() {
      if (this.keyboardLocked) {
         return false;
      }
      // Goes to column 0 of the next row; the last row wraps to row 0.
      this.setCursorPosition(0,(this.cursorY+1) % this.screenHeight);
      return true;
   }

   private boolean moveToFirstField() {
      if (this.keyboardLocked) {
         return false;
      }
      // Passes !editMode, the same flag moveToNextField and moveToPreviousField pass; with no
      // field found the cursor goes to 0,0.
      HostField field = this.hostFields == null ? null : this.hostFields.getFirst(!this.editMode);
      if (field == null) {
         this.setCursorPosition(0,0);
      } else {
         this.setCursorPosition(field.x,field.y);
      }
      return true;
   }

   private boolean moveToFieldEnd() {
      if (this.keyboardLocked) {
         return false;
      }
      HostField field = this.hostFields == null ? null : this.hostFields.get(this.cursorX,this.cursorY);
      if ((field == null) || (field.isProtected && !this.editMode)) {
         return false;
      }
      int offset;
      // Scans back from the field's last position for the last non-blank char and puts the cursor
      // just after it, or on it when it is the last position: a field at 100 of length 10 holding
      // "ABC" ends at offset 3, position 103.
      for (offset=field.length-1; offset > 0; offset--) {
         char ch = this.characters[(field.position + offset) % this.screenLength];
         if ((ch != 0x00) && (ch != ' ')) {
            if (offset < field.length-1) {
               offset++;
            }
            break;
         }
      }
      // If the scan finds nothing after the first position, offset ends at 0 and the cursor goes
      // to the field start.
      int position = (field.position + offset) % this.screenLength;
      this.setCursorPosition(position%this.screenWidth,position/this.screenWidth);
      return true;
   }

   private boolean moveToNextField() {
      if (this.keyboardLocked) {
         return false;
      }
      HostField field = this.hostFields == null ? null : this.hostFields.getNext(this.cursorX,this.cursorY,!this.editMode);
      // With no next field the cursor stays where it is, yet the key still counts as accepted.
      if (field != null) {
         this.setCursorPosition(field.x,field.y);
      }
      return true;
   }

   private boolean moveToPreviousField() {
      if (this.keyboardLocked) {
         return false;
      }
      HostField field = this.hostFields == null ? null : this.hostFields.getPrevious(this.cursorX,this.cursorY,!this.editMode);
      if (field != null) {
         this.setCursorPosition(field.x,field.y);
      }
      return true;
   }

   private boolean deleteCharacter() {
      if (this.keyboardLocked) {
         return false;
      }
      HostField field = this.hostFields == null ? null : this.hostFields.get(this.cursorX,this.cursorY);
      if ((field == null) || (field.isProtected && !this.editMode)) {
         this.lockKeyboard();
         return false;
      }
      int fieldIndex = this.cursorX + this.cursorY * this.screenWidth;
      int numRemaining = (field.position + field.length) - fieldIndex;
      // Shifts the rest of the field left over the cursor position: at 105 in a field covering 100
      // to 109, 105 gets 106 up to 108 getting 109.
      for (int shiftFrom=1; shiftFrom < numRemaining; shiftFrom++) {
         this.characters[(fieldIndex + shiftFrom-1) % this.screenLength] = this.characters[(fieldIndex + shiftFrom) % this.screenLength];
      }
      // The freed last position of the field becomes a space, not a null.
      this.characters[(fieldIndex + numRemaining-1) % this.screenLength] = ' ';
      this.session.onScreenChange(this,fieldIndex,(fieldIndex + numRemaining-1) % this.screenLength);
      return true;
   }

   private void lockKeyboard() {
      // The alarm and state event happen only on the first lock, so repeated errors do not
      // re-sound; lockedOnError is left unchanged.
      if (!this.keyboardLocked) {
         this.keyboardLocked = true;
         this.session.soundAlarm(this);
         this.session.onStateChange(this);
      }
   }

   private void lockKeyboardOnError() {
      // Same as lockKeyboard but marks the lock as a field-full error for getSessionState.
      if (!this.keyboardLocked) {
         this.lockedOnError = true;
         this.keyboardLocked = true;
         this.session.soundAlarm(this);
         this.session.onStateChange(this);
      }
   }

   private boolean backspace() {
      if (this.keyboardLocked) {
         return false;
      }
      // The position before the cursor is checked first, so a backspace into a protected or
      // non-field position locks the keyboard without moving the cursor.
      int position = (this.cursorX + this.cursorY * this.screenWidth - 1 + this.screenLength) % this.screenLength;
      HostField field = this.hostFields == null ? null : this.hostFields.get(position);
      if ((field == null) || (field.isProtected && !this.editMode)) {
         this.lockKeyboard();
         return false;
      }
      // After stepping back, deleteCharacter shifts the rest of that field left over the deleted
      // char.
      this.moveCursorBackward();
      return this.deleteCharacter();
   }

   private boolean eraseToFieldEnd() {
      if (this.keyboardLocked) {
         return false;
      }
      HostField field = this.hostFields == null ? null : this.hostFields.get(this.cursorX,this.cursorY);
      if ((field == null) || (field.isProtected && !this.editMode)) {
         this.lockKeyboard();
         return false;
      }
      int fieldIndex = this.cursorX + this.cursorY * this.screenWidth;
      int numRemaining = (field.position + field.length) - fieldIndex;
      // Blanks with spaces from the cursor through the field end, wrapping past the last screen
      // position.
      for (int i=0; i < numRemaining; i++) {
         this.characters[(i + fieldIndex) % this.screenLength] = ' ';
      }
      this.session.onScreenChange(this,fieldIndex,(fieldIndex + numRemaining-1) % this.screenLength);
      return true;
   }

   /**
    * Blanks every unprotected field, or every field in edit mode, with one screen-change event per
    * field; returns true even when there are no fields.
    */
   private boolean eraseUnprotectedFields() {
      if (this.keyboardLocked) {
         return false;
      }
      if (this.hostFields != null) {
         for (int i=0,len=this.hostFields.getCount(); i < len; i++) {
            HostField field = this.hostFields.getFromIndex(i);
            if (field == null) {
               continue;
            }
            if (!field.isProtected || this.editMode) {
               for (int j=field.length; --j >= 0;) {
                  this.characters[(j + field.position) % this.screenLength] = ' ';
               }
               this.session.onScreenChange(this,field.position,(field.position + field.length-1) % this.screenLength);
            }
         }
      }
      return true;
   }

   // AID codes of PF1..PF24 start at 276
   private boolean sendPfKey(int pfKey) {
      // PF12, for example, sends 276 + 11 = 287.
      return this.sendAidKey(276 + pfKey-1);
   }
   // AID codes of PA1..PA3 start at 306
   private boolean sendPaKey(int paKey) {
      // PA2, for example, sends 306 + 1 = 307.
      return this.sendAidKey(306 + paKey-1);
   }
   private boolean sendEraseInputKey() {
      return this.sendAidKey(304);
   }
   private boolean sendClearKey() {
      return this.sendAidKey(259);
   }
   private boolean sendEnterKey() {
      return this.sendAidKey(257);
   }
   private boolean sendAttentionKey() {
      return this.sendAidKey(261);
   }
   private boolean sendResetKey() {
      return this.sendAidKey(305);
   }
   private boolean sendSysReqKey() {
      return this.sendAidKey(319);
   }
   private boolean sendAidKey(int aidKey) {
      // AID keys are refused while the keyboard or screen is locked or in edit mode.
      if (this.keyboardLocked || this.screenLocked || this.editMode) {
         return false;
      }
      // Hands the runtime the current screen, the live buffer array itself and this peer, whose
      // onScreenLock and onScreenChange methods lock or replace the screen.
      this.runtime.onSendKeyPressed(this.screen,this.characters,aidKey,this);
      return true;
   }

   public void onScreenLock() {
      // The lock lasts until onScreenChange runs.
      this.screenLocked = true;
      this.session.onStateChange(this);
   }

   /**
    * A null screen keeps the current one and only releases the screen lock; a non-null screen is
    * loaded in full.
    */
   public void onScreenChange(EEScreen eeScreen) {
      synchronized (this.session) {
         this.processingDataStream = true;
         this.session.onHostDataStreamProcessing(this,true);

         if (eeScreen != null) {
            this.loadScreen(eeScreen);
         }
         // loadScreen already clears screenLocked, so this branch sends a state event only when no
         // new screen was given.
         if (this.screenLocked) {
            this.screenLocked = false;
            this.session.onStateChange(this);
         }

         this.processingDataStream = false;
         this.session.onHostDataStreamProcessing(this,false);
      }
   }

   //===================================================
   // Host method dummies
   //===================================================
   public String getLastError(boolean clear) {
      // A message is given only for a non-3270 screen with a locked keyboard; the clear flag has
      // no effect.
      return !this.keyboardLocked || this.is3270() ? null : "Cursor in protected field";
   }
   public void setLastError(String errorMessage) {}
   public String getDeviceName() { return null; }
   public boolean isPrinter() { return false; }
   public boolean doesFieldHaveExtendedAttributes(HostField hostField) {
      // On 3270 screens, compares each field position's attribute with the attribute of the
      // position just before the field, wrapping at 0; any difference means extended attributes.
      if (this.is3270()) {
         int position = hostField.position;
         int attr = this.attributes[(position + this.screenLength-1) % this.screenLength];
         for (int len=hostField.length; len > 0; len--) {
            if (this.attributes[position] != attr) {
               return true;
            }
            position = (position + 1) % this.screenLength;
         }
      }
      return false;
   }
   public int getNewCharAttribute(HostField hostField) {
      // The attribute of the position just before the field start, wrapping from position 0 to the
      // last position.
      return this.attributes[(hostField.x + hostField.y * this.screenWidth + this.screenLength - 1) % this.screenLength];
   }
   public int getClientHostFieldFlags(HostField hostField) {
      return 0;
   }
   public boolean isAutoReconnectSessionEnabled() {
      return false;
   }
   public int getHomeAddress() {
      // Linear index of the first unprotected field, or 0 when there is none.
      HostField field = this.hostFields == null ? null : this.hostFields.getFirstUnprotected();
      return field == null ? 0 : (field.x + field.y * this.screenWidth);
   }
   public boolean setHostField(HostField hostField, String string, int[] attributes) {
      // Writes the first length chars of string into the field's positions, wrapping at the screen
      // end, with no check of protection or keyboard lock.
      for (int i=hostField.length; --i >= 0;) {
         this.characters[(i + hostField.position) % this.screenLength] = string.charAt(i);
      }
      this.session.onScreenChange(this,hostField.position,(hostField.position + hostField.length-1) % this.screenLength);
      return true;
   }
   public String getAllowedCharacters() {
      return "";
   }
   public boolean isFieldFormatted() {
      EEScreen eeScreen = this.screen;
      return eeScreen == null ? false : eeScreen.isFieldFormatted();
   }
   public boolean isDisplayInSystemRequestMode() { return false; }
   public SocketCommNIO getComm() { return null; }
   public HostSession getHostSession() { return this.session; }

   //===================================================
   // Utility methods
   //===================================================
   public String[] getCanonicalScreenFileNames() {
      // File names of every screen the master holds, in its list order.
      List allScreens = this.master.getAllScreens();
      List list = new ArrayList();
      for (Iterator ii=allScreens.iterator(); ii.hasNext();) {
         EEScreen eeScreen = (EEScreen)ii.next();
         list.add(eeScreen.getFileName());
      }
      return (String[])list.toArray(new String[list.size()]);
   }
   public String getCurrentCanonicalScreenFileName() {
      if (this.screen == null) {
         return null;
      }
      EEScreen eeScreen = this.screen;
      return eeScreen == null ? null : eeScreen.getFileName();
   }
   public boolean canEdit() {
      // Editing needs a loaded screen and a master that allows it.
      return (this.screen != null) && (this.master != null) && this.master.canEdit();
   }
   public void setEditMode(boolean editMode) {
      if (!this.canEdit()) {
         return;
      }
      // The keyboard is unlocked even when the mode does not change.
      this.unlockKeyboard();
      if (editMode != this.editMode) {
         this.editMode = editMode;
         // Which fields accept input depends on edit mode, so listeners are told the fields
         // changed.
         this.session.onFieldChange(this);
      }
   }
   public void setForeground(int x, int y, int length, int foregroundColor) {
      if (this.screen != null) {
         int position = x + y * this.screenWidth;
         // The screen model and the local attributes are both updated so a later reload matches
         // what is shown.
         this.screen.setForeground(position,length,foregroundColor);
         for (int i=position,len=length; --len >= 0;) {
            // The new value keeps only bits 0xF0 of the old attribute and ORs in the colour;
            // positions wrap at the screen end.
            this.attributes[i] = (this.attributes[i] & 0xF0) | foregroundColor;
            i = (i+1) % this.screenLength;
         }
         this.session.onScreenChange(this,position,(position + length-1) % this.screenLength);
      }
   }
   public void setBackground(int x, int y, int length, int backgroundColor) {
      if (this.screen != null) {
         int position = x + y * this.screenWidth;
         // The colour moves into bits 4 to 7: colour 2 becomes 0x20, and the low nibble of each
         // attribute is kept.
         int background = backgroundColor << 4;
         this.screen.setBackground(position,length,background);
         for (int i=position,len=length; --len >= 0;) {
            this.attributes[i] = (this.attributes[i] & 0x0f) | background;
            i = (i+1) % this.screenLength;
         }
         this.session.onScreenChange(this,position,(position + length-1) % this.screenLength);
      }
   }
   public boolean hasUnderline(HostField hostField) {
      return (this.screen == null) ? false : this.screen.hasUnderline(hostField);
   }

   //---------------------------------------------------
   // Capture editing
   //---------------------------------------------------
   /*
    * Return true if the EE master holds exactly one captured screen.
    */
   public boolean isCaptureEditable() {
      // Capture editing needs exactly one screen in the master.
      return this.master.getAllScreens().size() == 1;
   }
   /*
    * Get the EEScreen that is to be edited.
    */
   public EEScreen getCaptureEditScreen() {
      // Returns the first screen only when the master can edit, otherwise null.
      return this.master.canEdit() ? (EEScreen)this.master.getAllScreens().get(0) : null;
   }
   /*
    * Return true if the EE master has at least one captured screen.
    */
   public boolean hasScreenCaptures() {
      return !this.master.getAllScreens().isEmpty();
   }
   /*
    * Broadcast a refreshing of the field attributes.
    */
   public void setRefreshedFields(EEField[] eeFields, int[] attributes) {
      // Nothing changes unless the fields differ from the screen's current ones; the caller's
      // attributes array must hold at least screenLength entries.
      if (this.screen.areChanged(eeFields)) {
         // 0x400 is the underline attribute bit
         int numRemaining = this.screenLength;
         // Clears underline everywhere in both the local and the caller's attributes before
         // setting it again, so fields that lost underlining are cleared.
         while (--numRemaining >= 0) {
            this.attributes[numRemaining] &= ~0x400;
            attributes[numRemaining] &= ~0x400;
         }
         this.screen.setRefreshedFields(eeFields);
         for (EEField field : eeFields) {
            if (field.isUnderlined) {
               int fieldIndex = field.position;
               int fieldLength = field.length;
               // Marks each position of an underlined field, wrapping at the screen end.
               while (--fieldLength >= 0) {
                  this.attributes[fieldIndex] |= 0x400;
                  attributes[fieldIndex] |= 0x400;
                  fieldIndex = (fieldIndex+1) % this.screenLength;
               }
            }
         }
         this.session.onFieldChange(this);
      }
   }
   /*
    * Save the capture being edited.
    */
   public void saveEditedCapture() throws IOException {
      EEScreen screen = this.getCaptureEditScreen();
      // Stores the current cursor in the screen so the saved capture reopens with the cursor where
      // it is now.
      screen.setCursorPos(this.cursorX,this.cursorY);
      String fileName = this.getCaptureEditScreen().getFileName();
      // The capture is overwritten in place under the screen's own file name, as a file holding
      // just this screen.
      XOutputFile out = new XOutputFile(fileName);
      try {
         EEFile eeFile = new EEFile();
         eeFile.addScreen(screen);
         eeFile.write(out);
         // Closing explicitly and then clearing out stops the finally block from closing twice; if
         // writing fails, the finally block still closes the file.
         out.close();
         out = null;
         // The timestamp is read after close, so it is the modification time of the file just
         // written.
         eeFile.updateTimestamp(new File(fileName).lastModified());
      } finally {
         if (out != null) {
            out.close();
         }
      }
   }
}
