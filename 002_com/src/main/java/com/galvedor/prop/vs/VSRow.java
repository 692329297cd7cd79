package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ICustomDataProvider;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.HashMap;

/**
 * A row of a VSTable: its cells are VSFields, one per column in column order. The header row of a table holds the VSColumnHeaders
 * instead.
 */
public class VSRow extends VSComponent implements ICustomDataProvider
{
  private boolean selected;
  private HashMap<String, Object> customData;

  public VSRow()
  {
    super();
  }

  public VSRow(Atom name)
  {
    super(name);
  }

  @Override
  public VSRow clone()
  {
    VSRow clone = (VSRow) super.clone();
    // The copy starts with no custom data of its own, so the two rows never share one map.
    clone.customData = null;
    return clone;
  }

  /**
   * Returns the rows container of this row, or null for the header row.
   */
  VSRows getRows()
  {
    PropCnr parent = getParent();
    return parent instanceof VSRows ? (VSRows) parent : null;
  }

  /**
   * Returns the table of this row, or null.
   */
  VSTable getTable()
  {
    PropCnr parent = getParent();
    // The header row sits directly in the table, while a data row sits in the rows container of
    // the table.
    return parent instanceof VSRows ? ((VSRows) parent).getTable() : parent instanceof VSTable ? (VSTable) parent : null;
  }

  /**
   * Returns the index of the row in its table, -1 for the header row or a row that is not in a table.
   */
  public int getRowIndex()
  {
    return getRows() != null ? getPropIndex() : -1;
  }

  // ---- cells

  public VSField getField(int column)
  {
    // A column out of range gives null rather than an exception, as does a cell that is not a
    // VSField.
    GProp<?> prop = column >= 0 && column < getPropCount() ? getProp(column) : null;
    return prop instanceof VSField ? (VSField) prop : null;
  }

  public int getValueCount()
  {
    return getPropCount();
  }

  public int getColumnCount()
  {
    return getPropCount();
  }

  /**
   * Returns the value of a cell, or null if there is no such cell.
   */
  public Value getValue(int column)
  {
    VSField field = getField(column);
    return field != null ? field.getRawValue() : null;
  }

  public Value[] getValues()
  {
    GProp<?>[] props = getProps();
    Value[] values = new Value[props.length];
    // A cell that is not a VSField leaves null at its index, so positions in the array still match
    // the columns.
    for (int i = 0; i < props.length; i++)
      values[i] = props[i] instanceof VSField ? ((VSField) props[i]).getRawValue() : null;
    return values;
  }

  /**
   * Creates a cell holding a value, to be added to this row.
   */
  public VSField createField(Value value)
  {
    return new VSField(createUniqueAtom("c"), value);
  }

  /**
   * Inserts a cell at a column index.
   *
   * @param cause The property that inserts the cell, or null.
   */
  public void insertField(VSField field, int column, GProp<?> cause) throws PropException
  {
    // A column past the end appends the cell.
    insertProp(field, Math.min(column, getPropCount()));
    VSTable table = getTable();
    // Listeners hear of the new cell's value only when the row is already in a table.
    if (table != null)
      table.fireCellValueChanged(field, field.getRawValue(), cause, null);
  }

  // ---- selection

  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Selects or unselects this row and tells the row selection listeners of the table. In a table with single selection, selecting
   * this row unselects the others.
   */
  public void setSelected(boolean selected)
  {
    VSRows rows = getRows();
    if (rows == null)
    {
      setSelected(selected, null);
      return;
    }
    VSTable table = rows.getTable();
    // Single selection goes through the rows container, so the other rows are unselected together
    // with this one.
    if (selected && table != null && table.getSelectionType() == 1)
    {
      rows.setSelection(getRowIndex());
    }
    else if (setSelected(selected, null))
    {
      rows.fireRowSelection();
    }
  }

  /**
   * Selects or unselects this row and tells the table listeners, except the context.
   *
   * @param context The property that changes the selection, or null.
   * @return true if the selection was changed.
   */
  public boolean setSelected(boolean selected, IGProp<?> context)
  {
    // The check and the write happen under one lock, so two threads setting the same state tell
    // the listeners only once. The listeners are told outside the lock.
    synchronized (this)
    {
      if (this.selected == selected)
        return false;
      this.selected = selected;
    }
    setChanged();
    VSTable table = getTable();
    if (table != null)
    {
      try
      {
        table.fireRowSelected(this, selected, context);
      }
      catch (Throwable t)
      {
        ILog.SEVERE(getClass(), "Failed notifying row selection", this, t);
      }
    }
    return true;
  }

  @Override
  protected void notifyStateChanged(IVSComponentState.State state, boolean added)
  {
    VSTable table = getTable();
    if (table != null)
      table.fireRowStateChanged(this, state, added, null);
  }

  // ---- custom data

  @Override
  public synchronized void putCustomData(String key, Object data)
  {
    // Null data removes the key, so a stored value is never null and a null from getCustomData
    // always means absent.
    if (data == null)
    {
      if (customData != null)
        customData.remove(key);
      return;
    }
    if (customData == null)
      customData = new HashMap<>();
    customData.put(key, data);
  }

  @Override
  public synchronized <T> T getCustomData(String key, Class<T> type)
  {
    Object data = customData != null ? customData.get(key) : null;
    // A value of another type gives null, as an absent key does.
    return type.isInstance(data) ? type.cast(data) : null;
  }
}
