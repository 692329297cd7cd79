/*
 * Runs a configured web service call as one step of a virtual-space action transaction. The nested
 * Settings resolves the web service properties through a referenced prop. newTXPNode checks that
 * these properties exist and returns a transaction node whose execute step calls
 * executeWebService. That method registers the output VirtualSpace with the transaction, performs
 * the call, and passes the reply to the first matching reply processor. getEnabledState runs the
 * call with forExecution false to test whether the action can run, returning null when it can and
 * an error text otherwise.
 */
package com.galvedor.ws.actionactor;

import com.galvedor.ILog;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.ActionActorException;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;
import com.galvedor.ws.api.IReplyProcessor;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.prop.OutputProps;
import com.galvedor.ws.prop.WebServiceProp;
import com.galvedor.ws.prop.WebServiceReference;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

public class WebServiceActionActor implements IActionActor<WebServiceActionActor.Settings> {

	public static class Settings extends AbstractSettings {
		public Settings() {}
		public Settings(Atom propFolder) {
			super(propFolder);
		}
		@Override
		protected IActionActor<Settings> createActor(VSAction vsAction) {
			return new WebServiceActionActor(vsAction, this);
		}
		@Override
		public boolean doesModifyVirtualSpace(VSAction vsAction) {
			return true;
		}
		public WebServiceReference getWebServiceReference() {
			return getProp(Atom.REFERENCE, WebServiceReference.class);
		}
		/**
		 * Yields null when no reference is set; newTXPNode and getEnabledState both treat that as
		 * an unusable action.
		 */
		public WebServiceProp getWebServiceProp() {
			final WebServiceReference ref = getWebServiceReference();
			return ref != null ? ref.getTargetReference() : null;
		}
	}
	
	private final VSAction vsAction;
	private final Settings settings;
	
	public WebServiceActionActor(VSAction vsAction, Settings settings) {
		this.vsAction = vsAction;
		this.settings = settings;
	}
	
	@Override
	public AbstractActionActorTXPNode<Settings> newTXPNode(final VSActionTXProcess txProcess, final VSAction action,
			final Settings settings) throws ClassNotFoundException, ActionActorException {
		// Reads from the settings argument, which shadows the settings field, and fails at node
		// creation rather than later in execute.
		final WebServiceProp prop = settings.getWebServiceProp();
		if (prop == null) {
			throw new ActionActorException("Failed creating a new Web Service transaction Action Actor instance, the Web Service properties are undefined");
		}
		return new AbstractActionActorTXPNode<Settings>(txProcess, settings) {

			// Stores the process and pid on the node, then enters WORKING and returns that state
			// through the node's log.
			@Override
			public ITXPNode.State begin(ITXProcess txProcess, ITXPid txPid) {
				this.process = txProcess;
				this.pid = txPid;
				createLogger();
				setState(ITXPNode.State.WORKING);
				return log().returnedState(ITXPNode.State.WORKING);
			}

			@Override
			public ITXPNode.State commit(ITXProcess txProcess) {
				setState(ITXPNode.State.COMPLETED);
				return log().returnedState(ITXPNode.State.COMPLETED);
			}

			// Ends in COMPLETED just as commit does, because the node keeps no state of its own to
			// undo.
			@Override
			public ITXPNode.State rollback(ITXProcess txProcess) {
				setState(ITXPNode.State.COMPLETED);
				return log().returnedState(ITXPNode.State.COMPLETED);
			}

			@Override
			public void execute() throws Exception {
				// Uses the prop resolved when the node was created; it is not read again from
				// settings.
				executeWebService(txProcess, txProcess.getAppGyro(), prop);
			}
			
		};
	}
	
	private void executeWebService(VSActionTXProcess vsTXProcess, IAppSessionGyro gyro, WebServiceProp prop) throws Exception {
		final OutputProps outputProps = prop.getOutput();
		if (outputProps == null) {
			throw new Exception("No OuputProps found");
		}
		// the reply changes the VirtualSpace of the output: its changes are rolled back if the action fails
		final VirtualSpace vs = outputProps.getVirtualSpace();
		// When the output has no VirtualSpace, registration is skipped and the call still runs.
		if (vs != null) {
			vsTXProcess.addTransactionContainer(gyro.getVirtualizedVirtualSpace(vs, true));
		}
		// Passing true performs the real call, unlike the check in getEnabledState; a null reply
		// is treated as a failure.
		final IReplyContent reply = prop.doExecute(gyro, true /*forExecution*/);
		if (reply == null) {
			throw new Exception("No Web Service reply received");
		}
		List<IReplyProcessor> processors = outputProps.getMatchingProcessors(reply);
		int count = processors.size();
		// If no processor matches, the formatted HTTP reply and raw output are logged before the
		// exception is thrown.
		if (count == 0) {
			ILog.SEVERE(getClass(), "Failed locating reply processor", reply.formatHTTPReply(), reply.getRawOutput(true /*forRequestOutput*/));
			throw new Exception("No Web Service processor available to process reply");
		}
		// For example, three matches give a count of 3, log a warning, and only the processor at
		// index 0 handles the reply.
		if (count > 1) {
			ILog.WARNING(getClass(), "Located " + count + " matching Web Service reply processors, using the first one", reply.formatHTTPReply(), reply.getRawOutput(true /*forRequestOutput*/));
		}
		System.out.println(reply.formatHTTPReply());
		System.out.println(reply.getRawOutput(true /*forRequestOutput*/));
		// get the first matching processor and process the reply
		processors.get(0).processReply(gyro, outputProps, reply);
	}

	@Override
	public String getDefaultDescription() {
		return "Web Service transaction";
	}

	@Override
	public String getDescription() {
		// Falls back to the default text when no DESCR value is set.
		return settings.getString(Atom.DESCR, getDefaultDescription());
	}

	/**
	 * A null result means enabled; any other string is the reason the action is unavailable.
	 */
	@Override
	public String getEnabledState(IAppSessionGyro gyro, VSAction vsAction) {
		WebServiceProp prop = settings.getWebServiceProp();
		// A missing prop or missing output returns a fixed message without attempting the call.
		if (prop == null) {
			return "WebServiceProp is null";
		}
		if (prop.getOutput() == null) {
			ILog.SEVERE(getClass(), "Web Service has no OutputProps", prop);
			return "No OuputProps found";
		}
		try {
			// Only PropException, IOException and URISyntaxException become a disabled reason;
			// other exceptions propagate to the caller.
			prop.doExecute(gyro, false /*forExecution*/);
			// if no exception, then no error and the state is enabled!
			return null; 
		} catch (PropException | IOException | URISyntaxException ex) {
			ILog.WARNING(getClass(), "Failed checking Web Service enabled state", ex);
			return ex.getMessage();
		}
	}

	@Override
	public boolean doesModifyVirtualSpace() {
		return true;
	}
	
	public VSAction getVSAction() {
		return vsAction;
	}

}
