package com.galvedor.js.build.compressors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compresses HTML: removes the comments (except conditional comments) and collapses the white space, leaving the
 * content of pre, textarea, script and style elements as is.
 */
public class HtmlCompressor {

    /**
     * Non-greedy match up to the closing tag of the same name. These elements are copied verbatim,
     * keeping their white space and comments.
     */
    private static final Pattern PRESERVED = Pattern.compile("<(pre|textarea|script|style)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Conditional comments (<!--[if ...) and comments starting with <!--<! are kept.
     */
    private static final Pattern COMMENT = Pattern.compile("<!--(?!\\[if|<!).*?-->", Pattern.DOTALL);
    private static final Pattern WHITE_SPACE = Pattern.compile("\\s+");

    public String compress(String html) {
        StringBuilder out = new StringBuilder(html.length());
        Matcher m = PRESERVED.matcher(html);
        int pos = 0;
        while (m.find()) {
            out.append(compressText(html.substring(pos, m.start())));
            out.append(m.group());
            pos = m.end();
        }
        out.append(compressText(html.substring(pos)));
        // Each white-space run becomes one space. Trim removes it only at the two ends of the
        // whole page.
        return out.toString().trim();
    }

    private static String compressText(String text) {
        text = COMMENT.matcher(text).replaceAll("");
        return WHITE_SPACE.matcher(text).replaceAll(" ");
    }

}
