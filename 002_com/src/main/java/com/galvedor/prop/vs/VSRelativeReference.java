package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropReference;
import com.galvedor.prop.ReferenceString;

/**
 * Reference to a VirtualSpace component by its path relative to a VirtualSpace, the one of the closest {@link VSReference} of the
 * parents (see {@link GProp#getVSReference(Atom)}). It is resolved after the plain references, once the VirtualSpace is known.
 * <p>
 * While the reference is resolved, the container holding it is a listener of the component when it implements the matching
 * listener interface ({@link IVSFieldListener}, {@link IVSColumnListener}, {@link IVSTableListener} or {@link IVSActionListener}),
 * and is told when the component is resolved and when the reference breaks.
 *
 * @param <C> the class of the component
 */
public abstract class VSRelativeReference<C extends VSComponent> extends AbstractReference<C>
{
  private VSComponent connected;
  private PropCnr connectedOwner;

  protected VSRelativeReference()
  {
    super();
  }

  protected VSRelativeReference(Atom name)
  {
    super(name);
  }

  protected VSRelativeReference(Atom name, String reference)
  {
    super(name, reference);
  }

  @SuppressWarnings("unchecked")
  @Override
  public VSRelativeReference<C> clone()
  {
    VSRelativeReference<C> clone = (VSRelativeReference<C>) super.clone();
    clone.connected = null;
    clone.connectedOwner = null;
    return clone;
  }

  /**
   * Returns the referenced component, or null if it is not found.
   */
  public C getVSTarget()
  {
    return getTargetReference();
  }

  /**
   * Returns the VirtualSpace in which the component is looked up, or null.
   */
  public VirtualSpace getVirtualSpace()
  {
    VSReference vsReference = getVSReference(getPropAtom());
    return vsReference != null ? vsReference.getVirtualSpace() : null;
  }

  /**
   * Returns the reference name of the container in which the relative path is looked up, or null if not known.
   */
  protected String getBaseReference()
  {
    VirtualSpace vs = getVirtualSpace();
    return vs != null ? vs.getReferencePropName() : null;
  }

  @Override
  protected boolean doPostResolve()
  {
    // Resolved in the later pass, once the VirtualSpace reference is known.
    return true;
  }

  @Override
  protected String getLookupPropReference(ReferenceString reference)
  {
    String ref = reference.toString();
    String base = getBaseReference();
    // Absolute paths ("/..."), module-qualified ones (with ':') and any path when the base is
    // unknown are taken as they are. With base "m:/vs", "a/b" becomes "m:/vs/a/b" and "" becomes
    // "m:/vs".
    if (base == null || ref.startsWith("/") || ref.indexOf(':') >= 0)
      return ref;
    return ref.isEmpty() ? base : base + '/' + ref;
  }

  @Override
  protected String setLookedUpReference(String reference)
  {
    String base = getBaseReference();
    // This reverses the lookup: "m:/vs/a/b" is stored as "a/b". The base itself, "m:/vs", has no
    // trailing '/' and stays absolute.
    if (base != null && reference.startsWith(base + '/'))
      return reference.substring(base.length() + 1);
    return reference;
  }

  @Override
  protected String validateReferenceScope(C target)
  {
    VirtualSpace vs = getVirtualSpace();
    if (vs == null)
      return "VirtualSpace of the reference not found";
    // The target must be the VirtualSpace itself or lie inside it.
    if (target != vs && !target.isPropChildOf(vs))
      return "Component " + target.getReferencePropName() + " is not in the VirtualSpace " + vs.getReferencePropName();
    return null;
  }

  // ---- listener connection

  @Override
  protected void informResolved()
  {
    PropReference ref = reference;
    GProp<?> target = ref != null ? ref.getProperty() : null;
    // A disposed, invalid or non-component target disconnects the owner.
    connect(target instanceof VSComponent && !target.isDisposed() && isReferenceValid(target) ? (VSComponent) target : null);
  }

  @Override
  protected void informError()
  {
    connect(null);
  }

  @Override
  protected void onReferenceDisposed()
  {
    connect(null);
  }

  private void connect(VSComponent target)
  {
    // Disconnecting sets both target and owner to null.
    PropCnr owner = target != null ? getParent() : null;
    VSComponent oldTarget;
    PropCnr oldOwner;
    synchronized (this)
    {
      // Unchanged target and owner: nothing to do, so onResolved is not called twice.
      if (connected == target && connectedOwner == owner)
        return;
      oldTarget = connected;
      oldOwner = connectedOwner;
      connected = target;
      connectedOwner = owner;
    }
    try
    {
      // State is swapped under the lock and callbacks run outside it. The old connection is broken
      // before the new one is made.
      if (oldTarget != null && oldOwner != null)
        connect(oldOwner, oldTarget, false);
      if (target != null && owner != null)
        connect(owner, target, true);
    }
    catch (Throwable t)
    {
      ILog.SEVERE(getClass(), "Failed connecting VirtualSpace component listener", this, target, t);
    }
  }

  private void connect(PropCnr owner, VSComponent target, boolean connect)
  {
    // Only the pair matching the target's class is used. A target without a matching listener
    // interface on the owner is not connected.
    if (target instanceof VSField && owner instanceof IVSFieldListener)
    {
      VSField field = (VSField) target;
      IVSFieldListener listener = (IVSFieldListener) owner;
      if (connect)
      {
        // A type mismatch only warns. The listener is added before onResolved and removed before
        // onBroken.
        checkValueType(field.getRawValue().type, listener.getBestVSFieldValueType(this));
        field.addFieldListener(listener);
        listener.onResolved(this, field);
      }
      else
      {
        field.removeFieldListener(listener);
        listener.onBroken(this, field);
      }
    }
    else if (target instanceof VSColumnHeader && owner instanceof IVSColumnListener)
    {
      VSColumnHeader header = (VSColumnHeader) target;
      IVSColumnListener listener = (IVSColumnListener) owner;
      if (connect)
      {
        checkValueType(header.getValueType(), listener.getBestVSColumnHeaderValueType(this));
        header.addColumnListener(listener);
        listener.onResolved(this, header);
      }
      else
      {
        header.removeColumnListener(listener);
        listener.onBroken(this, header);
      }
    }
    else if (target instanceof VSTable && owner instanceof IVSTableListener)
    {
      VSTable table = (VSTable) target;
      IVSTableListener listener = (IVSTableListener) owner;
      if (connect)
      {
        table.addTableListener(listener);
        listener.onResolved(this, table);
      }
      else
      {
        table.removeTableListener(listener);
        listener.onBroken(this, table);
      }
    }
    else if (target instanceof VSAction && owner instanceof IVSActionListener)
    {
      VSAction action = (VSAction) target;
      IVSActionListener listener = (IVSActionListener) owner;
      if (connect)
      {
        action.addActionListener(listener);
        listener.onResolved(this, action);
      }
      else
      {
        action.removeActionListener(listener);
        listener.onBroken(this, action);
      }
    }
  }

  /**
   * Only warns, and skips the check when the listener prefers no type or String, or when the types
   * are equal.
   */
  private void checkValueType(Value.Type type, Value.Type best)
  {
    // every value converts to a String (Value's StringValue), whatever the compatible types of its type list
    if (best != null && best != Value.Type.String && type != best && !type.canConvertTo(best))
      ILog.WARNING(getClass(), "Value type " + type + " of the referenced component cannot be converted to " + best, this);
  }
}
