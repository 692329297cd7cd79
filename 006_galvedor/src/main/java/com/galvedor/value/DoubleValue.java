/*
 * Handles Double values: without a pattern text goes through Double.valueOf, with one through the
 * locale-aware parseNumber, and conversion picks a path by the class of the source object.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class DoubleValue extends AbstractValueObject<Double> {

    public DoubleValue () {
        super (Double.class);
    }

    @Override
    public Double createDefault () {
        return 0d;
    }

    @Override
    public Double parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        if (pattern != null) {
            return parseNumber (s, pattern, localeInfo).doubleValue();
        }
        try {
            // Double.valueOf also accepts forms such as "NaN", "-Infinity" and "1e3"; its
            // NumberFormatException becomes a ParseException.
            return Double.valueOf (s.trim());
        }
        catch (NumberFormatException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (Double value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    /**
     * A float keeps its decimal digits; binary data of 8 bytes is the IEEE 754 form of a double.
     */
    @Override
    Double convertOther (Object value, LocaleInfo localeInfo) {

        if (value instanceof Float) {
            // Going through the text keeps the decimal digits: 0.1f becomes 0.1, where doubleValue
            // would give 0.10000000149011612.
            return Double.valueOf (value.toString());
        }
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        if (value instanceof byte[] && ((byte[])value).length == 8) {
            // Arrays of any other length fall through to toBigDecimal below.
            return ByteBuffer.wrap ((byte[])value).getDouble();
        }
        return toBigDecimal (value).doubleValue();
    }
}
