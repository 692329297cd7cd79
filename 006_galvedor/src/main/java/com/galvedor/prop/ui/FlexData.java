package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout data of a component in a {@link FlexLayout}, e.g. its "align"ment.
 */
public class FlexData extends LayoutProp {
  /**
   * Has no fields of its own; its settings are child properties.
   */
  public FlexData() {
    super();
  }

  public FlexData(Atom id) {
    super(id);
  }
}
