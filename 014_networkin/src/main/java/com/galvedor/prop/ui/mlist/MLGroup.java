package com.galvedor.prop.ui.mlist;

import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;

/**
 * A list group: shows an item for each row of the VS table it refers to (under {@link Atom#VSTABLE}). The items are
 * created by the content provider named by the class reference "contentProvider" (a plain {@link MLContentProvider}
 * showing the first column if there is none), and held as {@link MLItemProp} properties under {@link Atom#ROWS}.
 * The client selects the row an item shows (the index of the item under {@link Atom#SELECTED}, -1 for none); the
 * group shows the selected row of the table as that index.
 */
public class MLGroup extends UIComp implements IVSTableListener {
  private static final Atom CONTENT_PROVIDER = Atom.get("contentProvider");

  /**
   * Volatile because table listener callbacks set it and refreshes on other threads read it. Null
   * means the reference is resolved again on use.
   */
  private volatile VSTable vsTable;
  /**
   * Created once, lazily, and only when the contentProvider reference yields no instance.
   */
  private MLContentProvider defaultProvider;
  /**
   * The thread running refreshItems, or null when none is running; guarded by this. refreshAgain
   * records a request made by another thread meanwhile.
   */
  private Thread refreshingThread;
  private boolean refreshAgain;

  public MLGroup() {
    super();
  }

  public MLGroup(Atom id) {
    super(id);
  }

