/*
 * Scans a GUnit formula left to right into tokens that carry their start and end offsets. Digit
 * runs with one optional fraction become numbers, letter runs (optionally led by '%') become
 * identifiers, and single characters become operators, parentheses or commas. Whitespace only
 * separates tokens, and any other character raises a FormulaException giving the offending
 * fragment's position and length.
 */
package com.galvedor.prop.gunit.internal;

import com.galvedor.prop.gunit.FormulaException;

import java.util.ArrayList;

/**
 * Splits a GUnit formula into tokens; the last token is always {@link TokenKind#EOF}.
 */
public final class Lexer {
	private final String source;

	public Lexer(String source) {
		// A null source tokenizes like an empty one, yielding the EOF token alone.
		this.source = source != null ? source : "";
	}

	public Token[] tokenize() throws FormulaException {
		ArrayList<Token> tokens = new ArrayList<>();
		int len = source.length();
		int i = 0;
		while (i < len) {
			char c = source.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i;
			// A leading '.' counts only before a digit, so ".5" is a number while a lone '.' falls
			// through to the invalid character error.
			if (isDigit(c) || (c == '.' && i + 1 < len && isDigit(source.charAt(i + 1)))) {
				while (i < len && isDigit(source.charAt(i))) i++;
				if (i < len && source.charAt(i) == '.') {
					i++;
					while (i < len && isDigit(source.charAt(i))) i++;
				}
				// A second '.' as in "1.2.3" fails with the fragment up to and including it: start
				// 0, i 3, length 4.
				if (i < len && source.charAt(i) == '.') {
					throw new FormulaException("Invalid number", start, i + 1 - start);
				}
				tokens.add(new Token(TokenKind.NUMBER, source.substring(start, i), start, i));
				continue;
			}
			// '%' is accepted only as the first character, so "%w" is one identifier while "w%"
			// yields "w" and then "%".
			if (Character.isLetter(c) || c == '%') {
				i++;
				while (i < len && Character.isLetter(source.charAt(i))) i++;
				tokens.add(new Token(TokenKind.IDENT, source.substring(start, i), start, i));
				continue;
			}
			TokenKind kind;
			switch (c) {
			case '+':
				kind = TokenKind.PLUS;
				break;
			case '-':
				kind = TokenKind.MINUS;
				break;
			case '*':
				kind = TokenKind.STAR;
				break;
			case '/':
				kind = TokenKind.SLASH;
				break;
			case '(':
				kind = TokenKind.LPAREN;
				break;
			case ')':
				kind = TokenKind.RPAREN;
				break;
			case ',':
				kind = TokenKind.COMMA;
				break;
			default:
				throw new FormulaException("Invalid character '" + c + "'", start, 1);
			}
			i++;
			tokens.add(new Token(kind, String.valueOf(c), start, i));
		}
		tokens.add(new Token(TokenKind.EOF, "", len, len));
		return tokens.toArray(new Token[tokens.size()]);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
