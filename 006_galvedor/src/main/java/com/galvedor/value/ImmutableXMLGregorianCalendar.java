/*
 * Wraps an XMLGregorianCalendar so that it reads like one but cannot be changed. Every getter and
 * query is passed to a private inner calendar, every mutator throws, and clone is the one way out
 * to a changeable calendar. The constructor decides whether that inner calendar must be copied,
 * and compare and normalize unwrap or rewrap so that results stay consistent between wrapped and
 * plain calendars.
 */
package com.galvedor.value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * An XML calendar that cannot be changed, as values must not be: it holds a copy of the calendar
 * it is made of, and its setters throw UnsupportedOperationException. clone gives a changeable copy.
 */
public class ImmutableXMLGregorianCalendar extends XMLGregorianCalendar {

    /**
     * Never handed out itself; clone and normalize give copies or new wrappers instead.
     */
    private final XMLGregorianCalendar calendar;

    public ImmutableXMLGregorianCalendar (XMLGregorianCalendar calendar) {

        // Another wrapper's inner calendar can be shared without a clone, because neither wrapper
        // can change it. Any other calendar is cloned, so later changes by its owner do not show
        // through. A null argument throws NullPointerException.
        this.calendar = calendar instanceof ImmutableXMLGregorianCalendar ?
            ((ImmutableXMLGregorianCalendar)calendar).calendar: (XMLGregorianCalendar)calendar.clone();
    }

    /**
     * Returns rather than throws, so each mutator can write throw immutable() and needs no return
     * statement after it.
     */
    private static UnsupportedOperationException immutable () {
        return new UnsupportedOperationException ("An ImmutableXMLGregorianCalendar cannot be changed");
    }

    @Override
    public void clear () {
        throw immutable();
    }

    @Override
    public void reset () {
        throw immutable();
    }

    @Override
    public void setYear (BigInteger year) {
        throw immutable();
    }

    @Override
    public void setYear (int year) {
        throw immutable();
    }

    @Override
    public void setMonth (int month) {
        throw immutable();
    }

    @Override
    public void setDay (int day) {
        throw immutable();
    }

    @Override
    public void setTimezone (int offset) {
        throw immutable();
    }

    @Override
    public void setHour (int hour) {
        throw immutable();
    }

    @Override
    public void setMinute (int minute) {
        throw immutable();
    }

    @Override
    public void setSecond (int second) {
        throw immutable();
    }

    @Override
    public void setMillisecond (int millisecond) {
        throw immutable();
    }

    @Override
    public void setFractionalSecond (BigDecimal fractional) {
        throw immutable();
    }

    @Override
    public void add (Duration duration) {
        // add would shift the fields in place, so it is blocked like the setters.
        throw immutable();
    }

    @Override
    public BigInteger getEon () {
        return calendar.getEon();
    }

    @Override
    public int getYear () {
        return calendar.getYear();
    }

    @Override
    public BigInteger getEonAndYear () {
        return calendar.getEonAndYear();
    }

    @Override
    public int getMonth () {
        return calendar.getMonth();
    }

    @Override
    public int getDay () {
        return calendar.getDay();
    }

    @Override
    public int getTimezone () {
        return calendar.getTimezone();
    }

    @Override
    public int getHour () {
        return calendar.getHour();
    }

    @Override
    public int getMinute () {
        return calendar.getMinute();
    }

    @Override
    public int getSecond () {
        return calendar.getSecond();
    }

    @Override
    public BigDecimal getFractionalSecond () {
        return calendar.getFractionalSecond();
    }

    @Override
    public int compare (XMLGregorianCalendar other) {
        // Unwrapping other hands the inner calendar a plain calendar, so two wrappers compare by
        // their inner calendars.
        return calendar.compare (other instanceof ImmutableXMLGregorianCalendar ?
            ((ImmutableXMLGregorianCalendar)other).calendar: other);
    }

    @Override
    public XMLGregorianCalendar normalize () {
        // The normalized result is wrapped again, and the constructor clones it, so callers get no
        // changeable calendar this way.
        return new ImmutableXMLGregorianCalendar (calendar.normalize());
    }

    @Override
    public String toXMLFormat () {
        return calendar.toXMLFormat();
    }

    @Override
    public QName getXMLSchemaType () {
        return calendar.getXMLSchemaType();
    }

    @Override
    public boolean isValid () {
        return calendar.isValid();
    }

    @Override
    public GregorianCalendar toGregorianCalendar () {
        return calendar.toGregorianCalendar();
    }

    @Override
    public GregorianCalendar toGregorianCalendar (TimeZone timezone, Locale locale, XMLGregorianCalendar defaults) {
        return calendar.toGregorianCalendar (timezone, locale, defaults);
    }

    @Override
    public TimeZone getTimeZone (int defaultZoneoffset) {
        return calendar.getTimeZone (defaultZoneoffset);
    }

    @Override
    public Object clone () {
        // Gives a clone of the inner calendar, not a wrapper, so the copy can be changed without
        // touching this value.
        return calendar.clone();
    }
}
