package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;

import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * The header of a table column, a child of the header row of the table. It gives the value type of the cells of the column (XML
 * attribute "type", a Value.Type name, String when missing); its index in the header row is the column index.
 */
public class VSColumnHeader extends VSComponent
{
  private static final IVSColumnListener[] NO_LISTENERS = new IVSColumnListener[0];

  /**
   * Null when no "type" attribute was given; getValueType then reports String.
   */
  private Value.Type valueType;
  private CopyOnWriteArrayList<IVSColumnListener> listeners;

  public VSColumnHeader()
  {
    super();
  }

  public VSColumnHeader(Atom name)
  {
    super(name);
  }

  @Override
  public VSColumnHeader clone()
  {
    VSColumnHeader clone = (VSColumnHeader) super.clone();
    // The clone starts with no listeners so that it never shares the listener list of the
    // original.
    clone.listeners = null;
    return clone;
  }

  public Value.Type getValueType()
  {
    Value.Type type = valueType;
    return type != null ? type : Value.Type.String;
  }

  /**
   * Returns a null value of the column type.
   */
  public Value createEmptyValue()
  {
    return getValueType().nullValue;
  }

  /**
   * Creates a cell for this column, with a null value.
   */
  public VSField createEmptyField(Atom name)
  {
    // The field type follows the column type, so a column without "type" creates String cells.
    return new VSField(name, getValueType(), createEmptyValue());
  }

  /**
   * Returns the table of the column, or null.
   */
  VSTable getTable()
  {
    // The parent is the header row; the table is the closest VSTable above it.
    PropCnr header = getParent();
    return header != null ? header.getParent(VSTable.class) : null;
  }

  /**
   * Returns the index of the column.
   */
  public int getColumnIndex()
  {
    // The position among the header row's children, so reordering headers changes the column
    // index.
    return getPropIndex();
  }

  /**
   * Returns the cells of the column, one per row.
   */
  public VSField[] getCells()
  {
    VSTable table = getTable();
    // An empty array, not null, when the header is not in a table.
    if (table == null)
      return new VSField[0];
    int column = getColumnIndex();
    VSRow[] rows = table.getRows();
    VSField[] cells = new VSField[rows.length];
    for (int i = 0; i < rows.length; i++)
      cells[i] = rows[i].getField(column);
    return cells;
  }

  /**
   * Sets the cells of the column, one per row from the first one. Rows are added as needed; the cells of the rows after the last
   * cell data are cleared.
   */
  public void setCells(VSCellData[] cells)
  {
    VSTable table = getTable();
    if (table == null)
    {
      ILog.WARNING(getClass(), "Column header is not in a table", this);
      return;
    }
    int column = getColumnIndex();
    VSRows rows = table.getRowsContainer();
    // Adds empty rows until the table has at least cells.length rows; existing extra rows are
    // kept.
    rows.addEmptyRowsToCount(cells.length);
    VSRow[] allRows = rows.getRows();
    // Rows after the data are reset too: with 2 cell data and 4 rows, rows 2 and 3 get a null
    // value and are enabled and visible.
    for (int i = 0; i < allRows.length; i++)
    {
      VSField cell = allRows[i].getField(column);
      // Rows without a cell in this column are skipped.
      if (cell == null)
        continue;
      VSCellData data = i < cells.length ? cells[i] : null;
      try
      {
        cell.setValue(data != null ? data.value : null, true, null);
      }
      catch (ValueConversionException ex)
      {
        // A value the cell cannot convert is shown as a message on the cell, and its enabled and
        // visible states are still updated.
        cell.setMessage(ex);
      }
      cell.setEnabled(data == null || data.isEnabled);
      cell.setVisible(data == null || data.isVisible);
    }
  }

  // ---- listeners

  public IVSColumnListener[] getColumnListeners()
  {
    CopyOnWriteArrayList<IVSColumnListener> listeners = this.listeners;
    return listeners != null ? listeners.toArray(NO_LISTENERS) : NO_LISTENERS;
  }

  public boolean addColumnListener(IVSColumnListener listener)
  {
    synchronized (this)
    {
      if (listeners == null)
        listeners = new CopyOnWriteArrayList<>();
    }
    return listeners.addIfAbsent(listener);
  }

  public boolean removeColumnListener(IVSColumnListener listener)
  {
    CopyOnWriteArrayList<IVSColumnListener> listeners = this.listeners;
    return listeners != null && listeners.remove(listener);
  }

  @Override
  protected void notifyStateChanged(IVSComponentState.State state, boolean added)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onStateChanged(this, state, added);
  }

  @Override
  protected void notifyParentStateChanged(IVSComponent source, IVSComponentState.State state, boolean added)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onParentStateChanged(source, state, added);
  }

  void fireRowAdded(VSRow row, int rowIndex)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onRowAdded(this, row, rowIndex);
  }

  void fireRowRemoved(VSRow row, int rowIndex)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onRowRemoved(this, row, rowIndex);
  }

  void fireSelectionChanged(VSRow row, int rowIndex, boolean selected)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onSelectionChanged(this, row, rowIndex, selected);
  }

  void fireCellStateChanged(VSField cell, IVSComponentState.State state, boolean added)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onStateChanged(this, cell, state, added);
  }

  void fireCellValueChanged(VSField cell, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing)
  {
    for (IVSColumnListener listener : getColumnListeners())
      listener.onCellValueChanged(this, cell, value, cause, postEventProcessing);
  }

  // ---- XML

  @Override
  public void initializeProp(Element elem) throws PropException
  {
    super.initializeProp(elem);
    String typeName = GProp.getAttribute(elem, "type");
    if (typeName != null)
    {
      valueType = Value.getType(typeName);
      // An unknown type name fails the XML loading rather than falling back to String.
      if (valueType == null)
        throw new PropException(this, "Invalid value type \"" + typeName + "\"");
    }
  }

  @Override
  protected void initializeElement(Element elem)
  {
    super.initializeElement(elem);
    // Only an explicit type is written back, so a column defaulting to String is saved without
    // "type".
    if (valueType != null)
      elem.setAttribute("type", valueType.name());
  }
}
