package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A label showing its text, or the value of its VS field.
 */
public class UILabel extends UIComp {
  /**
   * No member is added to UIComp; only the class tells a label apart.
   */
  public UILabel() {
    super();
  }

  public UILabel(Atom id) {
    super(id);
  }

  public UILabel(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }
}
