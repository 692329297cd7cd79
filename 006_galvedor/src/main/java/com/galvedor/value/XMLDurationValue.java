/*
 * Converts between XML schema durations and other values. Parsing and the default go through the
 * shared XML datatype factory, and convertOther builds a lexical string from a Period or a
 * java.time Duration and hands it to that factory too.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.text.ParseException;
import java.time.Period;

import javax.xml.datatype.Duration;

/**
 * XML schema durations in their lexical form "P1Y2M3DT10H30M12.3S"; patterns are not supported and ignored.
 */
public class XMLDurationValue extends AbstractValueObject<Duration> {

    public XMLDurationValue () {
        super (Duration.class);
    }

    @Override
    public Duration createDefault () {
        return Value.getXMLDataFactory().newDuration ("PT0S");
    }

    @Override
    public Duration parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        try {
            return Value.getXMLDataFactory().newDuration (s.trim());
        }
        catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (Duration value, String pattern, LocaleInfo localeInfo) {
        return value.toString();
    }

    @Override
    Duration convertOther (Object value, LocaleInfo localeInfo) {

        String  lexical;

        if (value instanceof Period) {
            Period  p = (Period)value;

            // XML durations have one sign for all fields, so a period with no positive field is
            // written as its negation with a leading minus: P-1Y-2D gives -P1Y2D.
            if (p.getYears() <= 0 && p.getMonths() <= 0 && p.getDays() <= 0 && ! p.isZero()) {
                lexical = "-" + p.negated();
            }
            else if (p.isNegative()) {
                throw new ArithmeticException ("Period with mixed signs has no XML duration: " + p);
            }
            else {
                lexical = p.toString();
            }
        }
        else {
            java.time.Duration  d = value instanceof Number ? durationOfMillis (toBigDecimal (value)): toDuration (value);

            // A negative Duration prints as PT-1H-30M, so the sign is moved to the front as the
            // XML form needs: -PT1H30M.
            lexical = d.isNegative() ? "-" + d.negated(): d.toString();
        }

        return Value.getXMLDataFactory().newDuration (lexical);
    }
}
