package com.galvedor.text;

/** A KString could not be created from its text. */
public class KStringException extends Exception {
	private static final long serialVersionUID = 3185417702941650233L;

	public KStringException(String message) {
		super(message);
	}
}
