package com.galvedor;

import com.galvedor.prop.ui.UIPanelBase;

/**
 * A component shown in a panel of a client session.
 */
public interface IComponent
{
   /** The panel that holds this component, or null when it is not in a panel. */
   UIPanelBase getUIPanel();
}
