/*
 * Controls a single Jetty connector on behalf of the port-management interface: `getState` maps
 * the connector's lifecycle flags to a state, and start, open, close and stop check the current
 * state before acting. Each action returns null on success or an error text; with `allowed` false
 * only the state checks run, so a null result then means the action would be possible. The
 * connector, current configuration and restart action are package-visible fields that this class
 * reads but, apart from `dispose` clearing the connector, never assigns.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

class ServerPortController implements IPortController {

	private final Server server;
	final IWebServerPortConfig portConfigSource;
	ServerConnector connector;
	PortConfig currentPortConfig;
	Runnable restartAction;

	private final String portDescription;

	ServerPortController(Server server, IWebServerPortConfig source) {
		this.server = server;
		this.portConfigSource = source;
		this.portDescription = source.getPortDescription();
	}

	@Override
	public PortConfig getConfiguration() {
		return currentPortConfig;
	}

	@Override
	public IPortController.State getState() {
		// Reading the field once keeps all checks on the same connector even if the field changes
		// meanwhile; the order matters, e.g. a started connector with an open channel reports
		// OPEN, not STARTED.
		ServerConnector sc = connector;
		if (sc == null) {
			return IPortController.State.UNINITIALIZED;
		}
		if (sc.isFailed()) {
			return IPortController.State.FAILED;
		}
		if (sc.isOpen()) {
			return IPortController.State.OPEN;
		}
		if (sc.isStarting()) {
			return IPortController.State.STARTING;
		}
		if (sc.isStopping()) {
			return IPortController.State.STOPPING;
		}
		if (sc.isStopped()) {
			return IPortController.State.STOPPED;
		}
		if (sc.isStarted()) {
			return IPortController.State.STARTED;
		}
		return IPortController.State.CLOSED;
	}

	@Override
	public String start(boolean allowed) {
		ServerConnector sc = connector;
		String error = null;
		if (sc == null) {
			error = "Connector " + portDescription + " not initialized";
		} else if (sc.isStarting()) {
			error = "Cannot start connector " + portDescription + ", currently in starting state";
		} else if (sc.isStarted()) {
			error = "Cannot start connector " + portDescription + ", already started";
		} else if (allowed) {
			try {
				sc.start();
			} catch (Exception e) {
				error = "Failed starting connector " + portDescription;
				ILog.SEVERE(getClass(), error, e);
				// The logged message stays short while the returned text also carries the
				// exception message.
				error += ": " + e.getMessage();
			}
		}
		return error;
	}

	@Override
	public String open(boolean allowed) {
		ServerConnector sc = connector;
		String error = null;
		if (sc == null) {
			error = "Connector " + portDescription + " is not initialized";
		} else if (sc.isOpen()) {
			error = "Connector " + portDescription + " is already open";
		} else if (allowed) {
			try {
				if (sc.isStarted()) {
					// Jetty does not open a started connector's closed channel again: a restart opens a new one
					sc.stop();
					sc.start();
				} else {
					// A connector not yet started only needs its channel opened.
					sc.open();
				}
			} catch (Exception e) {
				error = "Failed opening connector " + portDescription;
				ILog.SEVERE(getClass(), error, e);
				error += ": " + e.getMessage();
			}
		}
		return error;
	}

	@Override
	public String close(boolean allowed) {
		ServerConnector sc = connector;
		String error = null;
		if (sc == null) {
			error = "Connector " + portDescription + " not initialized";
		} else if (!sc.isOpen()) {
			error = "Connector " + portDescription + " is not open";
		} else if (allowed) {
			// Only the channel is closed and the connector stays started, so a later `open` goes
			// through the stop-and-start branch.
			sc.close();
		}
		return error;
	}

	@Override
	public void restart() {
		// Without a restart action the call only logs a warning and does nothing else.
		if (restartAction != null) {
			restartAction.run();
		} else {
			ILog.WARNING(getClass(), "The connector " + portDescription + " does not support restarting");
		}
	}

	@Override
	public String stop(boolean allowed) {
		ServerConnector sc = connector;
		String error = null;
		if (sc == null) {
			error = "Connector " + portDescription + " not initialized";
		} else if (sc.isStopping()) {
			error = "Cannot stop connector " + portDescription + ", currently in stopping state";
		} else if (sc.isStopped()) {
			error = "Cannot stop connector " + portDescription + ", already stopped";
		} else if (allowed) {
			try {
				sc.stop();
			} catch (Exception e) {
				error = "Failed stopping connector " + portDescription;
				ILog.SEVERE(getClass(), error, e);
				error += ": " + e.getMessage();
			}
		}
		return error;
	}

	@Override
	public void dispose() {
		ServerConnector sc = connector;
		if (sc != null) {
			// A failed stop is logged but does not prevent removal; afterwards the null connector
			// makes `getState` report UNINITIALIZED and every action report "not initialized".
			if (sc.isRunning()) {
				try {
					sc.stop();
				} catch (Exception e) {
					String error = "Failed stopping connector " + portDescription;
					ILog.SEVERE(getClass(), error, e);
				}
			}
			server.removeConnector(sc);
			connector = null;
		}
	}

}
