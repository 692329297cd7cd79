package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A named variable of a connector (a statement input, a result column, a web service output...) mapped to a VirtualSpace
 * component through a relative reference held under {@link Atom#REFERENCE}.
 *
 * @param <C> the class of the component
 * @param <R> the class of the reference
 */
public abstract class AbstractVSVariable<C extends VSComponent, R extends VSRelativeReference<C>> extends PropCnr
{
  protected AbstractVSVariable()
  {
    super();
  }

  /**
   * The name is the property name of the variable inside its container.
   */
  protected AbstractVSVariable(Atom name)
  {
    super(name);
  }

  @SuppressWarnings("unchecked")
  @Override
  public AbstractVSVariable<C, R> clone()
  {
    try
    {
      // The exception is rethrown as an InternalError rather than declared, so callers of clone
      // need no checked handling.
      return (AbstractVSVariable<C, R>) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new InternalError("Shouldn't be", ex);
    }
  }

  /**
   * Returns the class of the component the variable is mapped to.
   */
  public abstract Class<C> getVSPropertyClass();

  /**
   * Returns the class of the reference to the component.
   */
  public abstract Class<R> getVSReferenceClass();

  /**
   * Returns the component the variable is mapped to, or null.
   */
  public C getVSTarget()
  {
    // Null when there is no reference, when it is not resolved, or when the target is of another
    // class than getVSPropertyClass().
    R reference = getProp(Atom.REFERENCE, getVSReferenceClass());
    C target = reference != null ? reference.getVSTarget() : null;
    return getVSPropertyClass().isInstance(target) ? target : null;
  }

  /**
   * Returns the name of the variable, or null.
   */
  public String getVariableName()
  {
    return getString(Atom.NAME);
  }

  protected void setVariableName(String name)
  {
    // A null name removes the property instead of storing an empty value.
    if (name == null)
      removeProp2(Atom.NAME);
    else
      setString(Atom.NAME, name);
  }
}
