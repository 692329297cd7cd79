/*
 * A volatile container that stores one toast's message and display settings as properties; each
 * call to toast overwrites them.
 */
package com.galvedor.prop.ui;

import com.galvedor.gyro.IToaster;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

/**
 * A volatile property container carrying a toast message and its display settings.
 */
public class Toaster extends PropCnr {
  public Toaster() {
    super();

    setPropVolatile();
  }

  /**
   * @param id
   */
  public Toaster(Atom id) {
    super(id);

    setPropVolatile();
  }

  public void toast(KString content, IToaster.Position pos, IToaster.Direction direction, IToaster.Type type, int duration) {
    setPropValue(Atom.MESSAGE, content, KStringProp.class);
    // Position and direction are joined with a hyphen into one "p" value, and the duration is
    // stored under "T".
    setString("p", pos.position + "-" + direction.direction);
    setString("t", type.type);
    setInt("T", duration);
  }
}
