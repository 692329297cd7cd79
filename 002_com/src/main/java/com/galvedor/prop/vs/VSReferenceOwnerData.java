package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Where a VirtualSpace component reference is held: the owner container, and the name and class of the reference in it.
 *
 * @param <C> the class of the referenced component
 * @param <R> the class of the reference
 */
public class VSReferenceOwnerData<C extends VSComponent, R extends VSRelativeReference<C>>
{
  private final Atom referenceName;
  private final Class<R> referenceClass;
  private final PropCnr owner;

  public VSReferenceOwnerData(Atom referenceName, Class<R> referenceClass, PropCnr owner)
  {
    this.referenceName = referenceName;
    this.referenceClass = referenceClass;
    this.owner = owner;
  }

  /**
   * Returns the reference, or null if the owner holds none.
   */
  private R getReference()
  {
    // The owner must not be null. The reference is looked up on every call and never cached.
    return owner.getProp(referenceName, referenceClass);
  }

  /**
   * Returns the referenced component, or null.
   */
  public C getTarget()
  {
    R reference = getReference();
    // Null when the owner holds no reference of that name and class, or when it does not resolve.
    return reference != null ? reference.getVSTarget() : null;
  }
}
