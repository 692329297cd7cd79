package com.galvedor.prop.gunit.internal;

/**
 * A token of a GUnit formula, with its position in the source.
 */
public final class Token {
	public final TokenKind kind;
	public final String text;
	/** Start index in the source (inclusive). */
	public final int start;
	/** End index in the source (exclusive). */
	public final int end;

	public Token(TokenKind kind, String text, int start, int end) {
		this.kind = kind;
		this.text = text;
		this.start = start;
		this.end = end;
	}

	public int getLength() {
		// Characters covered: 2 for the number "12", 0 for EOF.
		return end - start;
	}

	@Override
	public String toString() {
		return kind + "(" + text + ")@" + start;
	}
}
