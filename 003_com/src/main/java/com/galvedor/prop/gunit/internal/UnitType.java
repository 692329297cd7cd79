package com.galvedor.prop.gunit.internal;

import com.galvedor.prop.gunit.IScaleProvider;

/**
 * Unit catalog for the GUnit compiled formula program: the absolute units, the relative ones (% of
 * the parent, viewport or font), and the components of the scale table.
 * 
 */
public final class UnitType {
	/** Axes for which the scale table is built. */
	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;

	// unit codes (index into the scale table)
	public static final int UT_PX = 1;
	public static final int UT_PT = 2;
	public static final int UT_EM = 3;
	public static final int UT_EX = 4;
	public static final int UT_DLG = 5;
	public static final int UT_PC = 6;
	public static final int UT_PCW = 7;
	public static final int UT_PCH = 8;
	public static final int UT_PCMIN = 9;
	public static final int UT_PCMAX = 10;
	public static final int UT_VW = 11;
	public static final int UT_VH = 12;
	public static final int UT_VMIN = 13;
	public static final int UT_VMAX = 14;
	public static final int UT_NL = 15;
	public static final int UT_NR = 16;
	public static final int UT_NW = 17;
	public static final int UT_NT = 18;
	public static final int UT_NB = 19;
	public static final int UT_CWMIN = 20;
	public static final int UT_CWMAX = 21;
	public static final int UT_CHMIN = 22;
	public static final int UT_CHMAX = 23;
	public static final int UT_REM = 24;
	public static final int UT_DPX = 25;
	public static final int UT_DPR = 26;
	public static final int UT_NH = 27;
	public static final int UT_NX = 28;
	public static final int UT_NY = 29;

	/**
	 * This equals the highest code. A new unit needs the next code, this value and an entry in
	 * unitNames, and OP_LAST follows automatically.
	 */
	public static final int UNIT_COUNT = 29;

	/** Component count of the scale table (index 0 unused). */
	public static final int SCALE_TABLE_SIZE = UNIT_COUNT + 1;

	/** Unit identifiers: index = code ({@link #UT_PX} .. {@link #UNIT_COUNT}), index 0 unused. */
	private static final String[] unitNames = {null, "px", "pt", "em", "ex", "dlg", "%", "%w", "%h", "%min", "%max", "vw", "vh", "vmin", "vmax", "nl",
		"nr", "nw", "nt", "nb", "cwmin", "cwmax", "chmin", "chmax", "rem", "dpx", "dpr", "nh", "nx", "ny"};

	static {
		// These checks run at class load, so a mismatch between the codes and unitNames fails
		// immediately instead of giving wrong lookups.
		if (unitNames.length != UNIT_COUNT + 1) {
			throw new ExceptionInInitializerError("UnitType.NAMES has " + unitNames.length + " entries, expected " + (UNIT_COUNT + 1));
		}

		for (int i = 1; i < unitNames.length; i++) {
			if (unitNames[i] == null || unitNames[i].isEmpty()) {
				throw new ExceptionInInitializerError("UnitType.NAMES has an empty entry at index " + i);
			}

			// find duplicates
			for (int j = i + 1; j < unitNames.length; j++) {
				if (unitNames[i].equals(unitNames[j])) {
					throw new ExceptionInInitializerError("UnitType.NAMES has a duplicate entry: '" + unitNames[i] + "'");
				}
			}
		}
	}

	private UnitType() {
	}

	/** Returns the identifier of a unit ({@link #UT_PX} .. {@link #UNIT_COUNT}, see NAMES). */
	public static String getName(int unit) {
		if (!(unit >= UT_PX && unit <= UNIT_COUNT)) {
			throw new IllegalArgumentException("Illegal unit (" + UT_PX + "-" + UNIT_COUNT + "): " + unit);
		}
		return unitNames[unit];
	}

	/**
	 * Resolves an identifier to its code (case-insensitive).
	 * 
	 * @return the unit code, -1 if it doesn't exist.
	 */
	public static int fromName(String ident) {
		// Index 0 is null and is skipped. The first match wins.
		for (int i = 1; i < unitNames.length; i++) {
			if (unitNames[i].equalsIgnoreCase(ident))
				return i;
		}
		return -1;
	}

	/**
	 * Suggests the unit the user meant for an unknown identifier (a single difference either by length or by character).
	 * Case-insensitive.
	 * 
	 * @return a unique suggestion, else null.
	 */
	public static String suggest(String ident) {
		// Two or more candidates give no suggestion. "pz" is one edit from both "px" and "pt", so
		// it returns null. "emm" returns "em".
		String found = null;
		for (int i = 1; i < unitNames.length; i++) {
			if (isEditDistanceOne(ident, unitNames[i])) {
				if (found != null)
					return null; // several matches -> don't guess
				found = unitNames[i];
			}
		}
		return found;
	}

