package com.galvedor.prop.ui.mlist;

import com.galvedor.Value;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * Creates the items an {@link MLGroup} shows for the rows of its VS table. The default items are {@link MLSimple} items
 * whose leading text is the value of a column of the row; subclasses override {@link #createContentItem(VSRow)} to
 * decorate them.
 */
public class MLContentProvider {
  /**
   * Index of the column that gives the leading text. The group's default provider uses column 0.
   */
  private final int textColumn;

  /**
   * @param textColumn the index of the column whose value is the leading text of the default items
   */
  public MLContentProvider(int textColumn) {
    this.textColumn = textColumn;
  }

  /**
   * Creates the item of a row.
   */
  protected MLItem createContentItem(VSRow vsRow) {
    final MLSimple simple = new MLSimple(vsRow);
    final Value value = vsRow.getValue(textColumn);
    // A missing or null value leaves the leading text unset.
    if (value != null && !value.isNull())
      simple.setLeadingText(KString.newPlainKString(value.toString()));
    return simple;
  }
}
