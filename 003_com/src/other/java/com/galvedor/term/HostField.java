/*
 * Describes one field of a host screen: its input type, justification, protection and display
 * flags, start cell and length. It serializes itself to and from transactions in a fixed layout
 * that append and readFrom share. HostFields.add completes its position or coordinates, sets
 * screenWidth and links nextField, so the fields of a screen can be walked in order through
 * getNextField.
 */
package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

public class HostField {
    public int type;
    public static final int HFT_AnyCharacter = 1;
    public static final int HFT_AlphaOnly = 2;
    public static final int HFT_Alphanumeric = 3;
    public static final int HFT_UpperOnly = 4;
    public static final int HFT_NumericOnly = 5;
    public static final int HFT_DigitsOnly = 6;
    public static final int HFT_SignedNumeric = 7;
    public static final int HFT_ImpliedDecimal = 8;
    public static final int HFT_NumericShift = 9;
    public static final int HFT_KatakanaShift = 10;

    public int justification;
    public static final int HFJ_NoAdjust = 0;
    public static final int HFJ_RightZero = 1;
    public static final int HFJ_RightBlank = 2;
    public static final int HFJ_Fill = 3;

    public boolean isFieldExitRequired;
    public boolean isHidden;
    public boolean isProtected;

    /**
     * the lower-case characters should be automatically shifted to upper case.
     */
    public boolean isLowerTranslatedToUpper;
    /**
     * position x of start
     *
     * @see #position
     */
    public int x = -1;
    public int y;
    /**
     * Offset of the first cell, x + y * width; -1 means unset, and HostFields.add fills in
     * whichever of position or x/y is unset.
     */
    public int position = -1;
    /**
     * Number of cells, which may run past the last cell and wrap to offset 0; HostFields does not
     * store a field of length zero.
     */
    public int length;
    public int screenWidth;
    /**
     * Set by HostFields.add when the following field is added, so the last field added has none.
     */
    public HostField nextField;

    public HostField getNextField() {
        return nextField;
    }

    public int getPos() {
        return position;
    }

    public boolean isEmpty(HostScreen hs) {
        // True when the field's length characters, read from its start, are all ones that
        // String.trim removes, such as spaces.
        return hs.getStringAbsolute(x, y, length).trim().isEmpty();
    }

    public void append(SendTransaction st) {
        // Type fills the low four bits and justification the bits above, the split readFrom
        // undoes; types 1 to 10 fit in four bits.
        st.appendByte(type | (justification << 4));
        // Flag bits are 1 field exit required, 2 hidden, 4 protected and 8 lower-to-upper, the
        // same bits readFrom tests.
        int f = 0;
        if (isFieldExitRequired) {
            f |= 1;
        }
        if (isHidden) {
            f |= 2;
        }
        if (isProtected) {
            f |= 4;
        }
        if (isLowerTranslatedToUpper) {
            f |= 8;
        }
        st.appendByte(f);
        // x and y take one byte each while position and length use appendUnsigned; readFrom reads
        // them back in this order.
        st.appendByte(x);
        st.appendByte(y);
        st.appendUnsigned(position);
        st.appendUnsigned(length);
    }

    /**
     * Must consume exactly what append writes, in the same order; screenWidth and nextField are
     * not transmitted and are set later by HostFields.add.
     */
    void readFrom(ReadTransaction rt) {
        int tj = rt.readByte();
        this.type = tj & 0xf;
        this.justification = tj >> 4;
        tj = rt.readByte();
        this.isFieldExitRequired = (tj & 1) != 0;
        this.isHidden = (tj & 2) != 0;
        this.isProtected = (tj & 4) != 0;
        this.isLowerTranslatedToUpper = (tj & 8) != 0;
        this.x = rt.readByte();
        this.y = rt.readByte();
        this.position = rt.readUnsigned();
        this.length = rt.readUnsigned();
    }

    /**
     * A value outside the four constants is shown with its number rather than rejected, as
     * getTypeString does for types.
     */
    public String getJustificationString() {
        switch (justification) {
            case HostField.HFJ_NoAdjust:
                return "None";
            case HostField.HFJ_Fill:
                return "Fill";
            case HostField.HFJ_RightBlank:
                return "Right justified, blank-filled";
            case HostField.HFJ_RightZero:
                return "Right justified, zero-filled";
            default:
                return "(unknown value=" + justification + ")";
        }
    }

    public String getTypeString() {
        switch (type) {
            case HostField.HFT_AnyCharacter:
                return "Any character";
            case HostField.HFT_AlphaOnly:
                return "Alpha only";
            case HostField.HFT_Alphanumeric:
                return "Alphanumeric";
            case HostField.HFT_UpperOnly:
                return "Upper case";
            case HostField.HFT_NumericOnly:
                return "Numeric";
            case HostField.HFT_DigitsOnly:
                return "Digits only";
            case HostField.HFT_SignedNumeric:
                return "Signed numeric";
            case HostField.HFT_ImpliedDecimal:
                return "Implied decimal number";
            case HostField.HFT_NumericShift:
                return "Numeric shift";
            case HostField.HFT_KatakanaShift:
                return "Katakana shift";
            default:
                return "(unknown value=" + type + ")";

        }
    }

}
