package com.galvedor.prop;

/**
 * Told when the source of a proxy has been removed.
 */
public interface IProxyRemovedListener {

	/**
	 * Called once when the source of the proxy is disposed.
	 * @param target the target container of the proxy
	 */
	void onProxySourceRemoved(PropCnr target);
}
