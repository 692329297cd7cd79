/*
 * Pins down exact results for Value's parsing, formatting, conversion and XML round trip. Each
 * test builds values directly or through Value.parseValue with a pattern and a LocaleInfo. It then
 * checks the held value, the formatted string, or the ParseException thrown together with its
 * cause. Conversions come in a strict form (convert, which throws ParseException) and lenient
 * forms (toInteger, ofType), which give null instead. The last test reloads the classes in a
 * separate class loader, so that Value.Type initialises before Value.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.text.KString;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Value as VS fields and database columns use it: parse and format with patterns, convert, save in XML. */
class ValueTest {

    /**
     * Two locales whose number separators are swapped ("1,234.50" against "1.234,5"), so the same
     * pattern shows the locale's effect.
     */
    private static final LocaleInfo US = LocaleInfo.getLocaleInfo("en-US");
    private static final LocaleInfo DE = LocaleInfo.getLocaleInfo("de-DE");

    @Test
    void parsesAndFormatsWithLocalePatterns() throws Exception {
        // Under de-DE "." groups and "," separates decimals, so "1.234,5" parses to 1234.5. The
        // pattern's two decimals apply only when formatting, as the US string below shows.
        Value amount = Value.parseValue("1.234,5", Value.Type.BigDecimal, "#,##0.00", DE);
        assertEquals(new BigDecimal("1234.5"), amount.value);
        assertEquals("1,234.50", amount.getString("#,##0.00", US));
        assertEquals(1234, Value.parseValue("1,234", Value.Type.Integer, "#,##0", US).value);

        Value day = Value.parseValue("29 Feb 2024", Value.Type.LocalDate, "dd MMM yyyy", US);
        assertEquals(LocalDate.of(2024, 2, 29), day.value);
        assertEquals("2024-02-29", day.toString());

        // With no pattern, surrounding blanks are ignored. "maybe" against the non-strict pattern
        // "on|off" falls back to FALSE rather than failing; the "[strict]" prefix in the next test
        // turns that into a ParseException.
        assertEquals(Boolean.TRUE, Value.parseValue(" yes ", Value.Type.Boolean, null, null).value);
        assertEquals(Boolean.FALSE, Value.parseValue("maybe", Value.Type.Boolean, "on|off", null).value);
        // True formats with the first word of the first alternative pair, giving "Ja".
        assertEquals("Ja", new Value(true).getString("Ja|Nein,1|0", null));

        // 258 is 0x0102, and converting the int to Binary yields four big-endian bytes, so the hex
        // form is "00000102".
        assertEquals("00000102", new Value(258).convert(Value.Type.Binary).getString("hex", null));
        // 51 hours and 4 minutes is 2 days and 3 hours and 4 minutes, so the "period" pattern
        // splits the hours into days: P2DT3H4M.
        assertEquals("P2DT3H4M", new Value(Duration.ofHours(51).plusMinutes(4)).getString("period", null));
        assertEquals("29.02.2024", day.getString("dd.MM.yyyy", DE));
    }

    @Test
    void convertsAcrossTypes() throws Exception {
        Value day = new Value(LocalDate.of(2024, 2, 29));
        Value millis = day.convert(Value.Type.Long);
        // 2024-02-29 is 19,782 days after 1970-01-01, and 19,782 × 86,400,000 ms =
        // 1,709,164,800,000. The expected value is therefore midnight UTC of that day.
        assertEquals(1709164800000L, millis.value);
        assertEquals(day, millis.convert(Value.Type.LocalDate));
        assertEquals(day, new Value("2024-02-29").convert(Value.Type.LocalDate));
        assertEquals(LocalTime.of(10, 15, 30), new Value(LocalDateTime.of(2024, 2, 29, 10, 15, 30)).toLocalTime());

        // The two bytes read big-endian: 1 × 256 + 2 = 258.
        assertEquals(258, new Value(new byte[] { 1, 2 }).toInteger());
        // The float 1.1f must come back as the double 1.1, not as the float's exact binary value
        // widened.
        assertEquals(1.1d, new Value(1.1f).toDouble());
        assertEquals(Duration.ofDays(2), new Value(Period.ofDays(2)).toDuration());
        assertTrue(new Value(2).toBoolean());

        // The third argument lets an Integer 5 equal a Long 5. The two-argument form keeps them
        // apart because their types differ.
        assertTrue(Value.equals(new Value(5), new Value(5L), true));
        assertFalse(Value.equals(new Value(5), new Value(5L)));

        assertEquals(Value.Type.LocalDate, Value.ofSQLType(java.sql.Date.valueOf("2020-01-02"), java.sql.Types.DATE).type);
        assertEquals(Value.Type.BigDecimal, Value.typeFromSQLType(java.sql.Types.NUMERIC));
    }

