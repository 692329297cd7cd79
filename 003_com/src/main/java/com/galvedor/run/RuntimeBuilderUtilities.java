/*
 * Extracts the default language texts from an iiziRun messages script without running it. A regex
 * locates the start of the M object, then a hand-written scanner walks it with a cursor held in a
 * one-element int array that skipBlanks, readString and skipValue all advance. Running past the
 * end of the text surfaces as StringIndexOutOfBoundsException and is turned into an IOException,
 * so the helpers need no bounds checks of their own.
 */
package com.galvedor.run;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the iiziRun builder.
 */
public final class RuntimeBuilderUtilities {
    /**
     * The word boundary keeps names that merely end in M, such as "xM={", from matching, and the
     * first match in the file starts the parse.
     */
    private static final Pattern MESSAGES_START = Pattern.compile("\\bM\\s*=\\s*\\{");

    private RuntimeBuilderUtilities() {
    }

    /**
     * Reads the default language texts of an iiziRun messages file ('msg.js'), which assigns them as an object
     * literal: <code>window.izRun.M={key:'text',...,a:{'fr':{...}}};</code>. Nested objects (the other languages)
     * and values that are not strings are skipped.
     *
     * @param languageFile the messages file
     * @return the texts by key, in file order
     * @throws IOException when the file cannot be read or its message object is malformed
     */
    public static LinkedHashMap<String, String> getLanguageStringsMap(File languageFile) throws IOException {
        String js = Files.readString(languageFile.toPath(), StandardCharsets.UTF_8);
        Matcher m = MESSAGES_START.matcher(js);
        if (!m.find()) {
            throw new IOException("No message object 'M={...}' in " + languageFile.getPath());
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The cursor is declared outside the try so that both catch blocks can still see it, and
        // the second one reports the offset where parsing stopped.
        int[] pos = {m.end()};
        try {
            while (true) {
                skipBlanks(js, pos);
                char c = js.charAt(pos[0]);
                if (c == '}') {
                    return map;
                }
                // Commas are skipped on their own, so a trailing comma as in "{a:'x',}" or
                // repeated commas are accepted.
                if (c == ',') {
                    pos[0]++;
                    continue;
                }
                String key;
                if (c == '\'' || c == '"') {
                    key = readString(js, pos);
                } else {
                    int start = pos[0];
                    while (Character.isJavaIdentifierPart(js.charAt(pos[0]))) {
                        pos[0]++;
                    }
                    if (start == pos[0]) {
                        throw new IOException("Unexpected character '" + c + "'");
                    }
                    key = js.substring(start, pos[0]);
                }
                skipBlanks(js, pos);
                if (js.charAt(pos[0]) != ':') {
                    throw new IOException("Missing ':' after key '" + key + "'");
                }
                pos[0]++;
                skipBlanks(js, pos);
                c = js.charAt(pos[0]);
                if (c == '\'' || c == '"') {
                    // A repeated key replaces the earlier text but keeps the first key's place in
                    // the map's order.
                    map.put(key, readString(js, pos));
                } else {
                    // A non-string value such as a:{'fr':{...}} is skipped whole, stopping at the
                    // ',' or '}' that follows it.
                    skipValue(js, pos);
                }
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            throw new IOException("Unexpected end of the message object in " + languageFile.getPath());
        } catch (IOException e) {
            throw new IOException(e.getMessage() + " at offset " + pos[0] + " in " + languageFile.getPath());
        }
    }

    private static void skipBlanks(String js, int[] pos) {
        while (true) {
            char c = js.charAt(pos[0]);
            if (Character.isWhitespace(c)) {
                pos[0]++;
            } else if (js.startsWith("//", pos[0])) {
                int end = js.indexOf('\n', pos[0]);
                pos[0] = end < 0 ? js.length() : end + 1;
            } else if (js.startsWith("/*", pos[0])) {
                int end = js.indexOf("*/", pos[0] + 2);
                // An unterminated comment moves the cursor to the end, so the next charAt raises
                // the end-of-object error.
                pos[0] = end < 0 ? js.length() : end + 2;
            } else {
                return;
            }
        }
    }

    /** Reads a quoted string starting at pos, resolving its escapes. */
    private static String readString(String js, int[] pos) {
        // Only the opening quote character ends the string, so a string in double quotes can
        // contain single quotes freely, as in "it's".
        char quote = js.charAt(pos[0]++);
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = js.charAt(pos[0]++);
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                c = js.charAt(pos[0]++);
                switch (c) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(js.substring(pos[0], pos[0] + 4), 16));
                        pos[0] += 4;
                    }
                    case '\n' -> { } // line continuation
                    // Any other escaped character is kept as is, which handles \', \" and \\.
                    default -> sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
    }

    /** Skips a value that is not a string: up to the ',' or '}' ending it, skipping nested objects, arrays and strings. */
    private static void skipValue(String js, int[] pos) {
        // Depth counts the open brackets of any kind; a ',' or closer at depth 0 is left
        // unconsumed so that the main loop sees it.
        int depth = 0;
        while (true) {
            char c = js.charAt(pos[0]);
            if (c == '\'' || c == '"') {
                // Strings are read through whole so that brackets or commas inside them do not
                // affect the depth.
                readString(js, pos);
                continue;
            }
            if (c == '{' || c == '[' || c == '(') {
                depth++;
            } else if (c == '}' || c == ']' || c == ')') {
                if (depth == 0) {
                    return;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                return;
            }
            pos[0]++;
        }
    }
}
