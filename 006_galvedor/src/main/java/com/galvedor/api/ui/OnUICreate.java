package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link UICreateEvent} when the panel or its component is created for a client session.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUICreate {
    /**
     * Reference of the component relative to the panel of the class, "" for the panel itself.
     */
    String name();
}
