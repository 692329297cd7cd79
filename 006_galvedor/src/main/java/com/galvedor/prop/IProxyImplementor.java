package com.galvedor.prop;

/**
 * Decides which properties a proxy copies from its source.
 */
public interface IProxyImplementor {

	/**
	 * Tells if the property should be proxied.
	 * @param prop the source property
	 * @return true to proxy it
	 */
	boolean shouldProxy(GProp<?> prop);
}
