package com.galvedor.prop;

/**
 * The application that owns a property tree being prepared.
 */
public interface IAppOwner {

	/**
	 * Returns the application identifier.
	 * @return the identifier
	 */
	String getAppID();

	/**
	 * Returns the class loader common to the application's modules.
	 * @return the class loader, or null
	 */
	ClassLoader getCommonClassLoader();
}
