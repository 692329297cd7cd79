package com.galvedor.term.prop;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.ActionActorException;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

public class TerminalActionActor implements IActionActor<TerminalActionActor.Settings>
{
	private final Settings settings;
	private final VSAction action;

	protected TerminalActionActor(VSAction action, final Settings actorSettings)
	{
		this.action = action;
		this.settings = actorSettings;
	}

/* Terminal helper methods */
	private ScreenActionProp findScreenActionProp()
	{
		if (this.settings != null)
		{
			ScreenActionReference parScreenActionReference = settings.getScreenActionReference();
			if (parScreenActionReference != null)
				return parScreenActionReference.getTargetReference();
		}

		return null;
	}

/* IActionActor implementation */
	@Override
	public AbstractActionActorTXPNode<Settings> newTXPNode(VSActionTXProcess actionTxp, VSAction action, final Settings settings) throws ClassNotFoundException, ActionActorException
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultDescription()
	{
		return "Terminal action";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		ScreenActionProp screenActionProp = findScreenActionProp();
		if (screenActionProp != null)
		{
			String description = screenActionProp.getDescription();
			if (description != null && !description.isEmpty())
				return description;
		}
		return "Terminal action";
	}

	@Override
	public String getEnabledState(IAppSessionGyro appSession, VSAction action)
	{
		ScreenActionProp screenActionProp = findScreenActionProp();
		if (screenActionProp == null)
			return "Screen Action not found";

		return null; // Enabled
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean doesModifyVirtualSpace()
	{
		return true;
	}

	public static class Settings extends AbstractSettings
	{
		public Settings()
		{
		}

		public Settings(Atom name)
		{
			super(name);
		}

/* Abstract method overrides */
		@Override
		protected IActionActor<Settings> createActor(VSAction action)
		{
			return new TerminalActionActor(action, this);
		}

		public void addScreenActionReference(ScreenActionProp screenActionProp)
		{
			this.addProp2(new ScreenActionReference(Atom.REFERENCE, screenActionProp.getReferencePropName()));
		}

		public ScreenActionReference getScreenActionReference()
		{
			ScreenActionReference screenActionReference = getProp(Atom.REFERENCE, ScreenActionReference.class);
			return screenActionReference;
		}

		public ScreenActionProp getScreenActionProp()
		{
			ScreenActionReference actionReference = getScreenActionReference();
			if (actionReference != null)
				return actionReference.getTargetReference();

			return null;
		}
	}

}
