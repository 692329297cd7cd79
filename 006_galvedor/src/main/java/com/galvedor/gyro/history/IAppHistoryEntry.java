package com.galvedor.gyro.history;

import com.galvedor.prop.vs.IVSComponent;

/**
 * An entry of the history of an application session: the focus that a move back or forward returns to.
 */
public interface IAppHistoryEntry {

    /**
     * The position of the entry in the history.
     */
    public int getIndex();

    /**
     * The component that a move back or forward to this entry focuses again.
     */
    public IVSComponent getFocus();
}
