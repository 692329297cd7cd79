/*
 * Base of the typed value objects. convert sends null back as null, returns a value of the value
 * class as it is, parses a String or KString with the three-argument parse, and hands anything
 * else to convertOther of the subclass. The static helpers give the shared rules: number and
 * date-time formats built from a pattern keyword or a pattern, exact BigDecimal conversion of
 * numbers, booleans, byte arrays and temporals, and the way back from milliseconds to Instant and
 * Duration. Old java.util, java.sql and XML date types are first turned into java.time types by
 * toTemporal.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.text.KString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

/**
 * Common part of the value objects, and the conversions they share: numbers go through
 * BigDecimal, date and time values through java.time. As a number, a time based value is
 * its milliseconds (of the day for times, since the epoch in UTC for dates and date-times,
 * the length for durations), a Year its year, a YearMonth yyyyMM and a MonthDay MMdd.
 */
abstract class AbstractValueObject<T> implements IValueObject<T> {

    /**
     * Kinds for formatter; any kind other than DATE or TIME gives a localized date-time.
     */
    static final int DATE = 0, TIME = 1, DATE_TIME = 2;

    /**
     * The divisor used by instantOfMillis to split nanoseconds into seconds and a remainder.
     */
    private static final BigInteger NANOS_PER_SECOND = BigInteger.valueOf (1_000_000_000L);

    /**
     * Used by convert for the instance test and by the cast in toStringForced and toStringCast.
     */
    private final Class<T> valueClass;

