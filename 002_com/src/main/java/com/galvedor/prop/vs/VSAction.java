package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An action of a VirtualSpace. When it is executed, the action listeners are told, then its action actors (the
 * {@link AbstractSettings} it holds, directly or in a container {@link Atom#ACTORS}) run in one transaction process, see
 * {@link VSActionTXProcess}, and the listeners are told when the action has completed.
 */
public class VSAction extends VSComponent
{
  /**
   * Shared empty array returned when there are no listeners, so no array is allocated per event.
   */
  private static final IVSActionListener[] NO_LISTENERS = new IVSActionListener[0];

  private boolean selected;
  /**
   * Created lazily by addActionListener; null while no listener was ever added.
   */
  private CopyOnWriteArrayList<IVSActionListener> listeners;

  public VSAction()
  {
    super();
  }

  public VSAction(Atom name)
  {
    super(name);
  }

  @Override
  public VSAction clone()
  {
    VSAction clone = (VSAction) super.clone();
    // The clone starts with no listeners so that it never shares the listener list of the
    // original.
    clone.listeners = null;
    return clone;
  }

  /**
   * Returns the settings of the action actors of this action.
   */
  AbstractSettings[] getActorSettings()
  {
    PropCnr actors = getProp(Atom.ACTORS, PropCnr.class);
    // Settings in an ACTORS container take the place of those held directly; without that
    // container, the action's own settings are used.
    return (actors != null ? actors : this).getProps(AbstractSettings.class);
  }

  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Selects or unselects the action, e.g. the current one of a set of actions shown as tabs.
   *
   * @return true if the state was changed.
   */
  public boolean setSelected(boolean selected)
  {
    // Only the flag change is locked; listeners are told outside the lock.
    synchronized (this)
    {
      if (this.selected == selected)
        return false;
      this.selected = selected;
    }
    setChanged();
    fireStateChanged(IVSComponentState.State.SELECTED, selected);
    return true;
  }

  /**
   * Executes the action in the calling thread, if it is enabled.
   *
   * @return true if the action was executed and completed without failure.
   */
  public boolean invokeExecute()
  {
    return invokeExecute(null);
  }

  /**
   * Executes the action in the calling thread, if it is enabled.
   *
   * @param trigger The property that triggers the action (e.g. the UI component a client actioned), or null.
   * @return true if the action was executed and completed without failure.
   */
  public boolean invokeExecute(GProp<?> trigger)
  {
    // A disabled action returns false without telling the listeners.
    if (!isEnabled())
    {
      ILog.WARNING(getClass(), "Action " + getReferencePropName() + " is disabled, not executed");
      return false;
    }
    // Falls back to the current session when the action has none; execute fails later if both are
    // null and there are actors.
    IAppSessionGyro appGyro = getAppSessionGyro();
    if (appGyro == null)
      appGyro = IAppSessionGyro.getSessionInstance();
    VSActionTXProcess txProcess = new VSActionTXProcess(this, appGyro, trigger);
    // One snapshot is used for both loops, so every listener told of the invocation is also told
    // of the completion.
    IVSActionListener[] listeners = getActionListeners();
    for (IVSActionListener listener : listeners)
    {
      try
      {
        // A listener failure is logged and neither stops the other listeners nor the action.
        listener.onActionInvoked(this, txProcess);
      }
      catch (Throwable t)
      {
        ILog.SEVERE(getClass(), "Failed onActionInvoked", listener, this, t);
      }
    }
    Throwable failure = null;
    try
    {
      // On failure the process has already been rolled back and its VirtualSpaces restored.
      txProcess.execute();
    }
    catch (Throwable t)
    {
      failure = t;
      ILog.WARNING(getClass(), "Action " + getReferencePropName() + " failed", t);
    }
    for (IVSActionListener listener : listeners)
    {
      try
      {
        // Called even when the action failed, with the failure, or null on success.
        listener.onActionCompleted(this, txProcess, failure);
      }
      catch (Throwable t)
      {
        ILog.SEVERE(getClass(), "Failed onActionCompleted", listener, this, t);
      }
    }
    return failure == null;
  }

  // ---- listeners

  private IVSActionListener[] getActionListeners()
  {
    CopyOnWriteArrayList<IVSActionListener> listeners = this.listeners;
    // Returns a copy, so listeners added or removed during a notification do not affect that
    // notification.
    return listeners != null ? listeners.toArray(NO_LISTENERS) : NO_LISTENERS;
  }

  public boolean addActionListener(IVSActionListener listener)
  {
    synchronized (this)
    {
      // Only the lazy creation is locked; addIfAbsent is itself thread-safe.
      if (listeners == null)
        listeners = new CopyOnWriteArrayList<>();
    }
    // A listener already present is not added twice and false is returned.
    return listeners.addIfAbsent(listener);
  }

  public boolean removeActionListener(IVSActionListener listener)
  {
    CopyOnWriteArrayList<IVSActionListener> listeners = this.listeners;
    return listeners != null && listeners.remove(listener);
  }

  @Override
  protected void notifyStateChanged(IVSComponentState.State state, boolean added)
  {
    // A throw from one listener skips the later ones; fireStateChanged logs it.
    for (IVSActionListener listener : getActionListeners())
      listener.onStateChanged(this, state, added);
  }

  @Override
  protected void notifyParentStateChanged(IVSComponent source, IVSComponentState.State state, boolean added)
  {
    for (IVSActionListener listener : getActionListeners())
      listener.onParentStateChanged(source, state, added);
  }
}
