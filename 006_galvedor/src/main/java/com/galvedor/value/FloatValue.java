/*
 * Handles Float values, parsing with Float.valueOf or, given a pattern, with the locale-aware
 * parseNumber, and converting numbers, four-byte arrays and other objects.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class FloatValue extends AbstractValueObject<Float> {

    public FloatValue () {
        super (Float.class);
    }

    @Override
    public Float createDefault () {
        return 0f;
    }

    @Override
    public Float parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        if (pattern != null) {
            return parseNumber (s, pattern, localeInfo).floatValue();
        }
        try {
            return Float.valueOf (s.trim());
        }
        catch (NumberFormatException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (Float value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    /**
     * Binary data of 4 bytes is the IEEE 754 form of a float.
     */
    @Override
    Float convertOther (Object value, LocaleInfo localeInfo) {

        if (value instanceof Number) {
            // floatValue narrows, so a Double beyond the float range becomes infinity and other
            // values are rounded to the nearest float.
            return ((Number)value).floatValue();
        }
        if (value instanceof byte[] && ((byte[])value).length == 4) {
            // ByteBuffer.wrap reads big-endian, the same order BinaryValue uses to write a Float.
            return ByteBuffer.wrap ((byte[])value).getFloat();
        }
        return toBigDecimal (value).floatValue();
    }
}
