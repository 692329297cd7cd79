package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The layout data of a component (under {@link Atom#LAYOUT}): how the layout manager of its container places it, e.g.
 * its fixed {@link Atom#WIDTH} and {@link Atom#HEIGHT} in pixels.
 */
public class LayoutProp extends PropCnr {
  /**
   * UIComp reads WIDTH and HEIGHT from this container; a missing or non-positive value means no
   * fixed size.
   */
  public LayoutProp() {
    super();
  }

  public LayoutProp(Atom id) {
    super(id);
  }
}
