/*
 * Long value object: text goes through the shared integer parser limited to 64 bits and other
 * objects through toBigInteger with the same limit. Output is plain toString unless a pattern asks
 * for number formatting, and the default is zero.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;

public class LongValue extends AbstractValueObject<Long> {

    public LongValue () {
        super (Long.class);
    }

    @Override
    public Long createDefault () {
        return 0L;
    }

    @Override
    public Long parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {
        return parseInteger (s, pattern, localeInfo, 64).longValue();
    }

    @Override
    String toString (Long value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    @Override
    Long convertOther (Object value, LocaleInfo localeInfo) {
        return toBigInteger (value, 64).longValue();
    }
}
