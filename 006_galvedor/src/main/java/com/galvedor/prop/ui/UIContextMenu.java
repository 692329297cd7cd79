package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A context menu: its child components are the menu items. Components refer to it by a reference named
 * {@link Atom#CONTEXT_MENU_REF}; the client session gives its client side reference.
 */
public class UIContextMenu extends UIContainer {
  /**
   * No member is added to UIContainer; only the class tells a context menu apart from other
   * containers.
   */
  public UIContextMenu() {
    super();
  }

  public UIContextMenu(Atom id) {
    super(id);
  }

  public UIContextMenu(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }
}