  public MLGroup(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * The clone keeps no table, provider or refresh state. These are resolved or created again on
   * use.
   */
  @Override
  public MLGroup clone() {
    final MLGroup clone = (MLGroup) super.clone();
    clone.vsTable = null;
    clone.defaultProvider = null;
    clone.refreshingThread = null;
    clone.refreshAgain = false;
    return clone;
  }

  private synchronized MLContentProvider getContentProvider() {
    final ClassReference ref = getProp(CONTENT_PROVIDER, ClassReference.class);
    final MLContentProvider provider = ref != null ? ref.getRuntimeInstance(MLContentProvider.class) : null;
    if (provider != null)
      return provider;
    if (defaultProvider == null)
      defaultProvider = new MLContentProvider(0);
    return defaultProvider;
  }

  /**
   * Uses the table given by onResolved; otherwise resolves the reference. Returns null when
   * neither yields a table.
   */
  private VSTable getVSTable() {
    final VSTable table = vsTable;
    if (table != null)
      return table;
    final VSTableReference ref = getProp(Atom.VSTABLE, VSTableReference.class);
    return ref != null ? ref.getVSTarget() : null;
  }

  /**
   * Creates the items of the rows of the table anew. The changes the content provider makes to the table meanwhile
   * are not followed; changes made by other threads meanwhile make it create them again.
   */
  private void refreshItems() {
    // Only one thread refreshes at a time. A nested call from the same thread, such as a listener
    // reacting to the provider's changes, is dropped. A call from another thread sets refreshAgain
    // and returns, and the running loop makes another pass.
    synchronized (this) {
      if (refreshingThread != null) {
        if (refreshingThread != Thread.currentThread())
          refreshAgain = true;
        return;
      }
      refreshingThread = Thread.currentThread();
    }
    try {
      boolean again;
      do {
        // Cleared before building, so a request arriving during this pass causes exactly one more
        // pass.
        synchronized (this) {
          refreshAgain = false;
        }
        // a container replacing another one takes its items, which can't have two parents: replace it whole
        final PropCnr items = createItems();
        removeProp2(Atom.ROWS);
        addProp2(items);
        showSelection();
        synchronized (this) {
          again = refreshAgain;
        }
      } while (again);
    } finally {
      // Cleared in finally so that a provider exception does not block every later refresh.
      synchronized (this) {
        refreshingThread = null;
      }
    }
  }

  private PropCnr createItems() {
    final PropCnr items = new PropCnr(Atom.ROWS);
    final VSTable table = getVSTable();
    if (table != null) {
      final MLContentProvider provider = getContentProvider();
      // Counts only created items, so item names run from 0 without gaps even when the provider
      // returns null for some rows.
      int index = 0;
      for (VSRow row : table.getRows()) {
        final MLItem item = provider.createContentItem(row);
        if (item != null)
          items.addProp2(new MLItemProp(Atom.get(Integer.toString(index++)), item));
      }
    }
    return items;
  }

  /**
   * Sets the index of the item that shows the selected row of the table, removes it when no item does.
   */
  private void showSelection() {
    final VSTable table = getVSTable();
    final int row = table != null ? table.getSelectedIndex() : -1;
    final PropCnr items = getProp(Atom.ROWS, PropCnr.class);
    if (row >= 0 && items != null) {
      final MLItemProp[] itemProps = items.getProps(MLItemProp.class);
      // The item index can differ from the row index. For example, with rows 0 to 3 and row 1
      // skipped by the provider, selected row 2 is item 1. So the row is matched through each
      // item's VSRow.
      for (int i = 0; i < itemProps.length; i++) {
        final MLItem item = itemProps[i].getContentItem();
        if (item != null && item.getVSRow().getRowIndex() == row) {
          setInt(Atom.SELECTED, i);
          return;
        }
      }
    }
    removeProp2(Atom.SELECTED);
  }

  /**
   * The client selected an item: the row it shows is selected in the table (none for -1), then the OnUISelection
   * method is called.
   */
  @Override
  protected void onUISelection(PropCnr parameters) {
    final VSTable table = getVSTable();
    final PropCnr items = getProp(Atom.ROWS, PropCnr.class);
    if (parameters != null && table != null) {
      final int index = parameters.getInt(Atom.SELECTED, -1);
      // A missing, negative or out-of-range index clears the table selection (-1).
      final MLItemProp itemProp = items != null && index >= 0 && index < items.getPropCount() ? items.getProp(index, MLItemProp.class) : null;
      final MLItem item = itemProp != null ? itemProp.getContentItem() : null;
      table.getRowsContainer().setSelection(item != null ? item.getVSRow().getRowIndex() : -1, this);
    }
    super.onUISelection(parameters);
  }

  /**
   * Called when an item is actioned on the client: if the item has action support, fires the VS action of the group
   * (under {@link Atom#ACTION}) with the item as trigger.
   */
  void onItemAction(MLItemProp itemProp) {
    if (itemProp.getBool(Atom.ACTION, false))
      fireVSAction(itemProp);
  }

  private void fireVSAction(MLItemProp itemProp) {
    if (getProp(Atom.ACTION, VSComponentReference.class) != null)
      executeVSAction(itemProp);
    else
      warning("List item " + itemProp.getPropName() + " actioned, but the group refers to no VS action");
  }

  @Override
  public void onEventSelf(GEvent event) {
    super.onEventSelf(event);
    // Another table reference is set (here, not on the client, which has no table)
    if (event instanceof PropCnrEvent && event.getSource() == this && !event.isRemoteInduced()) {
      final GProp<?> prop = ((PropCnrEvent) event).getProperty();
      if (prop != null && prop.getPropAtom() == Atom.VSTABLE) {
        // The cached table belongs to the old reference. Clearing it makes getVSTable resolve the
        // new one.
        vsTable = null;
        refreshItems();
      }
    }
  }

  // ----- IVSTableListener ----------------------------------------

  @Override
  public void onResolved(VSRelativeReference<?> reference, VSTable table) {
    vsTable = table;
    refreshItems();
  }

  @Override
  public void onBroken(VSRelativeReference<?> reference, VSTable table) {
    // Only a break of the table in use clears it; other tables are ignored.
    if (vsTable == table) {
      vsTable = null;
      refreshItems();
    }
  }

  /**
   * Any row or cell change rebuilds all items rather than patching one.
   */
  @Override
  public void onRowAdded(VSRow row, int rowIndex) {
    refreshItems();
  }

  @Override
  public void onRowRemoved(VSRow row, int rowIndex) {
    refreshItems();
  }

  @Override
  public void onCellValueChanged(VSField cell, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing) {
    refreshItems();
  }

  @Override
  public void onStateChanged(VSTable table, IVSComponentState.State state, boolean added) {
    // The state of the table is shown by the client
  }

  @Override
  public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added) {
    // The state of the VirtualSpace is shown by the client
  }

  /**
   * Only the selected index changes; the items stay.
   */
  @Override
  public void onSingleSelectionChanged(VSTable table, int rowIndex) {
    showSelection();
  }

  @Override
  public void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean added) {
    // The items show no row state
  }

  @Override
  public void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean added) {
    // The items show no cell state
  }
}
