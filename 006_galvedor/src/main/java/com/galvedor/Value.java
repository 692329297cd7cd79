/*
 * Wraps a Java object together with a Type tag that comes from a fixed set of string, number,
 * temporal, XML-calendar, duration and binary kinds. Each Type constant ties a value-object
 * handler, which parses, formats, converts, loads and saves values, to a Category of formatting
 * patterns and help text and to its JDBC type codes. The Type constructors fill Value's static
 * lookup maps for SQL codes and value class names, so those maps must exist before the first Type
 * constant is built. Values come from typed constructors, legacy date factories, XML calendars,
 * DOM elements, SQL codes or parsed text. They move between types through the target type's
 * handler, and most toX accessors return null instead of throwing.
 */
package com.galvedor;

import com.galvedor.text.KString;
import com.galvedor.value.BigDecimalValue;
import com.galvedor.value.BigIntegerValue;
import com.galvedor.value.BinaryValue;
import com.galvedor.value.BooleanValue;
import com.galvedor.value.ByteValue;
import com.galvedor.value.DoubleValue;
import com.galvedor.value.DurationValue;
import com.galvedor.value.FloatValue;
import com.galvedor.value.IValueObject;
import com.galvedor.value.ImmutableXMLGregorianCalendar;
import com.galvedor.value.IntegerValue;
import com.galvedor.value.KStringValue;
import com.galvedor.value.LocalDateTimeValue;
import com.galvedor.value.LocalDateValue;
import com.galvedor.value.LocalTimeValue;
import com.galvedor.value.LongValue;
import com.galvedor.value.MonthDayValue;
import com.galvedor.value.OffsetDateTimeValue;
import com.galvedor.value.OffsetTimeValue;
import com.galvedor.value.PeriodValue;
import com.galvedor.value.ShortValue;
import com.galvedor.value.StringValue;
import com.galvedor.value.XMLDurationValue;
import com.galvedor.value.XMLGregorianCalendarValue;
import com.galvedor.value.YearMonthValue;
import com.galvedor.value.YearValue;
import com.galvedor.value.ZonedDateTimeValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.time.DateTimeException;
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
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

/**
 * Each instance is an immutable pair of type and value, and a null value still carries its type.
 * Cloneable is implemented, but clone only makes a new object for KString contents.
 */
public class Value implements Cloneable {

    /**
     * Holds the canonical class name of each Type's value class, added by the Type constructor;
     * isTypeClassValid reads it.
     */
    private static final HashSet<String> valueClassNames;
    /**
     * Filled by the Type constructors with putIfAbsent, so each SQL code belongs to the earliest
     * declared Type constant that lists it.
     */
    private static final HashMap<Integer, Type> typesBySqlType;
    /**
     * Alternating Integer code and String name entries. The loader reads two slots per pass, so
     * the length must stay even, or class initialization fails with
     * ArrayIndexOutOfBoundsException.
     */
    private static final Object[] sqlTypeNamePairs;
    private static final HashMap<Integer, String> sqlTypeNames;

    static {
        // These two collections are created first because every Type constant's constructor writes
        // into them and would hit null if they were not yet assigned.
        valueClassNames = new HashSet<>();
        typesBySqlType = new HashMap<>();

        sqlTypeNamePairs = new Object[] {
            Types.BIT, "BIT",
            Types.TINYINT, "TINYINT",
            Types.SMALLINT, "SMALLINT",
            Types.INTEGER, "INTEGER",
            Types.BIGINT, "BIGINT",
            Types.FLOAT, "FLOAT",
            Types.REAL, "REAL",
            Types.DOUBLE, "DOUBLE",
            Types.NUMERIC, "NUMERIC",
            Types.DECIMAL, "DECIMAL",
            Types.CHAR, "CHAR",
            Types.VARCHAR, "VARCHAR",
            Types.LONGVARCHAR, "LONGVARCHAR",
            Types.DATE, "DATE",
            Types.TIME, "TIME",
            Types.TIMESTAMP, "TIMESTAMP",
            Types.BINARY, "BINARY",
            Types.VARBINARY, "VARBINARY",
            Types.LONGVARBINARY, "LONGVARBINARY",
            Types.NULL, "NULL",
            Types.OTHER, "OTHER",
            Types.JAVA_OBJECT, "JAVA_OBJECT",
            Types.DISTINCT, "DISTINCT",
            Types.STRUCT, "STRUCT",
            Types.ARRAY, "ARRAY",
            Types.BLOB, "BLOB",
            Types.CLOB, "CLOB",
            Types.REF, "REF",
            Types.DATALINK, "DATALINK",
            Types.BOOLEAN, "BOOLEAN",
            Types.ROWID, "ROWID",
            Types.NCHAR, "NCHAR",
            Types.NVARCHAR, "NVARCHAR",
            Types.LONGNVARCHAR, "LONGNVARCHAR",
            Types.NCLOB, "NCLOB",
            Types.SQLXML, "SQLXML",
            Types.REF_CURSOR, "REF_CURSOR",
            Types.TIME_WITH_TIMEZONE, "TIME_WITH_TIMEZONE",
            Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP_WITH_TIMEZONE",
        };
        {
            // n counts array slots, which is twice the number of pairs, and it also serves as the
            // map's initial capacity.
            int     n  = sqlTypeNamePairs.length;

            sqlTypeNames = new HashMap<>(n);
            // i is advanced twice inside the body: the even slot gives the boxed code and the odd
            // slot gives its name, so slots 0 and 1 register Types.BIT under "BIT".
            for (int i = 0; i < n;) {
                sqlTypeNames.put (((Integer)sqlTypeNamePairs[i++]), ((String)sqlTypeNamePairs[i++]));
            }
        }
    }

    /**
     * Looks the name up in sqlTypeNames and otherwise builds a fallback, so code 12345 yields
     * "unknown[12345]". Codes such as Types.NULL have a name here even though no Type maps to
     * them.
     */
    public static String getSQLTypeName(int typeCode)
    {
        String  s = sqlTypeNames.get(typeCode);

        if (s != null) {
            return s;
        }
        return "unknown[" + typeCode + "]";
    }

