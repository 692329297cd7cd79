package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Given to handlers of an event to run work after a property has finished processing the event.
 */
public interface IPostEventProcessing {

    /**
     * Calls the listener with the event once the property has finished processing it.
     */
    void addPostProcessor(GProp<?> prop, EventListener listener);
}
