package com.galvedor.prop;

/**
 * Exception thrown when a value cannot be converted to the requested type.
 */
public class ValueConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message) {
		super(message);
	}

	public ValueConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
