package com.galvedor.prop;

/**
 * Implementation of the Extends Framework for one container: it gives the container the properties of the container it extends.
 */
public interface IPropExtender {

	/**
	 * Starts extending.
	 * @param extendsName the reference name of the extended container
	 * @param extendsContainer the extended container
	 * @param target the extending container
	 * @return true if the target was initialized
	 * @throws PropException if the properties cannot be extended
	 */
	boolean initialize(String extendsName, PropCnr extendsContainer, PropCnr target) throws PropException;

	/**
	 * Stops extending and removes the extended properties from the target.
	 */
	void dispose();
}
