package com.galvedor.prop.gunit.internal;

import com.galvedor.prop.gunit.Formula;
import com.galvedor.prop.gunit.FormulaException;

/**
 * Parser and compiler of GUnit formulas : tokens -> compiled program.
 *
 * Invalid input is always rejected with a {@link FormulaException} that carries
 * the exact position and length of the offending fragment (to draw a caret indicator).
 */
public final class Parser {

	/** Maximum opening parenthesis nesting depth. */
	public static final int MAX_NEST = 10;

	/** Function names recognized by {@code min(...)}, {@code max(...)}, {@code clamp(...)}. */
	private static final String[] functionNames = {"min", "max", "clamp"};

	static {
		// ensure that no function collides with a unit name.
		for (int i = 0; i < functionNames.length; i++) {
			// A function name that also resolved as a unit would make "10 min(...)" ambiguous in
			// parseUnitSuffix, so class loading fails instead.
			if (UnitType.fromName(functionNames[i])> 0)
				throw new ExceptionInInitializerError("GUnit function name '" + functionNames[i]
					+ "' collides with a unit name");
		}
	}

	private final String source;
	private final Token[] tokens;
	private int tokenIndex;

	// composition of the compiled program
	private int[] opcodes = new int[32];
	private int opCount;
	private int[] integerParts = new int[8];
	private int[] fractionValues = new int[8];
	private int[] fractionDigits = new int[8];
	private int constantCount;

	// nesting of parentheses (for the depth limit)
	private int[] parenStarts = new int[MAX_NEST + 1];
	private int parenDepth;

	// maximum stack depth of the program (checked against the 24 evaluation stack slots)
	private int maxStack;

	public Parser(String source) throws FormulaException {
		this.source = source;
		this.tokens = new Lexer(source).tokenize();
	}

	/**
	 * Compiles the formula.
	 * 
	 * @return the compiled program
	 * @throws FormulaException
	 *             if the formula is invalid
	 */
	public Formula parse() throws FormulaException {
		// Empty input has only the final token, so it is rejected before any code is emitted.
		if (currentToken().kind == TokenKind.EOF)
			throw createError("Value not specified", currentToken());

		parseAddSub();

		Token t = currentToken();
		if (t.kind == TokenKind.RPAREN)
			throw createError("Unbalanced parenthesis", t);
		if (t.kind != TokenKind.EOF)
			throw createError("Operator unexpected", t);

		maxStack = computeMaxStack();
		// The error spans the whole source because stack depth is a property of the entire
		// program, not of one token.
		if (maxStack > 24)
			throw createErrorAt("Expression too complex: split it or reduce the nesting (needs " + maxStack + " evaluation stack slots, the maximum is 24)", 0, source.length());

		return new Formula(opcodes, opCount, integerParts, fractionValues, fractionDigits, constantCount);
	}

	private void parseAddSub() throws FormulaException {
		parseMulDiv();
		for (;;) {
			TokenKind k = currentToken().kind;
			if (k != TokenKind.PLUS && k != TokenKind.MINUS)
				break;
			advance();
			parseMulDiv();
			// Postfix emission gives left associativity: "1-2-3" compiles to CONST 1, CONST 2,
			// SUB, CONST 3, SUB.
			emitOp(k == TokenKind.PLUS ? Op.OP_ADD : Op.OP_SUB);
		}
	}

	private void parseMulDiv() throws FormulaException {
		parseUnary();
		for (;;) {
			TokenKind k = currentToken().kind;
			if (k != TokenKind.STAR && k != TokenKind.SLASH)
				break;
			advance();
			parseUnary();
			emitOp(k == TokenKind.STAR ? Op.OP_MUL : Op.OP_DIV);
		}
	}

	private void parseUnary() throws FormulaException {
		TokenKind k = currentToken().kind;
		// Unary plus emits nothing.
		if (k == TokenKind.PLUS) {
			advance();
			parseUnary();
		} else if (k == TokenKind.MINUS) {
			advance();
			parseUnary();
			// NEG is emitted after the operand, including its unit, so "-2em" negates the scaled
			// value. Unary binds tighter than * and /.
			emitOp(Op.OP_NEG);
		} else
			parsePrimary();
	}

