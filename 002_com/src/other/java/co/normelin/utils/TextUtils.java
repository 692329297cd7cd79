package co.normelin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.footnotes.FootnotesExtension;
import org.commonmark.ext.front.matter.YamlFrontMatterExtension;
import org.commonmark.ext.gfm.alerts.AlertsExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.heading.anchor.HeadingAnchorExtension;
import org.commonmark.ext.image.attributes.ImageAttributesExtension;
import org.commonmark.ext.ins.InsExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown-to-HTML conversion backed by commonmark.
 *
 * <h3>Initialization model</h3>
 * Markdown initialization happens lazily on the first call to any
 * {@code parseMarkdownTo***} method. The CommonMark parser and renderer are
 * created once and reused for later conversions. Call {@link #dispose()} when
 * you no longer need the conversion helpers to drop the parser and renderer.
 *
 * <h3>GitHub Flavored Markdown extensions</h3>
 * Supported: Tables, Strikethrough, Task lists, Autolinks (bare URLs), Heading
 * anchors, Image attributes, Ins, YAML front matter, Footnotes and Alerts.
 * HTML rendering is always on (CommonMark/GFM default), so raw HTML in
 * Markdown is passed through.
 *
 * <h3>Text encoding</h3>
 * Markdown and CSS files are handled as UTF-8 text because commonmark-java
 * consumes Java {@code String} values. For output, document callers can
 * decide what bytes to emit; see {@link #escapeNonAscii(String)} for a safe
 * way to keep a pure-ASCII output by converting non-ASCII characters to HTML
 * numeric entities.
 */
public class TextUtils {

    /** Theme used by {@link DocumentBuilder} when none is set. */
    public static final Theme DEFAULT_THEME = Theme.GITHUB;

    /** Class names of the commonmark extensions used (access for diagnostics). */
    private static final String[] EXTENSION_NAMES = {
        "org.commonmark.ext.gfm.tables.TablesExtension",
        "org.commonmark.ext.gfm.strikethrough.StrikethroughExtension",
        "org.commonmark.ext.task.list.items.TaskListItemsExtension",
        "org.commonmark.ext.autolink.AutolinkExtension",
        "org.commonmark.ext.heading.anchor.HeadingAnchorExtension",
        "org.commonmark.ext.image.attributes.ImageAttributesExtension",
        "org.commonmark.ext.ins.InsExtension",
        "org.commonmark.ext.front.matter.YamlFrontMatterExtension",
        "org.commonmark.ext.footnotes.FootnotesExtension",
        "org.commonmark.ext.gfm.alerts.AlertsExtension"
    };

    private static Parser parser;
    private static HtmlRenderer renderer;

    /** Last-known init state: {@code null} = uninitialized, empty = OK, else error. */
    private static volatile String initError = null;
    private static String loadedVersion;
    private static String[] loadedExtensions;

    private static final Map<Theme, String> themeCssCache = new HashMap<>();

    private static List<org.commonmark.Extension> createExtensions() {
        List<org.commonmark.Extension> extensions = new ArrayList<>();
        extensions.add(TablesExtension.create());
        extensions.add(StrikethroughExtension.create());
        extensions.add(TaskListItemsExtension.create());
        extensions.add(AutolinkExtension.create());
        extensions.add(HeadingAnchorExtension.create());
        extensions.add(ImageAttributesExtension.create());
        extensions.add(InsExtension.create());
        extensions.add(YamlFrontMatterExtension.create());
        extensions.add(FootnotesExtension.create());
        extensions.add(AlertsExtension.create());
        return extensions;
    }

    /**
     * Initialization state lives in initError: null means not yet tried, empty means success,
     * anything else is the failure text. A failure is sticky: every later call throws the same
     * IllegalStateException without retrying until dispose() resets initError to null. The method
     * is synchronized, so only one thread ever runs initialize().
     */
    private static synchronized void ensureInitialized() {
        if (initError != null) {
            if (initError.isEmpty()) return;
            throw new IllegalStateException("Markdown initialization failed: " + initError);
        }
        try {
            initialize();
            initError = "";
        } catch (Exception error) {
            // Clear any half-built parser or renderer, so a failed state never leaves one of them
            // usable.
            parser = null;
            renderer = null;
            initError = error.toString();
            throw new IllegalStateException("Markdown initialization failed: " + initError, error);
        }
    }

    private static void initialize() {
        List<Extension> extensions = createExtensions();
        // The same extension list goes to both builders. The parser extensions create the extra
        // node types, and the renderer extensions are what turn those nodes into HTML.
        parser = Parser.builder().extensions(extensions).build();
        renderer = HtmlRenderer.builder().extensions(extensions).build();
        // Clone the names so that later edits to EXTENSION_NAMES cannot change the reported list.
        loadedExtensions = EXTENSION_NAMES.clone();
        // This is a fixed label, not a version read from the library.
        loadedVersion = "latest (Java 11+)";
    }

    /**
     * Parse Markdown to HTML body content (no {@code <html>} or {@code <body>}
     * wrapper). Use {@link DocumentBuilder} when you want a complete HTML
     * document with inlined CSS, charset, and language attributes.
     */
    public static String parseMarkdownToHtml(String markdown) {
        // A failed initialization escapes here as IllegalStateException. Only parse or render
        // errors are wrapped as RuntimeException.
        ensureInitialized();
        try {
            Node document = parser.parse(markdown);
            return renderer.render(document);
        } catch (Exception error) {
            throw new RuntimeException("Markdown conversion failed", error);
        }
    }

    /** Version label of the loaded Markdown library, or {@code null} if not initialized. */
    public static String getLoadedVersion() {
        return loadedVersion;
    }

    /** Names of recognized commonmark extensions in use, for diagnostics. */
    public static String[] getLoadedExtensions() {
        return loadedExtensions;
    }

    /** Returns true once Markdown initialization has succeeded. */
    public static boolean isInitialized() {
        // initError is volatile, so this check is consistent without taking the lock.
        return initError != null && initError.isEmpty();
    }

    /**
     * Drop the parser and renderer and reset the initialization state.
     * After this call, the next parse invocation re-creates the
     * parser and renderer.
     */
    public static synchronized void dispose() {
        // Resetting initError to null is what allows the next parse call to initialize again,
        // including after an earlier failure.
        parser = null;
        renderer = null;
        initError = null;
        loadedVersion = null;
        loadedExtensions = null;
    }

    // -------------------------------------------------------------------
    // Standalone HTML document
    // -------------------------------------------------------------------

    /**
     * Convenience: build a complete HTML document from the given Markdown
     * using the {@link DocumentBuilder} defaults.
     */
    public static String parseMarkdownToDocument(String markdown) {
        return documentBuilder().markdown(markdown).build();
    }

    /** Create a {@link DocumentBuilder} for constructing full HTML documents. */
    public static DocumentBuilder documentBuilder() {
        return new DocumentBuilder();
    }

    // -------------------------------------------------------------------
    // Theme CSS
    // -------------------------------------------------------------------

    /**
     * Load the CSS for the given theme from bundled resources, with caching.
     * Returns null if the theme has no stylesheet ({@link Theme#NONE}) or
     * cannot be read.
     */
    public static String loadThemeCss(Theme theme) {
        if (theme == null || theme == Theme.NONE) return null;
        // The HashMap is not thread-safe, so every access to it goes through this lock.
        synchronized (themeCssCache) {
            String cached = themeCssCache.get(theme);
            if (cached != null) return cached;
            String resource = theme.resourcePath();
            if (resource == null) return null;
            String css = readResource(resource);
            // A failed read is not cached, so a missing or unreadable resource is retried on every
            // call. Successful reads are kept until the JVM exits; dispose() does not clear this
            // cache.
            if (css != null) themeCssCache.put(theme, css);
            return css;
        }
    }

    /**
     * Read a Markdown theme CSS file from disk using UTF-8 text. Returns null
     * if the file does not exist or cannot be read.
     */
    public static String loadCssFromFile(File file) {
        if (file == null || !file.isFile()) return null;
        StringBuilder sb = new StringBuilder((int) file.length());
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new java.io.FileInputStream(file), "UTF-8"))) {
            String line;
            // readLine strips line terminators, and lines are rejoined with '\n'. As a result CRLF
            // input becomes LF, and a trailing newline is dropped.
            while ((line = in.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        } catch (IOException error) {
            return null;
        }
        return sb.toString();
    }

    /** Every usable theme, in a stable order suitable for a UI menu. */
    public static Theme[] getAvailableThemes() {
        Theme[] all = Theme.values();
        List<Theme> out = new ArrayList<>();
        // The result follows the enum declaration order, minus NONE.
        for (Theme t : all) if (t != Theme.NONE) out.add(t);
        return out.toArray(new Theme[0]);
    }

    /**
     * HTML-encode every non-ASCII character as a numeric entity, leaving a
     * pure 7-bit ASCII string. Useful when {@link DocumentBuilder} should
     * produce a document that works regardless of the charset declared.
     *
     * <p>Example: {@code "café €5"} → {@code "caf&#xe9; &#x20ac;5"}
     */
    public static String escapeNonAscii(String text) {
        if (text == null || text.isEmpty()) return text;
        boolean anyNonAscii = false;
        for (int i = text.length() - 1; i >= 0; i--) {
            // The check uses 0x7e, so DEL (0x7f) is escaped as well as everything above it.
            // Surrogate chars are above 0x7e, so supplementary characters are caught by this
            // char-level scan.
            if (text.charAt(i) > 0x7e) { anyNonAscii = true; break; }
        }
        // When there is nothing to escape, the same String instance comes back and no builder is
        // allocated.
        if (!anyNonAscii) return text;
        StringBuilder sb = new StringBuilder(text.length() + 256);
        // Walk by code point so supplementary characters become a single entity
        for (int i = 0, len = text.length(); i < len; ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (c > 0x7e) {
                // Example: U+20AC gives "&#x20ac;". U+1F600, stored as two surrogate chars, gives
                // the single "&#x1f600;" because the loop steps by code point.
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------

    private static String readResource(String resourcePath) {
        InputStream in = TextUtils.class.getResourceAsStream(resourcePath);
        if (in == null) return null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"))) {
            StringBuilder sb = new StringBuilder(4096);
            String line;
            // Same rejoining as loadCssFromFile: the result uses '\n' separators and has no
            // trailing newline.
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException error) {
            return null;
        }
    }

    private static String escapeText(String text) {
        // '&' must be replaced first, otherwise the '&' in the entities added afterwards would be
        // escaped a second time. Quotes are left alone, so use this only for element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String escapeAttribute(String text) {
        // This is valid only inside double-quoted attribute values: '<', '>' and single quotes are
        // not escaped.
        return text.replace("&", "&amp;").replace("\"", "&quot;");
    }

    // -------------------------------------------------------------------
    // Theme enum
    // -------------------------------------------------------------------

    /**
     * Available themes. Each maps to a CSS file under
     * {@code /co/normelin/utils/md/css/}. Provide {@link Theme#NONE} to skip the
     * theme stylesheet entirely (raw/bare HTML).
     */
    public enum Theme {
        NONE("None - raw/bare HTML", null, false),
        BASIC("Basic Light", "basic", true),
        BASIC_DARK("Basic Dark", "basic-dark", false),
        MODERN("Modern Light", "modern", true),
        MODERN_DARK("Modern Dark", "modern-dark", false),
        GITHUB("GitHub Light", "github", true),
        GITHUB_DARK("GitHub Dark", "github-dark", false);

        private final String displayName;
        private final String cssName;
        private final boolean light;

        Theme(String displayName, String cssName, boolean light) {
            this.displayName = displayName;
            this.cssName = cssName;
            this.light = light;
        }

        public String getDisplayName() { return displayName; }

        /** Filename portion of the bundled CSS resource. */
        public String getFilename() {
            // Derived from the constant name, e.g. BASIC_DARK gives "basic-dark". This matches
            // cssName for every theme except NONE, which gives "none" even though it has no CSS.
            return name().toLowerCase().replace('_', '-');
        }

        /** True if this theme has a light/bright default palette. */
        public boolean isLight() { return light; }

        /** True if this theme has a dark/night default palette. */
        public boolean isDark() { return !light && this != NONE; }

        /** Classpath resource path, or null if this theme has no CSS at all. */
        public String resourcePath() {
            // The leading slash makes this an absolute classpath path for
            // Class.getResourceAsStream. Example: GITHUB gives
            // "/co/normelin/utils/md/css/github.css".
            return cssName == null ? null : "/co/normelin/utils/md/css/" + cssName + ".css";
        }

        /** Companion dark sibling theme, or {@code this} if none. */
        public Theme toDark() {
            // NONE and the dark themes map to themselves.
            switch (this) {
                case BASIC: return BASIC_DARK;
                case MODERN: return MODERN_DARK;
                case GITHUB: return GITHUB_DARK;
                default: return this;
            }
        }

        /** Companion light sibling theme, or {@code this} if none. */
        public Theme toLight() {
            // NONE and the light themes map to themselves.
            switch (this) {
                case BASIC_DARK: return BASIC;
                case MODERN_DARK: return MODERN;
                case GITHUB_DARK: return GITHUB;
                default: return this;
            }
        }
    }

    // -------------------------------------------------------------------
    // DocumentBuilder
    // -------------------------------------------------------------------

    /**
     * Fluent builder that wraps Markdown converted to HTML in a complete
     * standalone document.
     *
     * <pre>
     * String html = TextUtils.documentBuilder()
     *         .markdown(markdownText)
     *         .title("My Document")
     *         .theme(Theme.GITHUB)
     *         .build();
     * </pre>
     */
    public static class DocumentBuilder {
        private String markdown = "";
        private String title;
        private String lang = "en";
        private String charset = "UTF-8";
        private Theme theme = DEFAULT_THEME;
        private boolean inlineCss = true;
        private String customCss;
        private String cssUrl;
        private String bodyClass = "markdown-body";
        private boolean syntaxHighlight = false;
        private SyntaxHighlighter syntaxHighlighter;
        private SyntaxHighlighter.HighlightTheme highlightTheme;
        private boolean autoDetectLanguage = true;
        private boolean disposeHighlighterAfterBuild = true;
        private boolean escapeNonAscii = true;

        DocumentBuilder() {}

        public DocumentBuilder markdown(String markdown) {
            this.markdown = markdown;
            return this;
        }

        /** Document &lt;title&gt;. Empty/null title omits the tag. */
        public DocumentBuilder title(String title) {
            this.title = title;
            return this;
        }

        /** HTML {@code lang} attribute. Defaults to "en". */
        public DocumentBuilder lang(String lang) {
            this.lang = lang;
            return this;
        }

        /** HTML &lt;meta charset&gt;. Defaults to UTF-8. */
        public DocumentBuilder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /** Pick a theme. Default: {@link Theme#GITHUB}. */
        public DocumentBuilder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Inline the theme CSS into a &lt;style&gt; block (default: true).
         * If false, emits a {@code <link rel="stylesheet">} to {@link #cssUrl}
         * (or nothing if no URL was set).
         */
        public DocumentBuilder inlineCss(boolean inlineCss) {
            this.inlineCss = inlineCss;
            return this;
        }

        /** Additional CSS rules appended inside a &lt;style&gt; block. */
        public DocumentBuilder customCss(String customCss) {
            this.customCss = customCss;
            return this;
        }

        /** External stylesheet URL used when {@link #inlineCss(boolean)} is false. */
        public DocumentBuilder cssUrl(String cssUrl) {
            this.cssUrl = cssUrl;
            return this;
        }

        /**
         * Use {@code uri} as the external stylesheet URL and forces
         * {@link #inlineCss(boolean) inlineCss(false)}.
         */
        public DocumentBuilder cssFrom(URI uri) {
            // This replaces any earlier cssUrl(). The stylesheet link is emitted only when the
            // theme is not NONE.
            this.cssUrl = uri.toString();
            this.inlineCss = false;
            return this;
        }

        /**
         * Use {@code url} as the external stylesheet URL and forces
         * {@link #inlineCss(boolean) inlineCss(false)}.
         */
        public DocumentBuilder cssFrom(URL url) {
            // The same rules as the URI overload apply.
            this.cssUrl = url.toExternalForm();
            this.inlineCss = false;
            return this;
        }

        /**
         * Class placed on the wrapping {@code <article>} element. Defaults to
         * "markdown-body" (matching the bundled themes). Empty string omits
         * the class.
         */
        public DocumentBuilder bodyClass(String bodyClass) {
            this.bodyClass = bodyClass;
            return this;
        }

        /**
         * Enable syntax highlighting for fenced code blocks. Defaults to
         * {@code false}. The highlight theme CSS is inlined into the
         * standalone document.
         */
        public DocumentBuilder syntaxHighlight(boolean syntaxHighlight) {
            this.syntaxHighlight = syntaxHighlight;
            return this;
        }

        /**
         * Use this syntax highlighter while building this document. Callers
         * provide and keep ownership of the highlighter instance,
         * allowing it to be reused across documents.
         */
        public DocumentBuilder syntaxHighlighter(SyntaxHighlighter syntaxHighlighter) {
            this.syntaxHighlighter = syntaxHighlighter;
            // A caller-supplied highlighter implies highlighting and marks the instance as
            // caller-owned.
            this.syntaxHighlight = true;
            this.disposeHighlighterAfterBuild = false;
            return this;
        }

        /**
         * Pick a highlight theme. When omitted and {@link #syntaxHighlight(boolean)}
         * is on, defaults via {@link SyntaxHighlighter#defaultThemeFor(Theme)}
         * so the code block colors match the markdown theme.
         */
        public DocumentBuilder highlightTheme(SyntaxHighlighter.HighlightTheme highlightTheme) {
            this.highlightTheme = highlightTheme;
            this.syntaxHighlight = true;
            return this;
        }

        /**
         * Auto-detect language from the body of unlabelled fenced code
         * blocks (default {@code true}).
         */
        public DocumentBuilder autoDetectLanguage(boolean autoDetectLanguage) {
            this.autoDetectLanguage = autoDetectLanguage;
            // Passing false does not switch highlighting off; it only stops language detection.
            // The field defaults to true, but that default alone does not enable highlighting.
            if (autoDetectLanguage) this.syntaxHighlight = true;
            return this;
        }

        /** Dispose a builder-created syntax highlighter after {@link #build()} (default {@code true}). */
        public DocumentBuilder disposeHighlighterAfterBuild(boolean disposeHighlighterAfterBuild) {
            this.disposeHighlighterAfterBuild = disposeHighlighterAfterBuild;
            return this;
        }

        /**
         * Escape non-ASCII characters as HTML numeric entities so the output
         * document is pure ASCII (default {@code true}). Set to
         * {@code false} and declare {@code charset("UTF-8")} to embed UTF-8
         * directly.
         */
        public DocumentBuilder escapeNonAscii(boolean escapeNonAscii) {
            this.escapeNonAscii = escapeNonAscii;
            return this;
        }

        public String build() {
            String htmlBody = parseMarkdownToHtml(markdown);

            boolean disposeBuilderHighlighter = false;
            if (syntaxHighlight) {
                SyntaxHighlighter highlighter = syntaxHighlighter;
                if (highlighter == null) {
                    highlighter = SyntaxHighlighter.create();
                    disposeBuilderHighlighter = true;
                }
                try {
                    htmlBody = highlighter.highlightCodeBlocks(htmlBody, autoDetectLanguage);
                } finally {
                    // Only a highlighter created inside this build is ever disposed. An instance
                    // passed to syntaxHighlighter() is never disposed here, whatever
                    // disposeHighlighterAfterBuild says. The finally block disposes the builder's
                    // own instance even when highlighting throws.
                    if (disposeBuilderHighlighter && disposeHighlighterAfterBuild) {
                        highlighter.dispose();
                    }
                }
            }
            // Escaping runs after highlighting so the markup the highlighter adds is covered too.
            // It applies only to the body; the title, CSS and attributes are written without it.
            if (escapeNonAscii) htmlBody = TextUtils.escapeNonAscii(htmlBody);

            // Without an explicit highlight theme, match the document theme.
            SyntaxHighlighter.HighlightTheme resolvedHighlightTheme = highlightTheme;
            // An explicit highlightTheme always wins; the document theme is consulted only when
            // none was set.
            if (syntaxHighlight && resolvedHighlightTheme == null) {
                resolvedHighlightTheme = SyntaxHighlighter.defaultThemeFor(theme);
            }

            // The 4096 extra chars are capacity slack for the head markup and CSS; they do not
            // limit the size.
            StringBuilder sb = new StringBuilder(htmlBody.length() + 4096);
            sb.append("<!DOCTYPE html>\n<html");
            if (lang != null && !lang.isEmpty()) {
                sb.append(" lang=\"").append(escapeAttribute(lang)).append("\"");
            }
            sb.append(">\n<head>\n");
            sb.append("<meta charset=\"").append(escapeAttribute(charset)).append("\">\n");
            sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");

            if (title != null && !title.isEmpty()) {
                sb.append("<title>").append(escapeText(title)).append("</title>\n");
            }

            // Neither the inline CSS nor cssUrl is used when the theme is null or NONE. With
            // inlineCss false and no URL, no stylesheet is emitted. A theme CSS that fails to load
            // is left out silently.
            if (theme != null && theme != Theme.NONE) {
                if (inlineCss) {
                    String css = loadThemeCss(theme);
                    if (css != null) sb.append("<style>\n").append(css).append("\n</style>\n");
                } else if (cssUrl != null && !cssUrl.isEmpty()) {
                    sb.append("<link rel=\"stylesheet\" href=\"")
                            .append(escapeAttribute(cssUrl)).append("\">\n");
                }
            }
            // The style blocks come in this order: theme, then highlight, then custom. At equal
            // specificity the later rule wins, so customCss overrides both of the others.
            if (syntaxHighlight && resolvedHighlightTheme != null) {
                String highlightCss = SyntaxHighlighter.loadThemeCss(resolvedHighlightTheme);
                if (highlightCss != null) {
                    sb.append("<style>\n").append(highlightCss).append("\n</style>\n");
                }
            }
            if (customCss != null && !customCss.isEmpty()) {
                sb.append("<style>\n").append(customCss).append("\n</style>\n");
            }

            sb.append("</head>\n<body>\n");
            if (bodyClass != null && !bodyClass.isEmpty()) {
                sb.append("<article class=\"").append(escapeAttribute(bodyClass)).append("\">\n");
            } else {
                sb.append("<article>\n");
            }
            sb.append(htmlBody);
            sb.append("\n</article>\n</body>\n</html>");
            return sb.toString();
        }
    }
}
