package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.function.Function;

/**
 * Common part of the java.time value objects: the canonical text is the ISO form of the
 * class's toString and parse, patterns go through DateTimeFormatter.
 */
abstract class TemporalValueObject<T extends TemporalAccessor> extends AbstractValueObject<T> {

    private final int kind;
    private final Function<CharSequence, T> isoParser;

    TemporalValueObject (Class<T> valueClass, int kind, Function<CharSequence, T> isoParser) {
        super (valueClass);
        this.kind = kind;
        this.isoParser = isoParser;
    }

    /**
     * The value of a temporal of another class (or a parse result), adding the default zone where one is missing.
     */
    abstract T from (TemporalAccessor temporal);

    /**
     * The value of a number (see AbstractValueObject for the meaning of numbers).
     */
    abstract T fromNumber (BigDecimal number);

    @Override
    public T parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        try {
            if (pattern == null) {
                // Without a pattern the class's own ISO parser reads the trimmed text. Text parsed
                // with a pattern is not trimmed.
                return isoParser.apply (s.trim());
            }

            // kind tells the formatter whether a date, a time or a date-time is parsed or
            // formatted.
            TemporalAccessor    t = formatter (pattern, localeInfo, kind).parse (s);

            // A result that holds an instant but no resolved date is made a UTC date-time, so that
            // from() finds date and time fields.
            if (t.isSupported (ChronoField.INSTANT_SECONDS) && ! t.isSupported (ChronoField.EPOCH_DAY)) {
                t = OffsetDateTime.ofInstant (Instant.from (t), ZoneOffset.UTC);
            }
            return from (t);
        }
        catch (DateTimeException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (T value, String pattern, LocaleInfo localeInfo) {

        if (pattern == null) {
            return value.toString();
        }

        DateTimeFormatter   f = formatter (pattern, localeInfo, kind);

        // zone names need a zone: an offset value has its offset, a local value gets the default zone
        if (value.query (TemporalQueries.zoneId()) == null) {
            ZoneOffset  offset = value.query (TemporalQueries.offset());

            f = f.withZone (offset != null ? offset: zone());
        }
        // format throws DateTimeException when the pattern asks for a field the value lacks, such
        // as a year of a LocalTime.
        return f.format (value);
    }

    @Override
    T convertOther (Object value, LocaleInfo localeInfo) {

        // toTemporal gives a Number or a TemporalAccessor. Anything else fails with cannotConvert.
        Object  t = toTemporal (value);

        if (t instanceof Number) {
            return fromNumber (toBigDecimal (t));
        }
        if (t instanceof TemporalAccessor) {
            return from ((TemporalAccessor)t);
        }

        throw cannotConvert (value, getValueClass().getSimpleName());
    }
}
