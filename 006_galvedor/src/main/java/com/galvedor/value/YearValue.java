/*
 * Adapts Year to the temporal value object base with the ISO parser and DATE kind; a number goes
 * through toBigInteger with a 32-bit limit and becomes the year itself.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.Year;
import java.time.temporal.TemporalAccessor;

public class YearValue extends TemporalValueObject<Year> {

    public YearValue () {
        super (Year.class, DATE, Year::parse);
    }

    @Override
    public Year createDefault () {
        return Year.of (1970);
    }

    @Override
    Year from (TemporalAccessor temporal) {
        return Year.from (temporal);
    }

    @Override
    Year fromNumber (BigDecimal number) {
        return Year.of (toBigInteger (number, 32).intValue());
    }
}
