package com.galvedor.prop;

/**
 * Exception thrown when a value is not of a type that the property accepts, or the property may not be modified.
 */
public class PropTypeException extends PropException {
	/**
	 * A fixed version keeps serialized instances readable while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public PropTypeException(GProp<?> property, String message) {
		super(property, message);
	}

	public PropTypeException(GProp<?> property, String message, Throwable cause) {
		super(property, message, cause);
	}
}
