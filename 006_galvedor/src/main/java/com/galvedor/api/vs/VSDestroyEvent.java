package com.galvedor.api.vs;

import com.galvedor.prop.vs.IVSComponent;

import java.util.EventObject;

/**
 * Event of an {@link OnVSDestroy} handler: the VirtualSpace or one of its components is disposed of.
 */
public class VSDestroyEvent extends EventObject {

    public VSDestroyEvent(IVSComponent source) {
        super(source);
    }

    /**
     * The cast holds because the only constructor takes an IVSComponent.
     */
    @Override
    public IVSComponent getSource() {
        return (IVSComponent) source;
    }
}
