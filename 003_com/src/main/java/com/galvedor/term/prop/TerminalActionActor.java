/*
 * Action actor that runs a configured screen action against the live terminal session of an
 * application session. Its Settings holds a reference to the screen action and creates the actor.
 * newTXPNode resolves that action before building a transaction node. The node's execute finds the
 * host session showing the action's screen, marks the selection field through select, then sends
 * the action's key. Description and enabled state are derived from the same reference.
 */
package com.galvedor.term.prop;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.ActionActorException;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.term.HostSession;
import com.galvedor.term.server.TerminalHost;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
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
		// Settings, the reference and its target may each be absent, and any of these gives null.
		if (this.settings != null)
		{
			ScreenActionReference parScreenActionReference = settings.getScreenActionReference();
			if (parScreenActionReference != null)
				return parScreenActionReference.getTargetReference();
		}

		return null;
	}

/* IActionActor implementation */
	/**
	 * The node performs the screen action on the terminal session of the application session that shows its screen: it
	 * marks the selection field (the rows selected in the VS table, or the selection string) and sends the key.
	 */
	@Override
	public AbstractActionActorTXPNode<Settings> newTXPNode(VSActionTXProcess actionTxp, VSAction action, final Settings settings) throws ClassNotFoundException, ActionActorException
	{
		// Uses the settings passed in rather than the actor's own, and fails at node creation so a
		// missing action never reaches execute.
		final ScreenActionProp screenAction = settings.getScreenActionProp();
		if (screenAction == null)
			throw new ActionActorException("Screen Action not found");
		// Captured once for the node and may be null. In that case execute finds no host and
		// throws.
		final IAppSessionGyro gyro = action.getVirtualSpace().getAppSessionGyro();

		return new AbstractActionActorTXPNode<Settings>(actionTxp, settings)
		{
			@Override
			public State begin(ITXProcess process, ITXPid nodePid)
			{
				this.process = process;
				this.pid = nodePid;
				createLogger();
				// The node reports WORKING here, and the actual work happens in execute.
				setState(State.WORKING);
				return log().returnedState(State.WORKING);
			}

			@Override
			public void execute() throws Exception
			{
				ScreenProp screen = screenAction.getScreen();
				TerminalHost terminalHost = gyro != null ? TerminalHost.getTerminalHost(gyro, screen) : null;
				HostSession ses = terminalHost != null ? terminalHost.getHostSession() : null;
				// A missing gyro, host or session, or a disconnected session, all end in the same
				// exception naming the screen.
				if (ses == null || !ses.isConnected())
					throw new ActionActorException("No terminal session shows the screen " + screen.getReferencePropName());
				// Selection marks are written before the key is sent, so the key submits the
				// screen with the marks in place.
				select(gyro, ses, screenAction);
				if (!ses.sendKey(screenAction.getSendKey(), true))
					throw new ActionActorException("The terminal session did not accept the key " + screenAction.getSendKeyDescription());
			}

			@Override
			public State commit(ITXProcess process)
			{
				// OK becomes COMPLETED and every other state becomes FAILED. The state is set
				// before cleanUp runs.
				setState(state == State.OK ? State.COMPLETED : State.FAILED);
				cleanUp();
				return log().returnedState(state);
			}

			@Override
			public State rollback(ITXProcess process)
			{
				// Nothing sent to the host is undone, and rollback simply reports COMPLETED.
				setState(State.COMPLETED);
				cleanUp();
				return log().returnedState(State.COMPLETED);
			}
		};
	}

	/**
	 * Marks the selection field of the screen action: each line with the selection string when the row of the VS table
	 * is selected, else with the unselection string; without a VS table, the field gets the selection string.
	 */
	private static void select(IAppSessionGyro gyro, HostSession ses, ScreenActionProp screenAction) throws ActionActorException
	{
		ScreenFieldProp field = screenAction.getSelectionField();
		String selected = screenAction.getSelectionString();
		// Without a selection field or selection string nothing is marked and no error is raised.
		if (field == null || selected == null)
			return;
		VSTableReference tableReference = screenAction.getProp(ScreenActionProp.NAME_VS_TABLE, VSTableReference.class);
		VSTable table = tableReference != null ? tableReference.getVSTarget() : null;
		// Swaps the table for this application session's virtualized copy, so the selected rows
		// are the ones this session's user picked.
		if (table != null)
			table = gyro.getVirtualizedVSComponent(table);
		String error = null;
		if (table == null)
			error = field.setHostField(ses, selected);
		else
		{
			int[] rows = table.getSelectedIndicies();
			// When a selection is required and no row is selected, this throws before anything is
			// written to the host.
			if (rows.length == 0 && screenAction.isSelectionRequired())
				throw new ActionActorException("Select a row of " + table.getPropName());
			String unselected = screenAction.getUnselectionString();
			for (int line = 0, count = Math.min(field.getLineCount(), table.getRowCount()); line < count && error == null; line++)
			{
				boolean isSelected = table.getRow(line).isSelected();
				// With no unselection string, unselected lines are skipped and keep whatever the
				// host shows.
				if (isSelected || unselected != null)
					error = field.setHostField(ses, isSelected ? selected : unselected, line);
			}
		}
		// setHostField reports failure as a message string, which is turned into an exception
		// carrying the field name.
		if (error != null)
			throw new ActionActorException("Selection field " + field.getPropName() + ": " + error);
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

		// A null result means enabled, and any string is the reason it is disabled.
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
			// Binds the new actor to these settings, so findScreenActionProp reads this
			// container's reference.
			return new TerminalActionActor(action, this);
		}

		public void addScreenActionReference(ScreenActionProp screenActionProp)
		{
			// Stores the reference by the screen action's reference name under Atom.REFERENCE, the
			// key getScreenActionReference reads back.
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
