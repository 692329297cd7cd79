/*
 * Callbacks for a whole table: reference resolution, table and ancestor state, row selection, row
 * additions and removals, and the state and value of every cell.
 */
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VSTable, its rows and its cells.
 */
public interface IVSTableListener
{
  void onResolved(VSRelativeReference<?> reference, VSTable table);

  void onBroken(VSRelativeReference<?> reference, VSTable table);

  void onStateChanged(VSTable table, IVSComponentState.State state, boolean added);

  void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added);

  void onSingleSelectionChanged(VSTable table, int rowIndex);

  /**
   * Row and cell callbacks pass no table, unlike the table-level ones.
   */
  void onRowAdded(VSRow row, int rowIndex);

  void onRowRemoved(VSRow row, int rowIndex);

  void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean added);

  void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean added);

  void onCellValueChanged(VSField cell, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing);
}
