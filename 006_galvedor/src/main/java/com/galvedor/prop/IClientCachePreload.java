package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * A property with resources that are loaded into the client cache at the start of a session.
 */
public interface IClientCachePreload {

	/**
	 * Returns the resources to preload for a client session.
	 * @param clientSessionGyro the session
	 * @return the resources, never null
	 */
	PreloadClientCacheResource[] getPreloadClientCacheResources(IClientSessionGyro clientSessionGyro);
}
