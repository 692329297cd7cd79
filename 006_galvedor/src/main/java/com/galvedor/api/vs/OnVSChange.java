package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link VSChangeEvent} when the value of the field or the content of the table changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OnVSChanges.class)
public @interface OnVSChange {
    /**
     * Reference of the component relative to the VirtualSpace of the class.
     */
    String name();
}
