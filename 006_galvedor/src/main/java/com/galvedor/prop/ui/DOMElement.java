package com.galvedor.prop.ui;

import com.galvedor.ReadTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.StringProp;

/**
 * The markup of an element of the client's page. The element exists on the client also when it has no markup: the
 * property is always sent with its value, an empty string standing for none (null).
 */
public class DOMElement extends StringProp {
  public DOMElement() {
    super();
    // Every constructor makes the property nullable, so the markup can be none.
    setPropNullable(true);
  }

  public DOMElement(Atom id) {
    super(id);
    setPropNullable(true);
  }

  public DOMElement(Atom id, String markup) {
    super(id, markup);
    setPropNullable(true);
  }

  @Override
  protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
    final String markup = t.readString();
    // An empty string read from the client means no markup and is stored as null.
    return setPropValue(markup.isEmpty() ? null : markup, pm);
  }
}
