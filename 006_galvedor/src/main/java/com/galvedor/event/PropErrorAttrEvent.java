package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropError;

/**
 * The errors of a property have changed (attribute 6).
 */
public class PropErrorAttrEvent extends PropAttrEvent {

    private final String errorID;
    private final IPropErrorItem errorItem;
    private final int severity;
    private final int oldSeverity;

    /**
     * @param prop the property
     * @param newErrors the errors now, or null
     * @param oldErrors the errors before, or null
     * @param errorID the identifier of the added or removed error item, or null when all errors were set
     * @param errorItem the added error item, or null
     * @param severity the error severity of the property tree now
     * @param oldSeverity the error severity of the property tree before
     */
    public PropErrorAttrEvent(GProp<?> prop, PropError newErrors, PropError oldErrors, String errorID, IPropErrorItem errorItem,
            int severity, int oldSeverity) {
        // Sent as attribute 6 with event id 0. The new and old errors become the attribute's new
        // and old values.
        super(prop, 6, newErrors, oldErrors, false);
        this.errorID = errorID;
        this.errorItem = errorItem;
        this.severity = severity;
        this.oldSeverity = oldSeverity;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        // The attribute id and values from PropAttrEvent come first, then the error fields.
        super.appendDetails(sb);
        sb.append(",errorID=").append(errorID);
        if (errorItem != null) {
            sb.append(",item=").append(errorItem);
        }
        sb.append(",severity=").append(severity).append(",oldSeverity=").append(oldSeverity);
    }
}
