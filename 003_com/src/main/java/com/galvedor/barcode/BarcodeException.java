package com.galvedor.barcode;

/**
 * A barcode could not be created from its content and parameters.
 */
public class BarcodeException extends Exception {
	/**
	 * Exception is Serializable; a fixed UID keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public BarcodeException(String message) {
		super(message);
	}

	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
