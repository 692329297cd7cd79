package com.galvedor.prop.vs;

/**
 * Listener of the row selection of a VSTable.
 */
public interface IVSTableRowSelectionListener
{
  /**
   * Called when the rows selected in the table change.
   */
  void onRowSelection(VSTableRowSelection selection);
}
