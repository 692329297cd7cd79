package com.galvedor.comm;

/**
 * A server connector that knows the port configuration it was created for
 */
public interface IServerConnector
{
    /**
     * The configuration of the port this connector serves.
     */
    PortConfig getPortConfig();
}
