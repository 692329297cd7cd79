package co.normelin.utils;

import java.io.File;
import java.io.IOException;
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

import co.normelin.utils.SyntaxHighlighter.HighlightTheme;

/**
 * Utility for markdown processing with commonmark-java and theme support.
 */
public class TextUtils
{
    
    // ================== MARKDOWN PROCESSING ==================
    
    private static final String[] extensionClassNames = {
        TablesExtension.class.getName(),
        StrikethroughExtension.class.getName(),
        TaskListItemsExtension.class.getName(),
        AutolinkExtension.class.getName(),
        HeadingAnchorExtension.class.getName(),
        ImageAttributesExtension.class.getName(),
        InsExtension.class.getName(),
        YamlFrontMatterExtension.class.getName(),
        FootnotesExtension.class.getName(),
        AlertsExtension.class.getName()
    };
    
    private static Parser parser;
    private static HtmlRenderer htmlRenderer;
    /**
     * Three states: null means not yet attempted (or reset by dispose), empty means parser and
     * renderer are ready, and any other text is the failure message. A failure sticks: every later
     * call throws the same message without retrying until dispose() clears it. Volatile so
     * isInitialized can read it without the lock.
     */
    private static volatile String initError;
    
    private static List<Extension> createExtensions()
    {
        List<Extension> list = new ArrayList<Extension>();
        list.add(TablesExtension.create());
        list.add(StrikethroughExtension.create());
        list.add(TaskListItemsExtension.create());
        list.add(AutolinkExtension.create());
        list.add(HeadingAnchorExtension.create());
        list.add(ImageAttributesExtension.create());
        list.add(InsExtension.create());
        list.add(YamlFrontMatterExtension.create());
        list.add(FootnotesExtension.create());
        list.add(AlertsExtension.create());
        return list;
    }
    
    private static synchronized void ensureInitialized()
    {
        if (initError != null)
        {
            if (!initError.isEmpty())
            {
                throw new IllegalStateException("Markdown initialization failed: " + initError);
            }
            return;
        }
        
        try
        {
            initialize();
            // Set to empty only after initialize() returns, so a partly built parser is never
            // reported as ready.
            initError = "";
        }
        catch (Exception e)
        {
            // Drop whatever initialize() assigned before it threw. Calling dispose() and then
            // converting again is the only way to retry.
            parser = null;
            htmlRenderer = null;
            initError = e.toString();
            throw new IllegalStateException("Markdown initialization failed: " + initError, e);
        }
    }
    
    private static void initialize()
    {
        // One list feeds both builders. The renderer needs the same extensions as the parser to
        // render the nodes those extensions add, such as tables, footnotes and alerts.
        List<Extension> extensions = createExtensions();
        
        parser = Parser.builder()
            .extensions(extensions)
            .build();
            
        htmlRenderer = HtmlRenderer.builder()
            .extensions(extensions)
            .build();
            
        // extensionClassNames is only reported, never used to register anything, so keep it in
        // step with createExtensions. The clone keeps callers of getLoadedExtensions from altering
        // the static array.
        loadedExtensions = extensionClassNames.clone();
        // A fixed label, not read from the library.
        loadedVersion = "latest (Java 11+)";
    }
    
    private static String loadedVersion;
    private static String[] loadedExtensions;
    
    /** Converts markdown to HTML fragment. */
    public static String parseMarkdownToHtml(String markdown)
    {
        // Called outside the try, so a failed initialization surfaces as IllegalStateException
        // rather than being wrapped. Parse and render errors are wrapped in RuntimeException.
        ensureInitialized();
        try
        {
            Node document = parser.parse(markdown);
            return htmlRenderer.render(document);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Markdown conversion failed", e);
        }
    }
    
    /**
     * null until the first successful initialization, and again after dispose().
     */
    public static String getLoadedVersion()
    {
        return loadedVersion;
    }
    
    public static String[] getLoadedExtensions()
    {
        return loadedExtensions;
    }
    
    public static boolean isInitialized()
    {
        // True only after a successful initialization and before dispose().
        return initError != null && initError.isEmpty();
    }
    
