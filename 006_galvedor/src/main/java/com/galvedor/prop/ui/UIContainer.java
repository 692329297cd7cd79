package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A UI component holding child components (under {@link Atom#COMPONENTS}) placed by its layout manager (under
 * {@link Atom#LAYOUT_MANAGER}).
 */
public class UIContainer extends UIComp {
  public UIContainer() {
    super();
  }

  public UIContainer(Atom id) {
    super(id);
  }

  public UIContainer(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * @return the child components, created if there are none yet
   */
  UIComps getComponents() {
    // The first call adds an empty COMPONENTS container.
    UIComps comps = getProp(Atom.COMPONENTS, UIComps.class);
    if (comps == null) {
      comps = new UIComps(Atom.COMPONENTS);
      addProp2(comps);
    }
    return comps;
  }

  /**
   * @return the layout manager, or null if none
   */
  public LayoutMgr<?> getLayoutMgr() {
    return getProp(Atom.LAYOUT_MANAGER, LayoutMgr.class);
  }

  /**
   * Sets the layout manager, replacing the current one.
   *
   * @return true if changed
   */
  public boolean setLayoutMgr(LayoutMgr<?> layoutMgr) throws PropException {
    // The layout manager is renamed so it sits where getLayoutMgr looks; setProp then replaces any
    // layout manager already there.
    if (layoutMgr.getPropAtom() != Atom.LAYOUT_MANAGER)
      layoutMgr.renameProp(Atom.LAYOUT_MANAGER);
    return setProp(layoutMgr);
  }

  @Override
  public String canAcceptUIContainerFocus() {
    // A container is focusable only through a child; it need not be an IUIFocusComp itself.
    if (!isVisible())
      return "Container " + getPropName() + " is not visible";
    final UIComps comps = getProp(Atom.COMPONENTS, UIComps.class);
    if (comps != null)
      for (UIComp comp : comps.getProps(UIComp.class))
        if (comp.canAcceptUIContainerFocus() == null)
          return null;
    return "Container " + getPropName() + " holds no component that can take the focus";
  }

  /**
   * Gives the focus to the first child component that takes it.
   *
   * @param after the child after which to start, or null to start with the first child
   * @param onFieldFocus true if the focus follows the focus of a VS field
   * @return null if a component took the focus, else the reason why none did
   */
  @Override
  public String setUIContainerFocus(UIComp after, boolean onFieldFocus) {
    if (!isVisible())
      return "Container " + getPropName() + " is not visible";
    final UIComps comps = getProp(Atom.COMPONENTS, UIComps.class);
    // Children up to and including after are skipped; if after is not a child, no child is tried.
    boolean started = after == null;
    if (comps != null)
      for (UIComp comp : comps.getProps(UIComp.class)) {
        if (!started) {
          started = comp == after;
          continue;
        }
        // A nested container starts again at its first child.
        if (comp.setUIContainerFocus(null, onFieldFocus) == null)
          return null;
      }
    return "Container " + getPropName() + " holds no component that takes the focus";
  }
}
