package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropMgr;

/**
 * The value of a property has changed.
 */
public class PropValueEvent extends GEvent {

    /**
     * Values are stored as given; toString prints a null value as "null".
     */
    private final Object newValue;
    private final Object oldValue;
    private final IGProp<?> requestor;

    /**
     * A change with neither a requestor nor a manager from the remote side.
     */
    public PropValueEvent(GProp<?> prop, Object newValue, Object oldValue) {
        this(prop, newValue, oldValue, (IGProp<?>)null, null);
    }

    public PropValueEvent(GProp<?> prop, Object newValue, Object oldValue, IGProp<?> requestor) {
        this(prop, newValue, oldValue, requestor, null);
    }

    /**
     * A change applied by the manager from the remote side, so it has no requestor.
     */
    public PropValueEvent(GProp<?> prop, Object newValue, Object oldValue, PropMgr mgr) {
        this(prop, newValue, oldValue, null, mgr);
    }

    /**
     * @param prop the changed property
     * @param newValue the new value
     * @param oldValue the previous value
     * @param requestor the property that caused the change, or null
     * @param mgr the property manager that applied a remote change, or null
     */
    public PropValueEvent(GProp<?> prop, Object newValue, Object oldValue, IGProp<?> requestor, PropMgr mgr) {
        super(prop, 1, mgr);
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.requestor = requestor;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",new=").append(newValue).append(",old=").append(oldValue);
        // The requestor is left out of the text when the change had none.
        if (requestor != null) {
            sb.append(",requestor=").append(requestor.getPropName());
        }
    }
}