    /**
     * Returns to the not-attempted state, so the next conversion builds a new parser; this also
     * clears a stored failure. Cached theme CSS is kept.
     */
    public static synchronized void dispose()
    {
        parser = null;
        htmlRenderer = null;
        initError = null;
        loadedVersion = null;
        loadedExtensions = null;
    }
    
    // ================== DOCUMENT GENERATION ==================
    
    /**
     * Converts markdown to a complete HTML document with CSS styling.
     * 
     * <p>Quick start:</p>
     * <pre>
     * String html = TextUtils.parseMarkdownToDocument(markdown);
     * </pre>
     * 
     * <p>For customization, use {@link #documentBuilder()}:</p>
     * <pre>
     * String html = TextUtils.documentBuilder()
     *     .markdown(markdown)
     *     .title("My Document")
     *     .theme(Theme.MODERN_DARK)
     *     .syntaxHighlight(true)
     *     .build();
     * </pre>
     * 
     * @param markdown the markdown content
     * @return complete HTML document with default GitHub theme
     */
    public static String parseMarkdownToDocument(String markdown)
    {
        return documentBuilder().markdown(markdown).build();
    }
    
    /**
     * @return a new DocumentBuilder for custom HTML generation
     */
    public static DocumentBuilder documentBuilder()
    {
        return new DocumentBuilder();
    }
    
    /**
     * Loads CSS text for the given theme.
     * Returns null if resources are missing.
     */
    public static String loadThemeCss(Theme theme)
    {
        if (theme == null || theme == Theme.NONE)
        {
            return null;
        }
        
        // The lock is held while the resource is read, so concurrent first requests for a theme
        // read it once. A missing resource is not cached and is looked up again on every call.
        synchronized (themeCssCache)
        {
            String cached = themeCssCache.get(theme);
            if (cached != null)
            {
                return cached;
            }
            
            String resourcePath = theme.resourcePath();
            if (resourcePath == null)
            {
                return null;
            }
            
            String css = readResourceText(resourcePath);
            if (css != null)
            {
                themeCssCache.put(theme, css);
            }
            return css;
        }
    }
    
