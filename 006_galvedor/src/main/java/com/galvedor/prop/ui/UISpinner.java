package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A number field with buttons stepping its value; the text entered is set to its VS field.
 */
public class UISpinner extends UIComp implements IUIFocusComp {
  public UISpinner() {
    super();
  }

  public UISpinner(Atom id) {
    super(id);
  }

  public UISpinner(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }
}
