package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The child components of a {@link UIContainer}, held under {@link Atom#COMPONENTS}.
 */
public class UIComps extends PropCnr {
  /**
   * LayoutMgr.add uses the number of props held here as the index of a new component.
   */
  public UIComps() {
    super();
  }

  public UIComps(Atom id) {
    super(id);
  }
}
