package com.galvedor.actionactor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSAction;

/**
 * The settings of an action actor, a property container of a VSAction; it creates the actor that works
 * for the action.
 */
public abstract class AbstractSettings extends PropCnr {

	public AbstractSettings() {
		super();
	}

	public AbstractSettings(Atom name) {
		super(name);
	}

	protected abstract IActionActor<? extends AbstractSettings> createActor(VSAction vsAction);

	/**
	 * Creates the actor that does the work of the action, typed so that these settings can be given
	 * to its methods.
	 */
	@SuppressWarnings("unchecked")
	public IActionActor<AbstractSettings> getActionActor(VSAction vsAction) {
		// Unchecked, since erasure means no runtime check. It holds only if createActor returns an
		// actor for this settings class, and callers must pass these settings to it.
		return (IActionActor<AbstractSettings>) createActor(vsAction);
	}

	/**
	 * Tells if the actor changes the VirtualSpace of the action.
	 */
	public boolean doesModifyVirtualSpace(VSAction vsAction) {
		// Calls createActor each time it is asked.
		return createActor(vsAction).doesModifyVirtualSpace();
	}
}
