package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A VirtualSpace: the fields, tables, actions and groups that the application handlers, the UI panels and the connectors (its
 * participants) share. It is loaded from the module project like every property and virtualized for each application session;
 * the virtualized copy knows its original ({@link #getNonVirtualized()}) and the instances of the application classes bound to
 * it ({@link #getRuntimeClassInstance(Class)}).
 */
public class VirtualSpace extends VSComponent
{
  private VirtualSpace nonVirtualized;
  private CopyOnWriteArrayList<IVSParticipant> participants;
  private CopyOnWriteArrayList<Object> runtimeClassInstances;
  private IAppSessionGyro appSessionGyro;
  private IClientSessionGyro clientSessionGyro;

  public VirtualSpace()
  {
    super();
  }

  public VirtualSpace(Atom name)
  {
    super(name);
  }

  @Override
  public VirtualSpace clone()
  {
    VirtualSpace clone = (VirtualSpace) super.clone();
    // The copy starts unbound: no original, no participants and no runtime instances.
    clone.nonVirtualized = null;
    clone.participants = null;
    clone.runtimeClassInstances = null;
    return clone;
  }

  /**
   * Creates the copy of this VirtualSpace for an application session; the copy is completed with
   * {@link PropCnr#completeVirtualize} once it is in the tree of the session.
   */
  @Override
  public PropCnr virtualize(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vs) throws CloneNotSupportedException, PropException
  {
    VirtualSpace clone = (VirtualSpace) super.virtualize(appGyro, cliGyro, vs);
    // The copy points back to the original. getNonVirtualized returns it, and
    // onVirtualizationCompleted reads its participants.
    clone.nonVirtualized = this;
    return clone;
  }

  @Override
  protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vs, boolean completed)
  {
    // Stored first, so getAppSessionGyro and getClientSessionGyro return these sessions for the
    // rest of this method and during the participant calls.
    appSessionGyro = appGyro;
    clientSessionGyro = cliGyro;
    super.onVirtualizationCompleted(appGyro, cliGyro, vs, completed);
    VirtualSpace original = nonVirtualized;
    // Participants registered on the original are told of each completed copy. The copy's own
    // participants are not told.
    if (!completed || original == null || original.participants == null)
      return;
    for (IVSParticipant participant : original.participants)
    {
      try
      {
        participant.onVirtualSpaceVirtualized(appGyro, this);
      }
      catch (Throwable t)
      {
        ILog.SEVERE(getClass(), "Failed onVirtualSpaceVirtualized", participant, this, t);
      }
    }
  }

  /**
   * Returns the application session this copy was virtualized for, else the one found above it.
   */
  @Override
  public IAppSessionGyro getAppSessionGyro()
  {
    IAppSessionGyro appGyro = appSessionGyro;
    return appGyro != null ? appGyro : super.getAppSessionGyro();
  }

  /**
   * Returns the client session this copy was virtualized for, else the one found above it.
   */
  @Override
  public IClientSessionGyro getClientSessionGyro()
  {
    IClientSessionGyro cliGyro = clientSessionGyro;
    return cliGyro != null ? cliGyro : super.getClientSessionGyro();
  }

  /**
   * Returns the original of this virtualized VirtualSpace, or this VirtualSpace if it is not virtualized.
   */
  public VirtualSpace getNonVirtualized()
  {
    // A virtualized copy with no stored original returns itself.
    return isPropVirtualized() && nonVirtualized != null ? nonVirtualized : this;
  }

  /**
   * Returns the copy of this VirtualSpace virtualized for the application session of the current thread, or this VirtualSpace if it
   * is virtualized, or null if there is no such session or copy.
   */
  public VirtualSpace getVirtualized()
  {
    if (isPropVirtualized())
      return this;
    IAppSessionGyro appGyro = IAppSessionGyro.getSessionInstance();
    return appGyro != null ? appGyro.getVirtualizedVirtualSpace(this, false) : null;
  }

  /**
   * Returns the instance of an application class bound to this VirtualSpace, looked up in the virtualized copy of the current
   * session when this VirtualSpace is not virtualized.
   *
   * @return The instance, or null if none.
   */
  public <T> T getRuntimeClassInstance(Class<T> clazz)
  {
    CopyOnWriteArrayList<Object> instances = runtimeClassInstances;
    if (instances != null)
    {
      // The first instance of the class or of a subclass wins, in the order added.
      for (Object instance : instances)
      {
        if (clazz.isInstance(instance))
          return clazz.cast(instance);
      }
    }
    // Only a non-virtualized space falls back to the session's copy. The check against this stops
    // a call on itself.
    if (!isPropVirtualized())
    {
      VirtualSpace virtualized = getVirtualized();
      if (virtualized != null && virtualized != this)
        return virtualized.getRuntimeClassInstance(clazz);
    }
    return null;
  }

  /**
   * Binds an instance of an application class to this VirtualSpace.
   */
  public void addRuntimeClassInstance(Object instance)
  {
    synchronized (this)
    {
      // The list is created under the lock, so concurrent adds share one list. An instance added
      // twice is kept once.
      if (runtimeClassInstances == null)
        runtimeClassInstances = new CopyOnWriteArrayList<>();
    }
    runtimeClassInstances.addIfAbsent(instance);
  }

  // ---- participants

  void addParticipant(IVSParticipant participant)
  {
    synchronized (this)
    {
      if (participants == null)
        participants = new CopyOnWriteArrayList<>();
    }
    participants.addIfAbsent(participant);
  }

  void removeParticipant(IVSParticipant participant)
  {
    CopyOnWriteArrayList<IVSParticipant> participants = this.participants;
    if (participants != null)
      participants.remove(participant);
  }
}
