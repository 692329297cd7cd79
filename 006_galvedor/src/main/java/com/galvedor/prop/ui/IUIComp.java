/*
 * Defines what a UI component offers: layout and size queries, a component ID, binding to a
 * virtual-space field and conversion error messages, plus default helpers for finding components.
 * getUIRef builds a slash-separated path by climbing from a component through alternating UIComps
 * and UIContainer parents until it reaches a UIPanelBase. The lookup helpers first find the panel
 * through getUIPanel. The plain forms throw NotFoundException when no panel is found, and
 * getPanelUIComponent also throws when the component is missing; the Null forms return null when
 * there is no panel.
 */
package com.galvedor.prop.ui;

import com.galvedor.IComponent;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.ui.UIRef;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ICustomDataProvider;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.List;

public interface IUIComp extends IComponent, ICustomDataProvider, IVSFieldListener {
  /**
   * Severity constants ordered by value from ERROR at 2 down to NONE at -1.
   */
  int ERROR = 2;
  int WARNING = 1;
  int INFORMATION = 0;
  int NONE = -1;

  int REMOTE_FOCUS_EVENT = 10;

  int getDeviceType();

  /**
   * Return value of whether this is intended for mobile.
   */
  boolean isMobile();

  int getFixWidth();

  int getFixHeight();

  int getComponentID();

  LayoutProp getLayout();

  <LAYOUT_MGR extends LayoutMgr<?>> LAYOUT_MGR getLayoutMgr(Class<LAYOUT_MGR> mgrClass);

  boolean isRTL();

  Value getValue(String s);

  Value getValue(Atom a);

  VirtualSpace getVirtualSpace();

  VSField getVSField();

  boolean isVSFieldDisconnected();

  boolean disconnectVSField();

  boolean reconnectVSField(boolean doUpdate);

  List<VSComponent> getComponentMappings();

  void setVSFieldToComponent(VSField field);

  boolean setVSFieldMessageToComponent(VSField field, boolean setIfEmpty);

  String canAcceptUIContainerFocus();

  String setUIContainerFocus(UIComp after, boolean onFieldFocus);

  int setComponentToVSField();

  KString getErrorMessage(ValueConversionException e) throws KStringException;

  KString getErrorMessage(ILocaleString locale, ValueConversionException e) throws KStringException;

  void setErrorMessage(ValueConversionException e);

  void setErrorMessage(ILocaleString locale, ValueConversionException e);

  /**
   * Requires this object to be a UIComp, since it is cast directly. The panel's own name is left
   * out, and when called on the panel itself the result is empty. Example: a field F inside
   * container C on panel P, with UIComps lists between them, gives "C/F".
   */
  default @UIRef String getUIRef() {
    String uiRef = "";
    UIComp uiComp = (UIComp) this;
    // Each step puts the current name in front, so the names end up ordered from the outermost
    // container down to this component.
    while (!(uiComp instanceof UIPanelBase)) {
      uiRef = uiRef.isEmpty() ? uiComp.getPropName() : uiComp.getPropName() + "/" + uiRef;

      PropCnr container = uiComp.getParent();
      // A parent that is missing or not a UIComps, or a UIComps whose parent is not a UIContainer,
      // stops the walk with IllegalStateException.
      if (container == null) {
        throw new IllegalStateException("UI Component tree is invalid, no parent: " + uiComp);
      }
      if (!(container instanceof UIComps)) {
        throw new IllegalStateException("UI Component tree is invalid, parent should have been of UIComps type but is " + container + " - from UI component: " + uiComp);
      }

      PropCnr tmpContainer = container.getParent();
      if (!(tmpContainer instanceof UIContainer)) {
        throw new IllegalStateException("UI Component tree is invalid, parent of UIComps should have been a UIContainer" + "is " + container + " from UI component: " + uiComp);
      }
      uiComp = (UIComp) tmpContainer;
    }

    return uiRef;
  }

  // Methods for easily getting UI registered Components and Containers.
  default <COMP extends UIComp> COMP getPanelUIComponent(@UIRef String uiRef, Class<COMP> compType) throws NotFoundException {
    UIPanelBase panel = getUIPanel();
    if (panel == null) {
      throw new NotFoundException("Panel not found for component: " + this);
    }

    COMP comp = panel.getUIComponent(uiRef, compType);
    if (comp == null) {
      throw new NotFoundException("UIComponent reference " + uiRef + " of class " + compType.getName() + " is not found");
    }

    return comp;
  }

  /**
   * Returns null when there is no panel or when the panel returns null for the reference.
   */
  default <COMP extends UIComp> COMP getPanelUIComponentNull(@UIRef String uiRef, Class<COMP> compType) {
    UIPanelBase panel = getUIPanel();
    
    return panel != null ? (COMP) panel.getUIComponent(uiRef, compType) : null;
  }

  default <COMP extends UIComp> COMP getFirstUIComponent(String propName, Class<COMP> compType) throws NotFoundException {
    UIPanelBase panel = getUIPanel();
    if (panel == null) {
      throw new NotFoundException("Panel not found for component: " + this);
    }

    return panel.getFirstUIComponent(propName, compType);
  }

  default <COMP extends UIComp> COMP getFirstUIComponentNull(String propName, Class<COMP> compType) {
    UIPanelBase panel = getUIPanel();
    return panel != null ? (COMP) panel.getFirstUIComponentNull(propName, compType) : null;
  }

  /**
   * Uses the panel the same way getFirstUIComponent does; this method itself throws only when no
   * panel is found.
   */
  default <COMP extends UIComp> COMP getContainerFirstUIComponent(String propName, Class<COMP> compType) throws NotFoundException {
    UIPanelBase panel = getUIPanel();
    if (panel == null) {
      throw new NotFoundException("Panel not found for component: " + this);
    }

    return panel.getFirstUIComponent(propName, compType);
  }

  default <COMP extends UIComp> COMP getContainerFirstUIComponentNull(String propName, Class<COMP> compType) {
    UIPanelBase panel = getUIPanel();
    
    return panel != null ? (COMP) panel.getFirstUIComponentNull(propName, compType) : null;
  }

}