    AbstractValueObject (Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    /**
     * pattern and localeInfo may both be null, as toStringForced passes them.
     */
    abstract String toString (T value, String pattern, LocaleInfo localeInfo);

    /**
     * Converts a value that is not null, not of the value class, not a String and not a KString.
     */
    abstract T convertOther (Object value, LocaleInfo localeInfo) throws ParseException;

    @Override
    public Class<T> getValueClass () {
        return valueClass;
    }

    @Override
    public T parse (String s) throws ParseException {
        // Null pattern and null locale: the canonical form.
        return parse (s, null, null);
    }

    @Override
    public String toStringForced (Object value) {
        // Class.cast throws ClassCastException for a non-null value of another class and passes
        // null through.
        return toString (valueClass.cast (value), null, null);
    }

    @Override
    public String toStringCast (Object value, String pattern, LocaleInfo localeInfo) {
        return toString (valueClass.cast (value), pattern, localeInfo);
    }

    @Override
    public T convert (Object value, Value.Type type, LocaleInfo localeInfo) throws ParseException {

        // The order matters: a value already of the value class is returned even when it is also a
        // String.
        if (value == null) {
            return null;
        }
        if (valueClass.isInstance (value)) {
            return valueClass.cast (value);
        }
        if (value instanceof String) {
            return parse ((String)value, null, localeInfo);
        }
        if (value instanceof KString) {
            // A KString is parsed through its plain string, with the same null pattern as a
            // String.
            return parse (((KString)value).getPLAINString (null), null, localeInfo);
        }

        return convertOther (value, localeInfo);
    }

    @Override
    public T load (String s, Element element) throws ParseException {
        // The element is not used; the text is read in the canonical form.
        return parse (s);
    }

    @Override
    public String saveCast (Object value, Element element) {
        return toStringForced (value);
    }

    static IllegalArgumentException cannotConvert (Object value, String target) {
        // value must not be null, since its class is named.
        return new IllegalArgumentException ("Cannot convert " + value.getClass().getName() + " value '" + value + "' to " + target);
    }

    static ParseException parseError (String s, Throwable cause) {

        // The offset is always 0; the cause is kept through initCause.
        ParseException  e = new ParseException ("Cannot parse '" + s + "': " + cause.getMessage(), 0);

        e.initCause (cause);
        return e;
    }

    static Locale locale (LocaleInfo localeInfo) {
        // A null localeInfo means the current one from LocaleInfo.getCurrent(false).
        return (localeInfo != null ? localeInfo: LocaleInfo.getCurrent (false)).getLocale();
    }

    /**
     * The zone given to date and time values that have none, where one is needed.
     */
    static ZoneId zone () {
        return ZoneId.systemDefault();
    }

    // ---- numbers

    static NumberFormat numberFormat (String pattern, LocaleInfo localeInfo) {

        Locale  locale = locale (localeInfo);

        // The three keywords pick locale-made formats; any other text is a DecimalFormat pattern
        // with the locale's symbols, so "#,##0.00" under a German locale writes 1234.5 as
        // "1.234,50".
        switch (pattern) {
            case "integer":
                return NumberFormat.getIntegerInstance (locale);
            case "percent":
                return NumberFormat.getPercentInstance (locale);
            case "currency":
                return NumberFormat.getCurrencyInstance (locale);
            default:
                return new DecimalFormat (pattern, DecimalFormatSymbols.getInstance (locale));
        }
    }

    static String formatNumber (Number value, String pattern, LocaleInfo localeInfo) {
        return numberFormat (pattern, localeInfo).format (value);
    }

    /**
     * Parses a number in the canonical form (pattern null) or with a number pattern; the whole text must match.
     */
    static BigDecimal parseNumber (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        String  text = s.trim();

        if (pattern == null) {
            try {
                // The canonical form is BigDecimal syntax: "1.5E3" is accepted, "1,000" is not.
                return new BigDecimal (text);
            }
            catch (NumberFormatException e) {
                throw parseError (s, e);
            }
        }

        NumberFormat    nf = numberFormat (pattern, localeInfo);
        ParsePosition   pos = new ParsePosition (0);

        // When the format is a DecimalFormat, it returns a BigDecimal, so no digits are lost
        // through double.
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat)nf).setParseBigDecimal (true);
        }
        Number  n = nf.parse (text, pos);

        // The whole trimmed text must be used: "12abc" stops at index 2 and fails with offset 2.
        if (n == null || pos.getIndex() != text.length()) {
            throw new ParseException ("Cannot parse '" + s + "' with pattern '" + pattern + "'",
                pos.getErrorIndex() >= 0 ? pos.getErrorIndex(): pos.getIndex());
        }
        try {
            // NumberFormatException comes from a double that is NaN or infinite, whose text
            // BigDecimal rejects.
            return toBigDecimal (n);
        }
        catch (NumberFormatException e) {
            throw parseError (s, e);
        }
    }

    /**
     * Parses an integer that must fit in the given number of bits (0: no limit).
     */
    static BigInteger parseInteger (String s, String pattern, LocaleInfo localeInfo, int bits) throws ParseException {

        try {
            // Without a pattern, "1.0" is rejected by BigInteger; with one, toBigIntegerExact
            // rejects a fraction such as 1.5. Both failures become a ParseException.
            return checkBits (pattern == null ?
                new BigInteger (s.trim()): parseNumber (s, pattern, localeInfo).toBigIntegerExact(), bits);
        }
        catch (NumberFormatException | ArithmeticException e) {
            throw parseError (s, e);
        }
    }

    private static BigInteger checkBits (BigInteger value, int bits) {

        // bitLength leaves out the sign, so with 8 bits the range is -128 to 127: 128 and -129
        // have bitLength 8 and are rejected. A bits value of 0 or below sets no limit.
        if (bits > 0 && value.bitLength() >= bits) {
            throw new ArithmeticException ("Value " + value + " is out of range for " + bits + " bits");
        }
        return value;
    }

    /**
     * A value as an integer that must fit in the given number of bits (0: no limit); a number must
     * be integral, a time based value is cut to whole milliseconds.
     */
    static BigInteger toBigInteger (Object value, int bits) {

        BigDecimal  bd = toBigDecimal (value);

        // Time based values are floored to whole milliseconds, e.g. 1.5 ms gives 1 and -1.5 gives
        // -2, while a number with a fraction, such as 2.5, makes toBigIntegerExact throw
        // ArithmeticException.
        if (! (value instanceof Number || value instanceof Boolean || value instanceof byte[])) {
            bd = bd.setScale (0, RoundingMode.FLOOR);
        }
        return checkBits (bd.toBigIntegerExact(), bits);
    }

    static BigDecimal toBigDecimal (Object value) {

        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal ((BigInteger)value);
        }
        if (value instanceof Double || value instanceof Float) {
            // Going through toString keeps the decimal shown: 0.1 becomes 0.1, not the binary
            // expansion of the double.
            return new BigDecimal (value.toString());
        }
        if (value instanceof Number) {
            // Any other Number goes through longValue, which drops a fraction.
            return BigDecimal.valueOf (((Number)value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean)value) ? BigDecimal.ONE: BigDecimal.ZERO;
        }
        if (value instanceof byte[]) {
            byte[]  b = (byte[])value;

            // Big-endian two's complement: {0x01, 0x00} gives 256 and {0xFF} gives -1. The empty
            // array is turned into zero here, since BigInteger rejects a zero-length array.
            return b.length == 0 ? BigDecimal.ZERO: new BigDecimal (new BigInteger (b));
        }

        Object  t = toTemporal (value);

        // A Number that comes out of toTemporal is converted by the cases above.
        if (t instanceof Number) {
            return toBigDecimal (t);
        }
        if (t instanceof LocalTime) {
            // Milliseconds of the day: one hour and a quarter second give 3600250.
            return millis (((LocalTime)t).toSecondOfDay(), ((LocalTime)t).getNano());
        }
        if (t instanceof OffsetTime) {
            // Moved to UTC first: 10:00 at +02:00 counts as 08:00, that is 28800000.
            LocalTime   lt = ((OffsetTime)t).withOffsetSameInstant (ZoneOffset.UTC).toLocalTime();

            return millis (lt.toSecondOfDay(), lt.getNano());
        }
        if (t instanceof LocalDate) {
            // Midnight UTC of the day: epoch day 2 gives 172800000; multiplyExact throws
            // ArithmeticException on overflow.
            return millis (Math.multiplyExact (((LocalDate)t).toEpochDay(), 86400L), 0);
        }
        if (t instanceof LocalDateTime) {
            // A LocalDateTime is read as UTC, not in the default zone.
            return millis (((LocalDateTime)t).toEpochSecond (ZoneOffset.UTC), ((LocalDateTime)t).getNano());
        }
        if (t instanceof OffsetDateTime || t instanceof ZonedDateTime) {
            Instant i = Instant.from ((TemporalAccessor)t);

            return millis (i.getEpochSecond(), i.getNano());
        }
        if (t instanceof Year) {
            return BigDecimal.valueOf (((Year)t).getValue());
        }
        if (t instanceof YearMonth) {
            // Year y and month m give y*100+m, e.g. month 3 of year 12 gives 1203.
            return BigDecimal.valueOf (((YearMonth)t).getYear() * 100L + ((YearMonth)t).getMonthValue());
        }
        if (t instanceof MonthDay) {
            // Month 12, day 5 gives 1205.
            return BigDecimal.valueOf (((MonthDay)t).getMonthValue() * 100L + ((MonthDay)t).getDayOfMonth());
        }
        if (t instanceof Duration || t instanceof Period || t instanceof javax.xml.datatype.Duration) {
            Duration    d = toDuration (t);

            return millis (d.getSeconds(), d.getNano());
        }

        throw cannotConvert (value, "a number");
    }

    private static BigDecimal millis (long seconds, long nanos) {

        // Example: 1 second and 2,500,000 nanoseconds give 1002, plus 500,000 nanoseconds as 0.5
        // at scale 6, so 1002.5. Both the multiply and the add throw ArithmeticException on long
        // overflow.
        BigDecimal  r = BigDecimal.valueOf (Math.addExact (Math.multiplyExact (seconds, 1000L), nanos / 1_000_000));
        long        sub = nanos % 1_000_000;

        return sub == 0 ? r: r.add (BigDecimal.valueOf (sub, 6).stripTrailingZeros());
    }

    /**
     * The instant of a number of milliseconds since the epoch (fractions are nanoseconds).
     */
    static Instant instantOfMillis (BigDecimal millis) {

        // Milliseconds are moved 6 places to nanoseconds and floored, then split by 10^9: 1500.5
        // ms gives 1 second and 500500000 ns. For -1 ms the remainder is -1000000, which
        // ofEpochSecond normalizes to -1 s plus 999000000 ns.
        BigInteger[]    qr = millis.movePointRight (6).setScale (0, RoundingMode.FLOOR).toBigIntegerExact()
                                .divideAndRemainder (NANOS_PER_SECOND);

        return Instant.ofEpochSecond (qr[0].longValueExact(), qr[1].longValue());
    }

    static Duration durationOfMillis (BigDecimal millis) {

        Instant i = instantOfMillis (millis);

        // Same seconds and nanoseconds as the instant, so the same flooring and range apply.
        return Duration.ofSeconds (i.getEpochSecond(), i.getNano());
    }

    // ---- date and time

    /**
     * Turns the old date classes and XML calendars into their java.time counterparts; other values are returned as they are.
     */
    static Object toTemporal (Object value) {

        if (value instanceof XMLGregorianCalendar) {
            return Value.fromDateBasedValue ((XMLGregorianCalendar)value).value;
        }
        // java.sql.Timestamp, Date and Time extend java.util.Date, so they must be tested before
        // the Date case, which would otherwise take them as UTC instants.
        if (value instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp)value).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date)value).toLocalDate();
        }
        if (value instanceof java.sql.Time) {
            return ((java.sql.Time)value).toLocalTime();
        }
        if (value instanceof Date) {
            // A plain Date becomes its instant at UTC.
            return OffsetDateTime.ofInstant (((Date)value).toInstant(), ZoneOffset.UTC);
        }
        if (value instanceof Calendar) {
            Calendar    c = (Calendar)value;

            // A Calendar keeps its own time zone.
            return ZonedDateTime.ofInstant (c.toInstant(), c.getTimeZone().toZoneId());
        }
        if (value instanceof Instant) {
            return OffsetDateTime.ofInstant ((Instant)value, ZoneOffset.UTC);
        }

        return value;
    }

    /**
     * A formatter for the pattern: "short", "medium", "long", "full" (localized date, time or
     * date-time after kind), the name of an ISO or RFC 1123 formatter, or a DateTimeFormatter
     * pattern optionally led by "[strict]", "[smart]" or "[lenient]".
     */
    static DateTimeFormatter formatter (String pattern, LocaleInfo localeInfo, int kind) {

        Locale      locale = locale (localeInfo);
        FormatStyle style;

        switch (pattern) {
            case "short":   style = FormatStyle.SHORT;  break;
            case "medium":  style = FormatStyle.MEDIUM; break;
            case "long":    style = FormatStyle.LONG;   break;
            case "full":    style = FormatStyle.FULL;   break;

            case "BASIC_ISO_DATE":          return DateTimeFormatter.BASIC_ISO_DATE;
            case "ISO_LOCAL_DATE":          return DateTimeFormatter.ISO_LOCAL_DATE;
            case "ISO_OFFSET_DATE":         return DateTimeFormatter.ISO_OFFSET_DATE;
            case "ISO_DATE":                return DateTimeFormatter.ISO_DATE;
            case "ISO_LOCAL_TIME":          return DateTimeFormatter.ISO_LOCAL_TIME;
            case "ISO_OFFSET_TIME":         return DateTimeFormatter.ISO_OFFSET_TIME;
            case "ISO_TIME":                return DateTimeFormatter.ISO_TIME;
            case "ISO_LOCAL_DATE_TIME":     return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            case "ISO_OFFSET_DATE_TIME":    return DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            case "ISO_ZONED_DATE_TIME":     return DateTimeFormatter.ISO_ZONED_DATE_TIME;
            case "ISO_DATE_TIME":           return DateTimeFormatter.ISO_DATE_TIME;
            case "ISO_ORDINAL_DATE":        return DateTimeFormatter.ISO_ORDINAL_DATE;
            case "ISO_WEEK_DATE":           return DateTimeFormatter.ISO_WEEK_DATE;
            case "ISO_INSTANT":             return DateTimeFormatter.ISO_INSTANT;
            case "RFC_1123_DATE_TIME":      return DateTimeFormatter.RFC_1123_DATE_TIME;

            default: {
                ResolverStyle   rs = ResolverStyle.SMART;

                // A pattern such as "[strict]dd.MM.uuuu" gives STRICT with "dd.MM.uuuu"; without a
                // prefix the style stays SMART. Only lowercase prefixes are recognized, and only
                // the first one is removed.
                for (ResolverStyle r: ResolverStyle.values()) {
                    String  prefix = "[" + r.name().toLowerCase (Locale.ROOT) + "]";

                    if (pattern.startsWith (prefix)) {
                        rs = r;
                        pattern = pattern.substring (prefix.length());
                        break;
                    }
                }
                return DateTimeFormatter.ofPattern (pattern, locale).withResolverStyle (rs);
            }
        }

        // Only the four style keywords reach this point; kind picks between a localized date, time
        // or date-time.
        DateTimeFormatter   f =
            kind == DATE ? DateTimeFormatter.ofLocalizedDate (style):
            kind == TIME ? DateTimeFormatter.ofLocalizedTime (style):
            DateTimeFormatter.ofLocalizedDateTime (style);

        return f.withLocale (locale);
    }

    /**
     * A date-time with a zone: its own, else the default zone.
     */
    static ZonedDateTime toZonedDateTime (TemporalAccessor temporal) {

        // The zone query also accepts an offset, so an OffsetDateTime keeps its own. Without a
        // zone, the accessor must hold both a date and a time, or LocalDateTime.from throws
        // DateTimeException.
        if (temporal.query (TemporalQueries.zone()) != null) {
            return ZonedDateTime.from (temporal);
        }
        return LocalDateTime.from (temporal).atZone (zone());
    }

    /**
     * A Duration of a Duration, a Period or an XML duration; periods and XML durations must have no years or months.
     */
    static Duration toDuration (Object value) {

        if (value instanceof Duration) {
            return (Duration)value;
        }
        if (value instanceof Period) {
            Period  p = (Period)value;

            // Only the days are kept: 10 days gives a duration of 10 days, while a period with one
            // year is rejected.
            if (p.toTotalMonths() != 0) {
                throw new ArithmeticException ("Period with years or months has no exact duration: " + p);
            }
            return Duration.ofDays (p.getDays());
        }
        if (value instanceof javax.xml.datatype.Duration) {
            javax.xml.datatype.Duration xd = (javax.xml.datatype.Duration)value;

            if (xd.getYears() != 0 || xd.getMonths() != 0) {
                throw new ArithmeticException ("XML duration with years or months has no exact duration: " + xd);
            }

            // The seconds field may carry a fraction; any value that is not a BigDecimal counts as
            // zero. Days, hours and minutes are added as whole seconds: 1 day, 2 hours and 3.5
            // seconds give 93603.5, that is 93603 s and 500000000 ns.
            Number      sec = xd.getField (DatatypeConstants.SECONDS);
            BigDecimal  seconds = (sec instanceof BigDecimal ? (BigDecimal)sec: BigDecimal.ZERO)
                .add (BigDecimal.valueOf ((xd.getDays() * 24L + xd.getHours()) * 3600L + xd.getMinutes() * 60L));
            Duration    d = Duration.ofSeconds (seconds.longValue(), seconds.remainder (BigDecimal.ONE).movePointRight (9).longValue());

            // The fields are magnitudes, so the sign is applied only at the end.
            return xd.getSign() < 0 ? d.negated(): d;
        }

        throw cannotConvert (value, "Duration");
    }
}
