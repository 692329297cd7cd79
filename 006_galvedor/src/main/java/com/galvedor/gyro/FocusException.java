package com.galvedor.gyro;

import com.galvedor.prop.IGProp;

/**
 * Thrown when a component cannot get the focus.
 */
public class FocusException extends Exception {

    private static final long serialVersionUID = 1L;

    public FocusException(IGProp<?> component, String reason) {
        super("Focus request for " + (component != null ? component.getReferencePropName() : "<null>") + " failed: " + reason);
    }
}
