/*
 * Keeps a table's rows as an array property, creates new rows and pads the list with rows of empty
 * fields, one field per column header. It also reads and changes which rows are selected. The
 * setSelection methods flip each row's selected flag and call fireRowSelection only if a flag
 * changed. fireRowSelection reads the owning table's selection type, notifies table and column
 * listeners on a single-selection change, and passes a VSTableRowSelection to the registered
 * row-selection listeners. The last single index and last selection sent are remembered, so firing
 * again with an unchanged selection skips those notifications; getTable must find a VSTable parent
 * for padding and firing to work.
 */
package com.galvedor.prop.vs;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.IntArrayList;
import com.galvedor.prop.ArrayProp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;

import java.util.ArrayList;

public class VSRows extends ArrayProp<VSRow>
{
  public static final VSRow[] EMPTY_ROWS = new VSRow[0];

  /**
   * Created lazily by addListener; stays null until the first listener is added, which is why
   * removeListener and fireRowSelection check for null.
   */
  private GenericListener<IVSTableRowSelectionListener> listeners;
  /**
   * Starts at -1, the same value getSelectedIndex returns when nothing is selected, so a first
   * fire with no selection does not notify table or column listeners.
   */
  private int lastSingleSelection = -1;
  private VSTableRowSelection lastSelection;

  public VSRows()
  {
    super();
    setItemClass(VSRow.class);
  }

  public VSRows(Atom refName)
  {
    super(refName, VSRow.class);
  }

  public VSRow createRow()
  {
    // The row gets a name from createUniqueAtom but is not added; callers must add it themselves.
    return new VSRow(createUniqueAtom(""));
  }

  public VSRow[] getRows()
  {
    return (VSRow[]) getProps(VSRow.class);
  }

  public VSTable getTable()
  {
    return (VSTable) getParent(VSTable.class);
  }

  @Override
  public VSRows clone()
  {
    VSRows clone = (VSRows) super.clone();
    // The copy starts with no listeners and no remembered selection, so its first fire is compared
    // against -1 and null.
    clone.listeners = null;
    clone.lastSingleSelection = -1;
    clone.lastSelection = null;
    return clone;
  }

  public int getRowCount()
  {
    return getPropCount();
  }

  public VSRow getRow(int index)
  {
    return (VSRow) getProp(index);
  }

  public int addEmptyRowsToCount(int rowCount)
  {
    // Turns the target count into the number of missing rows: a target of 5 with 3 rows gives 2,
    // and a target of 3 or less returns 0 without touching the table.
    rowCount -= getRowCount();
    if (rowCount <= 0)
      return 0;

    VSColumnHeader[] headers = getTable().getColumnHeaders();
    int headerCount = headers.length;
    // The tree lock is taken before this object's lock, so other code taking both should use the
    // same order.
    synchronized (getTreeLock())
    {
      synchronized (this)
      {
        for (int i = rowCount; --i >= 0;)
        {
          VSRow row = createRow();
          for (int j = 0; j < headerCount; j++)
            row.addProp2(headers[j].createEmptyField(Atom.get(Integer.toString(j))));
          try
          {
            addProp(row);
          }
          catch (PropException ex)
          {
            ILog.WARNING(getClass(), "Failed adding new row", "Rows: " + getReferencePropName() + " = " + this, ex);
            // Stops at the first failure; the method still returns the full number of missing
            // rows, not the number actually added.
            break;
          }
        }
      }
    }
    return rowCount;
  }

  public VSRow getFirstSelectedRow()
  {
    for (GProp prop : getProps())
    {
      VSRow row = (VSRow) prop;
      if (row.isSelected())
        return row;
    }
    return null;
  }

  public int getSelectedIndex()
  {
    int index = 0;
    for (GProp prop : getProps())
    {
      if (((VSRow) prop).isSelected())
        return index;
      index++;
    }
    return -1;
  }

  public VSRow[] getSelectedRows()
  {
    ArrayList<VSRow> selected = new ArrayList<>();
    for (GProp prop : getProps())
    {
      VSRow row = (VSRow) prop;
      if (row.isSelected())
        selected.add(row);
    }
    // The shared empty array is returned when nothing is selected, so callers get the same
    // instance each time.
    return selected.isEmpty() ? EMPTY_ROWS : selected.toArray(new VSRow[selected.size()]);
  }

  public int[] getSelectedIndicies()
  {
    IntArrayList selected = new IntArrayList();
    int row = 0;
    for (GProp prop : getProps())
    {
      if (((VSRow) prop).isSelected())
        selected.add(row);
      row++;
    }
    return selected.toArray();
  }

  public void clearSelection()
  {
    setSelection(-1, (IGProp<?>) null);
  }

