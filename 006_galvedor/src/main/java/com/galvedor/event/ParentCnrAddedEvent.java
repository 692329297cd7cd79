package com.galvedor.event;

import com.galvedor.prop.PropCnr;

/**
 * A container was added to a parent; sent to the container and everything below it.
 */
public class ParentCnrAddedEvent extends GEvent {

    /**
     * Goes down only: the container and then its children. No listeners run and nothing goes to
     * the parent.
     */
    private static final Operation[] operations = new Operation[]{Operation.SELF, Operation.CHILDREN};

    /**
     * @param eventID the event identifier (9)
     * @param container the added container
     * @param remoteInduced true if the property manager applied a remote change
     */
    public ParentCnrAddedEvent(int eventID, PropCnr container, boolean remoteInduced) {
        super(container, eventID, remoteInduced);
    }

    @Override
    public Operation[] getOperations() {
        return operations;
    }
}
