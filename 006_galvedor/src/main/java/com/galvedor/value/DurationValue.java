/*
 * Reads and writes java.time.Duration values. The only pattern accepted is "period", and it
 * changes only how text is written, since Duration.parse reads both forms.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;

/**
 * Durations in the ISO form "PT51H4M"; the pattern "period" writes whole days as a date part, "P2DT3H4M".
 */
public class DurationValue extends AbstractValueObject<Duration> {

    private static final String PERIOD = "period";

    public DurationValue () {
        super (Duration.class);
    }

    @Override
    public Duration createDefault () {
        return Duration.ZERO;
    }

    @Override
    public Duration parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        // An unsupported pattern fails as an IllegalArgumentException before any parsing, not as a
        // ParseException.
        checkPattern (pattern);
        try {
            return Duration.parse (s.trim());
        }
        catch (DateTimeException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (Duration value, String pattern, LocaleInfo localeInfo) {

        checkPattern (pattern);

        long    days = value.toDays();

        // Worked case PT51H4M: toDays gives 2 and rest is PT3H4M, and dropping the rest's leading
        // P yields P2DT3H4M. Exactly 48 hours gives P2D, and under one day the ISO form is kept.
        if (pattern == null || days == 0) {
            return value.toString();
        }

        Duration    rest = value.minusDays (days);

        return "P" + days + "D" + (rest.isZero() ? "": rest.toString().substring (1));
    }

    @Override
    Duration convertOther (Object value, LocaleInfo localeInfo) {

        if (value instanceof Number) {
            // Numbers go to durationOfMillis by way of toBigDecimal; any other object goes to
            // toDuration.
            return durationOfMillis (toBigDecimal (value));
        }
        return toDuration (value);
    }

    private static void checkPattern (String pattern) {

        if (pattern != null && ! pattern.equals (PERIOD)) {
            throw new IllegalArgumentException ("Unsupported duration pattern '" + pattern + "'");
        }
    }
}
