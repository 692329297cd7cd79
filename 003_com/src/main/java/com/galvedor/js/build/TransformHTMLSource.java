package com.galvedor.js.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Transforms an HTML page into the page of one of its configurations (local or remote, development or production).
 * The page marks its parts with comment lines:
 * <ul>
 * <li><code>&lt;!--#if local--&gt;</code> (or <code>remote</code>, <code>devel</code>, <code>prod</code>) ...
 * <code>&lt;!--#endif--&gt;</code>: lines kept only in the configurations of the condition;</li>
 * <li><code>&lt;!--#sources--&gt;</code> ... <code>&lt;!--#endsources--&gt;</code>: the CSS and JS sources of the
 * page, replaced in the final production page by the build files of the configuration (lines with external URLs
 * stay).</li>
 * </ul>
 */
class TransformHTMLSource {

    static final String SOURCES = "<!--#sources-->";
    static final String END_SOURCES = "<!--#endsources-->";
    private static final String IF = "<!--#if ";
    private static final String ENDIF = "<!--#endif-->";

    private static final TransformHTMLSource instance = new TransformHTMLSource();

    static TransformHTMLSource getInstance() {
        return instance;
    }

    private TransformHTMLSource() {
    }

    /**
     * @param isFinal true for the page as served: in production the sources are replaced by the build files
     * @return the HTML of the configuration
     */
    String transform(File htmlFile, boolean isLocal, boolean isDevel, boolean isFinal) throws IOException, ParseException {
        String html = Files.readString(htmlFile.toPath(), StandardCharsets.UTF_8);
        String name = htmlFile.getName();
        // Built from the page name up to its first dot. For example, index.html in the local
        // production configuration gives "index-build-local-prod.". A name without a dot makes
        // substring throw StringIndexOutOfBoundsException.
        String buildBase = name.substring(0, name.indexOf('.')) + "-build-" + (isLocal ? "local" : "remote") + '-'
                + (isDevel ? "dev" : "prod") + '.';
        ArrayList<String> out = new ArrayList<>();
        // keep is reset to true at every #endif, so #if regions cannot nest. The #if and #endif
        // marker lines are never copied to the output.
        boolean inCondition = false, keep = true, inSources = false;
        int offset = 0;
        // Limit -1 keeps trailing empty lines, so joining the kept lines with "\n" restores their
        // original breaks. Markers are compared after trim, so CRLF lines still match.
        for (String line : html.split("\n", -1)) {
            String t = line.trim();
            if (t.startsWith(IF) && t.endsWith("-->")) {
                if (inCondition)
                    throw new ParseException("Nested " + t + " in " + htmlFile, offset);
                // The condition is the text between "<!--#if " and "-->"; for example, "<!--#if
                // prod-->" gives "prod".
                switch (t.substring(IF.length(), t.length() - 3).trim()) {
                case "local":
                    keep = isLocal;
                    break;
                case "remote":
                    keep = !isLocal;
                    break;
                case "devel":
                    keep = isDevel;
                    break;
                case "prod":
                    keep = !isDevel;
                    break;
                default:
                    throw new ParseException("Unknown condition " + t + " in " + htmlFile, offset);
                }
                inCondition = true;
            }
            else if (t.equals(ENDIF)) {
                if (!inCondition)
                    throw new ParseException(ENDIF + " without #if in " + htmlFile, offset);
                inCondition = false;
                keep = true;
            }
            else if (keep) {
                // Sources markers inside a dropped #if region are ignored together with their
                // lines. In a final production page, only source lines containing "://" are kept;
                // the build files take the place of the others.
                if (t.equals(SOURCES)) {
                    if (inSources)
                        throw new ParseException("Nested " + SOURCES + " in " + htmlFile, offset);
                    inSources = true;
                    out.add(line);
                    // The build files go right after the opening marker as $...$ placeholders,
                    // such as $index-build-local-prod.css$.
                    if (isFinal && !isDevel) {
                        out.add("<link rel=\"stylesheet\" href=\"$" + buildBase + "css$\">");
                        out.add("<script src=\"$" + buildBase + "js$\"></script>");
                    }
                }
                else if (t.equals(END_SOURCES)) {
                    if (!inSources)
                        throw new ParseException(END_SOURCES + " without " + SOURCES + " in " + htmlFile, offset);
                    inSources = false;
                    out.add(line);
                }
                else if (!inSources || !isFinal || isDevel || t.contains("://"))
                    out.add(line);
            }
            // Start offset of the next line, counting the removed "\n". It is used as the position
            // of the parse errors.
            offset += line.length() + 1;
        }
        // An #if region or sources block still open at the end of the file is an error.
        if (inCondition || inSources)
            throw new ParseException("Unterminated " + (inCondition ? "#if" : SOURCES) + " in " + htmlFile, offset);
        return String.join("\n", out);
    }

}
