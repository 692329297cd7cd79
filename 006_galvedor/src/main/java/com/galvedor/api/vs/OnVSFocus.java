package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link VSFocusEvent} when the component gets the focus.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSFocus {
    /**
     * Reference of the component relative to the VirtualSpace of the class, "" for the VirtualSpace itself.
     */
    String name();
}
