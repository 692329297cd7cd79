/*
 * Adapts OffsetTime to the temporal value object base with the ISO parser and TIME kind; from
 * chooses the offset by what the source temporal carries.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

public class OffsetTimeValue extends TemporalValueObject<OffsetTime> {

    public OffsetTimeValue () {
        super (OffsetTime.class, TIME, OffsetTime::parse);
    }

    @Override
    public OffsetTime createDefault () {
        return OffsetTime.of (LocalTime.MIDNIGHT, ZoneOffset.UTC);
    }

    @Override
    OffsetTime from (TemporalAccessor temporal) {
        // A source with its own offset keeps it.
        if (temporal.query (TemporalQueries.offset()) != null) {
            return OffsetTime.from (temporal);
        }
        // With a date present, the zone's offset for that date applies, so daylight saving is
        // resolved for the right day.
        if (temporal.query (TemporalQueries.localDate()) != null) {
            return toZonedDateTime (temporal).toOffsetDateTime().toOffsetTime();
        }
        // A bare time has no date to resolve the zone rules against, so the offset in force at
        // this moment is used.
        return LocalTime.from (temporal).atOffset (zone().getRules().getOffset (Instant.now()));
    }

    @Override
    OffsetTime fromNumber (BigDecimal number) {
        return OffsetTime.ofInstant (instantOfMillis (number), ZoneOffset.UTC);
    }
}
