/*
 * Wraps one Jetty ServerConnector behind IPortController, mapping its lifecycle flags to a State
 * and running start, open, close and stop with a dry-run option. Each command returns null on
 * success or a readable reason; with commit false it only checks whether the action would be
 * allowed. The connector, its PortConfig and the restart hook are package-visible fields set after
 * construction, so until connector is set every command reports it as not initialized. dispose
 * stops a running connector and removes it from the Server.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import java.io.IOException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

// Utility class to interface with a Jetty connector
class JettyPortController implements IPortController {

	private final Server server;
	final IWebServerPortConfig portSettings;

	/**
	 * Set by code in this package once the connector exists; null means UNINITIALIZED and makes
	 * every command return an error message.
	 */
	ServerConnector connector;
	PortConfig portConfig;
	/**
	 * Optional action run by restart; when null, restart only logs a warning.
	 */
	Runnable restartHook;
	private final String portDescription;

	JettyPortController(Server server, IWebServerPortConfig portSettings) {
		// Save the port settings
		this.server = server;
		this.portSettings = portSettings;
		this.portDescription = portSettings.getPortDescription();
	}

	@Override
	public PortConfig getConfiguration() {
		return portConfig;
	}

	@Override
	public State getState() {
		// Read into a local once so all the checks below see the same connector, even if the field
		// is replaced meanwhile.
		ServerConnector conn = connector;
		if (conn == null) {
			return State.UNINITIALIZED;
		} else if (conn.isFailed()) {
			return State.FAILED;
		} else if (conn.isOpen()) {
			return State.OPEN;
		} else if (conn.isStarting()) {
			return State.STARTING;
		} else if (conn.isStopping()) {
			return State.STOPPING;
		} else if (conn.isStopped()) {
			return State.STOPPED;
		} else if (conn.isStarted()) {
			return State.STARTED;
		} else {
			return State.CLOSED;
		}
	}

	@Override
	public String start(boolean commit) {
		// With commit false, the checks alone decide the result; for example, a stopped connector
		// returns null (start allowed) without being started. A start exception is logged, and its
		// message is appended to the returned text.
		ServerConnector conn = this.connector;
		String msg = null;
		if (conn == null) {
			msg = "Connector " + portDescription + " not initialized";
		} else if (conn.isStarting()) {
			msg = "Cannot start connector " + portDescription + ", currently in starting state";
		} else if (conn.isStarted()) {
			msg = "Cannot start connector " + portDescription + ", already started";
		} else if (commit) {
			try {
				conn.start();
			} catch (Exception ex) {
				msg = "Failed starting connector " + portDescription;
				ILog.SEVERE(getClass(), msg, ex);
				msg += ": " + ex.getMessage();
			}
		}
		return msg;
	}

	@Override
	public String open(boolean commit) {
		// Only IOException from open is caught; a connector that is already open is refused rather
		// than opened again.
		ServerConnector conn = this.connector;
		String msg = null;
		if (conn == null) {
			msg = "Connector " + portDescription + " is not initialized";
		} else if (conn.isOpen()) {
			msg = "Connector " + portDescription + " is already open";
		} else if (commit) {
			try {
				conn.open();
			} catch (IOException ex) {
				msg = "Failed opening connector " + portDescription;
				ILog.SEVERE(getClass(), msg, ex);
				msg += ": " + ex.getMessage();
			}
		}
		return msg;
	}

	@Override
	public String close(boolean commit) {
		// Unlike the other commands, close is not wrapped in try, so no failure text is built;
		// null means the connector was open and, when committing, has been closed.
		ServerConnector conn = this.connector;
		String msg = null;
		if (conn == null) {
			msg = "Connector " + portDescription + " not initialized";
		} else if (!conn.isOpen()) {
			msg = "Connector " + portDescription + " is not open";
		} else if (commit) {
			connector.close();
		}
		return msg;
	}

	@Override
	public void restart() {
		Runnable hook = restartHook;
		if (hook != null) {
			hook.run();
		} else {
			String msg = "The connector " + portDescription + " does not support restarting";
			ILog.WARNING(getClass(), msg);
		}
	}

	@Override
	public String stop(boolean commit) {
		// Mirrors start: refused while stopping or when already stopped, and null when the stop
		// succeeds or a dry run finds it allowed.
		ServerConnector conn = this.connector;
		String msg = null;
		if (conn == null) {
			msg = "Connector " + portDescription + " not initialized";
		} else if (conn.isStopping()) {
			msg = "Cannot stop connector " + portDescription + ", currently in stopping state";
		} else if (conn.isStopped()) {
			msg = "Cannot stop connector " + portDescription + ", already stopped";
		} else if (commit) {
			try {
				conn.stop();
			} catch (Exception ex) {
				msg = "Failed stopping connector " + portDescription;
				ILog.SEVERE(getClass(), msg, ex);
				msg += ": " + ex.getMessage();
			}
		}
		return msg;
	}

	@Override
	public void dispose() {
		// A failure to stop is logged, but the connector is still removed from the server
		// afterwards.
		ServerConnector conn = connector;
		if (conn != null) {
			if (conn.isRunning()) {
				try {
					conn.stop();
				} catch (Exception ex) {
					String msg = "Failed stopping connector " + portDescription;
					ILog.SEVERE(getClass(), msg, ex);
				}
			}
			server.removeConnector(conn);
		}
	}
}
