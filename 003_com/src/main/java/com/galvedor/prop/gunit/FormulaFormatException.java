package com.galvedor.prop.gunit;

/**
 * A compiled GUnit formula program is malformed (e.g. an unknown opcode).
 */
public class FormulaFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Machine-readable kind of error, e.g. "stack" when a program leaves other than one value.
	 */
	private final String code;

	/**
	 * @param code short identifier of the error, e.g. "unknown-opcode"
	 * @param message the message
	 */
	public FormulaFormatException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
