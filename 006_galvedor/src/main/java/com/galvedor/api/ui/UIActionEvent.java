package com.galvedor.api.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;

import java.util.EventObject;

/**
 * Event of an {@link OnUIAction} handler: a UI component is activated.
 */
public class UIActionEvent extends EventObject {

    private final transient IClientSessionGyro clientSessionGyro;

    public UIActionEvent(UIComp source) {
        super(source);
        // Taken once at construction. Transient, so it is not kept if the event is serialized.
        this.clientSessionGyro = source.getClientSessionGyro();
    }

    @Override
    public UIComp getSource() {
        return (UIComp) source;
    }

    /**
     * The client session of the component.
     */
    public IClientSessionGyro getClientSessionGyro() {
        return clientSessionGyro;
    }

    /**
     * Returns the first component of the panel with the name and type, or null.
     */
    public <COMP extends UIComp> COMP getFirstUIComponent(String name, Class<COMP> type) {
        // Searches by name, not by reference. The first match wins.
        return getSource().getFirstUIComponentNull(name, type);
    }
}
