package com.galvedor.prop;

/**
 * The module (root container) that owns a part of a property tree being prepared.
 */
public interface IModuleOwner {

	/**
	 * Returns the class loader of the module.
	 * @return the class loader, or null
	 */
	ClassLoader getModuleClassLoader();
}
