package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link VSCreateEvent} when the VirtualSpace or its component is created for an application session.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSCreate {
    /**
     * Reference of the component relative to the VirtualSpace of the class, "" for the VirtualSpace itself.
     */
    String name();
}
