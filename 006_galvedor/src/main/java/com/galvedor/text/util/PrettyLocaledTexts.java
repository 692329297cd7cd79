package com.galvedor.text.util;

import com.ibm.icu.text.MeasureFormat;
import com.ibm.icu.text.RelativeDateTimeFormatter;
import com.ibm.icu.util.Measure;
import com.ibm.icu.util.MeasureUnit;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Durations and distances written for people in a locale, e.g. "3 hours, 12 minutes" or "1.2 km".
 * The width argument picks the unit names: 0 short ("3 hr"), 1 wide ("3 hours"), 2 narrow ("3h").
 */
public class PrettyLocaledTexts {
	private static final MeasureFormat.FormatWidth[] WIDTHS = { MeasureFormat.FormatWidth.SHORT, MeasureFormat.FormatWidth.WIDE,
			MeasureFormat.FormatWidth.NARROW };
	private static final MeasureUnit[] TIME_UNITS = { MeasureUnit.DAY, MeasureUnit.HOUR, MeasureUnit.MINUTE, MeasureUnit.SECOND };

	private final ULocale locale;

	public PrettyLocaledTexts(Locale locale) {
		this.locale = ULocale.forLocale(locale);
	}

	/**
	 * A duration in seconds, seconds rounded down to the step; under the step it is "now".
	 *
	 * @param maxUnits how many units are written at most, from the largest one, e.g. 2 for "3 hours, 12 minutes"
	 */
	public String decorateDuration(long seconds, long step, int width, int maxUnits) {
		// A step of 0 or less counts as 1. Any duration under the step, including 0 and negative
		// values, is "now".
		if (seconds < Math.max(step, 1)) {
			return RelativeDateTimeFormatter.getInstance(locale).format(RelativeDateTimeFormatter.Direction.PLAIN,
					RelativeDateTimeFormatter.AbsoluteUnit.NOW);
		}
		long secs = seconds % 60;
		// Only the seconds are rounded, and only for steps from 2 to 60. For 137 s with step 15,
		// the seconds become 15: 2 minutes, 15 seconds.
		if (step > 1 && step <= 60) secs -= secs % step;
		// For example, 90061 s gives 1 day, 1 hour, 1 minute, 1 second.
		long[] values = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, secs };
		int first = 0;
		// Leading zero units are skipped, but the seconds are always kept.
		while (first < values.length - 1 && values[first] == 0)
			first++;
		ArrayList<Measure> measures = new ArrayList<>();
		// Zero units count toward maxUnits but are not written. 3605 s with maxUnits 2 gives "1
		// hour".
		for (int i = first; i < values.length && i < first + Math.max(maxUnits, 1); i++) {
			if (values[i] != 0) measures.add(new Measure(values[i], TIME_UNITS[i]));
		}
		return format(width, measures);
	}

	/**
	 * A distance in meters, meters rounded down to the step; under the step it is "&lt; step m".
	 *
	 * @param maxUnits 1 writes kilometers with a decimal ("1.2 km"), 2 writes "1 km, 250 m"
	 */
	public String decorateDistance(long meters, long step, int width, int maxUnits) {
		long unit = Math.max(step, 1);
		ArrayList<Measure> measures = new ArrayList<>();
		if (meters < unit) {
			measures.add(new Measure(unit, MeasureUnit.METER));
			// For 30 m with step 50, this gives "< 50 m".
			return "< " + format(width, measures);
		}
		// For 1234 m with step 10, this gives 1230 m.
		long m = meters - meters % unit;
		if (m < 1000) {
			measures.add(new Measure(m, MeasureUnit.METER));
		} else if (maxUnits <= 1) {
			// Under 10 km, one decimal is truncated: 1230 m gives 1.2 km. From 10 km on, whole
			// kilometers: 12345 m gives 12 km.
			double km = m < 10000 ? Math.floor(m / 100.0) / 10.0 : (double) (m / 1000);
			measures.add(new Measure(km, MeasureUnit.KILOMETER));
		} else {
			measures.add(new Measure(m / 1000, MeasureUnit.KILOMETER));
			// Zero meters are left out, so 2000 m gives "2 km".
			if (m % 1000 != 0) measures.add(new Measure(m % 1000, MeasureUnit.METER));
		}
		return format(width, measures);
	}

	private String format(int width, ArrayList<Measure> measures) {
		// Out-of-range widths are clamped: below 0 is short, above 2 is narrow.
		MeasureFormat.FormatWidth w = WIDTHS[Math.max(0, Math.min(width, WIDTHS.length - 1))];
		return MeasureFormat.getInstance(locale, w).formatMeasures(measures.toArray(new Measure[measures.size()]));
	}
}
