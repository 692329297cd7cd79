package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

/**
 * A property was added to (2) or removed from (3) a container. The source is the container,
 * the target the added or removed property.
 */
public class PropCnrEvent extends GEvent {

    private final GProp<?> property;
    private final int index;
    private final IGProp<?> before;

    public PropCnrEvent(int eventID, PropCnr container, GProp<?> property, int index, PropMgr mgr) {
        this(eventID, container, property, index, null, mgr);
    }

    /**
     * @param eventID 2 for added, 3 for removed
     * @param container the container
     * @param property the added or removed property
     * @param index the index of the property in the container
     * @param before the property that the added one was inserted before, or null
     * @param mgr the property manager that applied a remote change, or null
     */
    public PropCnrEvent(int eventID, PropCnr container, GProp<?> property, int index, IGProp<?> before, PropMgr mgr) {
        // The source is the container, so the event bubbles up from it, while getEventTarget
        // returns the child.
        super(container, eventID, mgr);
        this.property = property;
        this.index = index;
        this.before = before;
    }

    public PropCnr getContainer() {
        // Both constructors pass the container as the source, so this cast holds for events built
        // here.
        return (PropCnr)getSource();
    }

    public GProp<?> getProperty() {
        return property;
    }

    @Override
    public GProp<?> getEventTarget() {
        return property;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        // Any id other than 2 is printed as removed.
        sb.append(getEventID() == 2 ? ",added=" : ",removed=").append(property != null ? property.getPropName() : null);
        sb.append(",index=").append(index);
        if (before != null) {
            sb.append(",before=").append(before.getPropName());
        }
    }
}
