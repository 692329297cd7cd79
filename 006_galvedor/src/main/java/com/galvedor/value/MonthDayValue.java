/*
 * Adapts MonthDay to the temporal value object base with the ISO parser and DATE kind; the default
 * is the first of January.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.MonthDay;
import java.time.temporal.TemporalAccessor;

public class MonthDayValue extends TemporalValueObject<MonthDay> {

    public MonthDayValue () {
        super (MonthDay.class, DATE, MonthDay::parse);
    }

    @Override
    public MonthDay createDefault () {
        return MonthDay.of (1, 1);
    }

    @Override
    MonthDay from (TemporalAccessor temporal) {
        return MonthDay.from (temporal);
    }

    @Override
    MonthDay fromNumber (BigDecimal number) {
        // A number is read as MMDD: 1225 gives month 12, day 25, while 1332 makes MonthDay.of
        // throw DateTimeException.
        int     mmdd = toBigInteger (number, 32).intValue();

        return MonthDay.of (mmdd / 100, mmdd % 100);
    }
}
