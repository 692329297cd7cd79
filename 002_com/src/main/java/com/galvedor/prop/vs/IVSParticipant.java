package com.galvedor.prop.vs;

import com.galvedor.gyro.IAppSessionGyro;

/**
 * A property container that takes part in a VirtualSpace (a terminal screen, a database statement, a web service...), through a
 * {@link VSParticipant} reference.
 */
public interface IVSParticipant
{
  VirtualSpace getVirtualSpace();

  /**
   * Used in descriptions and messages about the participant.
   */
  String getParticipantDescription();

  String getParticipantType();

  /**
   * Tells if this participant is the primary one of its VirtualSpace.
   */
  default boolean isPrimaryParticipant()
  {
    // Participants are not primary unless they override this.
    return false;
  }

  /**
   * Called when the VirtualSpace of this participant has been virtualized for an application session.
   *
   * @param appGyro The application session.
   * @param vs The virtualized VirtualSpace.
   */
  void onVirtualSpaceVirtualized(IAppSessionGyro appGyro, VirtualSpace vs);
}
