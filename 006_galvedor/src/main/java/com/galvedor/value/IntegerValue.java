/*
 * Handles Integer values on top of the shared integer helpers: parsed and converted results come
 * back as BigInteger and are narrowed to an int.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;

public class IntegerValue extends AbstractValueObject<Integer> {

    public IntegerValue () {
        super (Integer.class);
    }

    @Override
    public Integer createDefault () {
        return 0;
    }

    @Override
    public Integer parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {
        // intValue keeps only the low 32 bits of the BigInteger, so any range check has to happen
        // inside parseInteger with its 32.
        return parseInteger (s, pattern, localeInfo, 32).intValue();
    }

    @Override
    String toString (Integer value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    @Override
    Integer convertOther (Object value, LocaleInfo localeInfo) {
        return toBigInteger (value, 32).intValue();
    }
}
