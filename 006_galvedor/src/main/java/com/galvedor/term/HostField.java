/*
 * Describes one input field of a host terminal screen: its content type, justification, attribute
 * flags, absolute coordinates, offset, length, and a link to the next field. append and readFrom
 * write and read the same byte layout, so the two must change together. isEmpty reads the field's
 * text back from a HostScreen.
 */
package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

public class HostField
{
  // =============================================================================
  // HFT (Host Field Type)
  // =============================================================================
  
  public static final int HFT_AnyCharacter        = 1;
  /**
   * The type codes, 1 to 10, fit in the low four bits of the byte that append writes and readFrom
   * masks with 0xF.
   */
  public static final int HFT_AlphaOnly           = 2;
  public static final int HFT_Alphanumeric        = 3;
  public static final int HFT_UpperOnly           = 4;
  public static final int HFT_NumericOnly         = 5;
  public static final int HFT_DigitsOnly          = 6;
  public static final int HFT_SignedNumeric       = 7;
  public static final int HFT_ImpliedDecimal      = 8;
  public static final int HFT_NumericShift        = 9;
  public static final int HFT_KatakanaShift       = 10;

  // =============================================================================
  // HFJ (Host Field Justification)
  // =============================================================================

  public static final int HFJ_NoAdjust            = 0;
  public static final int HFJ_RightZero           = 1;    // Right with zero fill
  public static final int HFJ_RightBlank          = 2;    // Right with space fill
  /**
   * Justification codes 0 to 3 occupy the upper four bits of that same byte.
   */
  public static final int HFJ_Fill                = 3;

  public int type;        // Field type
  public int justification; // Justification
  public boolean isFieldExitRequired;
  public boolean isHidden;
  public boolean isProtected;
  public boolean isLowerTranslatedToUpper;
  public int x = -1;      // X - Host fields are always absolute
  public int y;           // Y - Host fields are always absolute
  /**
   * Both x and position stay -1 until set directly or by readFrom.
   */
  public int position = -1;   // Abs-Pos
  public int length;      // Field length
  public int screenWidth;
  /**
   * Links fields into a chain; this class only stores and returns the reference.
   */
  public HostField nextField;

  public HostField getNextField() { return nextField; }
  public int getPos() { return position; }

  public boolean isEmpty(HostScreen screen)
  {
    // Uses the screen's visibility-aware read, so NUL cells and cells whose two color nibbles
    // match come back as blanks. A field whose text is hidden by color is therefore reported
    // empty.
    return screen.getStringAbsolute(x, y, length).trim().isEmpty();
  }
  
  public void append(SendTransaction trn)
  {
    // Type goes in the low nibble and justification in the high one; for example, type 5 with
    // justification 2 gives 0x25.
    trn.appendByte(type | (justification << 4));

    // Bit 1 is exit required, 2 hidden, 4 protected, 8 upper-case translation. For example,
    // exit-required plus protected gives 5.
    int flags = 0;
    if (isFieldExitRequired)
      flags |= 1;
    if (isHidden)
      flags |= 2;
    if (isProtected)
      flags |= 4;
    if (isLowerTranslatedToUpper)
      flags |= 8;

    trn.appendByte(flags);
    // x and y are written as single bytes, while position and length use the unsigned encoding.
    trn.appendByte(x);
    trn.appendByte(y);
    trn.appendUnsigned(this.position);
    trn.appendUnsigned(this.length);
  }

  /**
   * Reads in exactly the order append writes, so any change to one needs the same change in the
   * other.
   */
  void readFrom(ReadTransaction sub)
  {
    int i = sub.readByte();
    this.type = i & 0xF;
    this.justification = i >> 4;
    i = sub.readByte();
    this.isFieldExitRequired = (i & 1) != 0;
    this.isHidden = (i & 2) != 0;
    this.isProtected = (i & 4) != 0;
    this.isLowerTranslatedToUpper = (i & 8) != 0;
    this.x = sub.readByte();
    this.y = sub.readByte();
    this.position = sub.readUnsigned();
    this.length = sub.readUnsigned();
  }

  /**
   * Describes the justification codes as text; values outside 0..3 give "(unknown value=n)".
   */
  public String getJustificationString() {
    switch (justification) {
      case 0: return "None";
      case 1: return "Right justified, zero-filled";
      case 2: return "Right justified, blank-filled";
      case 3: return "Fill";
      default:
        return "(unknown value=" + justification + ")";
    }
  }

  /**
   * Describes type codes 1..10 as text; any other value is reported as unknown with its number.
   */
  public String getTypeString() {
    switch (type) {
      case 1: return "Any character";
      case 2: return "Alphanumeric only";
      case 3: return "Alphanumeric";
      case 4: return "Upper case";
      case 5: return "Numeric";
      case 6: return "Digits only";
      case 7: return "Signed numeric";
      case 8: return "Implied decimal number";
      case 9: return "Numeric shift";
      case 10: return "Katakana shift";
      default:
        return "(unknown value=" + type + ")";
    }
  }
}
