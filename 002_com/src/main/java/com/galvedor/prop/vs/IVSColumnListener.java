/*
 * Callbacks for one table column, reached through its header: reference resolution, header and
 * ancestor state, row additions, removals and selection, and the state and value of each cell in
 * the column; VSColumnHeader passes itself as the first argument.
 */
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a table column, given by its VSColumnHeader.
 */
public interface IVSColumnListener
{
  /**
   * Returns the value type that suits this listener best, or null for any type.
   */
  default Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> reference)
  {
    // The default puts no constraint on the type.
    return null;
  }

  void onResolved(VSRelativeReference<?> reference, VSColumnHeader header);

  void onBroken(VSRelativeReference<?> reference, VSColumnHeader header);

  void onStateChanged(VSColumnHeader header, IVSComponentState.State state, boolean added);

  void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added);

  void onSingleSelectionChanged(VSColumnHeader header, int rowIndex);

  void onSelectionChanged(VSColumnHeader header, VSRow row, int rowIndex, boolean selected);

  void onRowAdded(VSColumnHeader header, VSRow row, int rowIndex);

  void onRowRemoved(VSColumnHeader header, VSRow row, int rowIndex);

  /**
   * This overload reports a cell's state; the one without a cell reports the header's own.
   */
  void onStateChanged(VSColumnHeader header, VSField cell, IVSComponentState.State state, boolean added);

  void onCellValueChanged(VSColumnHeader header, VSField cell, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing);
}