	private void parsePrimary() throws FormulaException {
		Token t = currentToken();
		switch (t.kind) {
			case NUMBER:
				advance();
				parseNumber(t);
				break;
			case LPAREN:
				advance();
				openParen(t);
				parseAddSub();
				closeParen();
				break;
			case IDENT:
				// Function names are tested before units. A bare unit here has no value in front
				// of it.
				int fn = functionIndex(t.text);
				if (fn >= 0) {
					parseFunction(fn, t);
					break;
				}
				if (UnitType.fromName(t.text)> 0)
					throw createError("Unit unexpected", t);
				throw unknownUnitError(t);
			case RPAREN:
				throw createError("Unexpected closed parenthesis", t);
			case STAR:
			case SLASH:
				// A token index of 0 means the operator is the very first token.
				throw createError(tokenIndex == 0 ? "Operator invalid at first position" : "Operator unexpected", t); // operator at beginning or wrong pos
			case COMMA:
				throw createError("Operator unexpected", t);
			case EOF:
				// Input that ends after a binary or unary operator gets a specific message naming
				// that operator.
				Token prev = tokenIndex > 0 ? tokens[tokenIndex - 1] : null;
				if (prev != null && isOperator(prev.kind))
					throw createError("Missing operand after operator " + prev.text, t);
				else
					throw createError("Value not specified", t);
			default:
				throw createError("Syntax error", t);
		}
		// value, parenthesized expression or function call -> an optional unit follows
		parseUnitSuffix();
	}

	/**
	 * Parses one unit after a value : emits the scale of the unit (the '*' is implicit). Two
	 * consecutive unit IDENT (e.g., {@code 10px 20px}) are rejected to prevent silent errors.
	 */
	private void parseUnitSuffix() throws FormulaException {
		Token t = currentToken();
		if (t.kind != TokenKind.IDENT)
			return; // next is an operator, ',' or ')' -> handled by the callers
		// A function name after a value is not consumed here. The caller then reports it as an
		// unexpected token.
		if (functionIndex(t.text)>= 0)
			return; // function name: left to the callers
		int unit = UnitType.fromName(t.text);
		if (unit < 0)
			throw unknownUnitError(t);
		advance();
		// The px scale is always 1, so no scale opcode is emitted for it.
		if (unit != UnitType.UT_PX) // px => implicit '*1'
			emitOp(Op.scaleOp(unit));

		// detects a second unit immediately adjacent
		Token next = currentToken();
		// Only a known unit counts as a second unit. Other identifiers are left for the callers to
		// reject.
		if (next.kind == TokenKind.IDENT && functionIndex(next.text) < 0 && UnitType.fromName(next.text) > 0)
			throw createError("Only one unit is allowed per value", next);
	}

	/** Parses a function call: {@code min(a, b, ...)}, {@code max(a, b, ...)} or {@code clamp(min, value, max)}. */
	private void parseFunction(int fn, Token name) throws FormulaException {
		advance(); // function name

		Token open = currentToken();
		if (open.kind != TokenKind.LPAREN)
			throw createError("Expected '(' after function name '" + functionNames[fn] + "'", open);

		advance();
		openParen(open);

		// "min()" and "clamp()" are rejected before any argument is parsed.
		if (currentToken().kind == TokenKind.RPAREN)
			throw arityError(fn, name, currentToken());

		// The fn values follow the order of functionNames: 0 = min, 1 = max, 2 = clamp.
		if (fn == 2) { // clamp(min, value, max)
			parseClamp(fn, name);
			return;
		}
		
		int op;
		if (fn == 0) {
			op = Op.OP_MIN2;
		} else if (fn == 1) {
			op = Op.OP_MAX2;
		} else {
			throw createError("Internal error: unhandled function '" + functionNames[fn] + "'", name);
		}
		
		int argCount = 1;
		// A call with several arguments is folded pairwise: "min(a,b,c)" gives a b MIN2 c MIN2, so
		// the stack never holds more than two of its arguments.
		parseAddSub();
		while (currentToken().kind == TokenKind.COMMA) {
			advance();
			parseAddSub();
			emitOp(op);
			argCount++;
		}
		// With a single argument no MIN2/MAX2 would be emitted, so the call is rejected.
		if (argCount <2)
			throw arityError(fn, name, currentToken());
		
		closeParen();
	}

