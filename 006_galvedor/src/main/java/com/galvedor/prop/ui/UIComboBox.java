package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * A combo box: a text field with a list of items to select from, the texts (KStrings) under {@link Atom#ROWS} in
 * their order, as a list holds its items. The client reports the index of the selected item (under
 * {@link Atom#SELECTED}) and the text shown.
 *
 * @param <T> the type of the values of the items
 */
public class UIComboBox<T> extends UIComp implements IUIFocusComp {
  public UIComboBox() {
    super();
  }

  public UIComboBox(Atom id) {
    super(id);
  }

  public UIComboBox(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * @return the index of the selected item, -1 if none
   */
  public int getSelectedIndex() {
    // If SELECTED is missing, this returns -1, the same as no selection.
    return getInt(Atom.SELECTED, -1);
  }

  /**
   * Takes the selection the client sends ({@link Atom#SELECTED} and {@link Atom#TEXT} parameters), setting the text to
   * the VS field, before calling the OnUISelection method.
   */
  @Override
  protected void onUISelection(PropCnr parameters) {
    if (parameters != null) {
      // A selection event without a SELECTED parameter stores -1, clearing the old index rather
      // than keeping it.
      setInt(Atom.SELECTED, parameters.getInt(Atom.SELECTED, -1));
      final String text = parameters.getString(Atom.TEXT);
      // The field is written only when setText reports that the text changed.
      if (text != null && setText(text))
        setComponentToVSField();
    }
    // The base handler runs last, so the OnUISelection method sees the new index and text; it also
    // runs when the parameters are null.
    super.onUISelection(parameters);
  }
}
