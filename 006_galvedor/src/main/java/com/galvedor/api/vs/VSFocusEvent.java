package com.galvedor.api.vs;

import com.galvedor.prop.vs.IVSComponent;

import java.util.EventObject;

/**
 * Event of an {@link OnVSFocus} handler: the component got the focus.
 */
public class VSFocusEvent extends EventObject {

    public VSFocusEvent(IVSComponent source) {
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
