package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * The layout manager of a {@link UIContainer} (under {@link Atom#LAYOUT_MANAGER}): it adds components to the container
 * with the layout data it places them by.
 *
 * @param <DATA> the layout data of the components
 */
public abstract class LayoutMgr<DATA extends LayoutProp> extends PropCnr {
  protected LayoutMgr() {
    super();
  }

  protected LayoutMgr(Atom id) {
    super(id);
  }

  /**
   * Creates the layout data of a component added to the container.
   *
   * @param index the position of the component in the container
   * @return the layout data, named {@link Atom#LAYOUT}
   */
  protected abstract DATA createLayoutProp(int index);

  /**
   * Adds a component at the end of the container, with new layout data. A component of the same name as one in the
   * container is renamed.
   *
   * @return the layout data of the component
   * @throws PropException if the layout manager is not in a container, or the component cannot be added
   */
  public DATA add(UIComp comp) throws PropException {
    final PropCnr parent = getParent();
    if (!(parent instanceof UIContainer))
      throw new PropException(this, "Layout manager " + getPropName() + " is not in a UI container");
    final UIComps comps = ((UIContainer) parent).getComponents();
    // The count is taken before the add, so the new component's index is its position at the end:
    // with 3 components it gets index 3.
    final DATA data = createLayoutProp(comps.getPropCount());
    // The layout data goes on the component before the component joins the container.
    comp.setProp(data);
    // The component is renamed only on a name clash, to a unique name derived from its own name.
    if (comps.containsProp(comp.getPropAtom()))
      comp.renameProp(comps.createUniqueAtom(comp.getPropName()));
    comps.addProp(comp);
    return data;
  }
}
