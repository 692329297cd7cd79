package com.galvedor.gyro;

import com.galvedor.prop.IGProp;

/**
 * Moves the focus between the components of a session.
 */
public interface IFocusEngine {

    /**
     * Requests the focus for the component.
     *
     * @param focusOnBehalfProp the property the focus is requested on behalf of, may be null
     * @param force true to move the focus even if the current focus holder would refuse it
     * @param vetoListener asked before the focus moves, may be null
     * @return null on success, otherwise the reason the focus could not be moved
     */
    public String requestFocus(IFocusComp component, IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener);

    /**
     * Requests the focus for the component as {@link #requestFocus}, throwing the reason of a failure.
     */
    public boolean requestFocusEx(IFocusComp component, IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener) throws FocusException;

    /**
     * The component a veto listener gets as current; that argument may be null.
     */
    public IFocusComp getCurrentFocus();
}
