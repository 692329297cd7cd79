package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a class to a VirtualSpace: an instance of it is created for each virtualized VirtualSpace and its handlers are called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VS {
    /**
     * Reference of the VirtualSpace, e.g. "Project:/vs/name".
     */
    String ref();
}
