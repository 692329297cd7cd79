/*
 * Adapts LocalDate to the temporal value object base with the ISO parser and DATE kind; a number
 * becomes the UTC calendar date of the instant it gives, so any time of day is dropped.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;

public class LocalDateValue extends TemporalValueObject<LocalDate> {

    public LocalDateValue () {
        super (LocalDate.class, DATE, LocalDate::parse);
    }

    @Override
    public LocalDate createDefault () {
        return LocalDate.EPOCH;
    }

    @Override
    LocalDate from (TemporalAccessor temporal) {
        return LocalDate.from (temporal);
    }

    @Override
    LocalDate fromNumber (BigDecimal number) {
        return LocalDate.ofInstant (instantOfMillis (number), ZoneOffset.UTC);
    }
}
