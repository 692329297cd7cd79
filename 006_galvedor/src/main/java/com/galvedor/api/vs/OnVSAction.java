package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link VSActionEvent} when the action is executed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSAction {
    /**
     * Reference of the component relative to the VirtualSpace of the class, "" for the VirtualSpace itself.
     */
    String name();
}
