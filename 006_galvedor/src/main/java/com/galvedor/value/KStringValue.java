/*
 * Converts between KString values and text, other value objects and XML elements. Parsing and
 * writing text pick a KString form by pattern, and converting any other object goes through the
 * String value handler first. saveCast and load work as a pair: saveCast writes a KString child
 * element and returns the raw text, and load prefers that child and falls back to parsing the
 * text.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * KString values. Patterns: "html", "rawhtml", "plain" and "rawplain"; without a pattern a
 * KString is its plain text, and text is parsed into a plain KString.
 */
public class KStringValue extends AbstractValueObject<KString> {

    private static final String ELEMENT = "KString";

    public KStringValue () {
        super (KString.class);
    }

    @Override
    public KString createDefault () {
        return KString.newPlainKString ("");
    }

    @Override
    public KString parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        // A null pattern, "plain" and "rawplain" all build a plain KString from s in the same way.
        if (pattern == null || pattern.equals ("plain") || pattern.equals ("rawplain")) {
            return KString.newPlainKString (s);
        }
        if (pattern.equals ("html") || pattern.equals ("rawhtml")) {
            try {
                // A KStringException from the HTML constructor becomes a ParseException.
                return new KString (KString.Type.HTML, s);
            }
            catch (KStringException e) {
                throw parseError (s, e);
            }
        }

        // Only the four named patterns reach this point without throwing; any other pattern ends
        // here.
        throw new IllegalArgumentException ("Unsupported KString pattern '" + pattern + "'");
    }

    @Override
    String toString (KString value, String pattern, LocaleInfo localeInfo) {

        if (pattern == null) {
            return value.getPLAINString (null);
        }
        switch (pattern) {
            case "html":
                return value.getHTMLString (null);
            case "rawhtml":
                return value.getRawHTMLString();
            case "plain":
                return value.getPLAINString (null);
            case "rawplain":
                return value.getRawPLAINString();
            default:
                throw new IllegalArgumentException ("Unsupported KString pattern '" + pattern + "'");
        }
    }

    @Override
    KString convertOther (Object value, LocaleInfo localeInfo) throws ParseException {
        // Any type the String handler can convert becomes plain text; null is passed as the type
        // argument.
        return KString.newPlainKString (Value.Type.String.valueObject.convert (value, null, localeInfo).toString());
    }

    /**
     * The KString is saved in a child element (its tags and type kept), its raw text in the value attribute.
     */
    @Override
    public String saveCast (Object value, Element element) {

        KString k = (KString)value;
        // The child is created by the element's own document, because DOM nodes can only be
        // appended within the document that made them.
        Element child = element.getOwnerDocument().createElement (ELEMENT);

        element.appendChild (child);
        k.toElement (child);
        return k.getRawString();
    }

    @Override
    public KString load (String s, Element element) throws ParseException {

        // Only direct children are searched, and the first KString element wins; without one, the
        // text goes through the one-argument parse.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ELEMENT.equals (n.getNodeName())) {
                try {
                    return KString.createKString ((Element)n);
                }
                catch (KStringException e) {
                    throw parseError (s, e);
                }
            }
        }

        return parse (s);
    }
}
