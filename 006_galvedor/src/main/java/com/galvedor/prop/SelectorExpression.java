package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The expression of a {@link Selector}, evaluated against an environment ({@link EnvProps}).
 * <p>
 * Syntax, with operators in order of increasing precedence:
 * <pre>
 *   expr := term { ("||" | "|" | "or") term }
 *   term := factor { ("&amp;&amp;" | "&amp;" | "and") factor }
 *   factor := ("!" | "not") factor | "(" expr ")" | "true" | "false"
 *           | "@" reference | "selector" "(" string ")"   -- another selector is selected
 *           | "java" "(" string ")"                       -- an ISelectorExpression class of the selector is selected
 *           | path [ op value ]                           -- an environment property (path below the environment, "/" separated)
 *   op := "==" | "=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "~="   (~= finds a regular expression, ignoring case)
 *   value := string | word
 * </pre>
 * Strings are quoted with ' or ". A path alone is true if the property's value is true, a non-zero number or a non-empty
 * string other than "false". Comparisons are numeric when both sides are numbers, else they ignore case.
 */
public class SelectorExpression {
	private static final int MAX_DEPTH = 32;
	/**
	 * One counter per thread, so concurrent evaluations do not limit each other; the int array is
	 * changed in place without setting the ThreadLocal again.
	 */
	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	public final String expression;

	private boolean parsed;
	private Node root;
	private String error;

	// Parser state
	private int pos;

	public SelectorExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Parses the expression (once).
	 * @return true if the expression is valid
	 */
	public synchronized boolean parse() {
		if (!this.parsed) {
			// Set before parsing, so an invalid expression is not parsed again; root stays null
			// and the error is kept.
			this.parsed = true;
			this.pos = 0;
			try {
				Node n = parseOr();
				skipSpace();
				// Text after a complete expression is an error; for example "a b" fails at 'b'.
				if (this.pos < this.expression.length()) throw syntax("unexpected '" + this.expression.charAt(this.pos) + "'");
				this.root = n;
			} catch (IllegalArgumentException ex) {
				this.error = ex.getMessage();
			}
		}
		return this.root != null;
	}

	/**
	 * Returns the parse error.
	 * @return the error text, or null if parsed without error
	 */
	public synchronized String getError() {
		return this.error;
	}

	/**
	 * Evaluates the expression.
	 * @param selector the selector of the expression, for its references
	 * @param env the environment
	 * @return true if selected; false also when the expression is invalid
	 */
	public boolean isSelected(Selector selector, EnvProps env) {
		if (!parse()) return false;
		return this.root.eval(selector, env);
	}

	/**
	 * Collects the references of the expression.
	 * @param refs receives the reference names of other selectors
	 * @param classRefs receives the names of ISelectorExpression classes
	 */
	public void getReferences(HashSet<String> refs, HashSet<String> classRefs) {
		if (parse()) this.root.collect(refs, classRefs);
	}

	/**
	 * Adds the parse error, if any, to a verification.
	 * @param prop the property holding the expression text
	 * @param verification the verification
	 */
	public void a(StringProp prop, PropVerification verification) {
		if (!parse()) {
			verification.add(new PropVerificationError("selectorExpression", PropVerificationError.Severity.ERROR, "Selector expression", prop, getError()));
		}
	}

	@Override
	public String toString() {
		return "SelectorExpression[" + this.expression + (this.error != null ? ",error=" + this.error : "") + ']';
	}

	//
	//-- Parser
	//
	private IllegalArgumentException syntax(String message) {
		// Positions in messages start at 1.
		return new IllegalArgumentException("Syntax error at position " + (this.pos + 1) + ": " + message);
	}

	private void skipSpace() {
		while (this.pos < this.expression.length() && Character.isWhitespace(this.expression.charAt(this.pos))) this.pos++;
	}

	private boolean accept(String token) {
		skipSpace();
		if (!this.expression.startsWith(token, this.pos)) return false;
		// A word token must end at a word boundary, so "orange" is a path and not "or" followed by
		// "ange", and "and/x" is not "and".
		if (Character.isLetter(token.charAt(0))) {
			int end = this.pos + token.length();
			if (end < this.expression.length() && isWordChar(this.expression.charAt(end))) return false;
		}
		this.pos += token.length();
		return true;
	}

