/*
 * Adapts OffsetDateTime to the temporal value object base with the ISO parser and DATE_TIME kind;
 * the default and numbers use the UTC offset.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;

public class OffsetDateTimeValue extends TemporalValueObject<OffsetDateTime> {

    public OffsetDateTimeValue () {
        super (OffsetDateTime.class, DATE_TIME, OffsetDateTime::parse);
    }

    @Override
    public OffsetDateTime createDefault () {
        return OffsetDateTime.ofInstant (Instant.EPOCH, ZoneOffset.UTC);
    }

    @Override
    OffsetDateTime from (TemporalAccessor temporal) {
        // Going through a zoned date-time lets a temporal without a zone get the default one
        // before its offset is taken.
        return toZonedDateTime (temporal).toOffsetDateTime();
    }

    @Override
    OffsetDateTime fromNumber (BigDecimal number) {
        return OffsetDateTime.ofInstant (instantOfMillis (number), ZoneOffset.UTC);
    }
}
