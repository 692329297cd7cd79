package com.galvedor.prop;

/**
 * A property with a resource that the client may cache.
 */
public interface IClientCacheResource {

	/**
	 * Tells if the client may keep the resource in its cache.
	 */
	boolean isCachedOnClient();

	/**
	 * Tells if the resource is loaded into the client cache at session start.
	 */
	boolean isCachePreloaded();
}
