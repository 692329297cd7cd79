/*
 * Exception that holds the text that failed to parse and a clamped offset, and can render that
 * text with a caret under the failing character.
 */
package com.galvedor.text;

/** A parse exception giving the input string and the position where parsing failed. */
public class KStringParseException extends KStringException {
	private static final long serialVersionUID = -8487496425357177699L;
	private final String inputString;
	private final int parsePosition;

	public KStringParseException(String message, String input, int position) {
		super(message);
		inputString = input;
		// Clamped into 0..input length, so position 12 for a 10-character input becomes 10.
		parsePosition = Math.max(0, Math.min(position, input.length()));
	}

	public int getParsePosition() {
		return parsePosition;
	}

	public String getInputString() {
		return inputString;
	}

	public String getFixedCharacterOutput() {
		StringBuilder sb = new StringBuilder(inputString);
		sb.append(System.getProperty("line.separator"));
		// One dot per character before the failure puts the caret directly under it.
		int remain = parsePosition;
		while (remain > 0) {
			sb.append('.');
			remain--;
		}
		sb.append('^');

		sb.append(" position ").append(parsePosition);
		return sb.toString();
	}
}
