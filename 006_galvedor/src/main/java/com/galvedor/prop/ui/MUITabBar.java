/*
 * A mobile tab bar container that fills horizontally, has an implicit height, supports mobile
 * context menus and cannot be aligned on either axis. Its center, bar type and fill settings are
 * stored as plain properties.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A MUITabBar is a Tab Bar UI component on mobile devices.
 */
public class MUITabBar extends UIContainer {
  public MUITabBar() {
    super();
  }

  /**
   * @param id
   */
  public MUITabBar(Atom id) {
    super(id);
  }

  /**
   * @param id
   * @param props
   */
  public MUITabBar(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  @Override
  public final int getDeviceType() {
    return -1;
  }

  @Override
  public boolean hasImplicitAlignFillX() {
    return true;
  }

  @Override
  public boolean isMobileContextMenuSupported() {
    return true;
  }

  @Override
  public boolean hasImplicitHeight() {
    return true;
  }

  @Override
  public boolean canAlignX() {
    return false;
  }

  @Override
  public boolean canAlignY() {
    return false;
  }

  public enum Type {
    TabBar,
    SegmentedControl,
    StandardType,
    SlimTab,
    FlatTab,
    TallTab
  }

  public boolean getCenterButtons() {
    // Defaults to true when "center" is unset.
    return getBool("center", true);
  }

  public boolean setCenterButtons(boolean center) {
    return setBool("center", center);
  }

  public Type getType() {
    // setType stores the enum ordinal in "barType", so the stored int indexes Type.values() and
    // must stay within its range; with nothing stored, the type is TabBar.
    return Type.values()[getInt("barType", Type.TabBar.ordinal())];
  }

  public boolean setType(Type type) {
    return setInt("barType", type.ordinal());
  }

  public int getFillButtons() {
    return getInt("fill", 0);
  }

  public boolean setFillButtons(int type) {
    return setInt("fill", type);
  }
}