    /**
     * Loads CSS text from a file.
     * Returns null if file doesn't exist or is not a regular file.
     */
    public static String loadCssFromFile(File cssFile)
    {
        if (cssFile == null || !cssFile.isFile())
        {
            return null;
        }
        
        // The length is only a size hint. Lines are joined with '\n', so CRLF endings become LF
        // and a trailing newline is dropped. An I/O error returns null, the same as a missing
        // file.
        StringBuilder sb = new StringBuilder((int) cssFile.length());
        try (java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(new java.io.FileInputStream(cssFile), "UTF-8")))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                if (sb.length() > 0)
                {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /**
     * Lists available themes, excluding NONE.
     */
    public static Theme[] getAvailableThemes()
    {
        // Keeps declaration order.
        Theme[] themes = Theme.values();
        List<Theme> available = new ArrayList<Theme>();
        for (Theme t : themes)
        {
            if (t != Theme.NONE)
            {
                available.add(t);
            }
        }
        return available.toArray(new Theme[available.size()]);
    }
    
    /**
     * Escapes every character above '~' in the HTML output as a hexadecimal
     * character reference.
     * 
     * <p>Example: "Hello héllo" becomes "Hello h&amp;#xe9;llo"</p>
     * 
     * @param html The HTML string to escape
     * @return HTML with non-ASCII characters escaped
     */
    public static String escapeNonAscii(String html)
    {
        if (html == null || html.isEmpty())
        {
            return html;
        }
        
        // Fast path: if all ASCII
        boolean hasNonAscii = false;
        for (int i = html.length() - 1; i >= 0; i--)
        {
            // Char 127 (DEL) counts as non-ASCII here, matching the test in the loop below. Scan
            // direction does not matter; any hit means the slow path.
            if (html.charAt(i) > 126)
            {
                hasNonAscii = true;
                break;
            }
        }
        if (!hasNonAscii)
        {
            return html;
        }
        
        StringBuilder result = new StringBuilder(html.length() + 256);
        int len = html.length();
        
        // Simple approach: escape non-ASCII characters directly
        for (int i = 0; i < len; i++)
        {
            char c = html.charAt(i);
            if (c > 126)
            {
                // Escape whole code points so surrogate pairs form one reference
                int codePoint = html.codePointAt(i);
                // For example "é" (U+00E9) becomes "&#xe9;". U+1F600 is stored as two chars but
                // becomes the single "&#x1f600;", and the next line skips its low surrogate. An
                // unpaired surrogate is written as its own reference.
                result.append("&#x").append(Integer.toHexString(codePoint)).append(';');
                i += Character.charCount(codePoint) - 1;
            }
            else
            {
                result.append(c);
            }
        }
        
        return result.toString();
    }
    
    /**
     * Reads a resource file as UTF-8 text.
     * Uses efficient buffered reading.
     * Returns null if not found.
     */
    private static String readResourceText(String resourcePath)
    {
        java.io.InputStream is = TextUtils.class.getResourceAsStream(resourcePath);
        if (is == null)
        {
            return null;
        }
        
        try
        {
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(is, "UTF-8")))
            {
                StringBuilder sb = new StringBuilder(4096);
                String line;
                // Same line joining as loadCssFromFile: line ends become '\n' and a final newline
                // is lost. Closing the reader also closes the resource stream.
                while ((line = br.readLine()) != null)
                {
                    if (sb.length() > 0)
                    {
                        sb.append('\n');
                    }
                    sb.append(line);
                }
                return sb.toString();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    private static String escapeHtml(String text)
    {
        // "&" must be replaced first, or the ampersands of "&lt;" and "&gt;" would be escaped
        // again. Quotes are left alone, so this is for element text only.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    private static String escapeAttribute(String text)
    {
        // Only double quotes are escaped, so the result belongs inside a double-quoted attribute,
        // as build() writes it. The same ampersand-first rule applies.
        return text.replace("&", "&amp;").replace("\"", "&quot;");
    }
    
    // ================== INNER CLASSES ==================
    
    public static enum Theme
    {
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
        
        private Theme(String displayName, String cssName, boolean isLight)
        {
            this.displayName = displayName;
            this.cssName = cssName;
            this.light = isLight;
        }
        
        /**
         * Returns the user-friendly display name (e.g., "GitHub Light").
         */
        public String getDisplayName()
        {
            return displayName;
        }
        
        /**
         * Returns the file base name (e.g., "github-dark").
         * Derived from the enum name.
         */
        public String getFilename()
        {
            // Equals cssName for every theme except NONE, which gives "none" although it has no
            // CSS resource.
            return name().toLowerCase().replace('_', '-');
        }
        
        /**
         * @return true if this is a light theme.
         */
        public boolean isLight()
        {
            return light;
        }
        
        /**
         * @return true if this is a dark theme.
         */
        public boolean isDark()
        {
            // NONE is neither light nor dark.
            return !light && this != NONE;
        }
        
        /**
         * @return the classpath resource path for this theme.
         */
        public String resourcePath()
        {
            return (cssName == null) ? null : "/co/normelin/utils/md/css/" + cssName + ".css";
        }
        
        /**
         * Returns the dark variant of this theme, or this theme if already dark or none.
         */
        public Theme toDark()
        {
            switch (this)
            {
                case BASIC:
                    return BASIC_DARK;
                case MODERN:
                    return MODERN_DARK;
                case GITHUB:
                    return GITHUB_DARK;
                default:
                    return this;
            }
        }
        
        /**
         * Returns the light variant of this theme, or this theme if already light or none.
         */
        public Theme toLight()
        {
            switch (this)
            {
                case BASIC_DARK:
                    return BASIC;
                case MODERN_DARK:
                    return MODERN;
                case GITHUB_DARK:
                    return GITHUB;
                default:
                    return this;
            }
        }
    }
    
    /**
     * Builder for HTML documents.
     */
    public static class DocumentBuilder
    {
        /**
         * Without a markdown() call the document has an empty article.
         */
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
        private HighlightTheme highlightTheme;
        private boolean autoDetectLanguage = true;
        private boolean disposeHighlighterAfterBuild = true;
        private boolean escapeNonAscii = true;
        
        DocumentBuilder()
        {
        }
        
        /**
         * Sets the markdown content.
         */
        public DocumentBuilder markdown(String markdown)
        {
            this.markdown = markdown;
            return this;
        }
        
        /**
         * Sets the document title (shown in browser tab).
         */
        public DocumentBuilder title(String title)
        {
            this.title = title;
            return this;
        }
        
        /**
         * Sets the HTML lang attribute (default: "en").
         */
        public DocumentBuilder lang(String lang)
        {
            this.lang = lang;
            return this;
        }
        
        /**
         * Sets the character encoding (default: "UTF-8").
         */
        public DocumentBuilder charset(String charset)
        {
            this.charset = charset;
            return this;
        }
        
        /**
         * Sets the theme (default: GITHUB).
         */
        public DocumentBuilder theme(Theme theme)
        {
            this.theme = theme;
            return this;
        }
        
        /**
         * Whether to inline the CSS in a &lt;style&gt; tag (default: true).
         * If false, links to the CSS URL when one is set.
         */
        public DocumentBuilder inlineCss(boolean inline)
        {
            this.inlineCss = inline;
            return this;
        }
        
        /**
         * Adds custom CSS styles.
         */
        public DocumentBuilder customCss(String css)
        {
            this.customCss = css;
            return this;
        }
        
        /**
         * Sets a URL for the CSS link (only used when inlineCss is false).
         */
        public DocumentBuilder cssUrl(String url)
        {
            this.cssUrl = url;
            return this;
        }
        
        /**
         * Links the CSS at the given URI and turns inline CSS off.
         *
         * @param cssUri the URI pointing to the CSS file
         * @return this builder for chaining
         */
        public DocumentBuilder cssFrom(URI cssUri)
        {
            this.cssUrl = cssUri.toString();
            this.inlineCss = false;
            return this;
        }
        
        /**
         * Links the CSS at the given URL and turns inline CSS off.
         *
         * @param cssUrl the URL pointing to the CSS file
         * @return this builder for chaining
         */
        public DocumentBuilder cssFrom(URL cssUrl)
        {
            this.cssUrl = cssUrl.toExternalForm();
            this.inlineCss = false;
            return this;
        }
        
        /**
         * Sets the CSS class for the article element (default: "markdown-body").
         */
        public DocumentBuilder bodyClass(String cssClass)
        {
            this.bodyClass = cssClass;
            return this;
        }
        
        /**
         * Enables syntax highlighting for code blocks (default: false).
         */
        public DocumentBuilder syntaxHighlight(boolean enabled)
        {
            this.syntaxHighlight = enabled;
            return this;
        }
        
        /**
         * Uses a caller-supplied syntax highlighter, which build() never disposes.
         */
        public DocumentBuilder syntaxHighlighter(SyntaxHighlighter highlighter)
        {
            this.syntaxHighlighter = highlighter;
            // Supplying a highlighter turns highlighting on and marks the highlighter as owned by
            // the caller.
            this.syntaxHighlight = true;
            this.disposeHighlighterAfterBuild = false;
            return this;
        }
        
        /**
         * Sets the syntax highlighting theme.
         * If not set, uses defaultThemeFor(documentTheme).
         */
        public DocumentBuilder highlightTheme(HighlightTheme theme)
        {
            this.highlightTheme = theme;
            this.syntaxHighlight = true;
            return this;
        }
        
        /**
         * Enables automatic language detection for code blocks (default: true).
         */
        public DocumentBuilder autoDetectLanguage(boolean enabled)
        {
            this.autoDetectLanguage = enabled;
            // Passing false leaves syntaxHighlight as it was; only true switches it on.
            if (enabled)
            {
                this.syntaxHighlight = true;
            }
            return this;
        }
        
        /**
         * Whether a highlighter created internally by build() is disposed
         * afterwards (default: true).
         */
        public DocumentBuilder disposeHighlighterAfterBuild(boolean dispose)
        {
            this.disposeHighlighterAfterBuild = dispose;
            return this;
        }
        
        /**
         * Escapes non-ASCII characters in the HTML output (default: true).
         * 
         * <p>When false, UTF-8 characters are output directly in the HTML.</p>
         * 
         * @param enable true to escape non-ASCII chars, false to keep them
         */
        public DocumentBuilder escapeNonAscii(boolean enable)
        {
            this.escapeNonAscii = enable;
            return this;
        }
        
        /**
         * Builds the HTML document.
         *
         * @return the complete HTML document
         */
        public String build()
        {
            // Order matters. Markdown is rendered first, highlighting then runs on that HTML, and
            // non-ASCII escaping comes last. So the highlighter sees the raw characters, and its
            // own output is escaped too. Only the body is escaped; title, CSS and attributes are
            // written as given.
            String body = TextUtils.parseMarkdownToHtml(markdown);
            
            if (syntaxHighlight)
            {
                boolean disposeInternalHighlighter = false;
                SyntaxHighlighter hl = syntaxHighlighter;
                if (hl == null)
                {
                    hl = SyntaxHighlighter.create();
                    disposeInternalHighlighter = true;
                }
                try
                {
                    body = hl.highlightCodeBlocks(body, autoDetectLanguage);
                }
                finally
                {
                    // A highlighter passed in through syntaxHighlighter() is never disposed here,
                    // whatever disposeHighlighterAfterBuild says. The flag only governs one
                    // created in this call.
                    if (disposeInternalHighlighter && disposeHighlighterAfterBuild)
                    {
                        hl.dispose();
                    }
                }
            }
            
            if (escapeNonAscii)
            {
                body = TextUtils.escapeNonAscii(body);
            }
            
            // Resolve highlight theme
            HighlightTheme effectiveHighlightTheme = highlightTheme;
            // The highlight theme follows the document theme only while highlighting is on. An
            // explicit highlightTheme is ignored if syntaxHighlight(false) was called after it.
            if (syntaxHighlight && effectiveHighlightTheme == null)
            {
                effectiveHighlightTheme = SyntaxHighlighter.defaultThemeFor(theme);
            }
            
            StringBuilder html = new StringBuilder(body.length() + 4096);
            
            html.append("<!DOCTYPE html>\n<html");
            if (lang != null && !lang.isEmpty())
            {
                html.append(" lang=\"").append(escapeAttribute(lang)).append("\"");
            }
            html.append(">\n<head>\n");
            
            // charset must not be null: unlike lang and title, it is not checked before escaping.
            html.append("<meta charset=\"").append(escapeAttribute(charset)).append("\">\n");
            html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
            
            if (title != null && !title.isEmpty())
            {
                html.append("<title>").append(escapeHtml(title)).append("</title>\n");
            }
            
            // With theme null or NONE no stylesheet is written at all, even if cssUrl is set. When
            // inlining, cssUrl is ignored, and a missing theme resource yields no style element.
            if (theme != null && theme != Theme.NONE)
            {
                if (inlineCss)
                {
                    String css = loadThemeCss(theme);
                    if (css != null)
                    {
                        html.append("<style>\n").append(css).append("\n</style>\n");
                    }
                }
                else if (cssUrl != null && !cssUrl.isEmpty())
                {
                    html.append("<link rel=\"stylesheet\" href=\"").append(escapeAttribute(cssUrl)).append("\">\n");
                }
            }
            
            if (syntaxHighlight && effectiveHighlightTheme != null)
            {
                String highlightCss = SyntaxHighlighter.loadThemeCss(effectiveHighlightTheme);
                if (highlightCss != null)
                {
                    html.append("<style>\n").append(highlightCss).append("\n</style>\n");
                }
            }
            
            // Custom CSS comes after the theme and highlight styles, so its rules win over equally
            // specific ones.
            if (customCss != null && !customCss.isEmpty())
            {
                html.append("<style>\n").append(customCss).append("\n</style>\n");
            }
            
            html.append("</head>\n<body>\n");
            
            if (bodyClass != null && !bodyClass.isEmpty())
            {
                html.append("<article class=\"").append(escapeAttribute(bodyClass)).append("\">\n");
            }
            else
            {
                html.append("<article>\n");
            }
            
            html.append(body);
            
            html.append("\n</article>\n");
            html.append("</body>\n</html>");
            
            return html.toString();
        }
    }
    
    // ================== CSS CACHING ==================
    
    private static final Map<Theme, String> themeCssCache = new HashMap<Theme, String>();
    
    /**
     * The default theme used when none is specified.
     */
    public static final Theme DEFAULT_THEME = Theme.GITHUB;
}
