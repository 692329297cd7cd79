/*
 * Captures one host field's screen attributes so the field can be sent to a client and later
 * updated from the client's reply. The constructor copies the attribute of each screen cell the
 * field covers, but only when the session reports extended attributes for the field. writeTo then
 * serializes position, length, flag bits and the optional attribute value. readFrom maps the
 * per-cell attribute indices sent back onto the captured values before handing the new text to the
 * session.
 */
package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.term.tn3270e.Display3270;
import com.galvedor.term.tn3270e.HostSession3270;

class FieldSnapshot {

    private HostSession session;
    private HostField fld;
    private boolean hasFieldAttribute;
    private int[] screenAttributes;
    private int fieldAttribute;

    FieldSnapshot(HostSession session, HostField fld) {
        this.session = session;
        this.fld = fld;
        hasFieldAttribute = session.fieldHasExtendedAttributes(fld);
        if (hasFieldAttribute) {
            // Any failure here, including a peer that is not a HostSession3270, turns attributes
            // off instead of failing the snapshot.
            try {
                Display3270 d =
                        ((com.galvedor.term.tn3270e.HostSession3270) session.getPeer()).display;
                int l = fld.length;
                int screenLength = d.getScreenLength();
                int displayAttr[] = d.getDisplayAttr();
                // Linear screen offset of the field start; for example, x=5 and y=2 on an
                // 80-column display give 5 + 2*80 = 165.
                int c = fld.x + fld.y * d.getWidth();

                fieldAttribute = d.getFieldAttribute(c);
                screenAttributes = new int[l];
                // screen positions wrap around at the end of the display
                for (int i = 0; i < l; i++, c = (c + 1) % screenLength) {
                    screenAttributes[i] = displayAttr[c];
                }
            } catch (Exception _e) {
                hasFieldAttribute = false;
            }
        }
    }

    void writeTo(SendTransaction p) {
        p.appendUShort(fld.position);
        p.appendUShort(fld.length);
        // Flag bits are 1 for protected, 2 for hidden and 4 for attributes that follow, so a
        // reader must check bit 4 to know whether the extra unsigned value is present.
        p.appendByte(
                (fld.isProtected ? (byte) 1 : (byte) 0)
                | (fld.isHidden ? (byte) 2 : (byte) 0)
                | (hasFieldAttribute ? (byte) 4 : (byte) 0));
        if (hasFieldAttribute) {
            p.appendUnsigned(session.getNewCharAttribute(fld));
        }
        p.appendUnsigned(session.getClientFieldFlags(fld));
    }

    void readFrom(ReadTransaction p, boolean areAttributesEnabled) {
        String s = p.readString();
        int[] fieldAttributes = null;
        if (areAttributesEnabled) {
            int l = fld.length;
            fieldAttributes = new int[l];
            for (int i = 0; i < l; i++) {
                fieldAttributes[i] = p.readShort();
            }
            // convert relative field attr positions to absolute field attr
            for (int i = l - 1; i >= 0; i--) {
                int j = fieldAttributes[i];
                fieldAttributes[i] = (screenAttributes != null && j >= 0 && j < screenAttributes.length
                        ? screenAttributes[j] : fieldAttribute);
            }
        }
        session.setHostField(fld, s, fieldAttributes);
    }
}
