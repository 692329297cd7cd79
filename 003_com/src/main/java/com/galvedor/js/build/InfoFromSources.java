/*
 * Scans an HTML page with regular expressions instead of a parser. getSources reads the whole
 * reader into a string, locates the block between the TransformHTMLSource markers, then walks
 * every link, script and meta tag. Settings are taken from anywhere in the page, while stylesheet
 * and script paths count only inside the block.
 */
package com.galvedor.js.build;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the sources of an HTML page: the stylesheet links, the scripts and the AMD module scripts
 * (<code>&lt;script data-amd src="..."&gt;</code>) of its sources block (the whole page if it has none), and
 * its settings (<code>&lt;meta name="iizi:NAME" content="VALUE"&gt;</code>). External URLs are skipped.
 */
class InfoFromSources {

    /**
     * Read once when the class loads; when true, each collected path is printed to standard error.
     */
    static boolean debug = Boolean.getBoolean("iizi.jsbuild-debug");

    private static final Pattern TAG = Pattern.compile("<(link|script|meta)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a name with an optional double-quoted, single-quoted or unquoted value, which lands
     * in group 2, 3 or 4.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private static final InfoFromSources instance = new InfoFromSources();

    static InfoFromSources getInstance() {
        return instance;
    }

    private InfoFromSources() {
    }

    /**
     * @param source the name or the text of the page, for the messages
     * @param settings receives the settings, may be null
     */
    void getSources(String source, BufferedReader reader, List<String> jsList, List<String> amdList, List<String> cssList,
            Map<String, String> settings) throws IOException, ParseException {
        // A source with a newline is page text rather than a name, so messages use a generic
        // label.
        String name = source.indexOf('\n') < 0 ? source : "HTML source";
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = reader.read(buf)) > 0;)
            sb.append(buf, 0, n);
        String html = sb.toString();
        int begin = html.indexOf(TransformHTMLSource.SOURCES);
        // Without a start marker the whole page is scanned (begin 0, end the text length); a start
        // marker with no end marker leaves end at -1 and fails.
        int end = begin < 0 ? html.length() : html.indexOf(TransformHTMLSource.END_SOURCES, begin);
        if (end < 0)
            throw new ParseException(name + ": " + TransformHTMLSource.SOURCES + " without " + TransformHTMLSource.END_SOURCES, begin);
        if (begin < 0)
            begin = 0;
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            String tag = m.group(1).toLowerCase(Locale.ROOT);
            Map<String, String> attributes = parseAttributes(m.group(2));
            if (tag.equals("meta")) {
                String key = attributes.get("name");
                // The name is stored without its five-character prefix, e.g. name="iizi:theme"
                // content="dark" stores theme=dark; a later duplicate replaces an earlier one.
                if (settings != null && key != null && key.startsWith("iizi:")) {
                    String value = attributes.get("content");
                    if (value == null)
                        throw new ParseException(name + ": setting " + key + " without content", m.start());
                    settings.put(key.substring(5), value);
                }
                continue;
            }
            // Meta tags were handled before this check, so only links and scripts are limited to
            // the block.
            if (m.start() < begin || m.start() > end)
                continue;
            String path;
            List<String> list;
            if (tag.equals("link")) {
                String rel = attributes.get("rel");
                if (rel == null || !rel.toLowerCase(Locale.ROOT).contains("stylesheet"))
                    continue;
                path = attributes.get("href");
                if (path == null || path.isEmpty())
                    throw new ParseException(name + ": stylesheet link without href", m.start());
                list = cssList;
            }
            else {
                path = attributes.get("src");
                if (path == null || path.isEmpty())
                    continue; // inline script
                // A data-amd attribute, even with no value, sends the script to the AMD list.
                list = attributes.containsKey("data-amd") ? amdList : jsList;
            }
            if (path.contains("://") || path.startsWith("//"))
                continue;
            if (debug)
                System.err.println(name + ": " + (list == cssList ? "CSS " : list == jsList ? "JS " : "AMD ") + path);
            list.add(path);
        }
    }

    private static Map<String, String> parseAttributes(String text) {
        HashMap<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            // A bare attribute such as data-amd has no value group and is stored as an empty
            // string; a repeated name keeps its last value.
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attributes.put(m.group(1).toLowerCase(Locale.ROOT), value != null ? value : "");
        }
        return attributes;
    }

}
