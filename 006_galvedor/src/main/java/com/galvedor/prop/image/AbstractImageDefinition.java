/*
 * Shared PropCnr base for image definition containers, either unnamed or named by an Atom id.
 */
package com.galvedor.prop.image;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Base of the image definition containers.
 */
public abstract class AbstractImageDefinition extends PropCnr {
  protected AbstractImageDefinition() {
    super();
  }

  protected AbstractImageDefinition(Atom id) {
    super(id);
  }
}
