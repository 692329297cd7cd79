package com.galvedor.event;

/**
 * Receiver of property events.
 */
public interface EventListener {

    /**
     * When called through GEvent.send, a throw is logged and the next listener still runs.
     */
    void onEvent(GEvent event);
}
