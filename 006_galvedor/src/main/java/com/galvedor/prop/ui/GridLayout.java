package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A grid layout of "columns" columns (2 unless set): the components added fill the cells row by row; their layout data
 * holds the "row" and "column" of their cell.
 */
public class GridLayout extends LayoutMgr<LayoutProp> {
  private static final Atom COLUMNS = Atom.get("columns");
  private static final Atom ROW = Atom.get("row");
  private static final Atom COLUMN = Atom.get("column");

  public GridLayout() {
    super();
  }

  public GridLayout(Atom id) {
    super(id);
  }

  @Override
  protected LayoutProp createLayoutProp(int index) {
    // At least one column, so a zero or negative setting can't divide by zero.
    final int columns = Math.max(1, getInt(COLUMNS, 2));
    final LayoutProp data = new LayoutProp(Atom.LAYOUT);
    // For example index 5 in 2 columns gives row 2, column 1.
    data.setInt(ROW, index / columns);
    data.setInt(COLUMN, index % columns);
    return data;
  }
}
