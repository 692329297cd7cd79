package com.galvedor.prop.vs;

/**
 * The states that a VirtualSpace component can be in. A listener is told when a state is added to or removed from a component.
 */
public interface IVSComponentState
{
  /**
   * Listeners get added=true when a state is set and false when it is cleared.
   */
  enum State
  {
    /** The component is disabled. */
    DISABLED,
    /** The component is hidden. */
    HIDDEN,
    /** The row is selected. */
    SELECTED,
    /** The field has a message. */
    MESSAGE
  }
}