    /**
     * Groups the value types by how they can be formatted. Each constant gives a description,
     * whether users may type their own patterns, an optional prompt array of help text, and then
     * alternating pattern and pattern-description texts that the constructor splits into two
     * parallel arrays.
     */
    public static enum Category {
        String(
            "String", false,
            "\0String does not support patterns"
        ),
        /**
         * Uses the explicit prompt-array form, so its four named patterns become the predefined
         * patterns and descriptions.
         */
        KString(
            "HTML text string with optional tag support",
            false,
            new String [] {
                "\0KString has patterns to format into a string in HTML, Raw HTML, Plain string or Raw plain string"
            },
            "html", "HTML text string",
            "rawhtml", "Raw HTML text string",
            "plain", "Plain text string",
            "rawplain", "Raw plain text string"
        ),
        /**
         * Shares booleanPatternHelp as prompts. Per that help, the pattern syntax uses '|' between
         * the values of a pair and commas between pairs.
         */
        Boolean(
            "Boolean value", true,
            booleanPatternHelp,
            "true|false,1|0,Yes|No", "Several boolean pairs",
            "1|0", "Either 1 or 0",
            "Yes|No", "Either Yes or No"
        ),
        /**
         * Integer and Real both take numberPatternHelp as prompts. Real also offers an "integer"
         * pattern, and both accept user-typed patterns.
         */
        Integer(
            "Integer or numbers without decimals", true,
            numberPatternHelp,
            "percent", "Percent format",
            "currency", "Currency format",
            "#,##0", "Thousand separator",
            "#,##0;(#,##0)", "Thousand separator, negative within parenthesis"
        ),
        Real(
            "Real numbers with decimals", true,
            numberPatternHelp,
            "integer", "Integer formatter, removed decimals",
            "percent", "Percent format",
            "currency", "Currency format",
            "#,##0.00", "Thousand separator and two decimals",
            "#,##0.00;(#,##0.00)", "Thousand separator and two decimals, negative within parenthesis"
        ),
        /**
         * Time, Date, DateTime, Year, YearMonth and MonthDay all reuse the same
         * dateTimePatternHelp array as prompts.
         */
        Time(
            "Time (using SimpleDateFormat)", true,
            dateTimePatternHelp,
            "short", "Short format",
            "medium", "Medium format",
            "long", "Long format",
            "full", "Full format",
            "ISO_LOCAL_TIME", "Time without offset '10:15:30'",
            "ISO_OFFSET_TIME", "Time with offset: '10:15:30+01:00'",
            "ISO_TIME", "Time with or without offset: '10:15:30+01:00'; '10:15:30'",
            "hh:mm", "23:57",
            "hh:mm:ss", "23:57:13",
            "hh:mm:ss.SSS", "23:57:13.876",
            "h:mm a", "12:08 PM",
            "hh 'o''clock' a, zzzz", "12 o'clock PM, Pacific Daylight Time",
            "K:mm a, z", "0:08 PM, PDT"
        ),
        Date(
            "Date (using SimpleDateFormat)", true,
            dateTimePatternHelp,
            "short", "Short format",
            "medium", "Medium format",
            "long", "Long format",
            "full", "Full format",
            "BASIC_ISO_DATE", "Basic ISO date: '20111203'",
            "ISO_LOCAL_DATE", "ISO Local Date: '2011-12-03'",
            "ISO_OFFSET_DATE", "ISO Date with offset: '2011-12-03+01:00'",
            "ISO_DATE", "ISO Date with or without offset: '2011-12-03+01:00'; '2011-12-03'",
            "ISO_LOCAL_TIME", "Time without offset '10:15:30'",
            "ISO_OFFSET_TIME", "Time with offset: '10:15:30+01:00'",
            "ISO_TIME", "Time with or without offset: '10:15:30+01:00'; '10:15:30'",
            "ISO_LOCAL_DATE_TIME", "ISO Local Date and Time: '2011-12-03T10:15:30'",
            "ISO_OFFSET_DATE_TIME", "Date Time with Offset: '2011-12-03T10:15:30+01:00'",
            "ISO_ZONED_DATE_TIME", "Zoned Date Time: '2011-12-03T10:15:30+01:00[Europe/Paris]'",
            "ISO_DATE_TIME", "Date and time with ZoneId: '2011-12-03T10:15:30+01:00[Europe/Paris]'",
            "ISO_ORDINAL_DATE", "Year and day of year: '2012-337'",
            "ISO_WEEK_DATE", "Year and Week: '2012-W48-6'",
            "ISO_INSTANT", "Date and Time of an Instant: '2011-12-03T10:15:30Z'",
            "RFC_1123_DATE_TIME", "RFC 1123 / RFC 822: 'Tue, 3 Jun 2008 11:05:30 GMT'",
            "yyyy-MM-dd", "2003-05-17",
            "EEE, LLL d, ''yy", "Wed, Jul 4, '01",
            "yyyy-'W'ww-u", "2001-W27-3"
        ),
        DateTime(
            "Date and time (using SimpleDateFormat)", true,
            dateTimePatternHelp,
            "short", "Short format",
            "medium", "Medium format",
            "long", "Long format",
            "full", "Full format",
            "BASIC_ISO_DATE", "Basic ISO date: '20111203'",
            "ISO_LOCAL_DATE", "ISO Local Date: '2011-12-03'",
            "ISO_OFFSET_DATE", "ISO Date with offset: '2011-12-03+01:00'",
            "ISO_DATE", "ISO Date with or without offset: '2011-12-03+01:00'; '2011-12-03'",
            "ISO_LOCAL_TIME", "Time without offset '10:15:30'",
            "ISO_OFFSET_TIME", "Time with offset: '10:15:30+01:00'",
            "ISO_TIME", "Time with or without offset: '10:15:30+01:00'; '10:15:30'",
            "ISO_LOCAL_DATE_TIME", "ISO Local Date and Time: '2011-12-03T10:15:30'",
            "ISO_OFFSET_DATE_TIME", "Date Time with Offset: '2011-12-03T10:15:30+01:00'",
            "ISO_ZONED_DATE_TIME", "Zoned Date Time: '2011-12-03T10:15:30+01:00[Europe/Paris]'",
            "ISO_DATE_TIME", "Date and time with ZoneId: '2011-12-03T10:15:30+01:00[Europe/Paris]'",
            "ISO_ORDINAL_DATE", "Year and day of year: '2012-337'",
            "ISO_WEEK_DATE", "Year and Week: '2012-W48-6'",
            "ISO_INSTANT", "Date and Time of an Instant: '2011-12-03T10:15:30Z'",
            "RFC_1123_DATE_TIME", "RFC 1123 / RFC 822: 'Tue, 3 Jun 2008 11:05:30 GMT'",
            "yyyy-MM-dd HH:mm:ss", "2003-05-17 23:57:13",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "2001-07-04T12:08:56.235-07:00",
            "yyyy-MM-dd", "2003-05-17",
            "EEE, LLL d, ''yy", "Wed, Jul 4, '01",
            "yyyy-'W'ww-u", "2001-W27-3",
            "hh:mm", "23:57",
            "hh:mm:ss", "23:57:13",
            "hh:mm:ss.SSS", "23:57:13.876",
            "h:mm a", "12:08 PM",
            "hh 'o''clock' a, zzzz", "12 o'clock PM, Pacific Daylight Time",
            "K:mm a, z", "0:08 PM, PDT"
        ),
        /**
         * User patterns are turned off, so only the listed "period" pattern is offered.
         */
        Duration(
            "Time based amount of time", false,
            new String [] {
                "\0The 'period' pattern formats the duration as a days and time amount"
            },
            "period", "Duration with date based part"
        ),
        Period(
            "Date based amount of time", false,
            "\0Period does not support pattern formatting"
        ),
        Year(
            "Year", true,
            dateTimePatternHelp,
            "yyyy", "1985",
            "yy", "05"
        ),
        YearMonth(
            "Year and month", true,
            dateTimePatternHelp,
            "yyyy-MM", "1985-08",
            "MMMMMM yyyy", "August 1985",
            "MMM    yy", "Aug 85"
        ),
        MonthDay(
            "Month and day", true,
            dateTimePatternHelp,
            "LLLL d", "August 12",
            "LLL dd", "Jul 05",
            "d LLLL", "12 August",
            "MMM", "Jul",
            "dd", "05",
            "d", "5"
        ),
        XML(
            "XML calendar and duration", false,
            "\0Patterns are not supported for XML values"
        ),

        /**
         * Splitting the six trailing texts gives patterns {base64, binary, hex} and the matching
         * three descriptions.
         */
        Binary(
            "Binary data", false,
            new String [] {
                "\0Binary data can be displyed in Base 64, Hexadecimal or Binary"
            },
            "base64", "Base 64",
            "binary", "Binary",
            "hex", "Hexadecimal"
        );


        /**
         * Short human-readable label for the category.
         */
        public final String description;
        /**
         * The predefined pattern strings, index-aligned with patternDescriptions.
         */
        public final String [] patterns;
        public final String [] patternDescriptions;
        /**
         * Help entries shown for pattern entry; null when the shorter constructor was used.
         */
        public final String [] prompts;
        public final boolean isUserPatternsSupported;

        /**
         * Shorter form that delegates with null prompts. A call whose third argument is a plain
         * String resolves here, because a String cannot fill the String[] slot of the other
         * constructor.
         */
        Category (String description, boolean isUserPatternsSupported, String... texts) {
            this (description, isUserPatternsSupported, null, texts);
        }

        /**
         * Reads texts as pattern/description pairs with n = texts.length/2, so an odd trailing
         * text is ignored. For example, Duration's two texts give n = 1, patterns {"period"} and
         * patternDescriptions {"Duration with date based part"}.
         */
        Category (String description, boolean isUserPatternsSupported, String [] prompts, String... texts) {
            int     i, j, n;

            this.description = description;
            this.isUserPatternsSupported = isUserPatternsSupported;
            this.prompts = prompts;
            patterns = new String [n = texts.length/2];
            patternDescriptions = new String [n];
            for (i = 0, j = 0; i < n; i++) {
                patterns[i] = texts[j++];
                patternDescriptions[i] = texts[j++];
            }
        }
    }


    /**
     * Each constant binds a value-object handler, a Category and zero or more JDBC codes. The
     * first code is the type's own SQL type, and any code may also route typeFromSQLType to this
     * constant if no earlier constant claimed it.
     */
    public static enum Type {
        /**
         * Registers all six character codes, and getSQLType reports VARCHAR. No compatible list is
         * set, so canConvertTo is true for every target.
         */
        String (
            new StringValue(),
            Category.String,
            Types.VARCHAR, Types.CHAR,
            Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR
        ),
        /**
         * With no SQL codes, getSQLType falls back to JAVA_OBJECT and typeFromSQLType never yields
         * this type. canConvertTo is true for every target.
         */
        KString(
            new KStringValue(),
            Category.KString
        ),
        /**
         * Both BIT and BOOLEAN map here, and getSQLType reports BOOLEAN because it is listed
         * first.
         */
        Boolean (
            new BooleanValue(),
            Category.Boolean,
            Types.BOOLEAN, Types.BIT
        ),
        /**
         * Declared before Short, Integer and the other types listing TINYINT, so it is the one
         * that owns TINYINT in typesBySqlType.
         */
        Byte (
            new ByteValue(),
            Category.Integer,
            Types.TINYINT
        ),
        /**
         * TINYINT is already taken by Byte, so only SMALLINT newly routes to Short.
         */
        Short (
            new ShortValue(),
            Category.Integer,
            Types.SMALLINT,
            Types.TINYINT
        ),
        Integer (
            new IntegerValue(),
            Category.Integer,
            Types.INTEGER,
            Types.SMALLINT,
            Types.TINYINT
        ),
        /**
         * BIGINT and ROWID route here. INTEGER, SMALLINT and TINYINT were already claimed by
         * earlier constants.
         */
        Long (
            new LongValue(),
            Category.Integer,
            Types.BIGINT,
            Types.ROWID,
            Types.INTEGER,
            Types.SMALLINT,
            Types.TINYINT
        ),
        /**
         * Owns REAL. SMALLINT and TINYINT only describe the type and do not route here.
         */
        Float (
            new FloatValue(),
            Category.Real,
            Types.REAL,
            Types.SMALLINT,
            Types.TINYINT
        ),
        /**
         * Claims DOUBLE, FLOAT and DECIMAL, so typeFromSQLType(Types.DECIMAL) returns Double
         * rather than BigDecimal.
         */
        Double (
            new DoubleValue(),
            Category.Real,
            Types.DOUBLE,
            Types.FLOAT,
            Types.DECIMAL,
            Types.REAL,
            Types.INTEGER,
            Types.SMALLINT,
            Types.TINYINT
        ),
        /**
         * Every code it lists is already claimed, so typeFromSQLType never returns BigInteger,
         * while getSQLType still reports BIGINT.
         */
        BigInteger (
            new BigIntegerValue(),
            Category.Integer,
            Types.BIGINT,
            Types.INTEGER,
            Types.SMALLINT,
            Types.TINYINT
        ),
        /**
         * Only NUMERIC is left unclaimed by earlier constants, so it is the sole code that maps to
         * BigDecimal.
         */
        BigDecimal (
            new BigDecimalValue(),
            Category.Real,
            Types.NUMERIC,
            Types.DOUBLE,
            Types.DECIMAL,
            Types.REAL,
            Types.BIGINT,
            Types.INTEGER,
            Types.SMALLINT,
            Types.TINYINT
        ),
        /**
         * Owns TIME, and OffsetTime owns TIME_WITH_TIMEZONE.
         */
        LocalTime (
            new LocalTimeValue(),
            Category.Time,
            Types.TIME
        ),
        OffsetTime (
            new OffsetTimeValue(),
            Category.Time,
            Types.TIME_WITH_TIMEZONE
        ),
        LocalDate (
            new LocalDateValue(),
            Category.Date,
            Types.DATE
        ),
        /**
         * MonthDay, Year and YearMonth list no SQL codes, so getSQLType returns JAVA_OBJECT for
         * them.
         */
        MonthDay (
            new MonthDayValue(),
            Category.MonthDay
        ),
        Year (
            new YearValue(),
            Category.Year
        ),
        YearMonth (
            new YearMonthValue(),
            Category.YearMonth
        ),
        LocalDateTime (
            new LocalDateTimeValue(),
            Category.DateTime,
            Types.TIMESTAMP
        ),
        /**
         * Declared before ZonedDateTime, so TIMESTAMP_WITH_TIMEZONE maps to OffsetDateTime.
         */
        OffsetDateTime (
            new OffsetDateTimeValue(),
            Category.DateTime,
            Types.TIMESTAMP_WITH_TIMEZONE
        ),
        /**
         * Lists the same code as OffsetDateTime but loses it to putIfAbsent. Its getSQLType still
         * returns TIMESTAMP_WITH_TIMEZONE.
         */
        ZonedDateTime (
            new ZonedDateTimeValue(),
            Category.DateTime,
            Types.TIMESTAMP_WITH_TIMEZONE
        ),
        /**
         * Shares Category.XML with XMLDuration, and neither of them has an SQL code.
         */
        XMLGregorianCalendar (
            new XMLGregorianCalendarValue(),
            Category.XML
        ),
        Duration (
            new DurationValue(),
            Category.Duration
        ),
        Period (
            new PeriodValue(),
            Category.Period
        ),
        XMLDuration (
            new XMLDurationValue(),
            Category.XML
        ),
        /**
         * Registers the three binary codes, and getSQLType reports BINARY.
         */
        Binary (
            new BinaryValue(),
            Category.Binary,
            Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY
        );

