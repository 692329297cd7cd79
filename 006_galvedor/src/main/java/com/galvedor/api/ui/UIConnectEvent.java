package com.galvedor.api.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.EventObject;

/**
 * Event of an {@link OnUIConnect} handler: a client session connects to the panel.
 */
public class UIConnectEvent extends EventObject {

    private final transient IClientSessionGyro clientSessionGyro;
    private final transient VirtualSpace virtualSpace;

    public UIConnectEvent(UIComp panel) {
        super(panel);
        // Both are taken once at construction and are transient, so they are not serialized.
        this.clientSessionGyro = panel.getClientSessionGyro();
        this.virtualSpace = panel.getVirtualSpace();
    }

    public IClientSessionGyro getClientSessionGyro() {
        return clientSessionGyro;
    }

    /**
     * The virtualized VirtualSpace of the panel.
     */
    public VirtualSpace getVirtualSpace() {
        return virtualSpace;
    }
}
