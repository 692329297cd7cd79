package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.w3c.dom.Element;

/**
 * Base class of the components of a VirtualSpace: fields, tables, rows, column headers, actions and groups.
 * <p>
 * A component is enabled and visible unless its XML element says otherwise (attributes "enabled" and "visible"). A change of such
 * a state is told to the listeners of the component and to the listeners of the components inside it.
 */
public class VSComponent extends PropCnr implements IVSComponent
{
  private static final String ATTR_ENABLED = "enabled";
  private static final String ATTR_VISIBLE = "visible";

  private boolean disabled;
  private boolean hidden;

  public VSComponent()
  {
    super();
  }

  public VSComponent(Atom name)
  {
    super(name);
  }

  @Override
  public VSComponent clone()
  {
    try
    {
      return (VSComponent) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new InternalError("Shouldn't be", ex);
    }
  }

  /**
   * Returns the VirtualSpace of this component: the closest VirtualSpace among this component and its parents.
   */
  @Override
  public VirtualSpace getVirtualSpace()
  {
    // Starts with this component, so a VirtualSpace returns itself.
    for (PropCnr cnr = this; cnr != null; cnr = cnr.getParent())
    {
      if (cnr instanceof VirtualSpace)
        return (VirtualSpace) cnr;
    }
    return null;
  }

  /**
   * Returns a component of the VirtualSpace of this component.
   *
   * @param path The path of the component relative to the VirtualSpace, e.g. "group/field".
   * @param clazz The class of the component.
   * @return The component, or null if it is not found or is of another class.
   */
  private <COMP extends VSComponent> COMP getComponent(String path, Class<COMP> clazz)
  {
    VirtualSpace vs = getVirtualSpace();
    // The path is resolved from the VirtualSpace, not from this component.
    GProp<?> prop = vs != null ? vs.getPropFromPath(path) : null;
    // Not found and wrong class are both logged and give null.
    if (!clazz.isInstance(prop))
    {
      ILog.WARNING(getClass(), clazz.getSimpleName() + " \"" + path + "\" not found in VirtualSpace " + (vs != null ? vs.getReferencePropName() : null),
          prop != null ? "Found: " + prop : null);
      return null;
    }
    return clazz.cast(prop);
  }

  public VSField getField(String path)
  {
    return getComponent(path, VSField.class);
  }

  public VSTable getTable(String path)
  {
    return getComponent(path, VSTable.class);
  }

  public VSGroup getGroup(String path)
  {
    return getComponent(path, VSGroup.class);
  }

  public VSAction getAction(String path)
  {
    return getComponent(path, VSAction.class);
  }

  public boolean isEnabled()
  {
    return !disabled;
  }

  /**
   * Enables or disables the component.
   *
   * @return true if the state was changed.
   */
  public boolean setEnabled(boolean enabled)
  {
    synchronized (this)
    {
      // disabled != enabled means the state already matches: disabled=false and enabled=true
      // returns false.
      if (disabled != enabled)
        return false;
      disabled = !enabled;
    }
    // Listeners are told outside the lock.
    setChanged();
    fireStateChanged(IVSComponentState.State.DISABLED, !enabled);
    return true;
  }

  public boolean isVisible()
  {
    return !hidden;
  }

  /**
   * Shows or hides the component.
   *
   * @return true if the state was changed.
   */
  public boolean setVisible(boolean visible)
  {
    synchronized (this)
    {
      // hidden != visible means the state already matches: hidden=false and visible=true returns
      // false.
      if (hidden != visible)
        return false;
      hidden = !visible;
    }
    setChanged();
    fireStateChanged(IVSComponentState.State.HIDDEN, !visible);
    return true;
  }

  /**
   * Requests the focus for this component.
   *
   * @return null on success, otherwise the reason why the focus could not be requested.
   */
  public String requestFocus()
  {
    return requestFocus((IGProp<?>) null, false);
  }

  /**
   * Requests the focus for this component.
   *
   * @throws FocusException If the focus cannot be requested.
   */
  public boolean requestFocusEx() throws FocusException
  {
    return requestFocusEx((IGProp<?>) null, false);
  }

  /**
   * Tells the listeners of this component, and those of the components inside it, that a state was added or removed.
   */
  protected void fireStateChanged(IVSComponentState.State state, boolean added)
  {
    try
    {
      // A failure of this component's listeners is logged so that the components inside it are
      // still told.
      notifyStateChanged(state, added);
    }
    catch (Throwable t)
    {
      ILog.SEVERE(getClass(), "Failed notifying state change", this, state, t);
    }
    notifyChildren(this, state, added);
  }

  private void notifyChildren(IVSComponent source, IVSComponentState.State state, boolean added)
  {
    // Recurses through all nested components, passing the same source down, so a row's cells learn
    // of the row's change.
    for (GProp<?> prop : getProps())
    {
      if (prop instanceof VSComponent)
      {
        VSComponent child = (VSComponent) prop;
        try
        {
          // Each child is caught separately so that one failing listener does not stop its
          // siblings or its own children.
          child.notifyParentStateChanged(source, state, added);
        }
        catch (Throwable t)
        {
          ILog.SEVERE(getClass(), "Failed notifying parent state change", child, state, t);
        }
        child.notifyChildren(source, state, added);
      }
    }
  }

  /**
   * Tells the listeners of this component that a state of this component was added or removed.
   */
  protected void notifyStateChanged(IVSComponentState.State state, boolean added)
  {
  }

  /**
   * Tells the listeners of this component that a state of a component that contains it was added or removed.
   */
  protected void notifyParentStateChanged(IVSComponent source, IVSComponentState.State state, boolean added)
  {
  }

  @Override
  public void initializeProp(Element elem) throws PropException
  {
    super.initializeProp(elem);
    // Only the literal "false" disables; a missing attribute or any other value leaves the
    // component enabled.
    disabled = "false".equals(GProp.getAttribute(elem, ATTR_ENABLED));
    hidden = "false".equals(GProp.getAttribute(elem, ATTR_VISIBLE));
  }

  @Override
  protected void initializeElement(Element elem)
  {
    super.initializeElement(elem);
    // Only states that differ from the default are written, matching the reading in
    // initializeProp.
    if (disabled)
      elem.setAttribute(ATTR_ENABLED, "false");
    if (hidden)
      elem.setAttribute(ATTR_VISIBLE, "false");
  }
}
