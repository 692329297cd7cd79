/*
 * Finds the code blocks in an HTML fragment, unescapes their text, takes the language from the
 * class attribute or optionally guesses it, and writes the text back with token spans. Each
 * non-markup Language is compiled into one regex the first time this instance needs it and is
 * cached in patterns; XML, HTML and SVG go through a separate tag and attribute pass. Every piece
 * of code text written back is escaped again, whether inside a span or between tokens. Blocks of
 * an unknown language are copied unchanged. Because an instance holds the cache, dispose ends its
 * use.
 */
package co.normelin.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.normelin.utils.TextUtils.Theme;

/**
 * Highlights the code blocks of HTML rendered from markdown: the tokens of
 * <code>&lt;pre&gt;&lt;code class="language-X"&gt;</code> blocks (keywords,
 * strings, comments, numbers, tags) are wrapped in spans with "hl-" classes,
 * which the CSS of a {@link HighlightTheme} colours.
 */
public final class SyntaxHighlighter
{
    /**
     * Colour schemes of the highlighted tokens.
     */
    public static enum HighlightTheme
    {
        /**
         * Each constant gives colours in constructor order: keyword, string, comment, number, tag,
         * attribute; loadThemeCss puts them into the matching hl- rules.
         */
        LIGHT("#d73a49", "#032f62", "#6a737d", "#005cc5", "#22863a", "#6f42c1"),
        DARK("#ff7b72", "#a5d6ff", "#8b949e", "#79c0ff", "#7ee787", "#d2a8ff");
        
        private final String keyword;
        private final String string;
        private final String comment;
        private final String number;
        private final String tag;
        private final String attribute;
        
        private HighlightTheme(String keyword, String string, String comment, String number, String tag, String attribute)
        {
            this.keyword = keyword;
            this.string = string;
            this.comment = comment;
            this.number = number;
            this.tag = tag;
            this.attribute = attribute;
        }
    }
    
    /**
     * Group 1 is the language, null when the code tag has no class; group 2 is the body, matched
     * reluctantly so each match stops at the first closing pair. A code tag with any other
     * attributes doesn't match and is left as it is.
     */
    private static final Pattern CODE_BLOCK = Pattern.compile(
        "<pre><code(?: class=\"language-([^\"]*)\")?>(.*?)</code></pre>", Pattern.DOTALL);
    
    /**
     * Matches hex with underscores, or decimals with optional fraction, exponent and type suffix,
     * such as 1_000L, 0xFF or 2.5e-3; the word boundaries keep digits inside identifiers like x1
     * from matching.
     */
    private static final String NUMBER = "\\b(?:0[xX][0-9a-fA-F_]+|\\d[\\d_]*(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[lLfFdD]?)\\b";
    /**
     * Strings can't cross a line end, and a backslash escapes the next character, so an escaped
     * quote doesn't end the string.
     */
    private static final String DQ_STRING = "\"(?:\\\\.|[^\"\\\\\\n])*\"";
    private static final String SQ_STRING = "'(?:\\\\.|[^'\\\\\\n])*'";
    
