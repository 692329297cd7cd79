package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;

/**
 * Boolean values. A pattern is pairs of true and false texts, "true|false,1|0,Yes|No", of which
 * the first is used for output. Parsing compares trimmed and ignoring case, and gives false when no
 * text matches; with a leading "[strict]" the text must match one exactly. Without a pattern the
 * default pairs are used, and a text that matches none is a parse error.
 */
public class BooleanValue extends AbstractValueObject<Boolean> {

    private static final String DEFAULT_PAIRS = "true|false,1|0,Yes|No";
    private static final String STRICT = "[strict]";

    public BooleanValue () {
        super (Boolean.class);
    }

    @Override
    public Boolean createDefault () {
        return Boolean.FALSE;
    }

    @Override
    public Boolean parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        boolean strict = pattern != null && pattern.startsWith (STRICT);
        String  text = s.trim();

        for (String [] pair: pairs (pattern)) {
            for (int i = 0; i < 2; i++) {
                // Strict mode compares the untrimmed text exactly and with case. Otherwise both
                // sides are trimmed and case is ignored. Pairs are tried in order, and the first
                // match wins.
                if (strict ? s.equals (pair[i]): text.equalsIgnoreCase (pair[i].trim())) {
                    return i == 0;
                }
            }
        }
        // With a non-strict pattern, unmatched text is false; only without a pattern, or in strict
        // mode, is it an error.
        if (pattern != null && ! strict) {
            return Boolean.FALSE;
        }

        throw new ParseException ("Not a boolean: '" + s + "'", 0);
    }

    @Override
    String toString (Boolean value, String pattern, LocaleInfo localeInfo) {

        if (pattern == null) {
            return value.toString();
        }
        // Output uses the first pair: with "Y|N,1|0", true gives "Y".
        return pairs (pattern)[0][value ? 0: 1];
    }

    @Override
    Boolean convertOther (Object value, LocaleInfo localeInfo) {

        if (value instanceof Number) {
            // Any non-zero number is true; NaN and infinities throw NumberFormatException in
            // toBigDecimal.
            return toBigDecimal (value).signum() != 0;
        }
        if (value instanceof byte[]) {
            for (byte b: (byte[])value) {
                if (b != 0) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }

        throw cannotConvert (value, "Boolean");
    }

    private static String [][] pairs (String pattern) {

        if (pattern == null) {
            pattern = DEFAULT_PAIRS;
        }
        else if (pattern.startsWith (STRICT)) {
            pattern = pattern.substring (STRICT.length());
        }

        String []   texts = pattern.split (",");
        String [][] pairs = new String [texts.length][];

        for (int i = 0; i < texts.length; i++) {
            // Limit -1 keeps empty texts, so "Yes|" pairs "Yes" with "". A part with no bar or
            // with two bars is rejected.
            pairs[i] = texts[i].split ("\\|", -1);
            if (pairs[i].length != 2) {
                throw new IllegalArgumentException ("Invalid boolean pattern '" + pattern + "', expected pairs such as 'true|false'");
            }
        }
        return pairs;
    }
}
