package com.galvedor.api.vs;

import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponentState;

import java.util.EventObject;

/**
 * Event of an {@link OnVSState} handler: a state of the component changed, or of one of its rows or cells.
 */
public class VSStateEvent extends EventObject {

    private final IVSComponentState.State state;

    /**
     * The source is a GProp rather than an IVSComponent, so a row or cell of a table can be the
     * source.
     */
    public VSStateEvent(GProp<?> source, IVSComponentState.State state) {
        super(source);
        this.state = state;
    }

    /**
     * The component whose state changed, e.g. the row of a table.
     */
    @Override
    public GProp<?> getSource() {
        return (GProp<?>) source;
    }

    public IVSComponentState.State getState() {
        return state;
    }
}