    private static final Set<String> JAVA_KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte", "case",
        "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
        "finally", "float", "for", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "record", "return", "short", "static", "super", "switch",
        "synchronized", "this", "throw", "throws", "transient", "try", "var", "void", "volatile", "while", "yield",
        "true", "false", "null");
    private static final Set<String> JS_KEYWORDS = Set.of("async", "await", "break", "case", "catch", "class",
        "const", "continue", "default", "delete", "do", "else", "export", "extends", "finally", "for", "from",
        "function", "if", "import", "in", "instanceof", "interface", "let", "new", "of", "return", "static", "super",
        "switch", "this", "throw", "try", "type", "typeof", "var", "void", "while", "yield", "true", "false", "null",
        "undefined");
    private static final Set<String> PYTHON_KEYWORDS = Set.of("and", "as", "assert", "async", "await", "break",
        "class", "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if",
        "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with",
        "yield", "True", "False", "None");
    private static final Set<String> SHELL_KEYWORDS = Set.of("if", "then", "else", "elif", "fi", "for", "while",
        "until", "do", "done", "case", "esac", "in", "function", "return", "export", "local", "echo", "cd", "exit");
    /**
     * Written in upper case because the sql Language upper-cases each word before lookup, so
     * select, Select and SELECT all match.
     */
    private static final Set<String> SQL_KEYWORDS = Set.of("SELECT", "FROM", "WHERE", "INSERT", "INTO", "VALUES",
        "UPDATE", "SET", "DELETE", "CREATE", "TABLE", "DROP", "ALTER", "ADD", "INDEX", "PRIMARY", "KEY", "FOREIGN",
        "REFERENCES", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "ON", "AND", "OR", "NOT", "NULL", "AS", "ORDER",
        "GROUP", "BY", "HAVING", "LIMIT", "DISTINCT", "UNION", "IS", "IN", "LIKE", "BETWEEN", "DEFAULT", "INTEGER",
        "INT", "VARCHAR", "CHAR", "BIGINT", "TIMESTAMP", "BOOLEAN", "CONSTRAINT", "UNIQUE", "EXISTS");
    private static final Set<String> JSON_KEYWORDS = Set.of("true", "false", "null");
    
    /** Grammar of a language: line and block comment patterns, and its keywords. */
    private record Language(String lineComment, String blockComment, boolean backquotes, Set<String> keywords, boolean upperCaseKeywords)
    {
        /**
         * Builds one alternation whose named groups are tried in the order comment, string,
         * number, word, so at any position the earliest group wins: a quote inside a comment stays
         * part of the comment. With no line comment, the group gets an always-failing (?!) instead
         * of an empty branch, which would match the empty string everywhere.
         */
        Pattern compile()
        {
            StringBuilder sb = new StringBuilder("(?<comment>");
            sb.append(lineComment != null ? lineComment + "[^\\n]*" : "(?!)");
            if (blockComment != null)
                sb.append('|').append(blockComment);
            sb.append(")|(?<string>").append(DQ_STRING).append('|').append(SQ_STRING);
            if (backquotes)
                sb.append("|`(?:\\\\.|[^`\\\\])*`");
            sb.append(")|(?<number>").append(NUMBER).append(")|(?<word>[A-Za-z_$][\\w$]*)");
            return Pattern.compile(sb.toString(), Pattern.DOTALL);
        }
    }
    
    /**
     * Aliases map to the same Language, so they share one cached pattern; keys are lower case
     * because highlight lower-cases the tag before lookup.
     */
    private static final Map<String, Language> LANGUAGES = new HashMap<String, Language>();
    static
    {
        Language java = new Language("//", "/\\*.*?\\*/", false, JAVA_KEYWORDS, false);
        Language js = new Language("//", "/\\*.*?\\*/", true, JS_KEYWORDS, false);
        Language python = new Language("#", null, false, PYTHON_KEYWORDS, false);
        Language shell = new Language("#", null, false, SHELL_KEYWORDS, false);
        LANGUAGES.put("java", java);
        LANGUAGES.put("javascript", js);
        LANGUAGES.put("js", js);
        LANGUAGES.put("typescript", js);
        LANGUAGES.put("ts", js);
        // JSON has no comments; only strings, numbers and true, false and null are marked.
        LANGUAGES.put("json", new Language(null, null, false, JSON_KEYWORDS, false));
        LANGUAGES.put("python", python);
        LANGUAGES.put("py", python);
        LANGUAGES.put("bash", shell);
        LANGUAGES.put("sh", shell);
        LANGUAGES.put("shell", shell);
        LANGUAGES.put("sql", new Language("--", "/\\*.*?\\*/", false, SQL_KEYWORDS, true));
        // With no keywords, CSS words stay plain; only comments, strings and numbers are marked.
        LANGUAGES.put("css", new Language(null, "/\\*.*?\\*/", false, Set.of(), false));
    }
    
    /**
     * The comment branch comes first, so a tag inside a comment stays part of the comment; a tag
     * runs from a less-than sign to the next greater-than sign.
     */
    private static final Pattern MARKUP = Pattern.compile("(?<comment><!--.*?-->)|(?<tag><[^>]*>)", Pattern.DOTALL);
    /**
     * Splits a tag into opener, name, rest and closer: a self-closing tag a with href='x' gives
     * the opener, a, the href part, and the self-closing end; the reluctant rest leaves a trailing
     * slash or question mark to the closer.
     */
    private static final Pattern MARKUP_TAG = Pattern.compile("^(</?|<\\?|<!)([\\w:.-]*)(.*?)(/?>|\\?>)$", Pattern.DOTALL);
    /**
     * The equals sign is required, so a bare name like disabled isn't coloured; the quoted value
     * is optional, so in a=b only a and the equals sign match and b stays plain text.
     */
    private static final Pattern MARKUP_ATTRIBUTE = Pattern.compile("([\\w:.-]+)(\\s*=\\s*)(\"[^\"]*\"|'[^']*')?");
    
    /**
     * Filled lazily by highlight and set to null by dispose, which highlightCodeBlocks checks
     * first.
     */
    private Map<Language, Pattern> patterns = new HashMap<Language, Pattern>();
    
    private SyntaxHighlighter()
    {
    }
    
    public static SyntaxHighlighter create()
    {
        return new SyntaxHighlighter();
    }
    
    /**
     * Releases the compiled grammars; the highlighter can't be used afterwards.
     */
    public void dispose()
    {
        patterns = null;
    }
    
    public static HighlightTheme defaultThemeFor(Theme theme)
    {
        // A null theme falls back to LIGHT.
        return theme != null && theme.isDark() ? HighlightTheme.DARK : HighlightTheme.LIGHT;
    }
    
    /**
     * The CSS of the highlighted tokens in the given theme.
     */
    public static String loadThemeCss(HighlightTheme theme)
    {
        if (theme == null)
        {
            return null;
        }
        return ".hl-keyword { color: " + theme.keyword + "; font-weight: 600; }\n"
            + ".hl-string { color: " + theme.string + "; }\n"
            + ".hl-comment { color: " + theme.comment + "; font-style: italic; }\n"
            + ".hl-number { color: " + theme.number + "; }\n"
            + ".hl-tag { color: " + theme.tag + "; }\n"
            + ".hl-attr { color: " + theme.attribute + "; }";
    }
    
    /**
     * Highlights the code blocks of an HTML fragment.
     *
     * @param html HTML with code blocks as commonmark renders them
     * @param autoDetectLanguage whether blocks without a language get one guessed from their content
     * @return the HTML with highlighted code blocks; blocks of unknown languages stay as they are
     */
    public String highlightCodeBlocks(String html, boolean autoDetectLanguage)
    {
        if (patterns == null)
        {
            throw new IllegalStateException("SyntaxHighlighter is disposed");
        }
        Matcher m = CODE_BLOCK.matcher(html);
        StringBuilder sb = new StringBuilder(html.length() + 1024);
        int last = 0;
        while (m.find())
        {
            String language = m.group(1);
            // The body arrives HTML-escaped, so it is unescaped before matching; escape and span
            // escape each piece again on output.
            String code = unescape(m.group(2));
            if (language == null && autoDetectLanguage)
            {
                language = detectLanguage(code);
            }
            // The tag is lower-cased only for lookup; highlighted stays null without a language or
            // for one highlight doesn't know.
            String highlighted = language != null ? highlight(code, language.toLowerCase(Locale.ROOT)) : null;
            sb.append(html, last, m.start());
            if (highlighted == null)
            {
                sb.append(m.group());
            }
            else
            {
                // The class keeps the language as given, or as detected, and adds hl.
                sb.append("<pre><code class=\"language-").append(language).append(" hl\">")
                    .append(highlighted).append("</code></pre>");
            }
            last = m.end();
        }
        return sb.append(html, last, html.length()).toString();
    }
    
    private String highlight(String code, String language)
    {
        // Markup languages bypass LANGUAGES and always yield highlighted text.
        if (language.equals("xml") || language.equals("html") || language.equals("svg"))
        {
            return highlightMarkup(code);
        }
        Language lang = LANGUAGES.get(language);
        if (lang == null)
        {
            return null;
        }
        // Each Language is compiled at most once per instance.
        Pattern pattern = patterns.computeIfAbsent(lang, Language::compile);
        Matcher m = pattern.matcher(code);
        StringBuilder sb = new StringBuilder(code.length() * 2);
        int last = 0;
        while (m.find())
        {
            String cls;
            if (m.group("comment") != null)
                cls = "hl-comment";
            else if (m.group("string") != null)
                cls = "hl-string";
            else if (m.group("number") != null)
                cls = "hl-number";
            else
            {
                String word = m.group("word");
                // A word that isn't a keyword gets no class, and last is left where it was, so the
                // word is written later as part of the plain text before the next token: in int x
                // only int gets a span.
                cls = lang.keywords().contains(lang.upperCaseKeywords() ? word.toUpperCase(Locale.ROOT) : word) ? "hl-keyword" : null;
            }
            if (cls == null)
                continue;
            // Plain text since the previous token, then the token itself.
            escape(sb, code, last, m.start());
            span(sb, cls, m.group());
            last = m.end();
        }
        // Plain text after the last token.
        escape(sb, code, last, code.length());
        return sb.toString();
    }
    
    private static String highlightMarkup(String code)
    {
        Matcher m = MARKUP.matcher(code);
        StringBuilder sb = new StringBuilder(code.length() * 2);
        int last = 0;
        while (m.find())
        {
            // Text between tags and comments is written plain.
            escape(sb, code, last, m.start());
            last = m.end();
            Matcher t = m.group("tag") != null ? MARKUP_TAG.matcher(m.group()) : null;
            // Comments, and any tag MARKUP_TAG can't split, are wrapped whole.
            if (t == null || !t.matches())
            {
                span(sb, m.group("comment") != null ? "hl-comment" : "hl-tag", m.group());
                continue;
            }
            // Opener and name form one span, such as a closing div without its greater-than sign.
            span(sb, "hl-tag", t.group(1) + t.group(2));
            String attributes = t.group(3);
            Matcher a = MARKUP_ATTRIBUTE.matcher(attributes);
            int lastAttribute = 0;
            while (a.find())
            {
                escape(sb, attributes, lastAttribute, a.start());
                span(sb, "hl-attr", a.group(1));
                // The equals sign and its spaces are written plain.
                escape(sb, a.group(2), 0, a.group(2).length());
                if (a.group(3) != null)
                    span(sb, "hl-string", a.group(3));
                lastAttribute = a.end();
            }
            // Whatever follows the last attribute, such as spaces or an unquoted value, stays
            // plain.
            escape(sb, attributes, lastAttribute, attributes.length());
            span(sb, "hl-tag", t.group(4));
        }
        escape(sb, code, last, code.length());
        return sb.toString();
    }
    
    /**
     * Guesses the language of a code block from typical constructs, or returns null.
     */
    private static String detectLanguage(String code)
    {
        // The checks run in order and the first match wins, so a block starting with a less-than
        // sign is XML even if it also looks like SQL.
        String s = code.trim();
        if (s.startsWith("<"))
            return "xml";
        // JSON needs a quoted key followed by a colon between an opening and a closing brace or
        // bracket.
        if ((s.startsWith("{") || s.startsWith("[")) && s.matches("(?s)[\\[{].*\"[^\"]*\"\\s*:.*[\\]}]"))
            return "json";
        // A shebang, or a dollar sign and space at a line start as in a shell prompt, means bash.
        if (s.startsWith("#!") || Pattern.compile("(?m)^\\$ ").matcher(s).find())
            return "bash";
        if (Pattern.compile("(?i)\\b(select\\s.+\\sfrom|insert\\s+into|create\\s+table|update\\s+\\w+\\s+set)\\b").matcher(s).find())
            return "sql";
        if (Pattern.compile("\\b(public|private|protected)\\s+(static\\s+)?(final\\s+)?(class|void|[A-Z]\\w*)\\b|\\bimport\\s+java\\.").matcher(s).find())
            return "java";
        if (Pattern.compile("(?m)^\\s*(def\\s+\\w+\\(.*\\):|import\\s+\\w+\\s*$|from\\s+\\w+\\s+import\\b)").matcher(s).find())
            return "python";
        if (Pattern.compile("\\b(function\\s*\\w*\\(|const\\s+\\w+\\s*=|let\\s+\\w+\\s*=|=>)").matcher(s).find())
            return "javascript";
        // Selector characters, then a brace, then a property and value ending with a semicolon.
        if (Pattern.compile("(?s)^[.#@:\\w\\s,>*\\[\\]=\"-]+\\{[^}]*:[^}]*;").matcher(s).find())
            return "css";
        return null;
    }
    
    private static void span(StringBuilder sb, String cls, String text)
    {
        sb.append("<span class=\"").append(cls).append("\">");
        escape(sb, text, 0, text.length());
        sb.append("</span>");
    }
    
    /**
     * Replaces less-than, greater-than, ampersand and double quote; other characters, the single
     * quote among them, are copied as they are.
     */
    private static void escape(StringBuilder sb, String text, int start, int end)
    {
        for (int i = start; i < end; i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
    
    private static String unescape(String html)
    {
        // Text without an ampersand has no entities and is returned as it is.
        if (html.indexOf('&') < 0)
        {
            return html;
        }
        // Ampersand entities go last, so an escaped ampersand followed by lt becomes the text of
        // an lt entity rather than a less-than sign.
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