	/**
	 * True if the two strings are at Levenshtein distance one: exactly one edit (substitution,
	 * insertion or deletion). Case-insensitive, and without building the full distance matrix.
	 */
	private static boolean isEditDistanceOne(String a, String b) {
		int la = a.length();
		int lb = b.length();

		if (Math.abs(la - lb) > 1)
			return false;

		int i = 0;

		// Skip the common prefix. After it, exactly one character may differ, be inserted or be
		// deleted, and the rest must match.
		while (i < la && i < lb && Character.toLowerCase(a.charAt(i)) == Character.toLowerCase(b.charAt(i))) {
			i++;
		}

		// they are the same string
		if (i == la && i == lb)
			return false;

		// The lengths passed to regionMatches always stay within both strings.
		if (la == lb) {
			// substitution -> the remaining ones match
			return regionMatchesIgnoreCase(a, i + 1, b, i + 1, la - i - 1);
		}

		if (la > lb) {
			// one extra character in a
			return regionMatchesIgnoreCase(a, i + 1, b, i, lb - i);
		}

		// one extra character in b
		return regionMatchesIgnoreCase(a, i, b, i + 1, la - i);
	}

	private static boolean regionMatchesIgnoreCase(String a, int offsetA, String b, int offsetB, int maxLen) {
		return a.regionMatches(true, offsetA, b, offsetB, maxLen);
	}

	/**
	 * Indicates whether the unit depends on the axis being evaluated.
	 * 
	 * 
	 * Currently only: {@link #UT_PC} (parent width vs height) and {@link #UT_DLG} (average font width vs font height).
	 */
	public static boolean isAxisDependent(int unit) {
		return unit == UT_PC || unit == UT_DLG;
	}

	/** Creates an empty scale table with the proper size ({@link #SCALE_TABLE_SIZE} components). */
	public static double[] createScaleTable() {
		return new double[SCALE_TABLE_SIZE];
	}

	/** Fills the components that do not depend on the axis (everything except PC and DLG). */
	public static void fillCommon(IScaleProvider provider, double[] scales) {
		double pw = provider.getParentWidth();
		double ph = provider.getParentHeight();
		double vw = provider.getViewportWidth();
		double vh = provider.getViewportHeight();
		double dpr = provider.getDevicePixelRatio();

		// This matches the parser, which emits no scale opcode for px.
		scales[UT_PX] = 1d;
		scales[UT_PT] = provider.getFontPT();
		scales[UT_EM] = provider.getFontEM();
		scales[UT_EX] = provider.getFontEX();
		// Percentage units scale by one hundredth. With a parent width of 300, 50%w gives 50 * 3 =
		// 150.
		scales[UT_PCW] = pw / 100d;
		scales[UT_PCH] = ph / 100d;
		scales[UT_PCMIN] = Math.min(pw, ph) / 100d;
		scales[UT_PCMAX] = Math.max(pw, ph) / 100d;
		scales[UT_VW] = vw / 100d;
		scales[UT_VH] = vh / 100d;
		scales[UT_VMIN] = Math.min(vw, vh) / 100d;
		scales[UT_VMAX] = Math.max(vw, vh) / 100d;
		// notch / safe-area values (nl..nb, nh, nx, ny)
		scales[UT_NL] = provider.getNotchLeft();
		scales[UT_NR] = provider.getNotchRight();
		scales[UT_NW] = provider.getNotchWidth();
		scales[UT_NT] = provider.getNotchTop();
		scales[UT_NB] = provider.getNotchBottom();
		scales[UT_NH] = provider.getNotchHeight();
		scales[UT_NX] = provider.getNotchX();
		scales[UT_NY] = provider.getNotchY();
		// component-constraint bounds (cwmin..chmax)
		scales[UT_CWMIN] = provider.getComponentMinWidth();
		scales[UT_CWMAX] = provider.getComponentMaxWidth();
		scales[UT_CHMIN] = provider.getComponentMinHeight();
		scales[UT_CHMAX] = provider.getComponentMaxHeight();
		// root font size + the device pixel ratio and its inverse
		scales[UT_REM] = provider.getRootFontSize();
		scales[UT_DPR] = dpr;
		// DPX is the inverse of DPR. A ratio of 0 gives Infinity, not an exception.
		scales[UT_DPX] = 1d / dpr;
	}

	/** Fills only the axis-dependent components (PC and DLG) for the given axis (see AXIS_*). */
	public static void fillAxis(IScaleProvider provider, double[] scales, int axis) {
		scales[UT_PC] = (axis == AXIS_X ? provider.getParentWidth() : provider.getParentHeight()) / 100d;
		// On X, one dlg is a quarter of the average font width. On Y, it is an eighth of the font
		// height. With an average width of 8, 2dlg gives 4.
		scales[UT_DLG] = axis == AXIS_X ? provider.getFontAverageWidth() / 4d : provider.getFontHeight() / 8d;
	}

	/** Builds the complete scale table for an axis. */
	public static double[] buildScaleTable(IScaleProvider provider, int axis) {
		double[] scales = createScaleTable();
		// fillCommon never writes PC or DLG. A table can therefore be filled once and then
		// refreshed per axis with fillAxis alone.
		fillCommon(provider, scales);
		fillAxis(provider, scales, axis);
		return scales;
	}
}
