package com.galvedor.prop.gunit.internal;

/**
 * Kinds of GUnit formula tokens.
 */
public enum TokenKind {
	/** A decimal number: digits with an optional '.' and fraction digits. */
	NUMBER,
	/** A unit or function name (units may start with '%'). */
	IDENT,
	/**
	 * Single-character operator and punctuation tokens follow.
	 */
	PLUS,
	MINUS,
	STAR,
	SLASH,
	LPAREN,
	RPAREN,
	COMMA,
	/** End of the formula. */
	EOF
}