	/**
	 * {@code clamp(min, value, max)} evaluates at runtime {@code max(min, min(value, max))}. The first
	 * argument is compiled, then moved behind the other two so that it is evaluated last; each
	 * argument carries its own unit.
	 */
	private void parseClamp(int fn, Token name) throws FormulaException {
		// take the first argument out of the program to rewrite it as MAX2(MIN2(value, max), min)
		int vStart = opCount;
		// Both the op and constant counters are rolled back after the copy, so the value and max
		// arguments reuse those slots.
		int vConstStart = constantCount;
		parseAddSub();
		int[] vOps = new int[opCount - vStart];
		System.arraycopy(opcodes, vStart, vOps, 0, vOps.length);
		int vcn = constantCount - vConstStart;
		int[] vInt = new int[vcn];
		int[] vFrac = new int[vcn];
		int[] vDig = new int[vcn];
		System.arraycopy(integerParts, vConstStart, vInt, 0, vcn);
		System.arraycopy(fractionValues, vConstStart, vFrac, 0, vcn);
		System.arraycopy(fractionDigits, vConstStart, vDig, 0, vcn);
		opCount = vStart;
		constantCount = vConstStart;

		expectComma(fn, name);
		parseAddSub(); // value
		expectComma(fn, name);
		parseAddSub(); // max

		// Example: clamp(1, 5, 9) compiles to CONST 5, CONST 9, MIN2, CONST 1, MAX2, with
		// constants stored in the order 5, 9, 1.
		emitOp(Op.OP_MIN2); // value, max -> min

		// re-emit the instructions of the first argument, reindexing its constants
		int base = constantCount;
		for (int i = 0; i < vOps.length; i++) {
			int op = vOps[i];
			emitOp(op);
			// Only the operand word after OP_CONST is an index. It is shifted to where the saved
			// constants are re-added below, and it is skipped so it is not copied as an opcode.
			if (op == Op.OP_CONST) {
				i++;
				emitOp(base + (vOps[i] - vConstStart));
			}
		}
		// Constants are appended in their original order starting at base, which matches the
		// reindexing above.
		for (int i = 0; i < vcn; i++)
			addConstant(vInt[i], vFrac[i], vDig[i]);

		emitOp(Op.OP_MAX2);

		// A fourth argument is rejected.
		if (currentToken().kind == TokenKind.COMMA)
			throw arityError(fn, name, currentToken());

		closeParen();
	}

	private void emitOp(int op) {
		if (opCount >= opcodes.length) {
			opcodes = growArray(opcodes, opcodes.length * 2);
		}
		opcodes[opCount++] = op;
	}

	/** Adds a constant and returns its index. */
	private int addConstant(int integerPart, int fractionValue, int digits) {
		// The three constant arrays are always grown together, so they keep the same length and
		// indices.
		if (constantCount >= integerParts.length) {
			integerParts = growArray(integerParts, integerParts.length * 2);
			fractionValues = growArray(fractionValues, fractionValues.length * 2);
			fractionDigits = growArray(fractionDigits, fractionDigits.length * 2);
		}
		integerParts[constantCount] = integerPart;
		fractionValues[constantCount] = fractionValue;
		fractionDigits[constantCount] = digits;
		return constantCount++;
	}

	/**
	 * Computes the maximum stack depth of the program (each instruction push or pop alters the stack
	 * depth by 0 or +/-1).
	 */
	private int computeMaxStack() {
		int depth;
		int max = depth = 0;
		int pc = 0;
		// Example: "1+2*3" is CONST, CONST, CONST, MUL, ADD, giving depths 1, 2, 3, 2, 1 and a
		// maximum of 3.
		while (pc < opCount) {
			int op = opcodes[pc++];
			if (op == Op.OP_CONST) {
				pc++;
				if (++depth > max)
					max = depth;
			} else
				depth += Op.stackEffect(op);
		}
		return max;
	}

	/**
	 * Parses a number from its exact decimal digits
	 */
	private void parseNumber(Token t) throws FormulaException {
		/* decimal digits no longer than 7, by rounding. */
		String s = t.text;
		int dot = s.indexOf('.');
		String intPart = dot < 0 ? s : s.substring(0, dot);
		String fracPart = dot < 0 ? "" : s.substring(dot + 1);
		// Rounding is half-up on the 8th decimal digit only. "0.12345675" becomes 1234568.
		if (fracPart.length() > 7) {
			boolean roundUp = fracPart.charAt(7) >= '5';
			char[] digits = fracPart.substring(0, 7).toCharArray();
			
			if (roundUp) {
				int i = digits.length;

				while (--i >= 0) {
					if (digits[i] != '9') {
						digits[i]++;
						break;
					}
					digits[i] = '0';
				}
				
				// A carry out of all seven digits goes into the integer part: "0.99999995" becomes
				// 1 with no fraction.
				if (i < 0)
					intPart = incrementDecimal(intPart);
			}
			
			fracPart = new String(digits);
		}

		// strip the trailing zeros of the decimal part
		int fracEnd = fracPart.length();
		// Example: "1.500" keeps fraction 5 with 1 digit. A fraction that is all zeros ends up
		// empty, with 0 digits.
		while (fracEnd > 0 && fracPart.charAt(fracEnd - 1) == '0')
			fracEnd--;
		fracPart = fracPart.substring(0, fracEnd);

		// the integer part is accumulated in a long and range-checked digit by digit
		long ip = 0;
		for (int i = 0; i < intPart.length(); i++) {
			ip = ip * 10 + (intPart.charAt(i) - '0');
			// Checking after every digit keeps the long from overflowing. The check runs after
			// rounding, so a carry that reaches 536870912 is rejected. The sign is handled by NEG,
			// so ip is never negative.
			if (ip > 536870911L)
				throw createError("Value range between -536870911 and 536870911: " + t.text, t);
		}
		
		// At most 7 digits (9999999) always fits an int. Leading zeros survive through the digit
		// count: "0.05" gives value 5 with 2 digits.
		int fractionValue = fracPart.isEmpty() ? 0 : Integer.parseInt(fracPart); // at most 7 digits

		int constIdx = addConstant((int) ip, fractionValue, fracPart.length());
		emitOp(Op.OP_CONST);
		emitOp(constIdx);
	}

