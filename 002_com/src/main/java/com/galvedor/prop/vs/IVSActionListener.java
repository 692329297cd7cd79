package com.galvedor.prop.vs;

/**
 * Listener of a VSAction.
 */
public interface IVSActionListener
{
  /**
   * The reference now points to this action.
   */
  void onResolved(VSRelativeReference<?> reference, VSAction action);

  /**
   * The reference no longer points to this action.
   */
  void onBroken(VSRelativeReference<?> reference, VSAction action);

  /**
   * added is true when the state was set on the action, false when it was cleared.
   */
  void onStateChanged(VSAction action, IVSComponentState.State state, boolean added);

  void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added);

  /**
   * The action has been invoked, its action actors are about to run in the transaction process.
   */
  void onActionInvoked(VSAction action, VSActionTXProcess txProcess);

  /**
   * The action has completed.
   *
   * @param exception The failure, or null if the action succeeded.
   */
  void onActionCompleted(VSAction action, VSActionTXProcess txProcess, Throwable exception);
}
