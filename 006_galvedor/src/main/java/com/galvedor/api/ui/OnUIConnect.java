package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler called with a {@link UIConnectEvent} when the client session connects to the panel.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIConnect {
    /**
     * Reference of the component relative to the panel of the class, "" for the panel itself.
     */
    String name();
}
