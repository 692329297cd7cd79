package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * A project was renamed or moved; sent to a property and everything below it so that
 * references into the project follow the new name.
 */
public class ProjectNameEvent extends GEvent {

    /**
     * Walks down from the given property only. Listeners and parents are not reached.
     */
    private static final Operation[] operations = new Operation[]{Operation.SELF, Operation.CHILDREN};

    private final String oldName;
    private final String newName;

    public ProjectNameEvent(GProp<?> prop, String oldName, String newName) {
        // Id 15 lies outside 1 to 11, so isClearCacheEvent is false for a project rename.
        super(prop, 15, false);
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public Operation[] getOperations() {
        return operations;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",oldName=").append(oldName).append(",newName=").append(newName);
    }
}
