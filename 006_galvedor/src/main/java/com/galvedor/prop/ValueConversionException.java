package com.galvedor.prop;

/**
 * Exception thrown when a value cannot be converted to the requested type.
 */
public class ValueConversionException extends PropException {
	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message) {
		// Null goes as the first argument of PropException; only the message is given.
		super(null, message);
	}

	public ValueConversionException(String message, Throwable cause) {
		super(null, message, cause);
	}
}
