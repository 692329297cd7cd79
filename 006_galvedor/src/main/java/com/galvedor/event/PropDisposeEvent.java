package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A property was disposed.
 */
public class PropDisposeEvent extends GEvent {

    private final PropCnr parent;
    private final boolean recursive;

    /**
     * @param prop the disposed property
     * @param parent its parent at the time, or null
     * @param recursive true if disposed as part of a disposed tree
     */
    public PropDisposeEvent(GProp<?> prop, PropCnr parent, boolean recursive) {
        // Id 5 is exempt from isCancelled, so this event still reaches handlers after the property
        // is disposed.
        super(prop, 5, false);
        this.parent = parent;
        this.recursive = recursive;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",parent=").append(parent != null ? parent.getPropName() : null);
        if (recursive) {
            sb.append(",recursive");
        }
    }
}
