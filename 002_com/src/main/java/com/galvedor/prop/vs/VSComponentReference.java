/*
 * Resolves a VirtualSpace-relative reference to a VSComponent, and lets the parent container
 * narrow the valid targets when it implements IVSComponentReferenceProvider. getProvider looks up
 * that parent on each call. getReferenceType and isReferenceValid both consult the provider.
 * Without a provider they fall back to the VSField reference type and accept any VSComponent.
 */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropCnr;

/**
 * Reference to a VirtualSpace component of one of several classes, relative to the VirtualSpace. When the owner of the reference is
 * an {@link IVSComponentReferenceProvider}, it decides which components are valid targets.
 */
public class VSComponentReference extends VSRelativeReference<VSComponent>
{
  public VSComponentReference()
  {
    super();
  }

  public VSComponentReference(Atom name)
  {
    super(name);
  }

  @Override
  public VSComponentReference clone()
  {
    return (VSComponentReference) super.clone();
  }

  private IVSComponentReferenceProvider getProvider()
  {
    PropCnr parent = getParent();
    return parent instanceof IVSComponentReferenceProvider ? (IVSComponentReferenceProvider) parent : null;
  }

  @Override
  public Class<?> getPropertyClass()
  {
    return VSComponent.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType()
  {
    IVSComponentReferenceProvider provider = getProvider();
    return provider != null ? provider.getReferenceType(this) : IPropReference.RefType.VSField;
  }

  @Override
  public boolean isReferenceValid(GProp<?> prop)
  {
    if (!(prop instanceof VSComponent))
      return false;
    IVSComponentReferenceProvider provider = getProvider();
    if (provider == null)
      return true;
    // A target must be an instance of at least one class the provider lists and must also pass the
    // provider's own check, so an empty class list rejects every component.
    boolean ofClass = false;
    for (Class<?> clazz : provider.getVSComponentReferenceClasses(this))
    {
      if (clazz.isInstance(prop))
      {
        ofClass = true;
        break;
      }
    }
    return ofClass && provider.isVSComponentReferenceValid(getPropAtom(), (VSComponent) prop);
  }
}
