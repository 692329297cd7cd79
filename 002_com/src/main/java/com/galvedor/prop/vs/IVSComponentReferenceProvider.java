package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropReference;

/**
 * Owner of a {@link VSComponentReference}: it tells which VirtualSpace components the reference may point to.
 */
public interface IVSComponentReferenceProvider
{
  /**
   * Returns the classes of the components that the reference may point to.
   */
  Class<?>[] getVSComponentReferenceClasses(VSComponentReference reference);

  /**
   * Tells whether the component is acceptable for the reference held under propName.
   */
  boolean isVSComponentReferenceValid(Atom propName, VSComponent component);

  IPropReference.IRefType getReferenceType(VSComponentReference reference);
}
