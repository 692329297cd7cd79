package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The execution of a VSAction: its action actors each give a node of one transaction process, the nodes run in turn and the process
 * is committed, or rolled back when a node fails.
 * <p>
 * A node that changes a VirtualSpace adds it as transaction container before changing it: its field values and table rows are
 * saved, and restored when the process is rolled back.
 */
public class VSActionTXProcess
{
  private final VSAction action;
  private final IAppSessionGyro appGyro;
  private final GProp<?> trigger;
  /**
   * Identity maps: components are keyed by instance, whatever equals says.
   */
  private final ArrayList<VirtualSpace> containers = new ArrayList<>();
  private final IdentityHashMap<VSField, Value> savedValues = new IdentityHashMap<>();
  private final IdentityHashMap<VSTable, Value[][]> savedRows = new IdentityHashMap<>();

  public VSActionTXProcess(VSAction action, IAppSessionGyro appGyro)
  {
    this(action, appGyro, null);
  }

  /**
   * @param trigger The property that triggered the action (e.g. the UI component a client actioned), or null.
   */
  public VSActionTXProcess(VSAction action, IAppSessionGyro appGyro, GProp<?> trigger)
  {
    this.action = action;
    this.appGyro = appGyro;
    this.trigger = trigger;
  }

  /**
   * Returns the property that triggered the action, or null if it was not given.
   */
  public GProp<?> getTrigger()
  {
    return trigger;
  }

  /**
   * Returns the application session in which the action runs.
   */
  public IAppSessionGyro getAppGyro()
  {
    return appGyro;
  }

  /**
   * Adds a VirtualSpace that the transaction changes: its state is saved, to be restored if the transaction is rolled back.
   */
  public void addTransactionContainer(VirtualSpace vs)
  {
    // Null is ignored.
    if (vs == null)
      return;
    synchronized (this)
    {
      // Only the first call saves state, so the state kept is the one before the first change in
      // this transaction.
      if (containers.contains(vs))
        return;
      containers.add(vs);
      // Each table is saved as one array of values per row; a table with 3 rows gives 3 arrays.
      for (VSTable table : vs.getAllProps(VSTable.class))
      {
        VSRow[] rows = table.getRows();
        Value[][] values = new Value[rows.length][];
        for (int i = 0; i < rows.length; i++)
          values[i] = rows[i].getValues();
        savedRows.put(table, values);
      }
      for (VSField field : vs.getAllProps(VSField.class))
      {
        // Table cells are skipped, since their values are already saved with the rows of their
        // table.
        if (field.getRow() == null)
          savedValues.put(field, field.getRawValue());
      }
    }
  }

  /**
   * Runs the action actors in a transaction process.
   *
   * @throws Exception If an actor is disabled or fails, or the process cannot be completed.
   */
  void execute() throws Exception
  {
    AbstractSettings[] allSettings = action.getActorSettings();
    // An action without actors completes at once, even outside an application session.
    if (allSettings.length == 0)
      return;
    // A session is required only once there is something to run.
    if (appGyro == null)
      throw new IllegalStateException("Action " + action.getReferencePropName() + " is executed outside of an application session");
    ArrayList<IActionActor<AbstractSettings>> actors = new ArrayList<>();
    // Every actor is checked before any node runs, so a disabled or missing actor fails the action
    // before anything is changed.
    for (AbstractSettings settings : allSettings)
    {
      IActionActor<AbstractSettings> actor = settings.getActionActor(action);
      String disabled = actor != null ? actor.getEnabledState(appGyro, action) : "No action actor";
      if (disabled != null)
        throw new IllegalStateException("Action actor " + settings.getReferencePropName() + " of " + action.getReferencePropName() + " is disabled: "
            + disabled);
      actors.add(actor);
    }
    ITXProcess process = appGyro.getTransactionCoordinator().createProcess(-1);
    try
    {
      // Indexes match: actors.get(i) was made from allSettings[i].
      for (int i = 0; i < allSettings.length; i++)
      {
        AbstractActionActorTXPNode<AbstractSettings> node = actors.get(i).newTXPNode(this, action, allSettings[i]);
        // An actor may contribute no node; nothing runs for it.
        if (node == null)
          continue;
        // The node joins the process before it performs.
        process.associate(node);
        node.perform();
      }
      process.commit();
    }
    catch (Exception ex)
    {
      // A rollback failure is logged so that the containers are still restored and the original
      // exception is rethrown.
      try
      {
        process.rollback();
      }
      catch (Exception rex)
      {
        ILog.SEVERE(getClass(), "Failed rolling back action " + action.getReferencePropName(), rex);
      }
      restoreContainers();
      throw ex;
    }
  }

  private void restoreContainers()
  {
    Map<VSTable, Value[][]> rows;
    Map<VSField, Value> values;
    // The maps are copied under the lock; the restore then runs without holding it.
    synchronized (this)
    {
      rows = new IdentityHashMap<>(savedRows);
      values = new IdentityHashMap<>(savedValues);
    }
    for (Map.Entry<VSTable, Value[][]> entry : rows.entrySet())
    {
      VSTable table = entry.getKey();
      // Rows are rebuilt from the saved values, so rows added by the transaction disappear.
      table.clear();
      for (Value[] row : entry.getValue())
        table.addRow(row);
    }
    for (Map.Entry<VSField, Value> entry : values.entrySet())
    {
      try
      {
        entry.getKey().setValue(entry.getValue(), true, null);
      }
      catch (ValueConversionException ex)
      {
        // A field that cannot take its saved value is logged and the other fields are still
        // restored.
        ILog.WARNING(getClass(), "Failed restoring field " + entry.getKey().getReferencePropName(), ex);
      }
    }
  }
}
