/*
 * Wraps XML schema calendars in ImmutableXMLGregorianCalendar. Text and the default are read by
 * the shared XML datatype factory and written with toXMLFormat. convertOther wraps XML and
 * Gregorian calendars directly and turns java.time values and numbers into the lexical form of the
 * XML type with the same fields before parsing it.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * XML schema calendars (dateTime, date, time, gYearMonth, gMonthDay, gYear...) in their lexical
 * form; patterns are not supported and ignored. A java.time value becomes the XML type that holds
 * the same fields.
 */
public class XMLGregorianCalendarValue extends AbstractValueObject<ImmutableXMLGregorianCalendar> {

    public XMLGregorianCalendarValue () {
        super (ImmutableXMLGregorianCalendar.class);
    }

    @Override
    public ImmutableXMLGregorianCalendar createDefault () {
        return new ImmutableXMLGregorianCalendar (Value.getXMLDataFactory().newXMLGregorianCalendar ("1970-01-01T00:00:00Z"));
    }

    @Override
    public ImmutableXMLGregorianCalendar parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        try {
            return new ImmutableXMLGregorianCalendar (Value.getXMLDataFactory().newXMLGregorianCalendar (s.trim()));
        }
        catch (IllegalArgumentException e) {
            throw parseError (s, e);
        }
    }

    @Override
    String toString (ImmutableXMLGregorianCalendar value, String pattern, LocaleInfo localeInfo) {
        return value.toXMLFormat();
    }

    @Override
    ImmutableXMLGregorianCalendar convertOther (Object value, LocaleInfo localeInfo) {

        // Calendars already in XML or Gregorian form need no lexical round trip.
        if (value instanceof XMLGregorianCalendar) {
            return new ImmutableXMLGregorianCalendar ((XMLGregorianCalendar)value);
        }
        if (value instanceof GregorianCalendar) {
            return new ImmutableXMLGregorianCalendar (Value.getXMLDataFactory().newXMLGregorianCalendar ((GregorianCalendar)value));
        }

        // The result of toTemporal is tested by class below; anything no branch matches ends in
        // cannotConvert.
        Object  t = toTemporal (value);
        String  lexical;

        // A number becomes the UTC date-time of its instant, so it takes the dateTime path with
        // offset Z.
        if (t instanceof Number) {
            t = OffsetDateTime.ofInstant (instantOfMillis (toBigDecimal (t)), ZoneOffset.UTC);
        }
        // A zoned value keeps only its offset, since the XML dateTime form has no region zone.
        if (t instanceof ZonedDateTime) {
            t = ((ZonedDateTime)t).toOffsetDateTime();
        }

        if (t instanceof OffsetDateTime) {
            // Each ISO formatter writes just the fields of its java.time class, so the parsed XML
            // calendar gets the same fields set and the others left unset.
            lexical = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format ((OffsetDateTime)t);
        }
        else if (t instanceof LocalDateTime) {
            lexical = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format ((LocalDateTime)t);
        }
        else if (t instanceof LocalDate) {
            lexical = DateTimeFormatter.ISO_LOCAL_DATE.format ((LocalDate)t);
        }
        else if (t instanceof OffsetTime) {
            lexical = DateTimeFormatter.ISO_OFFSET_TIME.format ((OffsetTime)t);
        }
        else if (t instanceof LocalTime) {
            lexical = DateTimeFormatter.ISO_LOCAL_TIME.format ((LocalTime)t);
        }
        else if (t instanceof YearMonth || t instanceof MonthDay) {
            // YearMonth prints as yyyy-MM and MonthDay as --MM-dd, which are the gYearMonth and
            // gMonthDay forms.
            lexical = t.toString();
        }
        else if (t instanceof Year) {
            // gYear needs at least four digits, so year 5 is written as 0005.
            lexical = String.format ("%04d", ((Year)t).getValue());
        }
        else {
            throw cannotConvert (value, "an XML calendar");
        }

        return new ImmutableXMLGregorianCalendar (Value.getXMLDataFactory().newXMLGregorianCalendar (lexical));
    }
}
