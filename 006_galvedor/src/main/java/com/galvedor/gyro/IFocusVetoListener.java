package com.galvedor.gyro;

/**
 * Asked before the focus moves: it can veto the move.
 */
public interface IFocusVetoListener {

    /**
     * @param current the component holding the focus, may be null
     * @param requested the component requesting the focus
     * @return null to let the focus move, otherwise the reason of the veto
     */
    public String vetoFocus(IFocusComp current, IFocusComp requested);
}
