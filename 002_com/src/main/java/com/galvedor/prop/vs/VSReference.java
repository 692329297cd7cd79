package com.galvedor.prop.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropException;

/**
 * Reference to a VirtualSpace, by its reference name ("module:/path" or "/path"). The components below the property that holds it
 * look up their VirtualSpace components relative to it (see {@link GProp#getVSReference(Atom)}).
 * <p>
 * When the property tree holding the reference is virtualized together with the virtualized copy of the referenced VirtualSpace
 * (e.g. a panel of a session), the virtualized reference points to that copy.
 */
public class VSReference extends AbstractReference<VirtualSpace>
{
  /**
   * One reference type shared by all VirtualSpace references.
   */
  private static final IPropReference.IRefType REF_TYPE = () -> "VirtualSpace";

  private VirtualSpace fixedTarget;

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

  @Override
  protected GProp<?> virtualize(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace vs) throws CloneNotSupportedException, PropException
  {
    // The target is read from this non-virtualized reference before the clone exists.
    VirtualSpace target = vs != null ? getTargetReference() : null;
    VSReference clone = (VSReference) super.virtualize(appGyro, clientGyro, vs);
    // The copy is fixed as target only when it is the virtualized copy of exactly the VirtualSpace
    // this reference resolves to. Otherwise the clone resolves by name.
    if (target != null && vs.isPropVirtualized() && vs.getNonVirtualized() == target)
      clone.fixedTarget = vs;
    return clone;
  }

  @Override
  protected VirtualSpace getFixedTarget()
  {
    return fixedTarget;
  }

  @Override
  protected void clearFixedTarget()
  {
    fixedTarget = null;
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
