package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
 * The handler of one value type of {@link Value}: it creates, parses, formats, converts and
 * saves the value objects of its class. A null pattern means the canonical, locale independent
 * text form that parse and toString turn into each other.
 */
public interface IValueObject<T> {

    /**
     * The class of every value this handler creates, parses or converts.
     */
    public Class<T> getValueClass ();

    public T createDefault ();

    public T parse (String s) throws ParseException;

    public T parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException;

    public String toStringForced (Object value);

    public String toStringCast (Object value, String pattern, LocaleInfo localeInfo);

    /**
     * Converts a value object of any class (type is its type when known, else null) to one of this class.
     */
    public T convert (Object value, Value.Type type, LocaleInfo localeInfo) throws ParseException;

    /**
     * load reads back what saveCast wrote: the returned text and anything saveCast added to the
     * element. KStringValue adds a child element there.
     */
    public T load (String s, Element element) throws ParseException;

    public String saveCast (Object value, Element element);
}
