package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Container of the variables of a connector that are mapped to VirtualSpace components.
 */
public class VSVariables extends PropCnr
{
  public VSVariables()
  {
    super();
  }

  public VSVariables(Atom name)
  {
    super(name);
  }

  @Override
  public VSVariables clone()
  {
    try
    {
      return (VSVariables) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // The checked exception from PropCnr.clone becomes an error, so callers need not handle it.
      throw new InternalError("Shouldn't be", ex);
    }
  }

  /**
   * Returns the variables, in order.
   */
  @SuppressWarnings("unchecked")
  public AbstractVSVariable<?, ?>[] getVariables()
  {
    // The order is the order of the container.
    return getProps(AbstractVSVariable.class);
  }
}
