package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A text field: the text entered on the client is its text value, set to its VS field.
 */
public class UIText extends UIComp implements IUIFocusComp {
  public UIText() {
    super();
  }

  public UIText(Atom id) {
    super(id);
  }

  public UIText(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * Sets the text in the field, and to its VS field.
   *
   * @return true if the text changed
   */
  public boolean setTextValue(String text) {
    final boolean changed = setText(text);
    if (changed)
      setComponentToVSField();
    return changed;
  }
}
