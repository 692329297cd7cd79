package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import java.io.IOException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * This class is the backend of IPortController. It allows complete control
 * of a port controlled by the Jetty server.
 */
class JettyPortController implements IPortController
{
    /**
     * connector, configuration and restartAction are set from outside this class. Until connector
     * is set, every operation reports it as not initialized.
     */
    private final Server server;
    final IWebServerPortConfig portConfig;
    ServerConnector connector;
    PortConfig configuration;
    Runnable restartAction;
    private final String description;

    /**
     * Create a new instance.
     * @param server The server that will control this connector instance.
     * @param config The port configuration corresponding to this connector.
     */
    JettyPortController(Server server, IWebServerPortConfig config)
    {
        this.server = server;
        portConfig = config;
        // Ports 8080 and 8089 give "... on ports 8080-8089". The bind address is appended only
        // when set.
        String desc = config.getType() + " on ports " + config.getPortStart() + '-' + config.getPortEnd();
        String bindAddr = config.getBindAddress();
        if (bindAddr != null)
           desc += " bound to " + bindAddr;
        description = desc;
    }

    /**
     * Gets the configuration currently used by this connector.
     * @return The configuration currently used by this connector.
     */
    @Override
    public PortConfig getConfiguration()
    {
        return configuration;
    }

    /**
     * Gets the state of this connector.
     * @return The state of this connector.
     */
    @Override
    public State getState()
    {
        // The field is read once so that all checks see the same connector even if it is replaced
        // concurrently.
        ServerConnector conn = connector;
        if (conn == null)
            return State.UNINITIALIZED;
        // The first match wins. A failed connector is FAILED even while open, an open one is OPEN
        // whatever its lifecycle state, and CLOSED is returned only when nothing else matches.
        if (conn.isFailed())
            return State.FAILED;
        if (conn.isOpen())
            return State.OPEN;
        if (conn.isStarting())
            return State.STARTING;
        if (conn.isStopping())
            return State.STOPPING;
        if (conn.isStopped())
            return State.STOPPED;
        if (conn.isStarted())
            return State.STARTED;
        return State.CLOSED;
    }

    /**
     * Start an instance of this connector
     * @param doIt If true, the connector starts. If false, only the validity is tested.
     * @return Null if successful, otherwise an error message.
     */
    @Override
    public String start(boolean doIt)
    {
        // With doIt false the same checks run without acting. Null means the call would be valid.
        ServerConnector conn = connector;
        if (conn == null)
            return "Connector " + description + " not initialized";
        if (conn.isStarting())
            return "Cannot start connector " + description + ", currently in starting state";
        if (conn.isStarted())
            return "Cannot start connector " + description + ", already started";
        if (doIt)
        {
            try
            {
                // Any exception is logged and returned as a message rather than thrown.
                conn.start();
            }
            catch (Exception xIO)
            {
                String error = "Failed starting connector " + description;
                ILog.SEVERE(getClass(), error, xIO);
                return error + ": " + xIO.getMessage();
            }
        }
        return null;
    }

    /**
     * Open an instance of this connector
     * @param doIt If true, the connector opens. If false, only the validity is tested.
     * @return Null if successful, otherwise an error message.
     */
    @Override
    public String open(boolean doIt)
    {
        ServerConnector conn = connector;
        if (conn == null)
            return "Connector " + description + " is not initialized";
        if (conn.isOpen())
            return "Connector " + description + " is already open";
        if (doIt)
        {
            try
            {
                // Only IOException is turned into a message. Other exceptions propagate to the
                // caller.
                conn.open();
            }
            catch (IOException xIO)
            {
                String error = "Failed opening connector " + description;
                ILog.SEVERE(getClass(), error, xIO);
                return error + ": " + xIO.getMessage();
            }
        }
        return null;
    }

    /**
     * Close an instance of this connector
     * @param doIt If true, the connector closes. If false, only the validity is tested.
     * @return Null if successful, otherwise an error message.
     */
    @Override
    public String close(boolean doIt)
    {
        ServerConnector conn = connector;
        if (conn == null)
            return "Connector " + description + " not initialized";
        if (!conn.isOpen())
            return "Connector " + description + " is not open";
        if (doIt)
            connector.close();
        return null;
    }

    /**
     * Restart an instance of this connector.
     */
    @Override
    public void restart()
    {
        // A null restartAction means restarting is unsupported. Only a warning is logged.
        Runnable action = restartAction;
        if (action != null)
            action.run();
        else
            ILog.WARNING(getClass(), "The connector " + description + " does not support restarting");
    }

    /**
     * Stop an instance of this connector
     * @param doIt If true, the connector stops. If false, only the validity is tested.
     * @return Null if successful, otherwise an error message.
     */
    @Override
    public String stop(boolean doIt)
    {
        ServerConnector conn = connector;
        if (conn == null)
            return "Connector " + description + " not initialized";
        if (conn.isStopping())
            return "Cannot stop connector " + description + ", currently in stopping state";
        if (conn.isStopped())
            return "Cannot stop connector " + description + ", already stopped";
        if (doIt)
        {
            try
            {
                conn.stop();
            }
            catch (Exception xIO)
            {
                String error = "Failed stopping connector " + description;
                ILog.SEVERE(getClass(), error, xIO);
                return error + ": " + xIO.getMessage();
            }
        }
        return null;
    }

    /**
     * Dispose an instance of this connector.
     * A running connector is stopped and removed from the server.
     */
    @Override
    public void dispose()
    {
        // The connector is removed from the server even when stopping it failed.
        ServerConnector conn = connector;
        if (conn != null)
        {
            if (conn.isRunning())
            {
                try
                {
                    conn.stop();
                }
                catch (Exception xIO)
                {
                    String error = "Failed stopping connector " + description;
                    ILog.SEVERE(getClass(), error, xIO);
                }
            }
            server.removeConnector(conn);
        }
    }
}
