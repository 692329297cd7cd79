/*
 * Refers to a VSTable through the relative reference it extends, and accepts only VSTable
 * properties as targets.
 */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

/**
 * Reference to a VSTable, relative to the VirtualSpace.
 */
public class VSTableReference extends VSRelativeReference<VSTable>
{
  /**
   * One reference type shared by every table reference; its name is all the lambda supplies.
   */
  private static final IPropReference.IRefType REF_TYPE = () -> "VirtualSpace Table";

  public VSTableReference()
  {
    super();
  }

  public VSTableReference(Atom name)
  {
    super(name);
  }

  public VSTableReference(Atom name, String reference)
  {
    super(name, reference);
  }

  @Override
  public VSTableReference clone()
  {
    return (VSTableReference) super.clone();
  }

  @Override
  public Class<?> getPropertyClass()
  {
    return VSTable.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType()
  {
    return REF_TYPE;
  }

  @Override
  public boolean isReferenceValid(GProp<?> prop)
  {
    // Any other property, or null, is rejected, since instanceof is false for null.
    return prop instanceof VSTable;
  }
}
