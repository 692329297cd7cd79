/*
 * Short value object: text goes through the shared integer parser limited to 16 bits and other
 * objects through toBigInteger with the same limit. toString uses number formatting only when a
 * pattern is given, and the default is zero.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;

public class ShortValue extends AbstractValueObject<Short> {

    public ShortValue () {
        super (Short.class);
    }

    @Override
    public Short createDefault () {
        return (short)0;
    }

    @Override
    public Short parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {
        return parseInteger (s, pattern, localeInfo, 16).shortValue();
    }

    @Override
    String toString (Short value, String pattern, LocaleInfo localeInfo) {
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    @Override
    Short convertOther (Object value, LocaleInfo localeInfo) {
        return toBigInteger (value, 16).shortValue();
    }
}
