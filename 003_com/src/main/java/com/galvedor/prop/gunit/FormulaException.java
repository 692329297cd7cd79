package com.galvedor.prop.gunit;

/**
 * Invalid GUnit formula: carries the position and length of the offending fragment in the source.
 */
public class FormulaException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int length;

	public FormulaException(String message, int start, int length) {
		super(message);
		this.length = length;
	}

	/** The length of the offending fragment. */
	public int getLength() {
		// Number of source characters covered, e.g. 1 for an invalid character.
		return length;
	}
}
