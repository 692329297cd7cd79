/*
 * Adapts ZonedDateTime to the temporal value object base with the ISO parser and DATE_TIME kind.
 * Other temporals go through the same toZonedDateTime step that the offset value objects use,
 * while numbers and the default get the fixed UTC offset.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;

public class ZonedDateTimeValue extends TemporalValueObject<ZonedDateTime> {

    public ZonedDateTimeValue () {
        super (ZonedDateTime.class, DATE_TIME, ZonedDateTime::parse);
    }

    @Override
    public ZonedDateTime createDefault () {
        return ZonedDateTime.ofInstant (Instant.EPOCH, ZoneOffset.UTC);
    }

    @Override
    ZonedDateTime from (TemporalAccessor temporal) {
        return toZonedDateTime (temporal);
    }

    @Override
    ZonedDateTime fromNumber (BigDecimal number) {
        return ZonedDateTime.ofInstant (instantOfMillis (number), ZoneOffset.UTC);
    }
}