        /**
         * One shared null-valued instance per type, returned by ofType for null input and by
         * getDefaultValue(true). Other paths such as parseValue and the Element constructor make
         * their own null-valued instances, so identity comparison with this field does not detect
         * every null value.
         */
        public final Value nullValue;
        /**
         * The handler that parse, convert, format, load and save are delegated to; its value class
         * decides which Java objects count as this type.
         */
        public final IValueObject<?> valueObject;
        public final Category category;
        /**
         * The first element is the type's primary SQL code and may be an empty array.
         */
        private final int [] sqlTypeCodes;
        /**
         * Not final, because the lists can only be set in the static block after every constant
         * exists. It stays null for types that are never given a list.
         */
        private Type [] compatibleTypes;

        /**
         * Returns a fresh Value around the handler's default object on every call, unlike the
         * shared nullValue.
         */
        public Value createDefault () {
            return new Value (valueObject.createDefault(), this);
        }

        /**
         * true gives the shared null-valued instance and false gives a newly created default
         * value.
         */
        public Value getDefaultValue (boolean returnNullValue) {
            return returnNullValue ? nullValue: createDefault();
        }

        /**
         * Short gives SMALLINT, its first listed code, and KString gives JAVA_OBJECT because it
         * lists none.
         */
        public int getSQLType () {
            return sqlTypeCodes.length > 0 ? sqlTypeCodes[0]: Types.JAVA_OBJECT;
        }

        /**
         * A null list means no restriction, so String.canConvertTo(Binary) is true. The identity
         * test lets LocalTime convert to itself although its list omits it, and
         * LocalDate.canConvertTo(LocalTime) is false. convert itself does not consult this check.
         */
        public boolean canConvertTo (Type type) {

            if (compatibleTypes == null || type == this) {
                return true;
            }
            for (Type t: compatibleTypes) {
                if (t == type) {
                    return true;
                }
            }

            return false;
        }

        /**
         * nullValue is built first so that it refers to this constant. putIfAbsent keeps the first
         * registrant per code, which makes declaration order decide SQL mapping, as with Byte
         * owning TINYINT.
         */
        Type (IValueObject<?> valueObject, Category category, int... sqlTypeCodes) {
            this.valueObject = valueObject;
            this.category = category;
            nullValue = new Value (null, this);
            this.sqlTypeCodes = sqlTypeCodes;
            for (int code: sqlTypeCodes) {
                Value.typesBySqlType.putIfAbsent (code, this);
            }
            Value.valueClassNames.add (valueObject.getValueClass().getCanonicalName());
        }

        static {
            // Runs after all constants are constructed, since a constructor cannot refer to
            // constants that don't exist yet. The lists are not symmetric: LocalTime lists
            // Integer, but Integer does not list LocalTime.
            Boolean.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            Byte.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            Short.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            Integer.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            Long.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            Float.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            Double.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            BigInteger.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            BigDecimal.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
            LocalTime.setCompatibleTypes (OffsetTime, Integer, Long, Double, BigInteger, BigDecimal);
            OffsetTime.setCompatibleTypes (LocalTime, Integer, Long, Double, BigInteger, BigDecimal);
            LocalDate.setCompatibleTypes (MonthDay, Year, YearMonth, Long, Double, BigInteger, BigDecimal);
            MonthDay.setCompatibleTypes (Long, Double, BigInteger, BigDecimal);
            Year.setCompatibleTypes (Long, Double, BigInteger, BigDecimal);
            YearMonth.setCompatibleTypes (Long, Double, BigInteger, BigDecimal);
            LocalDateTime.setCompatibleTypes (OffsetDateTime, ZonedDateTime, LocalTime, OffsetTime, LocalDate, XMLGregorianCalendar, MonthDay, Year, YearMonth, Long, Double, BigInteger, BigDecimal);
            OffsetDateTime.setCompatibleTypes (LocalDateTime, ZonedDateTime, LocalTime, OffsetTime, LocalDate, XMLGregorianCalendar, MonthDay, Year, YearMonth, Long, Double, BigInteger, BigDecimal);
            ZonedDateTime.setCompatibleTypes (LocalDateTime, OffsetDateTime, LocalTime, OffsetTime, LocalDate, XMLGregorianCalendar, MonthDay, Year, YearMonth, Long, Double, BigInteger, BigDecimal);
            XMLGregorianCalendar.setCompatibleTypes (LocalDateTime, OffsetDateTime, ZonedDateTime, LocalTime, OffsetTime, LocalDate, MonthDay, Year, YearMonth, Long, Double, BigInteger, BigDecimal);
            Duration.setCompatibleTypes (Period, XMLDuration, Long, BigInteger, BigDecimal);
            Period.setCompatibleTypes (Duration, XMLDuration, Long, BigInteger, BigDecimal);
            XMLDuration.setCompatibleTypes (Duration, Period, Long, BigInteger, BigDecimal);
            Binary.setCompatibleTypes (Long, Integer, Short, Byte, BigInteger, BigDecimal, Double, Float, Boolean, Binary);
        }

        /**
         * Keeps the varargs array itself as the compatibility list.
         */
        private void setCompatibleTypes (Type... types) {
            compatibleTypes = types;
        }

        // here, not in Value: Value's static init may run while Type's does, before its constants are set
        private static final Type [] guessTypes = new Type [] {
            Type.Long, Type.Double, Type.BigDecimal, Type.ZonedDateTime, Type.OffsetDateTime,
            Type.LocalDateTime, Type.OffsetTime, Type.LocalTime, Type.LocalDate, Type.Period,
            Type.Duration, Type.MonthDay, Type.YearMonth, Type.Boolean
        };

    };

