package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.prop.IGProp;

/**
 * Base of the focus engines of the sessions: {@link #requestFocusEx} throws the reason that {@link #requestFocus} gives.
 */
abstract class FocusEngine implements IFocusEngine {
    @Override
    public boolean requestFocusEx(IFocusComp component, IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener)
            throws FocusException {
        String reason = requestFocus(component, focusOnBehalfProp, force, vetoListener);
        // A null reason means the focus was granted; the exception names the component only when
        // it is also a property, else null.
        if (reason != null)
            throw new FocusException(component instanceof IGProp ? (IGProp<?>)component : null, reason);
        return true;
    }
}
