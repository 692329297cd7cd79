/*
 * Handles BigDecimal values: zero is the default, text is parsed and formatted through the shared
 * number helpers of AbstractValueObject, and other objects are converted by toBigDecimal.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.text.ParseException;

public class BigDecimalValue extends AbstractValueObject<BigDecimal> {

    public BigDecimalValue () {
        super (BigDecimal.class);
    }

    @Override
    public BigDecimal createDefault () {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {
        return parseNumber (s, pattern, localeInfo);
    }

    @Override
    String toString (BigDecimal value, String pattern, LocaleInfo localeInfo) {
        // Without a pattern BigDecimal.toString may use exponent form, so a value built from
        // "1E+3" is written as 1E+3, not 1000.
        return pattern == null ? value.toString(): formatNumber (value, pattern, localeInfo);
    }

    @Override
    BigDecimal convertOther (Object value, LocaleInfo localeInfo) {
        return toBigDecimal (value);
    }
}
