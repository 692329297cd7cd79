package com.galvedor.prop.vs;

import com.galvedor.gyro.IFocusComp;

/**
 * A component of a VirtualSpace.
 */
public interface IVSComponent extends IFocusComp
{
  /**
   * For a VSComponent, the closest VirtualSpace among itself and its parents, or null.
   */
  VirtualSpace getVirtualSpace();

  String getReferencePropName();

  boolean isPropVirtualized();
}
