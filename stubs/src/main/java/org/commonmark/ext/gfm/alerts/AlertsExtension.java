/*
 * Stand-in for commonmark-java's GitHub alerts extension (org.commonmark:commonmark-ext-gfm-alerts), which
 * Maven Central does not serve at the commonmark version this build uses. Written from what TextUtils calls
 * (AlertsExtension.create()): a block quote whose first line is [!NOTE], [!TIP], [!IMPORTANT], [!WARNING] or
 * [!CAUTION] is rendered as an alert box, as GitHub does.
 */
package org.commonmark.ext.gfm.alerts;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.commonmark.Extension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.CustomBlock;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.html.HtmlWriter;

public final class AlertsExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    private static final Set<String> TYPES = Set.of("NOTE", "TIP", "IMPORTANT", "WARNING", "CAUTION");

    private AlertsExtension() {
    }

    public static Extension create() {
        return new AlertsExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.postProcessor(document -> {
            document.accept(new AbstractVisitor() {
                @Override
                public void visit(BlockQuote blockQuote) {
                    super.visit(blockQuote);
                    toAlert(blockQuote);
                }
            });
            return document;
        });
    }

    /** An alert block: the block quote's content with its type. */
    static final class Alert extends CustomBlock {
        final String type;

        Alert(String type) {
            this.type = type;
        }
    }

    private static void toAlert(BlockQuote blockQuote) {
        if (!(blockQuote.getFirstChild() instanceof Paragraph paragraph) || !(paragraph.getFirstChild() instanceof Text marker)) {
            return;
        }
        String literal = marker.getLiteral().trim();
        if (!literal.startsWith("[!") || !literal.endsWith("]")) {
            return;
        }
        String type = literal.substring(2, literal.length() - 1).toUpperCase(Locale.ROOT);
        Node after = marker.getNext();
        if (!TYPES.contains(type) || (after != null && !(after instanceof SoftLineBreak))) {
            return;
        }
        marker.unlink();
        if (after != null) {
            after.unlink();
        }
        if (paragraph.getFirstChild() == null) {
            paragraph.unlink();
        }
        Alert alert = new Alert(type);
        for (Node child = blockQuote.getFirstChild(); child != null; ) {
            Node next = child.getNext();
            alert.appendChild(child);
            child = next;
        }
        blockQuote.insertBefore(alert);
        blockQuote.unlink();
    }

    @Override
    public void extend(HtmlRenderer.Builder rendererBuilder) {
        rendererBuilder.nodeRendererFactory(context -> new AlertRenderer(context));
    }

    private static final class AlertRenderer implements NodeRenderer {
        private final HtmlNodeRendererContext context;
        private final HtmlWriter html;

        AlertRenderer(HtmlNodeRendererContext context) {
            this.context = context;
            this.html = context.getWriter();
        }

        @Override
        public Set<Class<? extends Node>> getNodeTypes() {
            return Set.of(Alert.class);
        }

        @Override
        public void render(Node node) {
            Alert alert = (Alert) node;
            String type = alert.type.toLowerCase(Locale.ROOT);
            html.line();
            html.tag("div", Map.of("class", "markdown-alert markdown-alert-" + type));
            html.line();
            html.tag("p", Map.of("class", "markdown-alert-title"));
            html.text(alert.type.charAt(0) + type.substring(1));
            html.tag("/p");
            html.line();
            for (Node child = alert.getFirstChild(); child != null; child = child.getNext()) {
                context.render(child);
            }
            html.tag("/div");
            html.line();
        }
    }
}
