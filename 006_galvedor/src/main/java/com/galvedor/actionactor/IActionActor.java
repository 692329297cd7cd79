package com.galvedor.actionactor;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

/**
 * Does the work of a VSAction (a database or web service transaction, a terminal action...) as a node
 * of the transaction process of the action.
 *
 * @param <S> the settings of the actor
 */
public interface IActionActor<S extends AbstractSettings> {

	/**
	 * Creates the node that does the work of the actor in the process of the action.
	 */
	AbstractActionActorTXPNode<S> newTXPNode(VSActionTXProcess txProcess, VSAction vsAction, S settings)
			throws ClassNotFoundException, ActionActorException;

	String getDefaultDescription();

	String getDescription();

	/**
	 * Tells if the actor can work for the action.
	 * @return null when enabled, else why not
	 */
	String getEnabledState(IAppSessionGyro gyro, VSAction vsAction);

	/**
	 * AbstractSettings.doesModifyVirtualSpace answers with this value from an actor made by
	 * createActor.
	 */
	boolean doesModifyVirtualSpace();
}
