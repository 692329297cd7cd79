package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * The properties of a container were reordered.
 */
public class PropReorderEvent extends GEvent {

    private final GProp<?>[] oldOrder;

    /**
     * @param container the container
     * @param oldOrder the properties in their previous order
     * @param remoteInduced true if the property manager applied a remote change
     */
    public PropReorderEvent(PropCnr container, GProp<?>[] oldOrder, boolean remoteInduced) {
        // Id 8. Unlike most events built here, it can be remote-induced.
        super(container, 8, remoteInduced);
        this.oldOrder = oldOrder;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",oldOrder=[");
        // Prints the names in their previous order, e.g. oldOrder=[a,b,c].
        for (int i = 0; i < oldOrder.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(oldOrder[i].getPropName());
        }
        sb.append(']');
    }
}