    /**
     * valueOf matches constant names exactly, so "Long" gives Long while "long" or null gives
     * null, because both IllegalArgumentException and NullPointerException are caught.
     */
    public static Value.Type getType (String typeName) {

        try {
            return Type.valueOf (typeName);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches against the canonical class names registered by the Type constructors.
     */
    public static boolean isTypeClassValid (String className) {

        return valueClassNames.contains (className);
    }

    /**
     * Scans the constants in declaration order and returns the first whose value class accepts the
     * object, so when value classes overlap the earlier constant wins. A null object returns null.
     */
    public static Value.Type getValueType (Object value) {

        if (value != null) {
            for (Value.Type type: Value.Type.values()) {
                if (type.valueObject.getValueClass().isInstance (value)) {
                    return type;
                }
            }
        }

        return null;
    }

    /**
     * A null value returns the type's shared nullValue, and null with a null type throws.
     * Otherwise the handler converts the object with no source type. Any failure, including a null
     * type with a non-null value, is swallowed and returns null.
     */
    public static Value ofType (Object value, Type type, LocaleInfo localeInfo) {

        if (value == null) {
            if (type == null) {
                throw new NullPointerException ("type is null");
            }
            return type.nullValue;
        }
        try {
            value = type.valueObject.convert(value, null, localeInfo);

            return new Value (value, type);
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * A null type falls back to String before choosing between the shared null value and a fresh
     * default.
     */
    public static Value getDefaultValue_StringFallback (Type type, boolean returnNullValue) {

        if (type == null) {
            type = Type.String;
        }

        return type.getDefaultValue(returnNullValue);
    }

    /**
     * Follows the putIfAbsent ownership: Types.DECIMAL gives Double, Types.NUMERIC gives
     * BigDecimal, and an unregistered code such as Types.CLOB gives null.
     */
    public static Type typeFromSQLType (int typeCode) {

        return typesBySqlType.get (typeCode);
    }

    /**
     * For an unmapped code, a null value throws NullPointerException inside ofType, while a
     * non-null value comes back as null.
     */
    public static Value ofSQLType (Object value, int typeCode) {

        return ofType (value, typeFromSQLType (typeCode), null);
    }

    /**
     * Created lazily by getXMLDataFactory and reused for later calls.
     */
    private static DatatypeFactory xmlDataFactory;

    /**
     * Builds the factory on first use. A configuration failure is rethrown as InternalError, so
     * callers need no checked-exception handling.
     */
    public static DatatypeFactory getXMLDataFactory() {

        if (xmlDataFactory == null) {
            try {
                xmlDataFactory = DatatypeFactory.newInstance();
            }
            catch (DatatypeConfigurationException e1) {
                throw new InternalError ("XML datatype factory configuration error", e1);
            }
        }
        return xmlDataFactory;
    }

    /**
     * The first entry starts with a NUL character followed by HTML help, and the later entries are
     * "letter<TAB>description" rows separated by lone "-" entries. Category constants read this
     * array, so it must be assigned before Category initializes.
     */
    private static final String [] dateTimePatternHelp = new String [] {
        "\0<p style='width:700;'><b>Text</b>: The text style is determined " +
        "based on the number of pattern letters used. Less than 4 pattern letters will " +
        "use the short form. Exactly 4 pattern letters will use the full form. " +
        "Exactly 5 pattern letters will use the narrow form. " +
        "Pattern letters 'L', 'c', and 'q' specify the stand-alone form of the text styles.<p>" +
        "<b>Number</b>: If the count of letters is one, then the value is output using " +
        "the minimum number of digits and without padding. Otherwise, the count " +
        "of digits is used as the width of the output field, with the value " +
        "zero-padded as necessary. The following pattern letters have constraints " +
        "on the count of letters. Only one letter of 'c' and 'F' can be specified. " +
        "Up to two letters of 'd', 'H', 'h', 'K', 'k', 'm', and 's' can be specified. " +
        "Up to three letters of 'D' can be specified.<p>" +
        "<b>Number/Text</b>: If the count of pattern letters is 3 or greater, use the " +
        "Text rules above. Otherwise use the Number rules above.<p>" +
        "<b>Fraction</b>: Outputs the nano-of-second field as a fraction-of-second. " +
        "The nano-of-second value has nine digits, thus the count of pattern letters " +
        "is from 1 to 9. If it is less than 9, then the nano-of-second value is " +
        "truncated, with only the most significant digits being output.<p>" +
        "<b>Year</b>: The count of letters determines the minimum field width " +
        "below which padding is used. If the count of letters is two, then a " +
        "reduced two digit form is used. For printing, this outputs the rightmost " +
        "two digits. For parsing, this will parse using the base value of 2000, " +
        "resulting in a year within the range 2000 to 2099 inclusive. " +
        "If the count of letters is less than four (but not two), " +
        "then the sign is only output for negative years as per " +
        "SignStyle.NORMAL. " +
        "Otherwise, the sign is output if the pad width is exceeded, as per SignStyle.EXCEEDS_PAD.<p>" +
        "<b>ZoneId</b>: This outputs the time-zone ID, such as " +
        "'Europe/Paris'. If the count of letters is two, then the time-zone ID " +
        "is output. Any other count of letters throws IllegalArgumentException.<p>" +
        "<b>Zone names</b>: This outputs the display name of the time-zone ID. " +
        "If the count of letters is one, two or three, then the short name is output. " +
        "If the count of letters is four, then the full name is output. " +
        "Five or more letters throws IllegalArgumentException.<p>" +
        "<b>Offset X and x</b>: This formats the offset based on the number of pattern " +
        "letters. One letter outputs just the hour, such as '+01', unless the minute " +
        "is non-zero in which case the minute is also output, such as '+0130'. " +
        "Two letters outputs the hour and minute, without a colon, such as '+0130'. " +
        "Three letters outputs the hour and minute, with a colon, such as '+01:30'. " +
        "Four letters outputs the hour and minute and optional second, without a colon, " +
        "such as '+013015'. Five letters outputs the hour and minute and optional " +
        "second, with a colon, such as '+01:30:15'. Six or more letters throws IllegalArgumentException. " +
        "Pattern letter 'X' (upper case) will output " +
        "'Z' when the offset to be output would be zero, " +
        "whereas pattern letter 'x' (lower case) will output '+00', '+0000', or '+00:00'.<p>" +
        "<b>Offset O</b>: This formats the localized offset based on the number of pattern " +
        "letters. One letter outputs the short form of the localized offset, " +
        "which is localized offset text, such as 'GMT', with hour without leading zero, optional " +
        "2-digit minute and second if non-zero, and colon, for example 'GMT+8'. " +
        "Four letters outputs the full form, which is localized offset text, " +
        "such as 'GMT, with 2-digit hour and minute field, optional second field " +
        "if non-zero, and colon, for example 'GMT+08:00'. Any other count of letters throws " +
        "IllegalArgumentException.<p>" +
        "<b>Offset Z</b>: This formats the offset based on the number of pattern " +
        "letters. One, two or three letters outputs the hour and minute, without a " +
        "colon, such as '+0130'. The output will be '+0000' when the offset is zero. " +
        "Four letters outputs the full form of localized offset, equivalent to " +
        "four letters of Offset-O. The output will be the corresponding localized " +
        "offset text if the offset is zero. Five letters outputs the hour, " +
        "minute, with optional second if non-zero, with colon. It outputs 'Z' if " +
        "the offset is zero. " +
        "Six or more letters throws IllegalArgumentException.<p><b>Pad modifier</b>: Modifies " +
        "the pattern that immediately follows to be padded with spaces. " +
        "The pad width is determined by the number of pattern letters. This " +
        "is the same as calling DateTimeFormatterBuilder.padNext(int).<p>" +
        "For example, 'ppH' outputs the hour-of-day padded on the left with spaces " +
        "to a width of 2.<p>" +
        "Aunrecognized letter is an error. " +
        "Any non-letter character, other than '[', ']', '{', '}', '#' and the single quote will be output directly. " +
        "Despite this, it is recommended to use single quotes around all characters that you want to " +
        "output directly to ensure that future changes do not break your application.<p>" +
        "<b><i>Resolving</i></b><p>" +
        "Parsing is implemented as a two-phase operation. " +
        "First, the text is parsed using the layout defined by the formatter, producing " +
        "a Map of field to value, a ZoneId and a Chronology. " +
        "Second, the parsed data is resolved, by validating, combining and " +
        "simplifying the various fields into more useful ones.<p>" +
        "The ResolverStyle is an enum that offers three different approaches, " +
        "strict, smart and lenient. " +
        "The smart option is the default.<p>" +
        "Resolving separate fields to form a complete date and time is a complex process " +
        "with behaviour distributed across a number of classes. " +
        "It follows these steps:<ol>" +
        "<li>The chronology is determined. " +
        "The chronology of the result is either the chronology that was parsed, " +
        "or if no chronology was parsed, it is the chronology set on this class, " +
        "or if that is null, it is IsoChronology.<li>" +
        "The ChronoField date fields are resolved. " +
        "This is achieved using Chronology.resolveDate(Map, ResolverStyle). " +
        "Documentation about field resolution is located in the implementation " +
        "of Chronology.<li>" +
        "The ChronoField time fields are resolved. " +
        "This is documented on ChronoField and is the same for all chronologies.<li>" +
        "Any fields that are not ChronoField are processed. " +
        "This is achieved using TemporalField.resolve(Map, TemporalAccessor, ResolverStyle). " +
        "Documentation about field resolution is located in the implementation " +
        "of TemporalField.<li>" +
        "The ChronoField date and time fields are re-resolved. " +
        "This allows fields in step four to produce ChronoField values " +
        "and have them be processed into dates and times.<li>" +
        "A LocalTime is formed if there is at least an hour-of-day available. " +
        "This involves providing default values for minute, second and fraction of second." +
        "<li>" +
        "Any remaining unresolved fields are cross-checked against any " +
        "date and/or time that was resolved. Thus, an earlier stage would resolve " +
        "(year + month + day-of-month) to a date, and this stage would check " +
        "that day-of-week was valid for the date.<li>" +
        "If an excess number of days was parsed then it is added to the " +
        "date if a date is available." +
        "</ol>",
        "G\tEra, text: AD; Anno Domini; A",
        "u\tYear, number: 2004; 04",
        "y\tYear-of-era, number: 2004; 04",
        "D\tDay-of-year, number: 189",
        "M\tMonth-of-year, number: 7; 07",
        "L\tMonth-of-year, text: Jul; July; J",
        "d\tday-of-month, number: 10",
        "-",
        "Q\tQuarter-of-year, number: 3; 03;",
        "q\tQuarter-of-year, text: Q3; 3rd quarter",
        "Y\tWeek-based-year, year: 1996; 96",
        "w\tWeek-of-week-based-year, number: 27",
        "W\tWeek-of-month, number: 4",
        "E\tDay-of-week, text: Tue; Tuesday; T",
        "e\tLocalized day-of-week, number: 2; 02",
        "c\tLocalized day-of-week, text: Tue; Tuesday; T",
        "F\tWeek-of-month, number: 3",
        "-",
        "a\tAM-PM-of-day, text: PM",
        "h\tClock-hour-of-AM-PM (1-12), number: 12",
        "K\tHour-of-AM-PM (0-11), number: 0",
        "k\tClock-hour-of-AM-PM (1-24), number: 24",
        "-",
        "H\tHour-of-day (0-23), number: 0",
        "m\tMinute-of-hour, number: 30",
        "s\tSecond-of-minute, number: 55",
        "S\tFraction-of-second, fraction: 978",
        "A\tMilli-of-day, number: 1234",
        "n\tNano-of-second, number: 987654321",
        "N\tNano-of-day, number: 1234000000",
        "-",
        "V\tTime-zone ID, zone-id: America/Los_Angeles; Z; -08:30",
        "z\tTime-zone name, zone-name: Pacific Standard Time; PST",
        "O\tLocalized zone-offset, offset-O: GMT+8; GMT+08:00; UTC-08:00;",
        "X\tZone-offset 'Z' for zero, offset-X: Z; -08; -0830; -08:30; -083015; -08:30:15;",
        "x\tZone-offset, offset-x: +0000; -08; -0830; -08:30; -083015; -08:30:15;",
        "Z\tZone-offset, offset-Z: +0000; -0800; -08:00;",
        "-",
        "p\tPad next, pad modifier: 1",
        "-",
        "'\tEscape for text",
        "''\tsingle quote, literal: '",
        "-",
        "[strict]\tStyle to resolve dates and times strictly (must be first in pattern)",
        "[smart]\tStyle to resolve dates and times in a smart, or intelligent, manner (must be first in pattern)",
        "[lenient]\tStyle to resolve dates and times leniently (must be first in pattern)",
    };

    /**
     * Same layout as dateTimePatternHelp, giving decimal-format help for the Integer and Real
     * categories.
     */
    private static final String [] numberPatternHelp = new String [] {
        "\0<p style='width:700;'>The number patterns have the following syntax:" +
        "<blockquote><pre>\n" +
        "<i>Pattern:</i>\n" +
        "        <i>PositivePattern</i>\n" +
        "        <i>PositivePattern</i> ; <i>NegativePattern</i>\n" +
        "<i>PositivePattern:</i>\n" +
        "        <i>Prefix<sub>opt</sub></i> <i>Number</i> <i>Suffix<sub>opt</sub></i>\n" +
        "<i>NegativePattern:</i>\n" +
        "        <i>Prefix<sub>opt</sub></i> <i>Number</i> <i>Suffix<sub>opt</sub></i>\n" +
        "<i>Prefix:</i>\n" +
        "        any Unicode characters except &#92;uFFFE, &#92;uFFFF, and special characters\n" +
        "<i>Suffix:</i>\n" +
        "        any Unicode characters except &#92;uFFFE, &#92;uFFFF, and special characters\n" +
        "<i>Number:</i>\n" +
        "        <i>Integer</i> <i>Exponent<sub>opt</sub></i>\n" +
        "        <i>Integer</i> . <i>Fraction</i> <i>Exponent<sub>opt</sub></i>\n" +
        "<i>Integer:</i>\n" +
        "        <i>MinimumInteger</i>\n" +
        "        #\n" +
        "        # <i>Integer</i>\n" +
        "        # , <i>Integer</i>\n" +
        "<i>MinimumInteger:</i>\n" +
        "        0\n" +
        "        0 <i>MinimumInteger</i>\n" +
        "        0 , <i>MinimumInteger</i>\n" +
        "<i>Fraction:</i>\n" +
        "        <i>MinimumFraction<sub>opt</sub></i> <i>OptionalFraction<sub>opt</sub></i>\n" +
        "<i>MinimumFraction:</i>\n" +
        "        0 <i>MinimumFraction<sub>opt</sub></i>\n" +
        "<i>OptionalFraction:</i>\n" +
        "        # <i>OptionalFraction<sub>opt</sub></i>\n" +
        "<i>Exponent:</i>\n" +
        "        E <i>MinimumExponent</i>\n" +
        "<i>MinimumExponent:</i>\n" +
        "        0 <i>MinimumExponent<sub>opt</sub></i>\n" +
        "</pre></blockquote><p>A <code>DecimalFormat</code> pattern contains a positive and negative " +
            "subpattern, for example, <code>\"" + "#,##0.00;(#,##0.00)" + "\"</code>. Each " +
            "subpattern has a prefix, numeric part, and suffix. The negative subpattern " +
            "is optional; if absent, then the positive subpattern prefixed with the " +
            "localized minus sign (<code>'" + '-' + "'</code> in most locales) is used " +
            "as the negative subpattern. That is, <code>\"" + "0.00" + "\"</code> alone " +
            "is equivalent to <code>\"" + "0.00;-0.00" + "\"</code>. If there is an " +
            "explicit negative subpattern, it serves only to specify the negative " +
            "prefix and suffix; the number of digits, minimal digits, and other " +
            "characteristics are all the same as the positive pattern. That means that " +
            "<code>\"" + "#,##0.0#;(#)" + "\"</code> produces precisely " +
            "the same behavior as <code>\"" + "#,##0.0#;(#,##0.0#)" + "\"</code>.<p>" +
        "The prefixes, suffixes, and various symbols used for infinity, digits, thousands " +
            "separators, decimal separators, etc. may be set to arbitrary values, " +
            "and they will appear properly during formatting. However, care must " +
            "be taken that the symbols and strings do not conflict, or parsing " +
            "will be unreliable. For example, either the positive and negative " +
            "prefixes or the  suffixes must be distinct for the parsing to be " +
            "able to distinguish positive from negative values. (If they are identical, " +
            "then parsing will behave as if no negative subpattern was specified.) " +
            "Another example is that the decimal separator and thousands separator " +
            "should be distinct characters, or parsing will be impossible.<p>"  +
        "The grouping separator is commonly used for thousands, but in some " +
            "countries it separates ten-thousands. The grouping size is a constant " +
            "number of digits between the grouping characters, such as 3 for 100,000,000 " +
            "or 4 for 1,0000,0000. If you supply a pattern with " +
            "multiple grouping characters, the interval between the last one and the " +
            "end of the integer is the one that is used. So <code>\"" + "#,##,###,####" + 
            "\"</code> == <code>\"" + "######,####" + "\"</code> == <code>\"" +
            "##,####,####" + "\"</code>.<p>" +
        "<b><i>Special Pattern Characters</i></b><p>Many characters in a pattern " +
            "are taken literally; they are matched during parsing and output unchanged " +
            "during formatting. " +
            "Special characters, on the other hand, stand for other characters, " +
            "strings, or classes of characters. They must be quoted, unless noted " +
            "otherwise, if they are to appear in the prefix or suffix as literals.<p>" +
        "The characters listed here are used in non-localized patterns. " +
        "Localized patterns use the corresponding characters taken from the " +
        "locale information  (normally from the client session).<blockquote>" +
        "<table border=0 cellspacing=3 cellpadding=0>" +
        "<tr style='background-color:rgb(204,204,255);'>" +
            "<th align=left>Symbol" +
            "<th align=left>Location" +
            "<th align=left>Meaning" +
        "<tr valign=top>" +
            "<td><code>0" + "</code>" +
            "<td>Number" +
            "<td>Digit" +
        "<tr style='vertical-align:top;background-color:rgb(238,238,255);'>" +
            "<td><code>#" + "</code>" +
            "<td>Number" +
            "<td>Digit, zero shows as absent" +
        "<tr valign=top>" +
            "<td><code>." + "</code>" +
            "<td>Number" +
            "<td>Decimal separator or monetary decimal separator" +
        "<tr style='vertical-align:top;background-color:rgb(238,238,255);'>" +
            "<td><code>-" + "</code>" +
            "<td>Number" +
            "<td>Minus sign" +
        "<tr valign=top>" +
            "<td><code>," + "</code>" +
            "<td>Number" +
            "<td>Grouping separator" +
        "<tr style='vertical-align:top;background-color:rgb(238,238,255);'>" +
            "<td><code>E" + "</code>" +
            "<td>Number" +
            "<td>Separates mantissa and exponent in scientific notation. " +
                "<em>Need not be quoted in prefix or suffix.</em>" +
        "<tr valign=top>" +
            "<td><code>;" + "</code>" +
            "<td>Subpattern boundary" +
            "<td>Separates positive and negative subpatterns" +
        "<tr style='vertical-align:top;background-color:rgb(238,238,255);'>" +
            "<td><code>%" + "</code>" +
            "<td>Prefix or suffix" +
            "<td>Multiply by 100 and show as percentage" +
        "<tr valign=top>" +
            "<td><code>&#92;u2030" + "</code>" +
            "<td>Prefix or suffix" +
            "<td>Multiply by 1000 and show as per mille value" +
        "<tr style='vertical-align:top;background-color:rgb(238,238,255);'>" +
            "<td><code>&#164;" + "</code> (<code>" +
            "&#92;u00A4" + "</code>)" +
            "<td>Prefix or suffix" +
            "<td>Currency sign, replaced by currency symbol. If doubled, " +
            "replaced by international currency symbol." +
            "If present in a pattern, the monetary decimal separator is used " +
            "instead of the decimal separator." +
        "<tr valign=top>" +
            "<td><code>'" + "</code>" +
            "<td>Prefix or suffix" +
            "<td>Used to quote special characters in a prefix or suffix, for " +
            "example, <code>\"" + "'#'#" + "\"</code> formats 123 to" +
            "<code>\"" + "#123" + "\"</code>. To create a single quote " +
            "itself, use two in a row: <code>\"" + "# o''clock" + "\"</code>." +
        "</table></blockquote>" +

        "<b><i>Rounding</i></b><p>The DecimalFormat provides rounding modes defined " +
        "in RoundingMode for formatting. By default, " +
        "it uses RoundingMode.HALF_EVEN.",

        "0\tDigit",
        "#\tDigit, zero shows as absent",
        ".\tDecimal separator or monetary decimal separator",
        "-\tMinus sign",
        ",\tGrouping separator",
        "-",
        "E\tSeparates mantissa and exponent in scientific notation. Need not be quoted in prefix or suffix.",
        ";\tSubpattern boundary Yes Separates positive and negative subpatterns",
        "-",
        "%\tPrefix or suffix: multiply by 100 and show as percentage",
        "\u2030\tPrefix or suffix: multiply by 1000 and show as per mille value",
        "\u00A4\tPrefix or suffix: currency sign, replaced by currency symbol. If doubled, replaced by international currency symbol.",
        "'\tUsed to quote special characters in a prefix or suffix"
    };

    /**
     * Same layout, with HTML help first and then pattern rows, used as the Boolean category's
     * prompts.
     */
    private static final String [] booleanPatternHelp = new String [] {
        "\0The boolean formatter pattern consists of at least a pair of values separated by '|'. " +
            "Several pairs can be specified separated by commas.<p>" +
            "When several pairs are specified, only the first one is used for output.<p>" +
        "An option '[strict]' can prefix the pattern MUST match either false or true. Default behavior<p>" +
        "is to return FALSE when not matching any of the pair values. When not in strict mode, the strings<p>" +
        "are all trimmed before comparing with case insensitive string compare.",
        "true|false,1|0,Yes|No\tSeveral boolean pairs",
        "1|0\tEither 1 or 0",
        "Yes|No\tEither Yes or No",
        "[strict]\tRequires the parsed input to match exactly one item in the pattern (must be first in pattern)"
    };

    /**
     * Tries each type in guessTypes order with the one-argument parse, and the first one that does
     * not throw wins. Text accepted by both Long and Double is reported as Long because Long is
     * tried first, and text no candidate parses falls back to String.
     */
    public static Type guessType (String text) {

        for (Type t: Type.guessTypes) {
            try {
                t.valueObject.parse(text);
                return t;
            }
            catch (Throwable e) {
                // not parseable as this type, try the next one
            }
        }

        return Type.String;
    }

    /**
     * Never null for instances made by the shown constructors and factories.
     */
    public final Value.Type type;
    /**
     * May be null to represent an SQL-style null of the given type.
     */
    public final Object value;

    /**
     * Every public path ends here. No check is made that the object fits the type's value class,
     * so callers must pair them correctly.
     */
    private Value (Object value, Type type) {

        this.value = value;
        this.type = type;
    }

    /**
     * Reads the form written by initialize: a "type" attribute naming a constant, and either
     * null="true" or a "value" attribute handed to the handler's load together with the element.
     */
    public Value (Element element) throws Exception {

        // valueOf throws IllegalArgumentException when the attribute names no constant, which
        // includes a missing attribute, since DOM getAttribute then returns an empty string.
        type = Value.Type.valueOf (element.getAttribute ("type"));

        Object  value = null;

        // Only the exact string "true" marks a null value. An absent "null" attribute reads as
        // empty and leads to load.
        if (! element.getAttribute("null").equals("true")) {
            value = type.valueObject.load (element.getAttribute ("value"), element);
        }

        this.value = value;
    }

    /**
     * Infers the type via getValueType. A null argument throws NullPointerException and an object
     * of an unregistered class throws IllegalArgumentException, so no null-valued Value is made
     * here.
     */
    public Value (Object value) {
        this.type = getValueType (value);
        if (type != null) {
            this.value = value;
        }
        else {
            if (value != null) {
                throw new IllegalArgumentException("value has unsupported class '" +
                    value.getClass().getName() + "', value = " + value);
            }
            else {
                throw new NullPointerException ("value==null");
            }
        }
    }

    /**
     * A null String gives a String-typed Value holding null rather than throwing, unlike the
     * Object constructor.
     */
    public Value (String x) {

        this (x, Type.String);
    }


    public Value (KString x) {

        this (x, Type.KString);
    }

    /**
     * Maps the primitive to the canonical Boolean.TRUE or Boolean.FALSE constant.
     */
    public Value (boolean x) {

        this (x ? Boolean.TRUE: Boolean.FALSE, Type.Boolean);
    }

    public Value (Boolean x) {

        this (x, Type.Boolean);
    }

    public Value (byte x) {

        this (Byte.valueOf (x), Type.Byte);
    }

    public Value (Byte x) {

        this (x, Type.Byte);
    }

    public Value (BigDecimal x) {

        this (x, Type.BigDecimal);
    }

    public Value (short x) {

        this (Short.valueOf (x), Type.Short);
    }

    public Value (Short x) {

        this (x, Type.Short);
    }

    public Value (int x) {

        this (Integer.valueOf(x), Type.Integer);
    }

    public Value (Integer x) {

        this (x, Type.Integer);
    }

    public Value (long x) {

        this (Long.valueOf(x), Type.Long);
    }

    public Value (Long x) {

        this (x, Type.Long);
    }

    public Value (float x) {

        this (Float.valueOf(x), Type.Float);
    }

    public Value (Float x) {

        this (x, Type.Float);
    }

    public Value (double x) {

        this (Double.valueOf(x), Type.Double);
    }

    public Value (Double x) {

        this (x, Type.Double);
    }

    public Value (LocalTime x) {

        this (x, Type.LocalTime);
    }

    public Value (OffsetTime x) {

        this (x, Type.OffsetTime);
    }

    /**
     * Reads the millis as an instant in UTC and keeps the time of day, so 3_723_000 gives 01:02:03
     * and -1000 gives 23:59:59.
     */
    public static Value fromLocalTime (long when) {

        return new Value (LocalDateTime.ofInstant (Instant.ofEpochMilli (when), ZoneOffset.UTC).toLocalTime(), Type.LocalTime);
    }

    /**
     * java.sql.Time.toLocalTime takes its fields from the default time zone, unlike the long and
     * java.util.Date overloads, which use UTC.
     */
    public static Value fromLocalTime (java.sql.Time x) {

        return new Value (x.toLocalTime(), Type.LocalTime);
    }

    /**
     * Overload resolution uses the static type, so a java.sql.Time passed as a java.util.Date
     * takes this UTC path.
     */
    public static Value fromLocalTime (java.util.Date x) {

        return new Value (LocalDateTime.ofInstant (Instant.ofEpochMilli (x.getTime()), ZoneOffset.UTC).toLocalTime(), Type.LocalTime);
    }

    public Value (LocalDate x) {

        this (x, Type.LocalDate);
    }

    /**
     * The deprecated Date getters read the calendar day in the default time zone. getYear is
     * offset by 1900 and getMonth is zero-based, so a getMonth of 0 becomes month 1. The same
     * millis can therefore give a different day than fromLocalDateTime(long), which uses UTC.
     */
    public static Value fromLocalDate (long when) {

        Date    d = new Date (when);

        return new Value (LocalDate.of ((d.getYear() + 1900), (d.getMonth() + 1), d.getDate()), Type.LocalDate);
    }

    /**
     * java.sql.Date.toLocalDate reads its fields in the default time zone.
     */
    public static Value fromLocalDate (java.sql.Date x) {

        return new Value (x.toLocalDate(), Type.LocalDate);
    }

    /**
     * Same default-zone field arithmetic as the long overload, applied to the given Date.
     */
    public static Value fromLocalDate (java.util.Date x) {

        return new Value (LocalDate.of ((x.getYear() + 1900), (x.getMonth() + 1), x.getDate()), Type.LocalDate);
    }

    public Value (MonthDay x) {

        this (x, Type.MonthDay);
    }

    public Value (Year x) {

        this (x, Type.Year);
    }

    public Value (YearMonth x) {

        this (x, Type.YearMonth);
    }

    public Value (LocalDateTime x) {

        this (x, Type.LocalDateTime);
    }

    /**
     * Interprets the millis in UTC, so 90_000 gives 00:01:30 on the epoch day.
     */
    public static Value fromLocalDateTime (long when) {

        LocalDateTime ldt = LocalDateTime.ofInstant (Instant.ofEpochMilli (when), ZoneOffset.UTC);

        return new Value (ldt, Type.LocalDateTime);
    }

    /**
     * Timestamp.toLocalDateTime keeps the nanosecond field and reads its fields in the default
     * time zone.
     */
    public static Value fromLocalDateTime (java.sql.Timestamp x) {

        LocalDateTime ldt = x.toLocalDateTime();

        return new Value (ldt, Type.LocalDateTime);
    }

    /**
     * Unlike the Timestamp overload, this reads the instant in UTC.
     */
    public static Value fromLocalDateTime (java.util.Date x) {

        LocalDateTime ldt = LocalDateTime.ofInstant (x.toInstant(), ZoneOffset.UTC);

        return new Value (ldt, Type.LocalDateTime);
    }

    public Value (OffsetDateTime x) {

        this (x, Type.OffsetDateTime);
    }

    public Value (ZonedDateTime x) {

        this (x, Type.ZonedDateTime);
    }

    /**
     * Keeps the calendar's own time zone by converting it to a ZoneId, rather than using UTC or
     * the default zone.
     */
    public static Value fromCalendar (java.util.Calendar x) {

        return new Value (ZonedDateTime.ofInstant (x.toInstant(), x.getTimeZone().toZoneId()), Type.ZonedDateTime);
    }

    public Value (ImmutableXMLGregorianCalendar x) {

        this (x, Type.XMLGregorianCalendar);
    }

    /**
     * Wraps the mutable calendar in ImmutableXMLGregorianCalendar, the class the accessors expect
     * for this type.
     */
    public Value (XMLGregorianCalendar x) {

        this (new ImmutableXMLGregorianCalendar (x), Type.XMLGregorianCalendar);
    }

    /**
     * Maps the XML schema type of the calendar to the closest java.time type. A time zone is kept
     * only for dateTime; the time and date cases ignore it, and gMonth and gDay become plain
     * Integer values.
     */
    public static Value fromDateBasedValue (XMLGregorianCalendar x){

        Object  obj;
        Type    t;

        // getXMLSchemaType derives the schema name from which fields are set and throws
        // IllegalStateException when they form no valid combination.
        switch (x.getXMLSchemaType().getLocalPart()) {
            case "dateTime": {
                // Has dateTime(year, month, day, hour, minute, second)
                BigDecimal fs = x.getFractionalSecond();
                int nanoSecond = 0;
                if (fs != null) {
                    // The fraction is shifted to nanoseconds, so 0.5 becomes 500000000. intValue
                    // drops digits beyond the ninth, so 0.1234567891 becomes 123456789.
                    nanoSecond = fs.movePointRight(9).intValue();
                }
                // Has optional time zone
                int timezoneMinutes = x.getTimezone();
                // The XML timezone is in minutes, so 90 becomes ZoneOffset.ofTotalSeconds(5400),
                // which is +01:30.
                if (timezoneMinutes != DatatypeConstants.FIELD_UNDEFINED) {
                    // Has time zone
                    ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(timezoneMinutes * 60);
                    obj = OffsetDateTime.of(x.getYear(), x.getMonth(), x.getDay(), x.getHour(), x.getMinute(), x.getSecond(), nanoSecond, zoneOffset);
                    t = Type.OffsetDateTime;
                }
                else {
                    // Has no optional time zone
                    obj = LocalDateTime.of(x.getYear(), x.getMonth(), x.getDay(), x.getHour(), x.getMinute(), x.getSecond(), nanoSecond);
                    t = Type.LocalDateTime;
                }
                break;
            }

            // The timezone field is not read here, so an offset on the calendar is lost.
            case "time": {
                // Has time(hour, minute, second)
                BigDecimal fs = x.getFractionalSecond();
                if (fs == null) {
                    obj = LocalTime.of(x.getHour(), x.getMinute(), x.getSecond());
                }
                else {
                    obj = LocalTime.of(x.getHour(), x.getMinute(), x.getSecond(), fs.movePointRight(9).intValue());
                }
                t = Type.LocalTime;
                break;
            }

            // The timezone is dropped here as well.
            case "date": {
                // Has date(year, month, day)
                obj = LocalDate.of(x.getYear(), x.getMonth(), x.getDay());
                t = Type.LocalDate;
                break;
            }

            case "gYearMonth": {
                // has gYearMonth(year, month)
                obj = YearMonth.of(x.getYear(), x.getMonth());
                t = Type.YearMonth;
                break;
            }

            case "gMonthDay": {
                // has gMonthDay(month, day)
                obj = MonthDay.of(x.getMonth(), x.getDay());
                t = Type.MonthDay;
               break;
            }

            case "gYear": {
                // has gYear(year)
                obj = Year.of(x.getYear());
                t = Type.Year;
               break;
            }

            // The schema types that hold a single field become Integer-typed values, so a gMonth
            // of 7 gives Integer 7.
            case "gMonth": {
                // has gMonth(month)
                obj = Integer.valueOf (x.getMonth());
                t = Type.Integer;
                break;
            }

            case "gDay": {
                // has gDay(day)
                obj = Integer.valueOf(x.getDay());
                t = Type.Integer;
               break;
            }

            // Any schema name outside the cases above ends here with IllegalStateException.
            default: {
                throw new IllegalStateException("Unknown datatype: " + x.getXMLSchemaType());
            }
        }

        return new Value (obj, t);
    }


    public Value (Duration x) {

        this (x, Type.Duration);
    }

    /**
     * longValue truncates, so 1.9 gives one millisecond. A null argument throws
     * NullPointerException.
     */
    public static Value fromDurationInMillis (Number x) {

        return new Value (Duration.ofMillis (x.longValue()));
    }

    public Value (Period x) {

        this (x, Type.Period);
    }

    /**
     * Stores the JAXP duration as it is under XMLDuration, which is distinct from the java.time
     * Duration type.
     */
    public Value (javax.xml.datatype.Duration x) {

        this (x, Type.XMLDuration);
    }

    /**
     * Stores the array reference itself, so later writes to the caller's array change this Value's
     * content and hash.
     */
    public Value (byte[] x) {

        this (x, Type.Binary);
    }

    /**
     * Writes the attributes that the Element constructor reads back: the constant's name, then
     * either null="true" or the handler's serialized value.
     */
    public void initialize (Element xml) throws Exception {

        xml.setAttribute("type", type.name());

        if (value == null) {
            xml.setAttribute("null", "true");
        }
        else {
            // saveCast may also write into the element, which the Element constructor's load
            // receives in turn.
            xml.setAttribute("value", type.valueObject.saveCast (value, xml));
        }
    }

    public boolean isNull () {
        return value == null;
    }

    public String getTypeString() {
        return type.name();
    }

    /**
     * A null value prints as "Long[null]", because toString returns null and string concatenation
     * renders it as "null".
     */
    public String toStringWithType () {
        return type.name() + "[" + toString() + "]";
    }

    /**
     * Delegates to the strict comparison, so values of different types are never equal here, for
     * example Integer 1 and Long 1.
     */
    @Override
    public boolean equals (Object object) {

        return
            object instanceof Value &&
            equals ((Value)object);
    }

    /*
     * Remember DOUBLE.equals (FLOAT) returns always false ...
     */
    public boolean equals (Value other, boolean equalObjectsIfCanConvert) {

        // Converts the other value into this type, so the comparison is not symmetric. When this
        // value is null, only a null other value matches. A failed conversion counts as unequal,
        // because convert turns every Exception into ParseException.
        if (equalObjectsIfCanConvert && other != null && other.type != type) {
            try {
                return value != null ? Objects.deepEquals (value, other.convert (type).value): other.value == null;
            }
            catch (ParseException e) {
                return false;
            }
        }

        // deepEquals compares byte[] contents rather than references, which matches the
        // deepHashCode used in hashCode.
        return
            other != null &&
            other.type == type &&
            Objects.deepEquals (value, other.value);
    }

    public boolean equals (Value value) {
        return equals (value, false);
    }

    /*
     * Remember DOUBLE.equals (FLOAT) returns always false ...
     */
    public static boolean equals (Value a, Value b, boolean equalObjectsIfCanConvert) {
        // Null-safe: two nulls are equal and a null against a non-null is not.
        return a != null ? a.equals (b, equalObjectsIfCanConvert): b == null;
    }

    public static boolean equals (Value a, Value b) {
        return equals (a, b, false);
    }

    /**
     * A KString is cloned and rewrapped so that each Value owns its own text. Every other type
     * returns this same instance.
     */
    @Override
    public Value clone () {

        return value instanceof KString ?
            new Value (((KString)value).clone(), Type.KString): this;
    }

    /**
     * Only KString contents are released, and every other type makes this a no-op.
     */
    public void dispose () {

        if (value instanceof KString) {
            ((KString)value).dispose();
        }
    }

    @Override
    public int hashCode () {

        // deepHashCode hashes array contents, keeping equal byte[] values consistent with strict
        // equals. Values that are equal only through conversion may have different hashes.
        return Arrays.deepHashCode (new Object [] {type, value});
    }

    /**
     * Formats this Value through the static overload.
     */
    public String getString (String pattern, LocaleInfo localeInfo) throws IllegalArgumentException {

        return getString (this.value, this.type, pattern, localeInfo);
    }

    /**
     * A null value gives null whatever the pattern, and a null pattern uses the handler's forced
     * string form. Otherwise errors become IllegalArgumentException: an IllegalArgumentException
     * passes through, a ClassCastException gets a fixed message, and any other exception keeps its
     * own message.
     */
    public static String getString (Object value, Value.Type type, String pattern, LocaleInfo localeInfo) throws IllegalArgumentException {

        if (value == null) {
            return null;
        }

        // The unchecked cast lets any object reach the handler, so a value that doesn't fit
        // surfaces as the ClassCastException caught below.
        @SuppressWarnings("unchecked")
        IValueObject<Object> valueObject = (IValueObject<Object>)type.valueObject;

        if (pattern == null) {
            return valueObject.toStringForced (value);
        }

        try {
            return valueObject.toStringCast (value, pattern, localeInfo);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException ("Invalid value object class for the type", e);
        }
        catch (Exception e) {
            throw new IllegalArgumentException (e.getMessage(), e);
        }
    }

    /**
     * A null string gives a fresh null-valued Value of the type, not the shared nullValue, and
     * throws only if the type is also null. ParseException from the handler propagates, and any
     * other failure is wrapped in IllegalArgumentException with the input in the message.
     */
    public static Value parseValue (String s, Value.Type type, String pattern, LocaleInfo localeInfo) throws ParseException, IllegalArgumentException {

        if (s == null) {
            if (type == null) {
                throw new NullPointerException ("Type is null");
            }
            return new Value (null, type);
        }
        try {
            Object  obj = type.valueObject.parse (s, pattern, localeInfo);

            return new Value (obj, type);
        }
        catch (ParseException e) {
            throw e;
        }
        catch (Throwable e) {
            throw new IllegalArgumentException("Failed parsing " + type.name() + " value object: " + s, e);
        }
    }

    public int getSQLType () {

        return type.getSQLType();
    }

    /**
     * Non-zero only for a non-null BigDecimal, so 12.340 gives 3 while every other type gives 0.
     */
    public int getScale () {

        return type == Type.BigDecimal && value != null ? ((BigDecimal)value).scale(): 0;
    }

    /**
     * Passes the current type as the source so the handler can choose a conversion path, with no
     * locale. Non-parse failures, including a null target type, become a ParseException at offset
     * 0 that carries the original exception as its cause.
     */
    public Value convert (Value.Type type) throws ParseException {

        try {
            return new Value (type.valueObject.convert (value, this.type, null), type);
        }
        catch (ParseException e) {
            throw e;
        }
        catch (Exception e) {
            throw (ParseException)new ParseException("Failed conversion", 0).initCause(e);
        }
    }

    /**
     * Same as convert(Type) but passes localeInfo through to the handler.
     */
    public Value convert (Value.Type type, LocaleInfo localeInfo) throws ParseException {

        try {
            return new Value (type.valueObject.convert (value, this.type, localeInfo), type);
        }
        catch (ParseException e) {
            throw e;
        }
        catch (Exception e) {
            throw (ParseException)new ParseException("Failed conversion", 0).initCause(e);
        }
    }

    /**
     * Returns Java null, not the string "null", for a null value.
     */
    @Override
    public String toString() {

        return value == null ? null: type.valueObject.toStringForced (value);
    }

    /**
     * An existing KString is returned without cloning, so disposing it affects this Value. Other
     * values are rendered to a plain KString, and a formatting failure returns null.
     */
    public KString toKString () {

        if (value == null) {
            return null;
        }
        if (value instanceof KString) {
            return (KString)value;
        }

        try {
            return KString.newPlainKString (type.valueObject.toStringForced(value));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Each toX accessor follows this shape: null stays null, a value already of the target class
     * is returned as it is, and anything else goes through the target type's converter with this
     * type as source. Any exception gives null, so null means either a null value or a failed
     * conversion.
     */
    public Boolean toBoolean() {

        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        try {
            return (Boolean)Type.Boolean.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Only a value that is already a Byte skips the converter; a Short holding a small number
     * still goes through Byte's handler.
     */
    public Byte toByte() {

        if (value == null) {
            return null;
        }
        if (value instanceof Byte) {
            return (Byte)value;
        }
        try {
            return (Byte)Type.Byte.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * A Byte value is converted by Short's handler, not widened here.
     */
    public Short toShort() {

        if (value == null) {
            return null;
        }
        if (value instanceof Short) {
            return (Short)value;
        }
        try {
            return (Short)Type.Short.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Only an exact Integer instance is returned directly.
     */
    public Integer toInteger() {

        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer)value;
        }
        try {
            return (Integer)Type.Integer.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The direct path is taken only for Long, so the other integer types go through Long's
     * handler.
     */
    public Long toLong() {

        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long)value;
        }
        try {
            return (Long)Type.Long.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * A Double value is converted by Float's handler rather than narrowed here.
     */
    public Float toFloat() {

        if (value == null) {
            return null;
        }
        if (value instanceof Float) {
            return (Float)value;
        }
        try {
            return (Float)Type.Float.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through Double's handler, with no locale information.
     */
    public Double toDouble() {

        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return (Double)value;
        }
        try {
            return (Double)Type.Double.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through BigInteger's handler unless the value is already a BigInteger.
     */
    public BigInteger toBigInteger() {

        if (value == null) {
            return null;
        }
        if (value instanceof BigInteger) {
            return (BigInteger)value;
        }
        try {
            return (BigInteger)Type.BigInteger.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * A BigDecimal is returned as it is, scale included.
     */
    public BigDecimal toBigDecimal() {

        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        try {
            return (BigDecimal)Type.BigDecimal.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts with no locale information. toSQLTime builds on this result.
     */
    public LocalTime toLocalTime() {

        if (value == null) {
            return null;
        }
        if (value instanceof LocalTime) {
            return (LocalTime)value;
        }
        try {
            return (LocalTime)Type.LocalTime.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The no-argument form passes null locale information to the converter.
     */
    public OffsetTime toOffsetTime() {

        return toOffsetTime (null);
    }

    /**
     * localeInfo is handed to OffsetTime's converter unchanged.
     */
    public OffsetTime toOffsetTime (LocaleInfo localeInfo) {

        if (value == null) {
            return null;
        }
        if (value instanceof OffsetTime) {
            return (OffsetTime)value;
        }
        try {
            return (OffsetTime)Type.OffsetTime.valueObject.convert (value, type, localeInfo);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through LocalDate's handler. toSQLDate builds on this result.
     */
    public LocalDate toLocalDate() {

        if (value == null) {
            return null;
        }
        if (value instanceof LocalDate) {
            return (LocalDate)value;
        }
        try {
            return (LocalDate)Type.LocalDate.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through MonthDay's handler, which can succeed only where that handler supports the
     * source type.
     */
    public MonthDay toMonthDay() {

        if (value == null) {
            return null;
        }
        if (value instanceof MonthDay) {
            return (MonthDay)value;
        }
        try {
            return (MonthDay)Type.MonthDay.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through Year's handler with this type as source.
     */
    public Year toYear() {

        if (value == null) {
            return null;
        }
        if (value instanceof Year) {
            return (Year)value;
        }
        try {
            return (Year)Type.Year.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through YearMonth's handler with no locale information.
     */
    public YearMonth toYearMonth() {

        if (value == null) {
            return null;
        }
        if (value instanceof YearMonth) {
            return (YearMonth)value;
        }
        try {
            return (YearMonth)Type.YearMonth.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes null locale information. toSQLTimestamp builds on this form.
     */
    public LocalDateTime toLocalDateTime() {

        return toLocalDateTime (null);
    }

    /**
     * localeInfo is passed through to LocalDateTime's converter.
     */
    public LocalDateTime toLocalDateTime (LocaleInfo localeInfo) {

        if (value == null) {
            return null;
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime)value;
        }
        try {
            return (LocalDateTime)Type.LocalDateTime.valueObject.convert (value, type, localeInfo);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes null locale information. toDate builds on this form.
     */
    public OffsetDateTime toOffsetDateTime() {

        return toOffsetDateTime (null);
    }

    /**
     * Returns the stored instance directly when it already is an OffsetDateTime.
     */
    public OffsetDateTime toOffsetDateTime (LocaleInfo localeInfo) {

        if (value == null) {
            return null;
        }
        if (value instanceof OffsetDateTime) {
            return (OffsetDateTime)value;
        }
        try {
            return (OffsetDateTime)Type.OffsetDateTime.valueObject.convert (
                value, type, localeInfo);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes null locale information. toGregorianCalendar builds on this form.
     */
    public ZonedDateTime toZonedDateTime() {

        return toZonedDateTime (null);
    }

    /**
     * localeInfo is passed through to ZonedDateTime's converter.
     */
    public ZonedDateTime toZonedDateTime (LocaleInfo localeInfo) {

        if (value == null) {
            return null;
        }
        if (value instanceof ZonedDateTime) {
            return (ZonedDateTime)value;
        }
        try {
            return (ZonedDateTime)Type.ZonedDateTime.valueObject.convert (
                value, type, localeInfo);
        }
        catch (Exception e) {
            return null;
        }
    }

    public ImmutableXMLGregorianCalendar toXMLGregorianCalendar() {

        return toXMLGregorianCalendar (null);
    }

    /**
     * Checks for the wrapper class that the XMLGregorianCalendar constructors store, not for the
     * JAXP base class.
     */
    public ImmutableXMLGregorianCalendar toXMLGregorianCalendar (LocaleInfo localeInfo) {

        if (value == null) {
            return null;
        }
        if (value instanceof ImmutableXMLGregorianCalendar) {
            return (ImmutableXMLGregorianCalendar)value;
        }
        try {
            return (ImmutableXMLGregorianCalendar)Type.XMLGregorianCalendar.valueObject.convert (
                value, type, localeInfo);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Only java.time.Duration skips the converter. A JAXP duration goes through the handler.
     */
    public Duration toDuration() {

        if (value == null) {
            return null;
        }
        if (value instanceof Duration) {
            return (Duration)value;
        }
        try {
            return (Duration)Type.Duration.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through Period's handler with no locale information.
     */
    public Period toPeriod() {

        if (value == null) {
            return null;
        }
        if (value instanceof Period) {
            return (Period)value;
        }
        try {
            return (Period)Type.Period.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts through XMLDuration's handler for any value that is not already a JAXP duration.
     */
    public javax.xml.datatype.Duration toXMLDuration() {

        if (value == null) {
            return null;
        }
        if (value instanceof javax.xml.datatype.Duration) {
            return (javax.xml.datatype.Duration)value;
        }
        try {
            return (javax.xml.datatype.Duration)Type.XMLDuration.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this Value.
     */
    public byte[] toBinary() {

        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[])value;
        }
        try {
            return (byte[])Type.Binary.valueObject.convert (value, type, null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Goes through OffsetDateTime and keeps millisecond precision, so 1_500_000 nanoseconds of
     * fraction becomes 1 millisecond. Any failed conversion gives null.
     */
    public java.util.Date toDate () {

        OffsetDateTime x = toOffsetDateTime();

        if (x == null) {
            return null;
        }

        long    when = x.toInstant().toEpochMilli();

        return new Date (when);
    }

    /**
     * Timestamp.valueOf reads the LocalDateTime in the default time zone and keeps its
     * nanoseconds.
     */
    public Timestamp toSQLTimestamp () {

        LocalDateTime x = toLocalDateTime();

        if (x == null) {
            return null;
        }

        return Timestamp.valueOf (x);
    }

    /**
     * java.sql.Time.valueOf drops the nanosecond part of the LocalTime.
     */
    public java.sql.Time toSQLTime () {

        LocalTime x = toLocalTime();

        if (x == null) {
            return null;
        }

        return java.sql.Time.valueOf (x);
    }

    /**
     * Builds a java.sql.Date from the LocalDate's year, month and day fields.
     */
    public java.sql.Date toSQLDate () {

        LocalDate x = toLocalDate();

        if (x == null) {
            return null;
        }

        return java.sql.Date.valueOf (x);
    }

    /**
     * GregorianCalendar.from keeps the zone of the ZonedDateTime, which may have come from a
     * conversion with null locale information.
     */
    public GregorianCalendar toGregorianCalendar () {

        ZonedDateTime x = toZonedDateTime();

        if (x == null) {
            return null;
        }

        return GregorianCalendar.from (x);
    }

    /**
     * Null values and non-Temporal values such as Duration or MonthDay fail with
     * IllegalStateException. An adjuster whose result is no longer of the type's value class gives
     * DateTimeException, so the returned Value always keeps this type. This Value is left
     * unchanged.
     */
    public Value adjust (TemporalAdjuster adj) throws DateTimeException, ArithmeticException  {

        if (value == null) {
            throw new IllegalStateException("Current value is null and cannot be adjusted");
        }

        if ((value instanceof Temporal) == false) {
            throw new IllegalStateException("Value type is not a Temporal type");
        }

        Temporal newValue = adj.adjustInto((Temporal)value);

        if (type.valueObject.getValueClass().isInstance(newValue) == false) {
            throw new DateTimeException("Wrong new temporal, should have been " + type.valueObject.getValueClass().getName() + " but is " + newValue.getClass().getName());
        }

        return new Value (newValue, type);
    }
}
