package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.vs.VSRow;

/**
 * An item of an {@link MLGroup}: the content shown for a row of its VS table.
 */
public abstract class MLItem {
  /**
   * The row the item was created for, fixed for the item's lifetime.
   */
  private final VSRow vsRow;

  protected MLItem(VSRow vsRow) {
    this.vsRow = vsRow;
  }

  /**
   * @return the row the item shows
   */
  public VSRow getVSRow() {
    return vsRow;
  }

  /**
   * Sets the content of the item to the property the client shows it by.
   */
  protected abstract void fillProp(MLItemProp prop);

  /**
   * Called when the item is actioned on the client.
   */
  protected abstract void onAction();
}
