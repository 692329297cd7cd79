package com.galvedor.event;

import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropMgr;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Event of the property tree. A property that receives an event runs the operations of
 * {@link #getOperations()} in turn: its own handler ({@code onEventSelf}), its listeners, its
 * parent (the event bubbles up) or its children (the event goes down). A property reached
 * through its parent does not send the event back up, one reached through a child does not
 * send it down again.
 * <p>
 * Event identifiers: 0 attribute changed, 1 value changed, 2 property added, 3 property removed,
 * 4 renamed, 5 disposed, 6 moved from, 7 moved to, 8 reordered, 9 parent container added,
 * 10 parent container renamed, 11 parent container moved, 14 resolve references,
 * 15 project renamed, 16 refresh, 99 remote event.
 */
public abstract class GEvent implements IPostEventProcessing {

    /** The steps that a property takes to process an event. */
    public enum Operation {
        INITIALIZED, SELF, LISTENERS, PARENT, CHILDREN
    }

    /**
     * This is the default route: own handler, then listeners, then up to the parent. The array is
     * shared by all events, so it must not be modified.
     */
    private static final Operation[] BUBBLE_UP = new Operation[]{Operation.SELF, Operation.LISTENERS, Operation.PARENT};

    private final GProp<?> source;
    private final int eventID;
    private final boolean remoteInduced;
    private GProp<?> initialProperty;
    // how the property now processing the event was reached
    private Operation reachedBy = Operation.INITIALIZED;
    /**
     * Created only when a post-processor is added. It is keyed by identity, so properties that
     * compare equal still get separate lists.
     */
    private Map<GProp<?>, List<EventListener>> postProcessors;

    /**
     * @param source the property the event is about
     * @param eventID the event identifier
     * @param mgr the property manager that applied a change coming from the remote side, or null
     */
    protected GEvent(GProp<?> source, int eventID, PropMgr mgr) {
        // Any non-null manager marks the event as remote-induced. The manager itself is not kept.
        this(source, eventID, mgr != null);
    }

    protected GEvent(GProp<?> source, int eventID, boolean remoteInduced) {
        this.source = source;
        this.eventID = eventID;
        this.remoteInduced = remoteInduced;
    }

    public final int getEventID() {
        return eventID;
    }

    public final GProp<?> getSource() {
        return source;
    }

    /**
     * The property that the change is made to: the source, or the added or removed
     * child for container events.
     */
    public GProp<?> getEventTarget() {
        return source;
    }

    /** True if the event comes from a change made by the remote side through a property manager. */
    public boolean isRemoteInduced() {
        return remoteInduced;
    }

    /** The operations that each property receiving the event runs, in order. */
    public Operation[] getOperations() {
        return BUBBLE_UP;
    }

    /** True if cached values computed from the property tree must be dropped. */
    public boolean isClearCacheEvent() {
        // Ids 1 to 11 clear caches. Attribute changes (0), resolve references (14) and later ids
        // do not.
        return eventID >= 1 && eventID <= 11;
    }

    /**
     * True when delivery stops: the source was disposed while the event was on its way
     * (except for the dispose event itself).
     */
    public boolean isCancelled() {
        // The dispose event (5) must still reach handlers even though its source is already
        // disposed.
        return eventID != 5 && source != null && source.isDisposed();
    }

    /** Remembers the first property that the event is fired at. */
    public void setInitialProperty(GProp<?> prop) {
        // Only the first call counts, so later forwarding keeps the original property for
        // toString.
        if (initialProperty == null) {
            initialProperty = prop;
        }
    }

    /** Tells if the property is to run the operation now. */
    public boolean isEventProcessed(GProp<?> prop, Operation operation, int pathPos) {
        if (isCancelled()) {
            return false;
        }
        // reachedBy is the operation that delivered the event here. Arriving through PARENT (up
        // from a child), it is not sent back down. Arriving through CHILDREN, it is not sent back
        // up.
        switch (reachedBy) {
        case PARENT:
            return operation != Operation.CHILDREN;
        case CHILDREN:
            return operation != Operation.PARENT;
        default:
            return true;
        }
    }

    /** Runs the own handler of the property. */
    public void sendSelf(GProp<?> prop, Operation operation, int pathPos) {
        try {
            prop.onEventSelf(this);
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "Failed onEventSelf", prop, this, t);
        }
    }

    /** Sends the event to the listeners of a property, one by one. */
    public void send(GProp<?> prop, EventListener listeners) {
        // The chain is flattened first so that one throwing listener does not stop the rest, and
        // cancellation is checked between listeners.
        ArrayList<EventListener> list = new ArrayList<EventListener>();
        if (listeners instanceof EventMulticaster) {
            ((EventMulticaster)listeners).populate(list);
        } else {
            list.add(listeners);
        }
        for (EventListener listener : list) {
            // A listener may dispose the source, and the remaining listeners are then skipped.
            if (isCancelled()) {
                break;
            }
            try {
                listener.onEvent(this);
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "Failed listener onEvent", listener, prop, this, t);
            }
        }
    }

    /** Passes the event on from a property to its parent or to a child. */
    public void send(GProp<?> from, GProp<?> to, Operation operation, int pathPos) {
        // Restored in finally so the sender's remaining operations see its own reachedBy, even if
        // onEvent throws.
        Operation previous = reachedBy;
        reachedBy = operation;
        try {
            to.onEvent(this);
        } finally {
            reachedBy = previous;
        }
    }

    /**
     * Registers a listener that gets this event once the property has finished processing it
     * (after the parents that it passed the event on to).
     */
    @Override
    public void addPostProcessor(GProp<?> prop, EventListener listener) {
        if (postProcessors == null) {
            postProcessors = new IdentityHashMap<GProp<?>, List<EventListener>>();
        }
        postProcessors.computeIfAbsent(prop, p -> new ArrayList<EventListener>()).add(listener);
    }

    /** Returns and forgets the post-processors registered for the property, or null. */
    public EventListener[] getPostProcessors(GProp<?> prop) {
        if (postProcessors == null) {
            return null;
        }
        // The list is removed on read, so each property's post-processors are handed out once.
        List<EventListener> list = postProcessors.remove(prop);
        return list != null ? list.toArray(new EventListener[list.size()]) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[id=").append(eventID);
        sb.append(",source=").append(source != null ? source.getPropName() : null);
        if (initialProperty != null && initialProperty != source) {
            sb.append(",initial=").append(initialProperty.getPropName());
        }
        if (remoteInduced) {
            sb.append(",remote");
        }
        appendDetails(sb);
        return sb.append(']').toString();
    }

    /** Adds the fields of a subclass to {@link #toString()}. */
    protected void appendDetails(StringBuilder sb) {
    }
}
