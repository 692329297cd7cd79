package com.galvedor.prop.ui;

import com.galvedor.prop.IPropCnr;

/**
 * The target of an {@link AbstractUICompRelativeReference}: a UI component known to the client by its component ID.
 */
public interface IUICompRelativeTarget extends IPropCnr {
  /**
   * The ID by which the client knows the component.
   */
  int getComponentID();
}
