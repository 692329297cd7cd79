/*
 * Resolves a VirtualSpace-relative reference whose target must be a VSField, and reports the
 * VSField reference type whatever container holds it.
 */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

/**
 * Reference to a VSField, relative to the VirtualSpace.
 */
public class VSFieldReference extends VSRelativeReference<VSField>
{
  public VSFieldReference()
  {
    super();
  }

  public VSFieldReference(Atom name)
  {
    super(name);
  }

  public VSFieldReference(Atom name, String reference)
  {
    super(name, reference);
  }

  @Override
  public VSFieldReference clone()
  {
    return (VSFieldReference) super.clone();
  }

  @Override
  public Class<?> getPropertyClass()
  {
    return VSField.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType()
  {
    return IPropReference.RefType.VSField;
  }

  @Override
  public boolean isReferenceValid(GProp<?> prop)
  {
    // No provider narrows the targets here, so any VSField passes, and null fails the instanceof
    // test.
    return prop instanceof VSField;
  }
}
