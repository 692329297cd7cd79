package com.galvedor.comm;

/**
 * Controls the connector of a server port. The actions return null when done, otherwise an error message.
 */
public interface IPortController
{
    /**
     * States reported by getState(); the actions move the connector between them.
     */
    enum State
    {
        UNINITIALIZED,
        STARTING,
        STARTED,
        OPEN,
        CLOSED,
        STOPPING,
        STOPPED,
        FAILED
    }

    PortConfig getConfiguration();

    State getState();

    /**
     * @param allowed false only checks whether the action is possible
     */
    String start(boolean allowed);

    String open(boolean allowed);

    String close(boolean allowed);

    String stop(boolean allowed);

    /**
     * Restarts the connector without an allowed check and without a returned message.
     */
    void restart();

    void dispose();
}