    @Test
    void failingConversionsAreReported() throws Exception {
        // Every strict conversion failure surfaces as a ParseException, with the underlying
        // exception kept as its cause.
        ParseException notNumber = assertThrows(ParseException.class, () -> new Value("abc").convert(Value.Type.Integer));
        assertInstanceOf(NumberFormatException.class, notNumber.getCause());
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), 1.5 has a fraction, and months
        // have no fixed length as a Duration. Each therefore fails with an ArithmeticException
        // cause.
        assertInstanceOf(ArithmeticException.class,
            assertThrows(ParseException.class, () -> new Value(3_000_000_000L).convert(Value.Type.Integer)).getCause());
        assertInstanceOf(ArithmeticException.class,
            assertThrows(ParseException.class, () -> new Value(1.5).convert(Value.Type.Long)).getCause());
        assertInstanceOf(ArithmeticException.class,
            assertThrows(ParseException.class, () -> new Value(Period.ofMonths(2)).convert(Value.Type.Duration)).getCause());
        assertInstanceOf(IllegalArgumentException.class,
            assertThrows(ParseException.class, () -> new Value(LocalDate.EPOCH).convert(Value.Type.Boolean)).getCause());

        // Parsing "12x" stops at the "x", index 2, and that index is reported as the error offset.
        assertEquals(2, assertThrows(ParseException.class,
            () -> Value.parseValue("12x", Value.Type.Integer, "#,##0", US)).getErrorOffset());
        assertThrows(ParseException.class, () -> Value.parseValue("maybe", Value.Type.Boolean, "[strict]on|off", null));
        assertThrows(IllegalArgumentException.class, () -> Value.parseValue("AA==", Value.Type.Binary, "octal", null));

        // the lenient forms give null instead
        assertNull(new Value(3_000_000_000L).toInteger());
        // The lenient forms return null for the same inputs that make convert throw. canConvertTo
        // answers the question without attempting a conversion.
        assertNull(Value.ofType("abc", Value.Type.Integer, null));
        assertFalse(Value.Type.LocalDate.canConvertTo(Value.Type.Boolean));
    }

    @Test
    void savedInXmlAndReadBack() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element html = doc.createElement("field");
        Element empty = doc.createElement("field");

        // initialize writes the value, type and content, into the element. The Value(Element)
        // constructor reads it back, including the HTML flag and the one IZ tag with its
        // reference.
        new Value(new KString(KString.Type.HTML, "<b>Hi</b> <IZ type=\"tt\" ref=\"app:/text/main/hello\">")).initialize(html);
        // A typed null must survive the round trip and compare equal to the type's nullValue.
        Value.Type.LocalDateTime.nullValue.initialize(empty);

        Value back = new Value(html);
        assertEquals(Value.Type.KString, back.type);
        KString text = (KString)back.value;
        assertTrue(text.isHTML());
        assertEquals(1, text.getTags().length);
        assertEquals("app:/text/main/hello", text.getTags()[0].getReference());
        assertEquals(Value.Type.LocalDateTime.nullValue, new Value(empty));
    }

    /** Binary values are equal by their bytes, and a type is guessed whichever of Value and Value.Type a program loads first. */
    @Test
    void binaryEqualityAndTypeGuessing() throws Exception {
        Value bytes = new Value(new byte[] {1, 2});
        // Equality and hash code go by the array contents, not by array identity.
        assertEquals(bytes, new Value(new byte[] {1, 2}));
        assertEquals(bytes.hashCode(), new Value(new byte[] {1, 2}).hashCode());

        // Rebuilds the test's class path as URLs, so that a separate loader can load the
        // application classes anew.
        URL[] classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(path -> {
            try {
                return new File(path).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }).toArray(URL[]::new);
        // The platform loader as parent means Value and Value.Type are not shared with this test's
        // loader, so their static initialisation runs again.
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            // Initialising Value$Type first reverses the usual order. guessType must still
            // classify "42" as Long.
            Class.forName("com.galvedor.Value$Type", true, loader);
            assertEquals("Long", Class.forName("com.galvedor.Value", true, loader).getMethod("guessType", String.class).invoke(null, "42").toString());
        }
    }
}
