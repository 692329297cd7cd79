package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A property was renamed.
 */
public class PropNameEvent extends GEvent {

    private final Atom oldAtom;
    private final boolean deleteIfUnnamedExtendingExist;

    /**
     * @param prop the renamed property
     * @param oldAtom the previous name
     * @param deleteIfUnnamedExtendingExist true if the rename may delete an extending property of the old name
     */
    public PropNameEvent(GProp<?> prop, Atom oldAtom, boolean deleteIfUnnamedExtendingExist) {
        // Id 4 lies in the clear-cache range 1 to 11. It is never remote-induced and bubbles up by
        // the default route.
        super(prop, 4, false);
        this.oldAtom = oldAtom;
        this.deleteIfUnnamedExtendingExist = deleteIfUnnamedExtendingExist;
    }

    public Atom getOldAtom() {
        return oldAtom;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",oldName=").append(oldAtom);
        if (deleteIfUnnamedExtendingExist) {
            sb.append(",deleteIfUnnamedExtendingExist");
        }
    }
}