	private boolean acceptCall(String name) {
		int start = this.pos;
		// Restores the position when no "(" follows, so "selector == 1" compares a property named
		// selector.
		if (accept(name) && accept("(")) return true;
		this.pos = start;
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) throw syntax("'" + token + "' expected");
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '/' || c == '-' || c == ':' || c == '*';
	}

	private Node parseOr() {
		Node n = parseAnd();
		// "||" is tried before "|" so that it is read as one token.
		while (accept("||") || accept("|") || accept("or")) {
			n = new Or(n, parseAnd());
		}
		return n;
	}

	private Node parseAnd() {
		Node n = parseNot();
		while (accept("&&") || accept("&") || accept("and")) {
			n = new And(n, parseNot());
		}
		return n;
	}

	private Node parseNot() {
		skipSpace();
		// Otherwise "!=" here would be read as a negation followed by "="; for example "a && != b"
		// reports the missing operand.
		if (this.expression.startsWith("!=", this.pos)) throw syntax("operand expected");
		if (accept("!") || accept("not")) return new Not(parseNot());
		if (accept("(")) {
			Node n = parseOr();
			expect(")");
			return n;
		}
		// Bare "true" and "false" are constants, never property paths.
		if (accept("true")) return new Constant(true);
		if (accept("false")) return new Constant(false);
		if (accept("@")) {
			skipSpace();
			return new SelectorRef(peekQuote() ? readString() : readWord("selector reference"));
		}
		if (acceptCall("selector")) {
			String name = readString();
			expect(")");
			return new SelectorRef(name);
		}
		if (acceptCall("java")) {
			String name = readString();
			expect(")");
			return new JavaClass(name);
		}
		String path = readWord("environment property");
		String op = null;
		// Two-character operators come first so that "<=" is not read as "<" followed by "=".
		for (String o: new String[] { "==", "!=", "<=", ">=", "~=", "=", "<", ">" }) {
			if (accept(o)) {
				op = o;
				break;
			}
		}
		if (op == null) return new Compare(path, null, null);
		skipSpace();
		String value = peekQuote() ? readString() : readWord("value");
		if (op.equals("~=")) {
			try {
				// A bad pattern becomes a syntax error at parse time rather than an exception
				// during evaluation.
				Pattern.compile(value);
			} catch (PatternSyntaxException ex) {
				throw syntax("invalid regular expression '" + value + "': " + ex.getDescription());
			}
		}
		// "=" is stored as "==", so evaluation handles one form.
		return new Compare(path, op.equals("=") ? "==" : op, value);
	}

	private boolean peekQuote() {
		skipSpace();
		if (this.pos >= this.expression.length()) return false;
		char c = this.expression.charAt(this.pos);
		return c == '"' || c == '\'';
	}

	private String readString() {
		if (!peekQuote()) throw syntax("quoted string expected");
		char quote = this.expression.charAt(this.pos++);
		StringBuilder sb = new StringBuilder();
		while (this.pos < this.expression.length()) {
			char c = this.expression.charAt(this.pos++);
			if (c == quote) return sb.toString();
			// A backslash makes the next character literal; for example 'it\'s' reads as it's.
			if (c == '\\' && this.pos < this.expression.length()) c = this.expression.charAt(this.pos++);
			sb.append(c);
		}
		throw syntax("unterminated string");
	}

	private String readWord(String what) {
		skipSpace();
		int start = this.pos;
		while (this.pos < this.expression.length() && isWordChar(this.expression.charAt(this.pos))) this.pos++;
		if (start == this.pos) throw syntax(what + " expected");
		return this.expression.substring(start, this.pos);
	}

	//
	//-- Expression tree
	//
	private abstract static class Node {
		abstract boolean eval(Selector selector, EnvProps env);

		void collect(HashSet<String> refs, HashSet<String> classRefs) {
		}
	}

	private static final class Constant extends Node {
		private final boolean value;

		Constant(boolean value) {
			this.value = value;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			return this.value;
		}
	}

	private static final class Not extends Node {
		private final Node operand;

		Not(Node operand) {
			this.operand = operand;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			return !this.operand.eval(selector, env);
		}

		@Override
		void collect(HashSet<String> refs, HashSet<String> classRefs) {
			this.operand.collect(refs, classRefs);
		}
	}

	private static final class And extends Node {
		private final Node left, right;

		And(Node left, Node right) {
			this.left = left;
			this.right = right;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			return this.left.eval(selector, env) && this.right.eval(selector, env);
		}

		@Override
		void collect(HashSet<String> refs, HashSet<String> classRefs) {
			this.left.collect(refs, classRefs);
			this.right.collect(refs, classRefs);
		}
	}

	private static final class Or extends Node {
		private final Node left, right;

		Or(Node left, Node right) {
			this.left = left;
			this.right = right;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			return this.left.eval(selector, env) || this.right.eval(selector, env);
		}

		@Override
		void collect(HashSet<String> refs, HashSet<String> classRefs) {
			this.left.collect(refs, classRefs);
			this.right.collect(refs, classRefs);
		}
	}

	private static final class SelectorRef extends Node {
		private final String name;

		SelectorRef(String name) {
			this.name = name;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			Selector target = null;
			SelectorReference[] refs = selector.getSelectorReferences();
			if (refs != null) {
				for (SelectorReference ref: refs) {
					if (this.name.equals(ref.getReference())) {
						target = ref.getTargetReference();
						break;
					}
				}
			}
			// Declared SelectorReference children are tried first; a lookup by name happens only
			// on a valid reference tree, and names starting with "*" are aliases mapped first.
			if (target == null && selector.isPropReferenceTreeValid()) {
				GProp<?> p = selector.getPropFromReference(this.name.startsWith("*") ? selector.mapAliasToReference(this.name) : this.name);
				if (p instanceof Selector) target = (Selector)p;
			}
			// An unresolved reference is logged and evaluates false instead of failing.
			if (target == null) {
				ILog.WARNING(SelectorExpression.class, "Selector reference not found: " + this.name, selector.getFullPropNameDebug());
				return false;
			}
			int[] depth = DEPTH.get();
			// A cycle such as A to B to A throws after 32 levels rather than overflowing the
			// stack; the finally block restores the count even when an exception is thrown.
			if (depth[0] >= MAX_DEPTH) throw new IllegalStateException("Selector references nested too deeply (circular?): " + this.name);
			depth[0]++;
			try {
				return target.isSelected(env);
			} finally {
				depth[0]--;
			}
		}

		@Override
		void collect(HashSet<String> refs, HashSet<String> classRefs) {
			refs.add(this.name);
		}
	}

	private static final class JavaClass extends Node {
		private final String className;

		JavaClass(String className) {
			this.className = className;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			ISelectorExpression instance = selector.getJavaClassInstance(this.className);
			// A missing class instance evaluates false.
			return instance != null && instance.isSelected(env);
		}

		@Override
		void collect(HashSet<String> refs, HashSet<String> classRefs) {
			classRefs.add(this.className);
		}
	}

	private static final class Compare extends Node {
		private final String path, op, value;

		Compare(String path, String op, String value) {
			this.path = path;
			this.op = op;
			this.value = value;
		}

		@Override
		boolean eval(Selector selector, EnvProps env) {
			GProp<?> p = env != null ? env.getPropFromPath(this.path) : null;
			Object v = p != null ? p.getPropValue() : null;
			if (this.op == null) {
				if (v instanceof Boolean) return (Boolean)v;
				if (v instanceof Number) return ((Number)v).doubleValue() != 0;
				// A child array counts as true whenever it is present, even if empty.
				if (v == null || v instanceof GProp<?>[]) return v != null;
				String s = v.toString();
				return !s.isEmpty() && !s.equalsIgnoreCase("false");
			}
			// A missing property makes every comparison false except "!=".
			if (v == null) return this.op.equals("!=");
			String s = v.toString();
			if (this.op.equals("~=")) {
				return Pattern.compile(this.value, Pattern.CASE_INSENSITIVE).matcher(s).find();
			}
			int cmp;
			// Numbers compare numerically: 10 > 9 holds, while as strings "10" sorts before "9".
			Double d1 = v instanceof Number ? Double.valueOf(((Number)v).doubleValue()) : toNumber(s), d2 = toNumber(this.value);
			if (d1 != null && d2 != null) {
				cmp = Double.compare(d1, d2);
			} else {
				cmp = s.compareToIgnoreCase(this.value);
			}
			switch (this.op) {
			case "==": return cmp == 0;
			case "!=": return cmp != 0;
			case "<": return cmp < 0;
			case "<=": return cmp <= 0;
			case ">": return cmp > 0;
			// The parser only produces ">=" here.
			default: return cmp >= 0;
			}
		}

		private static Double toNumber(String s) {
			try {
				return Double.valueOf(s.trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
	}
}
