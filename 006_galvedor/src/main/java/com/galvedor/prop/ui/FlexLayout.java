package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A flexible box layout: the components follow one another in the "dir"ection of the layout, in the order they are
 * added.
 */
public class FlexLayout extends LayoutMgr<FlexData> {
  public FlexLayout() {
    super();
  }

  public FlexLayout(Atom id) {
    super(id);
  }

  @Override
  protected FlexData createLayoutProp(int index) {
    // The index is not used: every component gets the same data and is placed by order.
    return new FlexData(Atom.LAYOUT);
  }
}
