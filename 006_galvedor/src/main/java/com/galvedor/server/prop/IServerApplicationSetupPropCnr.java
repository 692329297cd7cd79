package com.galvedor.server.prop;

/**
 * A property container of a server application setup that holds settings of a plug-in for the applications of a server
 * configuration environment, see {@link IServerApplicationSetup#getSetupPropertyContainers(com.galvedor.prop.PropCnr)}.
 */
public interface IServerApplicationSetupPropCnr {

}
