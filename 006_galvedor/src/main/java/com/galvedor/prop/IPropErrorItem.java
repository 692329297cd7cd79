package com.galvedor.prop;

/**
 * An error of a property.
 */
public interface IPropErrorItem {

	/**
	 * Returns the identifier of the error, unique within the property.
	 * @return the identifier
	 */
	String getID();

	/**
	 * Returns the error text.
	 * @return the message
	 */
	String getMessage();

	/**
	 * Returns the severity: 0 information, 1 warning, 2 error.
	 * @return the severity
	 */
	int getSeverity();
}
