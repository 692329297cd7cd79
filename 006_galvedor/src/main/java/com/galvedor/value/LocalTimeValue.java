/*
 * Adapts LocalTime to the temporal value object base with the ISO parser and TIME kind; a number
 * becomes the UTC time of day of its instant, so the date part is dropped, and midnight is the
 * default.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;

public class LocalTimeValue extends TemporalValueObject<LocalTime> {

    public LocalTimeValue () {
        super (LocalTime.class, TIME, LocalTime::parse);
    }

    @Override
    public LocalTime createDefault () {
        return LocalTime.MIDNIGHT;
    }

    @Override
    LocalTime from (TemporalAccessor temporal) {
        return LocalTime.from (temporal);
    }

    @Override
    LocalTime fromNumber (BigDecimal number) {
        return LocalTime.ofInstant (instantOfMillis (number), ZoneOffset.UTC);
    }
}
