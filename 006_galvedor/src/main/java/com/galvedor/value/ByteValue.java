/*
 * Handles Byte values on top of the shared integer helpers: parsed and converted results come back
 * as BigInteger and are narrowed to a byte.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;

public class ByteValue extends AbstractValueObject<Byte> {

    public ByteValue () {
        super (Byte.class);
    }

    @Override
    public Byte createDefault () {
        return (byte)0;
    }

    @Override
    public Byte parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {
        // byteValue keeps only the low eight bits of the BigInteger, so any range check has to
        // happen inside parseInteger with its 8.
        return parseInteger (s, pattern, localeInfo, 8).byteValue();
    }

    @Override
    String toString (Byte value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    @Override
    Byte convertOther (Object value, LocaleInfo localeInfo) {
        return toBigInteger (value, 8).byteValue();
    }
}
