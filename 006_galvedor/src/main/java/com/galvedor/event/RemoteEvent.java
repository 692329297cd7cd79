package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

/**
 * Event between a property and its copy on the remote side (99). One that is remote induced
 * came from the remote side and goes to the {@code onRemoteEvent} of its source; one that is
 * not is raised locally and is to be sent to the remote side.
 */
public class RemoteEvent extends GEvent {

    private final int localID;
    private final PropCnr parameters;
    private final PropMgr mgr;

    /**
     * A remote event raised on a property, to send to the remote side.
     */
    public RemoteEvent(GProp<?> prop, int localID, PropCnr parameters) {
        this(prop, localID, parameters, null);
    }

    /**
     * @param prop the property
     * @param localID the identifier of the event within the property
     * @param parameters the parameters, or null
     * @param mgr the property manager that received the event from the remote side, or null
     */
    public RemoteEvent(GProp<?> prop, int localID, PropCnr parameters, PropMgr mgr) {
        super(prop, 99, mgr);
        this.localID = localID;
        this.parameters = parameters;
        // Kept so that retarget(GProp) can hand the same receiving manager to its copy.
        this.mgr = mgr;
    }

    public int getLocalID() {
        return localID;
    }

    public PropCnr getParameters() {
        return parameters;
    }

    /**
     * Delivers this remote induced event to another property (the one that a proxy copy stands for).
     */
    public void retarget(GProp<?> prop) {
        // Passing mgr on keeps the copy in the same state as this event, unlike the overload
        // below, whose queued event has no manager.
        prop.onEvent(new RemoteEvent(prop, localID, parameters, mgr));
    }

    /**
     * Hands this event over to the property manager of the proxy copy <code>prop</code>, which
     * sends it to its remote side; the queued event is not remote induced.
     */
    public void retarget(GProp<?> prop, PropMgr targetMgr) {
        // No manager is given, so the queued event counts as raised locally and goes out to the
        // remote side of targetMgr.
        targetMgr.queueEvent(new RemoteEvent(prop, localID, parameters));
    }

    /**
     * A remote event raised on a property ({@code triggerRemoteEvent}) is also handed to the property manager of its
     * tree, which sends it to the remote side, when the tree communicates with one.
     */
    @Override
    public void sendSelf(GProp<?> prop, Operation operation, int pathPos) {
        // Local delivery comes first; queuing for the remote side follows.
        super.sendSelf(prop, operation, pathPos);
        // Only at the source, so the event is queued once rather than at each property it passes;
        // remote induced events are never sent back.
        if (prop == getSource() && !isRemoteInduced()) {
            // A container checks its own communication flag, any other property checks its
            // parent's; a property without a parent is never sent.
            PropCnr cnr = prop instanceof PropCnr ? (PropCnr)prop : prop.getParent();
            PropMgr targetMgr = cnr != null && cnr.isPropCommunicating() ? prop.getPropRootPropMgr() : null;
            if (targetMgr != null)
                targetMgr.queueEvent(this);
        }
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",localID=").append(localID);
    }
}
