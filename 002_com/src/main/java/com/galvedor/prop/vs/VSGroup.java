package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A group of VirtualSpace components. Disabling or hiding a group is told to the listeners of the components inside it.
 */
public class VSGroup extends VSComponent
{
  public VSGroup()
  {
    super();
  }

  public VSGroup(Atom name)
  {
    super(name);
  }

  /**
   * The group has no state of its own to reset, so the clone only narrows the return type.
   */
  @Override
  public VSGroup clone()
  {
    return (VSGroup) super.clone();
  }
}
