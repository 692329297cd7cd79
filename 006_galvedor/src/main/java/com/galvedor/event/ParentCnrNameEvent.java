/*
 * Describes a container rename, with event ID 10 and never remote induced; the SELF and CHILDREN
 * operations carry it to the container and its subtree, and it keeps the old name and a deletion
 * flag for its detail text.
 */
package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A container was renamed; sent to the container and everything below it.
 */
public class ParentCnrNameEvent extends GEvent {

    private static final Operation[] operations = new Operation[]{Operation.SELF, Operation.CHILDREN};

    private final Atom oldAtom;
    private final boolean deleteIfUnnamedExtendingExist;

    public ParentCnrNameEvent(PropCnr container, Atom oldAtom, boolean deleteIfUnnamedExtendingExist) {
        super(container, 10, false);
        this.oldAtom = oldAtom;
        this.deleteIfUnnamedExtendingExist = deleteIfUnnamedExtendingExist;
    }

    @Override
    public Operation[] getOperations() {
        return operations;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",oldName=").append(oldAtom);
        // The flag is printed only when true, so its absence in the text means false.
        if (deleteIfUnnamedExtendingExist) {
            sb.append(",deleteIfUnnamedExtendingExist");
        }
    }
}
