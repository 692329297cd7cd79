/*
 * Describes a container moving under a new parent, with event ID 11 and never remote induced; the
 * SELF and CHILDREN operations carry it to the container and its subtree, and its detail text adds
 * the old name and old parent.
 */
package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A container was moved to another parent; sent to the container and everything below it.
 */
public class ParentCnrMoveEvent extends GEvent {

    private static final Operation[] operations = new Operation[]{Operation.SELF, Operation.CHILDREN};

    private final Atom oldAtom;
    private final PropCnr oldContainer;

    public ParentCnrMoveEvent(PropCnr container, Atom oldAtom, PropCnr oldContainer) {
        super(container, 11, false);
        this.oldAtom = oldAtom;
        this.oldContainer = oldContainer;
    }

    @Override
    public Operation[] getOperations() {
        return operations;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",oldName=").append(oldAtom);
        // A null old container prints as null instead of throwing.
        sb.append(",oldContainer=").append(oldContainer != null ? oldContainer.getPropName() : null);
    }
}
