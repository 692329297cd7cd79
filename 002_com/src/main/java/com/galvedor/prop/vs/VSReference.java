package com.galvedor.prop.vs;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

/**
 * Reference to a VirtualSpace, by its reference name ("module:/path" or "/path"). The components below the property that holds it
 * look up their VirtualSpace components relative to it (see {@link GProp#getVSReference(Atom)}).
 */
public class VSReference extends AbstractReference<VirtualSpace>
{
  private static final IPropReference.IRefType REF_TYPE = () -> "VirtualSpace";

  public VSReference()
  {
    super();
  }

  public VSReference(Atom name)
  {
    super(name);
  }

  @Override
  public VSReference clone()
  {
    return (VSReference) super.clone();
  }

  /**
   * Returns the referenced VirtualSpace, or null if it is not found.
   */
  public VirtualSpace getVirtualSpace()
  {
    return getTargetReference();
  }

  @Override
  public Class<?> getPropertyClass()
  {
    return VirtualSpace.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType()
  {
    return REF_TYPE;
  }

  @Override
  public boolean isReferenceValid(GProp<?> prop)
  {
    return prop instanceof VirtualSpace;
  }
}
