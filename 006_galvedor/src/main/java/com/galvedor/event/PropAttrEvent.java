package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * An attribute of a property has changed. Attribute identifiers: 1 read-only, 2 private,
 * 3 nullable, 4 private change event, 5 errored name, 6 errors, 7 extends, 8 extends private,
 * 9 extends final, 10 extends override.
 */
public class PropAttrEvent extends GEvent {

    private final int attributeID;
    private final Object newValue;
    private final Object oldValue;

    public PropAttrEvent(GProp<?> prop, int attributeID, Object newValue, Object oldValue, boolean remoteInduced) {
        super(prop, 0, remoteInduced);
        this.attributeID = attributeID;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    /**
     * Returns the identifier of the attribute that changed.
     */
    public int getAttributeID() {
        return attributeID;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",attribute=").append(attributeID).append(",new=").append(newValue).append(",old=").append(oldValue);
    }
}
