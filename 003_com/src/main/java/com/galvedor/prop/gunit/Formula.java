package com.galvedor.prop.gunit;

import com.galvedor.prop.gunit.internal.Op;
import com.galvedor.prop.gunit.internal.UnitType;

/**
 * A compiled GUnit formula: a stack program of {@link Op} codes and its decimal constants.
 */
public final class Formula {
	/** Evaluation stack size. */
	private static final int STACK_SIZE = 24;

	private final int[] opcodes;
	private final double[] constants;

	/**
	 * @param opcodes the program, its first opCount entries are used
	 * @param integerParts the integer part of each constant
	 * @param fractionValues the fraction digits of each constant as an integer
	 * @param fractionDigits the number of fraction digits of each constant
	 * @param constantCount the number of constants
	 */
	public Formula(int[] opcodes, int opCount, int[] integerParts, int[] fractionValues, int[] fractionDigits, int constantCount) {
		// Copies only the used part of the program, so later changes to the caller's array do not
		// reach it.
		this.opcodes = new int[opCount];
		System.arraycopy(opcodes, 0, this.opcodes, 0, opCount);
		this.constants = new double[constantCount];
		for (int i = 0; i < constantCount; i++) {
			// Rebuilds the decimal. Integer part 3, fraction value 25 and 2 fraction digits give
			// 3.25; fraction value 5 with 2 digits gives 3.05.
			constants[i] = integerParts[i] + fractionValues[i] / Math.pow(10, fractionDigits[i]);
		}
	}

	/**
	 * Evaluates the formula to pixels.
	 * @param provider the measures of the units
	 * @param axis {@link UnitType#AXIS_X} or {@link UnitType#AXIS_Y}
	 * @return the value in pixels
	 */
	public double evaluate(IScaleProvider provider, int axis) {
		// Unit scales for this axis, indexed by unit, recomputed on every call.
		double[] scales = UnitType.buildScaleTable(provider, axis);
		double[] stack = new double[STACK_SIZE];
		int sp = 0;
		// OP_CONST carries one operand, the constant index, so pc advances twice for it.
		for (int pc = 0; pc < opcodes.length;) {
			int op = opcodes[pc++];
			switch (op) {
			case Op.OP_CONST:
				// A program needing more than STACK_SIZE (24) stacked values throws
				// ArrayIndexOutOfBoundsException.
				stack[sp++] = constants[opcodes[pc++]];
				break;
			case Op.OP_ADD:
				// Binary operators pop the right operand and combine it into the left one below
				// it.
				sp--;
				stack[sp - 1] += stack[sp];
				break;
			case Op.OP_SUB:
				sp--;
				stack[sp - 1] -= stack[sp];
				break;
			case Op.OP_MUL:
				sp--;
				stack[sp - 1] *= stack[sp];
				break;
			case Op.OP_DIV:
				sp--;
				// Division by zero yields 0 instead of infinity or NaN.
				stack[sp - 1] = stack[sp] == 0 ? 0 : stack[sp - 1] / stack[sp];
				break;
			case Op.OP_NEG:
				stack[sp - 1] = -stack[sp - 1];
				break;
			case Op.OP_MIN2:
				sp--;
				stack[sp - 1] = Math.min(stack[sp - 1], stack[sp]);
				break;
			case Op.OP_MAX2:
				sp--;
				stack[sp - 1] = Math.max(stack[sp - 1], stack[sp]);
				break;
			default:
				// Any other opcode is a unit that scales the top value. For example, 2 with a unit
				// scale of 1.5 becomes 3.
				int unit = Op.unitOf(op);
				if (unit < 0) throw new FormulaFormatException("unknown-opcode", "Unknown GUnit formula opcode: " + op);
				stack[sp - 1] *= scales[unit];
				break;
			}
		}
		// A well-formed program leaves exactly one value, the result.
		if (sp != 1) throw new FormulaFormatException("stack", "GUnit formula leaves " + sp + " values on the stack");
		return stack[0];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Formula[");
		for (int pc = 0; pc < opcodes.length;) {
			int op = opcodes[pc++];
			if (pc > 1) sb.append(' ');
			sb.append(Op.toString(op));
			if (op == Op.OP_CONST) sb.append(' ').append(constants[opcodes[pc++]]);
		}
		return sb.append(']').toString();
	}
}
