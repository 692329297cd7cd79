package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Asks a property and everything below it to refresh what it shows.
 */
public class RefreshEvent extends GEvent {

    /**
     * One array shared by every instance, so changing what getOperations returns changes it for
     * all refresh events.
     */
    private static final Operation[] operations = new Operation[]{Operation.SELF, Operation.CHILDREN};

    public RefreshEvent(GProp<?> prop) {
        super(prop, 16, false);
    }

    @Override
    public Operation[] getOperations() {
        return operations;
    }
}
