/*
 * Handles BigInteger values with zero as the default, parsing and formatting through the shared
 * number helpers and converting other objects with toBigInteger.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigInteger;
import java.text.ParseException;

public class BigIntegerValue extends AbstractValueObject<BigInteger> {

    public BigIntegerValue () {
        super (BigInteger.class);
    }

    @Override
    public BigInteger createDefault () {
        return BigInteger.ZERO;
    }

    @Override
    public BigInteger parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {
        // 0 is passed here and in convertOther, where ByteValue passes 8 and IntegerValue 32, the
        // bit sizes of byte and int.
        return parseInteger (s, pattern, localeInfo, 0);
    }

    @Override
    String toString (BigInteger value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    @Override
    BigInteger convertOther (Object value, LocaleInfo localeInfo) {
        return toBigInteger (value, 0);
    }
}