	private Token currentToken() {
		return tokens[tokenIndex];
	}

	private void advance() {
		// This stops on the last token, so currentToken never leaves the array, and repeated calls
		// at the end are harmless.
		if (tokenIndex < tokens.length - 1)
			tokenIndex++;
	}

	private void openParen(Token t) throws FormulaException {
		if (parenDepth >= MAX_NEST)
			throw createError("Too many nested parentheses (maximum " + MAX_NEST + "): rewrite the formula", t);
		// The start of each open parenthesis is kept so that an unbalanced input can point at the
		// innermost unclosed '('.
		parenStarts[parenDepth++] = t.start;
	}

	private void closeParen() throws FormulaException {
		Token t = currentToken();
		if (t.kind == TokenKind.RPAREN) {
			parenDepth--;
			advance();
		} else if (t.kind == TokenKind.EOF) {
			// The caret is placed on the innermost '(' still open, with a length of 1.
			throw new FormulaException("Unbalanced parenthesis", parenStarts[parenDepth - 1], 1);
		} else
			throw createError("Operator unexpected", t);
	}

	/** Verifies that the next token is a comma. */
	private void expectComma(int fn, Token name) throws FormulaException {
		if (currentToken().kind != TokenKind.COMMA)
			throw arityError(fn, name, currentToken());
		advance();
	}

	private static int functionIndex(String ident) {
		for (int i = 0; i < functionNames.length; i++) {
			// Matching is case-insensitive, so "MIN(" also works.
			if (functionNames[i].equalsIgnoreCase(ident))
				return i;
		}
		return -1;
	}

	private static boolean isOperator(TokenKind k) {
		return k == TokenKind.PLUS || k == TokenKind.MINUS || k == TokenKind.STAR || k == TokenKind.SLASH;
	}

	private static FormulaException createError(String message, Token t) {
		return new FormulaException(message, t.start, t.getLength());
	}

	private static FormulaException createErrorAt(String message, int start, int length) {
		return new FormulaException(message, start, length);
	}

	private static FormulaException unknownUnitError(Token t) {
		String suggestion = UnitType.suggest(t.text);
		String message = suggestion != null ? "Unknown unit '" + t.text + "' -- did you mean '" + suggestion + "'?" : "Unknown unit '" + t.text + "'";
		return createError(message, t);
	}

	private static FormulaException arityError(int fn, Token name, Token t) {
		String message = fn == 2 ? ("Function 'clamp' requires exactly 3 arguments") : ("Function '" + functionNames[fn] + "' requires at least 2 arguments");
		
		// The highlighted range runs from the function name to whichever end lies further: the
		// name's or the offending token's.
		int end = Math.max(t.end, name.end);
		return createErrorAt(message, name.start, end - name.start);
	}

	private static int[] growArray(int[] src, int newLength) {
		int[] dst = new int[newLength];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	/** Increments (+1) an unsigned decimal text in full precision (used when rounding big numbers). */
	private static String incrementDecimal(String digits) {
		// An empty integer part (a fraction carried with no digits before it) becomes "1".
		if (digits.isEmpty())
			return "1";
		char[] chars = digits.toCharArray();

		int i = chars.length;
		// Nines turn into zeros while the carry moves left. If every digit was 9, "1" is prepended
		// below: "999" becomes "1000".
		while (--i >= 0) {
			if (chars[i] != '9') {
				chars[i]++;
				return new String(chars);
			}
			chars[i] = '0';
		}
		// all nines -> 1000...0
		return "1" + new String(chars);
	}
}
