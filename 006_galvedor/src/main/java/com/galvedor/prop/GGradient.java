package com.galvedor.prop;

import java.util.Arrays;
import java.util.Locale;

/**
 * Linear gradient value: an angle in degrees and color stops at positions in percent.
 */
public final class GGradient {
	private final double angle;
	private final GColor[] colors;
	private final double[] positions;

	/**
	 * @param angle direction in degrees (CSS: 0 is to top, 90 to right)
	 * @param colors the colors of the stops, at least two
	 * @param positions the position of each stop in percent (0 to 100), or null to spread the stops evenly
	 */
	public GGradient(double angle, GColor[] colors, double[] positions) {
		if (colors == null || colors.length < 2) throw new IllegalArgumentException("A gradient needs at least two colors");
		if (positions != null && positions.length != colors.length) throw new IllegalArgumentException("One position per color");
		this.angle = angle;
		// The arrays are copied so later changes by the caller do not alter this value.
		this.colors = colors.clone();
		if (positions == null) {
			positions = new double[colors.length];
			for (int i = 0; i < colors.length; i++) {
				// An even spread. Three colors give 0, 50 and 100.
				positions[i] = 100.0 * i / (colors.length - 1);
			}
		} else {
			positions = positions.clone();
		}
		this.positions = positions;
	}

	/**
	 * @return the CSS value, e.g. "linear-gradient(180deg,#FFF 0%,#000 100%)"
	 */
	public String getCSSValue() {
		StringBuilder sb = new StringBuilder("linear-gradient(").append(format(angle)).append("deg");
		for (int i = 0; i < colors.length; i++) {
			sb.append(',').append(colors[i].getCSSValue()).append(' ').append(format(positions[i])).append('%');
		}
		return sb.append(')').toString();
	}

	private static String format(double d) {
		long l = Math.round(d);
		// Whole numbers have no decimals. Others get two, with an English locale so the separator
		// is a dot, e.g. 33.333 gives "33.33".
		return l == d ? Long.toString(l) : String.format(Locale.ENGLISH, "%.2f", d);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof GGradient)) return false;
		GGradient g = (GGradient) obj;
		return g.angle == angle && Arrays.equals(g.colors, colors) && Arrays.equals(g.positions, positions);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(angle) * 31 + Arrays.hashCode(colors) * 7 + Arrays.hashCode(positions);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + getCSSValue() + "]";
	}
}
