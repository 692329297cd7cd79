package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.EventObject;

/**
 * Event of an {@link OnUICreate} handler: the panel or one of its components is created for a client session.
 */
public class UICreateEvent extends EventObject {

    private final transient IClientSessionGyro clientSessionGyro;
    private final transient VirtualSpace virtualSpace;

    public UICreateEvent(UIComp source) {
        super(source);
        // Both are taken once at construction and are transient, so they are not serialized.
        this.clientSessionGyro = source.getClientSessionGyro();
        this.virtualSpace = source.getVirtualSpace();
    }

    /**
     * The created panel or component.
     */
    @Override
    public UIComp getSource() {
        return (UIComp) source;
    }

    public IClientSessionGyro getClientSessionGyro() {
        return clientSessionGyro;
    }

    public IAppSessionGyro getAppSessionGyro() {
        // The client session can be null, so this falls back to the application session of the
        // source.
        return clientSessionGyro != null ? clientSessionGyro.getAppSessionGyro() : getSource().getAppSessionGyro();
    }

    /**
     * The virtualized VirtualSpace of the panel.
     */
    public VirtualSpace getVirtualSpace() {
        return virtualSpace;
    }

    /**
     * Returns the first component of the panel with the name and type, or null.
     */
    public <COMP extends UIComp> COMP getFirstUIComponent(String name, Class<COMP> type) {
        // Matches by name anywhere in the panel; getPanelUIComponent matches one reference.
        return getSource().getFirstUIComponentNull(name, type);
    }

    /**
     * Returns the component of the panel at the reference, or null.
     */
    public <COMP extends UIComp> COMP getPanelUIComponent(@UIRef String uiRef, Class<COMP> type) {
        // The reference is relative to the panel, not to the source component.
        return getSource().getPanelUIComponentNull(uiRef, type);
    }
}
