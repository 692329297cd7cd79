package com.galvedor.server.app;

import com.galvedor.prop.PropCnr;

/**
 * A virtualized property: the copy made for a session, the original property and its reference.
 *
 * @param <PROPCNR> the type of the property
 */
public final class VirtualizedItem<PROPCNR extends PropCnr> {
    /** Reference of the original property. */
    public final String reference;

    /** The copy for the session. */
    public final PROPCNR virtualizedProperty;

    /** The original property in the module project. */
    public final PROPCNR originalProperty;

    /** Sequence number of the item in its container. */
    public final long sequenceNumber;

    /**
     * All four fields are final and are set only here, so an item never changes once made. No
     * argument is checked, so nulls are stored as given.
     */
    public VirtualizedItem(String reference, PROPCNR virtualizedProperty, PROPCNR originalProperty, long sequenceNumber) {
        this.reference = reference;
        this.virtualizedProperty = virtualizedProperty;
        this.originalProperty = originalProperty;
        this.sequenceNumber = sequenceNumber;
    }
}
