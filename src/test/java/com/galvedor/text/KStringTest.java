/*
 * Checks how KString finds tags in PLAIN and HTML text by building KStrings from literal texts and
 * comparing their tags, rendered strings and parse errors with expected values. The describe
 * helper flattens each tag to its type, reference and optional width, so whole tag lists compare
 * as string arrays in parse order. PLAIN text marks tags with braces, HTML text with IZ, a and img
 * elements, and each test also checks that one type's tag syntax stays ordinary text in the other.
 * Parse failures must raise KStringParseException carrying the message, the index of the problem
 * and the input.
 */
package com.galvedor.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The tags of KStrings: text table, image and link references in PLAIN and HTML texts. */
class KStringTest {

    /**
     * Appends " width=..." only when the tag has a width attribute, so tags without one read just
     * "TYPE reference".
     */
    private static String[] describe(KString text) {
        return Arrays.stream(text.getTags())
            .map(tag -> tag.getType() + " " + tag.getReference() + (tag.getAttribute("width") != null ? " width=" + tag.getAttribute("width") : ""))
            .toArray(String[]::new);
    }

    @Test
    void plainTagsWithQuotedAttributesAndEscapes() throws Exception {
        // Both quote kinds delimit values, and inside a double-quoted value a doubled quote stands
        // for one, so the title reads say "hi"; the doubled brace is a literal brace, not a tag
        // start.
        KString text = new KString(KString.Type.PLAIN,
            "Hi {tt='app:/text/main/greet' title=\"say \"\"hi\"\"\"}, {{literal} it''s {img=app:/image/logo width=5}");

        assertArrayEquals(new String[] { "TEXT_TABLE app:/text/main/greet", "IMAGE app:/image/logo width=5" }, describe(text));
        // Attribute lookup ignores case: the attribute is written title but read as TITLE.
        assertEquals("say \"hi\"", text.getTags()[0].getAttribute("TITLE"));
        // Writing a tag back normalises quoting: the reference gets double quotes, and a value
        // containing double quotes is wrapped in single quotes with no doubling.
        assertEquals("{tt=\"app:/text/main/greet\" title='say \"hi\"'}", text.getTags()[0].getPLAINTagText(new StringBuilder()));

        // unresolved, a text table tag shows its text ID, an image shows nothing in plain text
        assertEquals("Hi greet, {literal} it''s ", text.getPLAINString((IKStringInfoProvider)null));
        // The raw HTML form turns each tag into an IZ element with type and ref first, escapes
        // quotes as &quot; and prints the escaped brace as a single one.
        assertEquals("Hi <IZ type=\"tt\" ref=\"app:/text/main/greet\" title=\"say &quot;hi&quot;\">, {literal} it''s "
            + "<IZ type=\"img\" ref=\"app:/image/logo\" width=\"5\">", text.getRawHTMLString());

        // Passing false as the third argument leaves even a well-formed tag as text.
        assertEquals(0, new KString(KString.Type.PLAIN, "{tt='app:/t/a'} {} {not a tag", false).getTags().length);
        // The empty {} and an unclosed brace stay text instead of raising a parse error.
        assertEquals(0, new KString(KString.Type.PLAIN, "{} and {not a tag").getTags().length);

        KString edited = KString.createKStringForEditor("ab {tt='x:/t/a'} cd", false);
        // In "ab {tt='x:/t/a'} cd" the tag starts at its brace, index 3, and ends at 16, just past
        // the closing brace at 15.
        assertEquals(3, edited.getTags()[0].getSourcePosition());
        assertEquals(16, edited.getTags()[0].getSourceEndPosition());
    }

    @Test
    void htmlTagsAndTheirPlainForm() throws Exception {
        // The IZ tag inside the comment yields no tag, &amp; in the href is decoded, and the img
        // whose src is a full URL yields no tag, only app:/image/logo does.
        KString html = new KString(KString.Type.HTML,
            "<p>Hi &amp; <b>bye</b></p><IZ type=\"tt\" ref=\"app:/text/main/greet\"> <!-- <IZ type=\"tt\" ref=\"a:/x/y\"> -->"
                + "<a type=\"external\" href=\"https://x.example/?a=1&amp;b=2\">link</a> <img src=\"app:/image/logo\" width=\"5\">"
                + " <img src=\"https://x.example/i.png\"> {curly}");

        assertArrayEquals(new String[] { "TEXT_TABLE app:/text/main/greet", "EXTERNAL https://x.example/?a=1&b=2",
            "IMAGE app:/image/logo width=5" }, describe(html));
        // Unresolved plain text drops markup, ends the paragraph with a newline, shows the text
        // table tag as greet and the link as its text.
        assertEquals("Hi & bye\ngreet link {curly}", html.getPLAINString((IKStringInfoProvider)null));

        String plain = html.getRawPLAINString();
        // The raw PLAIN form keeps tags in brace syntax and escapes the literal brace as {{, so
        // parsing it again as PLAIN must give the same string and tags.
        assertEquals("Hi & bye\n{tt=\"app:/text/main/greet\"} {external=\"https://x.example/?a=1&b=2\"}link "
            + "{img=\"app:/image/logo\" width=\"5\"} {{curly}", plain);
        KString reparsed = html.toPlainKString();
        assertEquals(plain, reparsed.getRawString());
        assertArrayEquals(describe(html), describe(reparsed));
    }

    @Test
    void parseErrorsGiveTheirPosition() throws Exception {
        // Positions are input indices: 7 is the quote opening the unterminated value, 4 the start
        // of the unknown type name, 2 the brace of the tag with an empty reference, 8 the lone =.
        String[][] cases = {
            // PLAIN text, message, position
            { "ab {tt='app:/t/x", "Unterminated value of attribute \"tt\" in tag", "7" },
            { "ab {zz=1}", "Unknown tag type \"zz\"", "4" },
            { "x {tt='' a=1}", "Empty \"tt\" attribute in tag", "2" },
            { "a {tt=1 =}", "Invalid attribute in tag", "8" },
        };
        for (String[] c : cases) {
            KStringParseException e = assertThrows(KStringParseException.class, () -> new KString(KString.Type.PLAIN, c[0]), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
            assertEquals(Integer.parseInt(c[2]), e.getParsePosition(), c[0]);
            assertEquals(c[0], e.getInputString());
        }
        KStringParseException html = assertThrows(KStringParseException.class,
            () -> new KString(KString.Type.HTML, "ok <IZ type=\"zz\" ref=\"a:/b\">"));
        assertEquals(3, html.getParsePosition());
        // The second line has one dot per character before the error index and a caret, so index 3
        // gives ...^ position 3.
        assertEquals("ok <IZ type=\"zz\" ref=\"a:/b\">" + System.lineSeparator() + "...^ position 3", html.getFixedCharacterOutput());
        // the same texts are plain text in the other type
        assertEquals(0, new KString(KString.Type.HTML, "ab {zz=1}").getTags().length);
        assertEquals(0, new KString(KString.Type.PLAIN, "ok <IZ type=\"zz\" ref=\"a:/b\">").getTags().length);
    }
}
