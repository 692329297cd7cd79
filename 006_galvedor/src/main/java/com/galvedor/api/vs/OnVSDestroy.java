package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link VSDestroyEvent} when the VirtualSpace or its component is disposed of.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSDestroy {
    /**
     * Reference of the component relative to the VirtualSpace of the class, "" for the VirtualSpace itself.
     */
    String name();
}
