/*
 * String value object whose parse and toString pass text through unchanged; converting another
 * object uses the canonical text of its value type, or its own toString when no type is found.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

public class StringValue extends AbstractValueObject<String> {

    public StringValue () {
        super (String.class);
    }

    @Override
    public String createDefault () {
        return "";
    }

    /**
     * Strings have no patterns: the text is the value.
     */
    @Override
    public String parse (String s, String pattern, LocaleInfo localeInfo) {
        return s;
    }

    @Override
    String toString (String value, String pattern, LocaleInfo localeInfo) {
        return value;
    }

    /**
     * Any other value is its canonical text.
     */
    @Override
    String convertOther (Object value, LocaleInfo localeInfo) {

        Value.Type  type = Value.getValueType (value);

        // A null type means Value has no value object for the object's class.
        return type != null ? type.valueObject.toStringForced (value): value.toString();
    }
}
