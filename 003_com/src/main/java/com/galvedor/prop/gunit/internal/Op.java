package com.galvedor.prop.gunit.internal;

import com.galvedor.prop.gunit.FormulaFormatException;

/**
 * The opcode set of the GUnit compiled formula program.
 *
 * The compiled program is a flat integer array. The operand of {@link #OP_CONST} is an index into
 * the constant arrays; the {@code SCALE_*} ops carry their unit in the opcode itself
 * ({@code OP_SCALE + unit}).
 */
public final class Op {

	/** a (b binary) -- arithmetic: pop the operands, push the result. */
	public static final int OP_ADD = 1;
	public static final int OP_SUB = 2;
	public static final int OP_MUL = 3;
	public static final int OP_DIV = 4;

	/** a -- negation. */
	public static final int OP_NEG = 5;

	/** a b -- min/max, pop the two operands, push the result. */
	public static final int OP_MIN2 = 6;
	public static final int OP_MAX2 = 7;

	/**
	 * Literal constant. Operand (1 integer): index into the constant arrays. Pushes the constant.
	 */
	public static final int OP_CONST = 8;

	/**
	 * Starting value of the {@code SCALE_*} codes: the opcode is {@code OP_SCALE + unit}.
	 */
	public static final int OP_SCALE = 9;

	/** Last opcode (inclusive): OP_SCALE + UnitType.UNIT_COUNT. */
	public static final int OP_LAST = OP_SCALE + UnitType.UNIT_COUNT;

	private Op() {
	}

	/** Returns the opcode that multiplies by the scale of the given unit. */
	public static int scaleOp(int unit) {
		// Unit codes are contiguous from UT_PX (1) to UNIT_COUNT (29), so scale opcodes run from
		// 10 (px) to 38 (ny), and the last one equals OP_LAST.
		if (unit < UnitType.UT_PX || unit > UnitType.UNIT_COUNT)
			throw new IllegalArgumentException("Illegal unit type: " + unit);
		return OP_SCALE + unit;
	}

	/** Returns the unit of a {@code SCALE_*} opcode, or -1 if it is not a scale. */
	public static int unitOf(int op) {
		// This is the inverse of scaleOp. Any op outside 10..38 gives -1, including 9 (OP_SCALE
		// itself, since no unit code is 0).
		int unit = op - OP_SCALE;
		return unit >= UnitType.UT_PX && unit <= UnitType.UNIT_COUNT ? unit : -1;
	}

	/** Returns true if {@code op} is a {@code SCALE_*} opcode. */
	public static boolean isScale(int op) {
		// Strictly greater than OP_SCALE because unit 0 does not exist, so 9 is never a valid
		// opcode.
		return op > OP_SCALE && op <= OP_LAST;
	}

	/**
	 * Returns the effect of the opcode on the operand stack depth (used to verify that the compiled
	 * program fits in the evaluation stack).
	 */
	public static int stackEffect(int op) {
		// OP_CONST is followed by an operand word. Callers must skip that word, because passing it
		// here would be read as an opcode.
		switch (op) {
			case OP_ADD:
			case OP_SUB:
			case OP_MUL:
			case OP_DIV:
			case OP_MIN2:
			case OP_MAX2:
				return -1;
			case OP_CONST:
				return 1;
			case OP_NEG:
				return 0;
			default:
				// Any value that is neither a fixed op nor a scale op fails here, so a malformed
				// program is reported rather than counted as 0.
				if (isScale(op))
					return 0;
				throw new FormulaFormatException("unknown-opcode",
					"Unknown GUnit formula opcode: " + op);
		}
	}

	public static String toString(int op) {
		switch (op) {
			case OP_ADD: return "ADD";
			case OP_SUB: return "SUB";
			case OP_MUL: return "MUL";
			case OP_DIV: return "DIV";
			case OP_NEG: return "NEG";
			case OP_MIN2: return "MIN2";
			case OP_MAX2: return "MAX2";
			case OP_CONST: return "CONST";
			default:
				int unit = unitOf(op);
				// unitOf returns -1 for non-scale values, and valid unit codes start at 1.
				return unit > 0 ? "SCALE " + UnitType.getName(unit) : "?" + op;
		}
	}
}
