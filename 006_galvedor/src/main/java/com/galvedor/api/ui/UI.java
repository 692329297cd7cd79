package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a class to a panel: an instance of it is created for each virtualized panel and its handlers are called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UI {
    /**
     * Reference of the panel, e.g. "Project:/panel/name".
     */
    String ref();
}
