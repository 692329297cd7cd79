package com.galvedor.os;

/**
 * Supplies the application specific information that OSSystemInfo stores with each history entry.
 *
 * @param <T> Type of the information.
 */
public interface IAdditonalInformation<T> {

	/**
	 * Class of the values getAdditionalInformation returns.
	 */
	Class<T> getInfoClass();

	/** The information at this moment; called at each history sample. */
	T getAdditionalInformation();
}
