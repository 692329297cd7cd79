package com.galvedor.api.ui;

import com.galvedor.prop.ui.UIComp;

import java.util.EventObject;

/**
 * Event of an {@link OnUISelection} handler: the selection of a UI component changed.
 */
public class UISelectionEvent extends EventObject {

    public UISelectionEvent(UIComp source) {
        // No session is captured; get it from getSource().
        super(source);
    }

    @Override
    public UIComp getSource() {
        return (UIComp) source;
    }

    /**
     * Returns the component of the panel at the reference, or null.
     */
    public <COMP extends UIComp> COMP getPanelUIComponent(@UIRef String uiRef, Class<COMP> type) {
        // The reference is relative to the panel. A missing component gives null, not an
        // exception.
        return getSource().getPanelUIComponentNull(uiRef, type);
    }
}
