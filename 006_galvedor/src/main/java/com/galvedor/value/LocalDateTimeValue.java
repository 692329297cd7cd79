/*
 * Adapts LocalDateTime to the temporal value object base. The constructor hands over the ISO
 * parser and the DATE_TIME pattern kind, and the overrides supply the UTC epoch default and the
 * conversions from other temporals and from numbers.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;

public class LocalDateTimeValue extends TemporalValueObject<LocalDateTime> {

    public LocalDateTimeValue () {
        super (LocalDateTime.class, DATE_TIME, LocalDateTime::parse);
    }

    @Override
    public LocalDateTime createDefault () {
        return LocalDateTime.ofEpochSecond (0, 0, ZoneOffset.UTC);
    }

    @Override
    LocalDateTime from (TemporalAccessor temporal) {
        return LocalDateTime.from (temporal);
    }

    @Override
    LocalDateTime fromNumber (BigDecimal number) {
        return LocalDateTime.ofInstant (instantOfMillis (number), ZoneOffset.UTC);
    }
}
