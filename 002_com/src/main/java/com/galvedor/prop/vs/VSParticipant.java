package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropReference;

/**
 * Reference from a participant ({@link IVSParticipant}, the container holding this reference) to its VirtualSpace. While the
 * reference is resolved the participant is registered with the VirtualSpace, which calls
 * {@link IVSParticipant#onVirtualSpaceVirtualized} when it is virtualized for a session.
 */
public class VSParticipant extends VSReference
{
  private VirtualSpace registered;
  private IVSParticipant registeredParticipant;

  public VSParticipant()
  {
    super();
  }

  public VSParticipant(Atom name)
  {
    super(name);
  }

  @Override
  public VSParticipant clone()
  {
    VSParticipant clone = (VSParticipant) super.clone();
    // The clone starts unregistered, so unregistering the clone cannot remove the original's
    // participant.
    clone.registered = null;
    clone.registeredParticipant = null;
    return clone;
  }

  @Override
  protected void informResolved()
  {
    PropReference ref = reference;
    GProp<?> target = ref != null ? ref.getProperty() : null;
    // A disposed target, or one that is not a VirtualSpace, registers nothing and so drops any
    // previous registration.
    register(target instanceof VirtualSpace && !target.isDisposed() ? (VirtualSpace) target : null);
  }

  @Override
  protected void informError()
  {
    register(null);
  }

  @Override
  protected void onReferenceDisposed()
  {
    register(null);
  }

  private void register(VirtualSpace vs)
  {
    PropCnr parent = getParent();
    // Registration needs a parent that is an IVSParticipant; otherwise nothing is registered.
    IVSParticipant participant = vs != null && parent instanceof IVSParticipant ? (IVSParticipant) parent : null;
    VirtualSpace oldVS;
    IVSParticipant oldParticipant;
    synchronized (this)
    {
      // Unchanged registration: nothing to do, so a participant is not added twice.
      if (registered == vs && registeredParticipant == participant)
        return;
      oldVS = registered;
      oldParticipant = registeredParticipant;
      registered = participant != null ? vs : null;
      registeredParticipant = participant;
    }
    // Registration calls run outside the lock, removing from the old VirtualSpace before adding to
    // the new one.
    if (oldVS != null)
      oldVS.removeParticipant(oldParticipant);
    if (participant != null)
      vs.addParticipant(participant);
  }
}
