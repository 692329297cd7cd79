package com.galvedor.api.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.EventObject;

/**
 * Event of an {@link OnUIDestroy} handler: the panel of a client session is disposed of.
 */
public class UIDestroyEvent extends EventObject {

    private final transient IClientSessionGyro clientSessionGyro;
    private final transient VirtualSpace virtualSpace;

    public UIDestroyEvent(UIComp panel, IClientSessionGyro clientSessionGyro, VirtualSpace virtualSpace) {
        super(panel);
        this.clientSessionGyro = clientSessionGyro;
        this.virtualSpace = virtualSpace;
    }

    public IClientSessionGyro getClientSessionGyro() {
        return clientSessionGyro;
    }

    /**
     * The virtualized VirtualSpace the panel is connected to.
     */
    public VirtualSpace getVirtualSpace() {
        return virtualSpace;
    }
}
