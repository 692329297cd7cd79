/*
 * Exception for a failed focus request, naming the component and the reason.
 */
package com.galvedor.gyro;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;

/**
 * Thrown when a component cannot get the focus.
 */
public class FocusException extends PropException {

    private static final long serialVersionUID = 1L;

    public FocusException(IGProp<?> component, String reason) {
        // A component that is not a GProp, or null, passes a null property.
        super(component instanceof GProp<?> prop ? prop : null, "Focus request for " + (component != null ? component.getReferencePropName() : "<null>") + " failed: " + reason);
    }
}
