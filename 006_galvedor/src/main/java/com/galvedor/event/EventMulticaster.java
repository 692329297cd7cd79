package com.galvedor.event;

import java.util.ArrayList;

/**
 * Immutable chain of two listeners, used to hold any number of listeners in a single field.
 * Adding or removing a listener returns a new chain; a chain of one listener is the listener itself.
 */
public class EventMulticaster implements EventListener {

    private final EventListener a;
    private final EventListener b;

    private EventMulticaster(EventListener a, EventListener b) {
        this.a = a;
        this.b = b;
    }

    /**
     * Returns the listeners <code>a</code> followed by listener <code>b</code>.
     */
    public static EventListener add(EventListener a, EventListener b) {
        // A null side adds nothing, so a single listener is returned as itself and no chain of one
        // is built.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new EventMulticaster(a, b);
    }

    /**
     * Returns the listeners <code>l</code> without (the first occurrence of) <code>old</code>.
     */
    public static EventListener remove(EventListener l, EventListener old) {
        // Comparison is by identity, so an equal but distinct listener is not removed.
        if (l == old || l == null) {
            return null;
        }
        if (l instanceof EventMulticaster) {
            return ((EventMulticaster)l).remove(old);
        }
        return l;
    }

    private EventListener remove(EventListener old) {
        if (old == a) {
            return b;
        }
        if (old == b) {
            return a;
        }
        // Not a direct child. The left side is searched first so only the first occurrence goes,
        // and a changed side means a rebuilt chain.
        EventListener a2 = remove(a, old);
        if (a2 != a) {
            return add(a2, b);
        }
        EventListener b2 = remove(b, old);
        if (b2 != b) {
            return add(a, b2);
        }
        // old was not found. Returning this lets callers see by identity that nothing changed.
        return this;
    }

    /**
     * Adds the listeners of this chain to the list, in the order they were added.
     */
    public void populate(ArrayList<EventListener> list) {
        if (a instanceof EventMulticaster) {
            ((EventMulticaster)a).populate(list);
        } else {
            list.add(a);
        }
        if (b instanceof EventMulticaster) {
            ((EventMulticaster)b).populate(list);
        } else {
            list.add(b);
        }
    }

    @Override
    public void onEvent(GEvent event) {
        // a runs before b, in the order of addition. A throw from a stops b here.
        a.onEvent(event);
        b.onEvent(event);
    }
}
