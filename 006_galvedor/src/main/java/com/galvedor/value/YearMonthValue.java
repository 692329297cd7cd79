/*
 * Adapts YearMonth to the temporal value object base with the ISO parser and DATE kind.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.temporal.TemporalAccessor;

public class YearMonthValue extends TemporalValueObject<YearMonth> {

    public YearMonthValue () {
        super (YearMonth.class, DATE, YearMonth::parse);
    }

    @Override
    public YearMonth createDefault () {
        return YearMonth.of (1970, 1);
    }

    @Override
    YearMonth from (TemporalAccessor temporal) {
        return YearMonth.from (temporal);
    }

    @Override
    YearMonth fromNumber (BigDecimal number) {
        // A number is read as yyyyMM: 197001 gives year 1970, month 1, and a month outside 1 to 12
        // makes YearMonth.of throw DateTimeException.
        int     yyyyMM = toBigInteger (number, 32).intValue();

        return YearMonth.of (yyyyMM / 100, yyyyMM % 100);
    }
}
