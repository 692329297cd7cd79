package com.galvedor.prop.ui;

import com.galvedor.NotFoundException;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A panel: the root container of a UI component tree, bound to the class of its UI handlers (under {@link Atom#CLASS})
 * and to a VirtualSpace (under {@link Atom#VIRTUALSPACE}). Components are found by their UI reference, the names of the
 * containers down to them separated by '/'.
 */
public class UIPanelBase extends UIContainer {
  /**
   * Set once the panel is virtualized for a client session; while null, the getters ask the
   * superclass.
   */
  private IAppSessionGyro appSessionGyro;
  private IClientSessionGyro clientSessionGyro;

  public UIPanelBase() {
    super();
  }

  public UIPanelBase(Atom id) {
    super(id);
  }

  public UIPanelBase(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * @return the reference to the class of the UI handlers, or null
   */
  public ClassReference getClassReference() {
    return getProp(Atom.CLASS, ClassReference.class);
  }

  /**
   * Creates the copy of this panel for a client session; the copy is completed with
   * {@link PropCnr#completeVirtualize} once it is in the tree of the session.
   */
  @Override
  public PropCnr virtualize(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace) throws CloneNotSupportedException, PropException {
    return super.virtualize(appGyro, cliGyro, vSpace);
  }

  /**
   * Keeps the sessions of the copy and calls the OnUICreate method once the panel is created for a client session, its
   * references resolved.
   */
  @Override
  protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace, boolean completed) {
    // Kept before the superclass call, so the overridden getters already return this session's
    // gyros during that call.
    appSessionGyro = appGyro;
    clientSessionGyro = cliGyro;
    super.onVirtualizationCompleted(appGyro, cliGyro, vSpace, completed);
    // OnUICreate runs only when completion succeeded, and after the superclass step, so handlers
    // see the references resolved.
    if (completed)
      invokeUIMethod(Atom.ON_UI_CREATE, new UICreateEvent(this));
  }

  /**
   * Calls the OnUIDestroy method when the panel of a client session is disposed of.
   */
  @Override
  protected void onPropDispose() {
    // Only a panel of a client session calls OnUIDestroy, and before the superclass disposes of
    // it.
    if (isPropVirtualized())
      invokeUIMethod(Atom.ON_UI_DESTROY, new UIDestroyEvent(this));
    super.onPropDispose();
  }

  @Override
  public IAppSessionGyro getAppSessionGyro() {
    // Read once into a local so the null check and the return use the same value.
    final IAppSessionGyro appGyro = appSessionGyro;
    return appGyro != null ? appGyro : super.getAppSessionGyro();
  }

  @Override
  public IClientSessionGyro getClientSessionGyro() {
    final IClientSessionGyro cliGyro = clientSessionGyro;
    return cliGyro != null ? cliGyro : super.getClientSessionGyro();
  }

  @Override
  public VirtualSpace getVirtualSpace() {
    // Null when the panel has no VirtualSpace reference; the superclass is not asked here.
    final VSReference ref = getProp(Atom.VIRTUALSPACE, VSReference.class);
    return ref != null ? ref.getVirtualSpace() : null;
  }

  @Override
  public VSReference getVSReference(Atom component) {
    // The panel's own reference serves every component; the superclass is asked only when there is
    // none.
    final VSReference ref = getProp(Atom.VIRTUALSPACE, VSReference.class);
    return ref != null ? ref : super.getVSReference(component);
  }

  /**
   * Relative UI component references are relative to the panel.
   */
  @Override
  public PropCnr getPropBaseReference() {
    return this;
  }

  @Override
  public IFocusEngine getFocusEngine(IFocusComp focusComponent) {
    // The session's focus engine is preferred; before virtualization, or if the session has none,
    // the superclass answers.
    final IClientSessionGyro clientSessionGyro = getClientSessionGyro();
    final IFocusEngine engine = clientSessionGyro != null ? clientSessionGyro.getUIFocusEngine() : null;
    return engine != null ? engine : super.getFocusEngine(focusComponent);
  }

  /**
   * Returns a component by its UI reference.
   *
   * @param uiRef the names of the containers down to the component separated by '/', "" for the panel
   * @return the component, or null if not found or not of the type
   */
  @SuppressWarnings("unchecked")
  public <COMP extends UIComp> COMP getUIComponent(String uiRef, Class<COMP> compType) {
    UIComp comp = this;
    // The empty reference means the panel itself; splitting "" would give one empty name instead.
    if (!uiRef.isEmpty())
      for (String name : uiRef.split("/")) {
        // Only containers are walked into; a non-container in the middle of the path ends the
        // lookup with null.
        final UIComps comps = comp instanceof UIContainer ? comp.getProp(Atom.COMPONENTS, UIComps.class) : null;
        final GProp<?> child = comps != null ? comps.getProp(name) : null;
        if (!(child instanceof UIComp))
          return null;
        comp = (UIComp) child;
      }
    // The type is checked only on the last component, not on those along the path.
    return compType.isInstance(comp) ? (COMP) comp : null;
  }

  /**
   * Returns the first component of a name and type, searching the component tree depth first.
   *
   * @throws NotFoundException if there is none
   */
  public <COMP extends UIComp> COMP getFirstUIComponent(String propName, Class<COMP> compType) throws NotFoundException {
    final COMP comp = getFirstUIComponentNull(propName, compType);
    if (comp == null)
      throw new NotFoundException("UI component " + propName + " of class " + compType.getName() + " is not found in panel " + getPropName());
    return comp;
  }

  /**
   * Returns the first component of a name and type, searching the component tree depth first.
   *
   * @return the component, or null if there is none
   */
  public <COMP extends UIComp> COMP getFirstUIComponentNull(String propName, Class<COMP> compType) {
    return findFirst(this, propName, compType);
  }

  /**
   * Depth first in component order: each component is tested before its children, so the first
   * match wins.
   */
  private static <COMP extends UIComp> COMP findFirst(UIContainer container, String propName, Class<COMP> compType) {
    final UIComps comps = container.getProp(Atom.COMPONENTS, UIComps.class);
    if (comps == null)
      return null;
    for (UIComp comp : comps.getProps(UIComp.class)) {
      // The name must match exactly, case included.
      if (compType.isInstance(comp) && propName.equals(comp.getPropName()))
        return compType.cast(comp);
      if (comp instanceof UIContainer) {
        final COMP found = findFirst((UIContainer) comp, propName, compType);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
