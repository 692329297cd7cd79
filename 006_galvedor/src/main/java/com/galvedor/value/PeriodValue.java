/*
 * Converts between Period and other values: parse and toString use the ISO form, and convertOther
 * takes XML durations field by field and anything else through a java.time Duration that must be
 * whole days.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Period;

import javax.xml.datatype.DatatypeConstants;

/**
 * Periods in the ISO form "P1Y2M3D"; patterns are not supported and ignored. From a duration
 * (or milliseconds) only whole days make a period.
 */
public class PeriodValue extends AbstractValueObject<Period> {

    public PeriodValue () {
        super (Period.class);
    }

    @Override
    public Period createDefault () {
        return Period.ZERO;
    }

    @Override
    public Period parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        try {
            return Period.parse (s.trim());
        }
        catch (DateTimeException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (Period value, String pattern, LocaleInfo localeInfo) {
        return value.toString();
    }

    @Override
    Period convertOther (Object value, LocaleInfo localeInfo) {

        if (value instanceof javax.xml.datatype.Duration) {
            javax.xml.datatype.Duration xd = (javax.xml.datatype.Duration)value;

            Number  sec = xd.getField (DatatypeConstants.SECONDS);

            // An hour, a minute or a non-zero second would be lost, so such a duration is refused;
            // seconds go through BigDecimal because getField can return a fractional number.
            if (xd.getHours() != 0 || xd.getMinutes() != 0 || sec != null && new BigDecimal (sec.toString()).signum() != 0) {
                throw new ArithmeticException ("XML duration with a time part is no period: " + xd);
            }
            // XML durations keep the sign apart from the fields, so the magnitudes are negated as
            // a whole: -P1Y2M gives P-1Y-2M.
            return Period.of (xd.getYears(), xd.getMonths(), xd.getDays()).multipliedBy (xd.getSign() < 0 ? -1: 1);
        }

        Duration    d = value instanceof Number ? durationOfMillis (toBigDecimal (value)): toDuration (value);
        long        days = d.toDays();

        // Only whole days pass: 36 hours gives toDays 1, which is not equal to the duration, so it
        // is refused; toIntExact then throws ArithmeticException when the day count exceeds int
        // range.
        if (! d.equals (Duration.ofDays (days))) {
            throw new ArithmeticException ("Duration with a time part is no period: " + d);
        }
        return Period.ofDays (Math.toIntExact (days));
    }
}
