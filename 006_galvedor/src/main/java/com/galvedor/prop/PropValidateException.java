package com.galvedor.prop;

/**
 * Exception thrown when a value of the accepted type fails the validation of the property.
 */
public class PropValidateException extends PropException {
	/**
	 * A fixed version keeps serialized instances readable while fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public PropValidateException(GProp<?> property, String message) {
		super(property, message);
	}
}
