/*
 * Keeps a table's header row and rows container as children created on first use, and turns row
 * insertions and removals into notifications for the table listeners and the column headers.
 * insertRow and removeRow change the tree under the tree lock. The container events that reach
 * onEventSelf for rows directly under this table are turned into row-added or row-removed
 * notifications. notifyListeners runs each such notification at once or, while workDepth is above
 * zero, queues it until the last endWork. Row selection and state changes coming from VSRow go
 * straight to the listeners without queueing. The selection type is read from the XML element and
 * written back to it.
 */
package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * A table of a VirtualSpace. Its header row ({@link Atom#HEADER}) holds the VSColumnHeaders, its rows container ({@link Atom#ROWS})
 * the VSRows, whose cells are VSFields.
 * <p>
 * The XML attribute "selectionType" gives the row selection: 0 none, 1 single (the default), 2 multiple. Added and removed rows,
 * cell changes and row states are told to the table listeners and to the listeners of the columns; within a {@link VSWorkUnit}
 * these notifications wait until the work ends.
 */
public class VSTable extends VSComponent
{
  /**
   * Shared empty result for tables without listeners; it is also passed to toArray so the snapshot
   * has the listener element type.
   */
  private static final IVSTableListener[] NO_LISTENERS = new IVSTableListener[0];
  private static final String ATTR_SELECTION_TYPE = "selectionType";

  /**
   * The default 1 is single selection; initializeProp may replace it, and initializeElement writes
   * it out only when it differs from 1.
   */
  private int selectionType = 1;
  /**
   * Created by the first addTableListener; being copy-on-write, getTableListeners can take an
   * array snapshot without locking.
   */
  private CopyOnWriteArrayList<IVSTableListener> listeners;
  /**
   * Index of the row being removed, set only while removeProp2 runs so that a removed event
   * handled meanwhile can report where the row was; -1 at all other times.
   */
  private int removingIndex = -1;
  /**
   * Nesting count of open work units; notifications queue while it is above zero.
   */
  private int workDepth;
  /**
   * Notifications queued during work, in firing order; created on demand and handed off and
   * cleared by the endWork that closes the outermost work.
   */
  private ArrayList<Runnable> pendingNotifications;

  public VSTable()
  {
    super();
  }

  public VSTable(Atom name)
  {
    super(name);
  }

  @Override
  public VSTable clone()
  {
    // The clone gets no listeners, no queued notifications and no open work, so nothing fired on
    // either table reaches the other's listeners.
    VSTable clone = (VSTable) super.clone();
    clone.listeners = null;
    clone.removingIndex = -1;
    clone.workDepth = 0;
    clone.pendingNotifications = null;
    return clone;
  }

  // ---- structure

  /**
   * Returns the header row, holding the column headers.
   */
  public VSRow getHeader()
  {
    // The check and the add happen under the tree lock, so concurrent first calls don't each add a
    // header.
    synchronized (getTreeLock())
    {
      VSRow header = getProp(Atom.HEADER, VSRow.class);
      if (header == null)
      {
        header = new VSRow(Atom.HEADER);
        addProp2(header);
      }
      return header;
    }
  }

  /**
   * Returns the container of the rows.
   */
  public VSRows getRowsContainer()
  {
    synchronized (getTreeLock())
    {
      VSRows rows = getProp(Atom.ROWS, VSRows.class);
      if (rows == null)
      {
        rows = new VSRows(Atom.ROWS);
        addProp2(rows);
      }
      return rows;
    }
  }

  public VSColumnHeader[] getColumnHeaders()
  {
    return getHeader().getProps(VSColumnHeader.class);
  }

  /**
   * Returns the header of a column, or null if there is no such column.
   */
  public VSColumnHeader getColumnHeader(int column)
  {
    VSColumnHeader[] headers = getColumnHeaders();
    // A negative or too large column gives null rather than an exception.
    return column >= 0 && column < headers.length ? headers[column] : null;
  }

  /**
   * Returns the row selection type: 0 none, 1 single, 2 multiple.
   */
  public int getSelectionType()
  {
    return selectionType;
  }

  // ---- rows

  public int getRowCount()
  {
    return getRowsContainer().getRowCount();
  }

  public VSRow[] getRows()
  {
    return getRowsContainer().getRows();
  }

  public VSRow getRow(int index)
  {
    return getRowsContainer().getRow(index);
  }

  public Value[] getRowValues(int index)
  {
    return getRow(index).getValues();
  }

  /**
   * Adds a row at the end of the table.
   *
   * @param values The cell values, in column order.
   */
  public void addRow(Value[] values)
  {
    // insertRow clamps MAX_VALUE to the row count, so the row is appended.
    insertRow(values, Integer.MAX_VALUE);
  }

  /**
   * Inserts a row. A value is converted to the type of its column when it can be.
   *
   * @param values The cell values, in column order.
   * @param index The index of the new row.
   * @return The new row.
   */
  public VSRow insertRow(Value[] values, int index)
  {
    VSRows rows = getRowsContainer();
    VSColumnHeader[] headers = getColumnHeaders();
    synchronized (getTreeLock())
    {
      VSRow row = rows.createRow();
      // One cell per column, plus cells for surplus values: with 3 headers and 2 values, cell 2
      // gets its header's empty value; with 3 headers and 4 values, cell 3 is added without a
      // column type.
      int count = Math.max(headers.length, values.length);
      for (int i = 0; i < count; i++)
      {
        Value value = i < values.length ? values[i] : null;
        // Cells are named by their position: 0, 1, 2 and so on.
        Atom name = Atom.get(Integer.toString(i));
        if (i < headers.length)
          row.addProp2(new VSField(name, headers[i].getValueType(), value != null ? value : headers[i].createEmptyValue()));
        else
          row.addProp2(new VSField(name, value));
      }
      // The index is clamped to 0..row count, so -5 inserts first and any larger index appends.
      rows.insertProp2(row, Math.max(0, Math.min(index, rows.getRowCount())));
      return row;
    }
  }

  /**
   * Removes a row.
   *
   * @return true if the row was removed.
   */
  public boolean removeRow(int index)
  {
    VSRows rows = getRowsContainer();
    boolean selected;
    synchronized (getTreeLock())
    {
      // An out-of-range index changes nothing and fires nothing.
      if (index < 0 || index >= rows.getRowCount())
        return false;
      selected = removeRow(rows, index);
    }
    // Selection listeners are told after the tree lock is released, and only when the removed row
    // was selected.
    if (selected)
      rows.fireRowSelection();
    return true;
  }

  private boolean removeRow(VSRows rows, int index)
  {
    boolean selected = rows.getRow(index).isSelected();
    // Set before the removal so a removed event handled during removeProp2 sees the index; the
    // finally resets it even if removal throws.
    removingIndex = index;
    try
    {
      rows.removeProp2(index);
    }
    finally
    {
      removingIndex = -1;
    }
    return selected;
  }

  /**
   * Removes all rows.
   */
  public void clear()
  {
    VSRows rows = getRowsContainer();
    boolean selected = false;
    synchronized (getTreeLock())
    {
      // Removes from the last row to the first so each remaining index stays valid; with three
      // rows the removals report 2, 1, then 0.
      for (int i = rows.getRowCount(); --i >= 0;)
        selected |= removeRow(rows, i);
    }
    if (selected)
      rows.fireRowSelection();
  }

  // ---- selection

  public int getSelectedIndex()
  {
    return getRowsContainer().getSelectedIndex();
  }

  public int[] getSelectedIndicies()
  {
    return getRowsContainer().getSelectedIndicies();
  }

  public VSRow[] getSelectedRows()
  {
    return getRowsContainer().getSelectedRows();
  }

  public VSRow getFirstSelectedRow()
  {
    return getRowsContainer().getFirstSelectedRow();
  }

  public boolean setSelection(int index)
  {
    return getRowsContainer().setSelection(index);
  }

  public void clearSelection()
  {
    getRowsContainer().clearSelection();
  }

  // ---- listeners

  public boolean addListener(IVSTableRowSelectionListener listener)
  {
    return getRowsContainer().addListener(listener);
  }

  public IVSTableListener[] getTableListeners()
  {
    // Reads the field once, so a listener list created between the null check and toArray can't be
    // missed halfway.
    CopyOnWriteArrayList<IVSTableListener> listeners = this.listeners;
    return listeners != null ? listeners.toArray(NO_LISTENERS) : NO_LISTENERS;
  }

  public boolean addTableListener(IVSTableListener listener)
  {
    synchronized (this)
    {
      // Creation is locked so two first callers share one list; addIfAbsent ignores a listener
      // already present and returns false.
      if (listeners == null)
        listeners = new CopyOnWriteArrayList<>();
    }
    return listeners.addIfAbsent(listener);
  }

  public boolean removeTableListener(IVSTableListener listener)
  {
    CopyOnWriteArrayList<IVSTableListener> listeners = this.listeners;
    return listeners != null && listeners.remove(listener);
  }

  @Override
  protected void notifyStateChanged(IVSComponentState.State state, boolean added)
  {
    for (IVSTableListener listener : getTableListeners())
      listener.onStateChanged(this, state, added);
  }

  @Override
  protected void notifyParentStateChanged(IVSComponent source, IVSComponentState.State state, boolean added)
  {
    for (IVSTableListener listener : getTableListeners())
      listener.onParentStateChanged(source, state, added);
  }

  @Override
  public void onEventSelf(GEvent event)
  {
    super.onEventSelf(event);
    int id = event.getEventID();
    // Ids 2 and 3 are handled as a row addition and removal, and only for VSRow children of the
    // rows container directly under this table.
    if ((id == 2 || id == 3) && event instanceof PropCnrEvent)
    {
      PropCnrEvent cnrEvent = (PropCnrEvent) event;
      PropCnr container = cnrEvent.getContainer();
      GProp<?> prop = cnrEvent.getProperty();
      if (container instanceof VSRows && container.getParent() == this && prop instanceof VSRow)
      {
        VSRow row = (VSRow) prop;
        // An added row is already in its container, so its index comes from the row; a removed row
        // is no longer there, so the index saved by removeRow is used.
        if (id == 2)
          fireRowAdded(row, row.getRowIndex());
        else
          fireRowRemoved(row, removingIndex);
      }
    }
  }

  private void notifyListeners(Runnable notification)
  {
    synchronized (this)
    {
      // During work the notification is queued under the lock and runs later; otherwise it runs at
      // once outside the lock, and any throwable is logged instead of reaching the caller.
      if (workDepth > 0)
      {
        if (pendingNotifications == null)
          pendingNotifications = new ArrayList<>();
        pendingNotifications.add(notification);
        return;
      }
    }
    try
    {
      notification.run();
    }
    catch (Throwable t)
    {
      ILog.SEVERE(getClass(), "Failed notifying table listeners", this, t);
    }
  }

  private void fireRowAdded(VSRow row, int rowIndex)
  {
    // Table listeners are told first, then every column header, as one deferred step; the index is
    // the one captured when the event fired.
    notifyListeners(() ->
    {
      for (IVSTableListener listener : getTableListeners())
        listener.onRowAdded(row, rowIndex);
      for (VSColumnHeader header : getColumnHeaders())
        header.fireRowAdded(row, rowIndex);
    });
  }

  private void fireRowRemoved(VSRow row, int rowIndex)
  {
    notifyListeners(() ->
    {
      for (IVSTableListener listener : getTableListeners())
        listener.onRowRemoved(row, rowIndex);
      for (VSColumnHeader header : getColumnHeaders())
        header.fireRowRemoved(row, rowIndex);
    });
  }

  /**
   * Not deferred by work units, unlike row additions, removals and cell value changes.
   */
  void fireRowSelected(VSRow row, boolean selected, IGProp<?> context)
  {
    fireRowStateChanged(row, IVSComponentState.State.SELECTED, selected, context);
    int rowIndex = row.getRowIndex();
    for (VSColumnHeader header : getColumnHeaders())
      header.fireSelectionChanged(row, rowIndex, selected);
  }

  void fireRowStateChanged(VSRow row, IVSComponentState.State state, boolean added, IGProp<?> context)
  {
    for (IVSTableListener listener : getTableListeners())
    {
      // The listener that made the change is skipped so it isn't told of its own change.
      if (listener != context)
        listener.onRowStateChanged(row, state, added);
    }
  }

  void fireCellStateChanged(VSField cell, IVSComponentState.State state, boolean added)
  {
    for (IVSTableListener listener : getTableListeners())
      listener.onCellStateChanged(cell, state, added);
    // A cell's column is its position in its row; a cell beyond the last header has no column, and
    // only the table listeners hear of it.
    VSColumnHeader header = getHeaderOf(cell);
    if (header != null)
      header.fireCellStateChanged(cell, state, added);
  }

  void fireCellValueChanged(VSField cell, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing)
  {
    // The value is captured at call time, so a queued notification reports the value as it was
    // when fired, not when the work ends.
    notifyListeners(() ->
    {
      for (IVSTableListener listener : getTableListeners())
        listener.onCellValueChanged(cell, value, cause, postEventProcessing);
      VSColumnHeader header = getHeaderOf(cell);
      if (header != null)
        header.fireCellValueChanged(cell, value, cause, postEventProcessing);
    });
  }

  private VSColumnHeader getHeaderOf(VSField cell)
  {
    return getColumnHeader(cell.getPropIndex());
  }

  // ---- work units

  void beginWork()
  {
    synchronized (this)
    {
      workDepth++;
    }
  }

  void endWork()
  {
    ArrayList<Runnable> pending;
    synchronized (this)
    {
      // Does nothing when no work is open; nested work only decrements, so two beginWork calls
      // need two endWork calls before anything runs.
      if (workDepth == 0 || --workDepth > 0)
        return;
      // The queue is taken and cleared under the lock and run outside it; each entry goes through
      // notifyListeners again, so work opened in the meantime queues it once more.
      pending = pendingNotifications;
      pendingNotifications = null;
    }
    if (pending != null)
    {
      for (Runnable notification : pending)
        notifyListeners(notification);
    }
  }

  // ---- XML

  @Override
  public void initializeProp(Element elem) throws PropException
  {
    super.initializeProp(elem);
    String type = GProp.getAttribute(elem, ATTR_SELECTION_TYPE);
    if (type != null)
    {
      try
      {
        // Surrounding whitespace is trimmed; non-numeric text throws a PropException quoting the
        // raw text, and a missing attribute keeps the current value.
        selectionType = Integer.parseInt(type.trim());
      }
      catch (NumberFormatException ex)
      {
        throw new PropException(this, "Invalid selection type \"" + type + "\"", ex);
      }
    }
  }

  @Override
  protected void initializeElement(Element elem)
  {
    super.initializeElement(elem);
    // The default is omitted, so a table with single selection is saved without the attribute and
    // reads back as 1.
    if (selectionType != 1)
      elem.setAttribute(ATTR_SELECTION_TYPE, Integer.toString(selectionType));
  }
}