  public void clearSelection(IGProp<?> context)
  {
    setSelection(-1, context);
  }

  public boolean setSelection(int index)
  {
    return setSelection(index, (IGProp<?>) null);
  }

  public boolean setSelection(int index, IGProp<?> context)
  {
    boolean fireEvent = false;
    GProp[] props = getProps();
    int rowCount = props.length;
    // An index past the end changes nothing and returns false, while a negative index, as
    // clearSelection passes, deselects every row.
    if (index >= rowCount)
      return false;

    for (int i = 0; i < rowCount; i++)
    {
      if (i != index)
      {
        VSRow row = (VSRow) props[i];
        if (row.isSelected())
        {
          row.setSelected(false, context);
          fireEvent = true;
        }
      }
    }

    if ((index >= 0))
    {
      VSRow row = (VSRow) props[index];
      if (!row.isSelected())
      {
        row.setSelected(true, context);
        fireEvent = true;
      }
    }
    // Listeners are told only when a flag actually changed, and the return value reports the same.
    if (fireEvent)
      fireRowSelection();
    return fireEvent;
  }

  public boolean setSelection(int[] indicies)
  {
    return setSelection(indicies, (IGProp<?>) null);
  }

  public boolean setSelection(int[] indicies, IGProp<?> context)
  {
    boolean fireEvent = false;
    GProp[] props = getProps();
    int rowCount = props.length;
    // Every index is checked before any row changes, so one bad index leaves the selection as it
    // was; an empty array deselects all rows.
    for (int selectedIndex : indicies)
    {
      if ((selectedIndex < 0) || (selectedIndex >= rowCount))
        return false;
    }

    for (int i = 0; i < rowCount; i++)
    {
      VSRow row = (VSRow) props[i];
      if (row.isSelected())
      {
        boolean select = false;
        for (int selectedIndex : indicies)
        {
          if (selectedIndex == i)
          {
            select = true;
            break;
          }
        }
        if (!select)
        {
          row.setSelected(false, context);
          fireEvent = true;
        }
      }
    }

    for (int selectedIndex : indicies)
    {
      VSRow row = (VSRow) props[selectedIndex];
      if (!row.isSelected())
      {
        row.setSelected(true, context);
        fireEvent = true;
      }
    }

    if (fireEvent)
    {
      fireRowSelection();
    }

    return fireEvent;
  }

  public boolean addListener(IVSTableRowSelectionListener listener)
  {
    synchronized (this)
    {
      if (listeners == null)
        listeners = new GenericListener<>(IVSTableRowSelectionListener.class);
    }
    // Only the creation is locked, so two first callers cannot each create a separate registry.
    return listeners.addListener(listener);
  }

  public boolean removeListener(IVSTableRowSelectionListener listener)
  {
    // Reads the field once into a local so the null check and the call use the same registry.
    GenericListener<IVSTableRowSelectionListener> listeners = this.listeners;
    if ((listeners != null) && listeners.removeListener(listener))
      return true;
    return false;
  }

  public void fireRowSelection()
  {
    VSTable table = getTable();
    VSTableRowSelection tableRowSelection = null;
    int selectionType;
    // Selection type 1 is single selection, 2 is multi selection.
    switch (selectionType = table.getSelectionType())
    {
      case 1:
        int singleRowIndex;
        singleRowIndex = getSelectedIndex();
        tableRowSelection = new VSTableRowSelection(table, singleRowIndex);
        synchronized (this)
        {
          // For an unchanged index this leaves the switch, skipping the table and column listeners
          // but still reaching the row-selection check below.
          if (singleRowIndex == lastSingleSelection)
            break;
          lastSingleSelection = singleRowIndex;
        }

        for (IVSTableListener listener : table.getTableListeners())
          listener.onSingleSelectionChanged(table, singleRowIndex);

        for (VSColumnHeader header : table.getColumnHeaders())
          for (IVSColumnListener listener : header.getColumnListeners())
            listener.onSingleSelectionChanged(header, singleRowIndex);
        break;

      case 2:
        tableRowSelection = new VSTableRowSelection(table, getSelectedIndicies());
        break;

      default:
        // Any other selection type notifies nobody.
        return;
    }
    GenericListener<IVSTableRowSelectionListener> listeners = this.listeners;
    if (listeners != null)
    {
      final VSTableRowSelection selection = tableRowSelection;
      synchronized (this)
      {
        // An equal selection is not sent again; lastSelection is only updated while at least one
        // listener registry exists.
        if (selection.equals(lastSelection))
          return;
        lastSelection = selection;
      }
      listeners.forEach(listener -> listener.onRowSelection(selection));
    }
  }
}
