package com.galvedor.prop;

/**
 * Exception thrown by a property operation. It carries the property that failed.
 */
public class PropException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: the property is not serialized, so after deserialization getProperty returns
	 * null.
	 */
	private final transient GProp<?> property;

	public PropException(GProp<?> property, String message) {
		super(message);
		this.property = property;
	}

	public PropException(GProp<?> property, String message, Throwable cause) {
		super(message, cause);
		this.property = property;
	}

	/**
	 * Returns the property that caused the exception.
	 * @return the property, or null if not known
	 */
	public GProp<?> getProperty() {
		return this.property;
	}
}
