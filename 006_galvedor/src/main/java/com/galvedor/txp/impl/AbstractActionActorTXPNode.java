package com.galvedor.txp.impl;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.ITXProcess;

/**
 * The node of an action actor in the transaction process of a VSAction. The process associates the
 * node (begin), {@link #perform()} then runs its work, and the process commits or rolls it back.
 *
 * @param <S> the settings of the action actor
 */
public abstract class AbstractActionActorTXPNode<S extends AbstractSettings> extends AbstractTXPNode {

	/** The process of the VSAction that runs the node. */
	protected final VSActionTXProcess vsTXProcess;

	/** The settings of the action actor. */
	protected final S actorSettings;

	public AbstractActionActorTXPNode(VSActionTXProcess vsTXProcess, S actorSettings) {
		this.vsTXProcess = vsTXProcess;
		this.actorSettings = actorSettings;
	}

	/**
	 * Runs the work of the node once it is associated with its process: {@link #prepare()} then
	 * {@link #execute()}. The node is then OK, or FAILED when the work throws, and tells the process.
	 *
	 * @throws Exception what the work threw
	 */
	public void perform() throws Exception {
		// Work runs only while the node is WORKING. Any other state throws before anything is
		// done, including a second call after ready.
		if (state != State.WORKING) {
			throw new IllegalStateException("Node: [" + pid + "] is not working in a process, state " + state);
		}
		try {
			prepare();
			execute();
		} catch (Throwable t) {
			log().error("Node: [" + pid + "] work failed", t);
			// FAILED is set before ready() so the process sees the failure. The throwable is then
			// passed on to the caller.
			setState(State.FAILED);
			ready();
			throw t;
		}
		// Set before ready() so the process reads OK when it is told.
		setState(State.OK);
		ready();
	}

	/**
	 * Prepares the work before {@link #execute()}; nothing by default.
	 */
	protected void prepare() throws Exception {
	}

	/**
	 * Does the work of the node.
	 */
	public abstract void execute() throws Exception;

	protected void setState(State state) {
		this.state = state;
	}

	/**
	 * The node leaves the process: it releases what it holds.
	 */
	@Override
	public void forget(ITXProcess process) {
		// NONE first: the coordinator's rollback then skips a node that has left the process.
		setState(State.NONE);
		cleanUp();
	}

	/**
	 * Cancels the node timeout and releases the resources of the node ({@link #onCleanup()}).
	 */
	protected void cleanUp() {
		// Cancelled first so the node timeout doesn't fire while the resources are being released.
		cancelTimeout();
		onCleanup();
	}

	/**
	 * Releases the resources of the node; nothing by default.
	 */
	protected void onCleanup() {
	}
}
