/*
 * Tests that PropFactory reads XML property trees into typed property objects, writes them back,
 * and rejects bad input. Before each test, createFactory builds a fresh factory with its
 * definitions loaded and a property manager. The helpers load and parse pass a stream to
 * loadPropTree with that manager. The first test checks the value, flag and type of each element
 * of a resource file. The second saves a changed tree to a temporary file and compares the reread
 * tree. The third checks which malformed documents and invalid assignments throw, and that failed
 * sets leave the values unchanged.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Property trees read from XML into the typed properties, saved back and read again, as the server's config is. */
class PropFactoryTest {

    /**
     * Rebuilt before every test, so a tree changed by one test never reaches the next.
     */
    private PropFactory factory;
    private PropMgr mgr;

    @BeforeEach
    void createFactory() throws IOException {
        factory = new PropFactory(1);
        // Definitions are loaded before the manager is created and before any tree is read with
        // it.
        factory.loadPropDefinitions();
        mgr = factory.createPropertyManager(1, null);
    }

    /**
     * Package-visible and static, so PropReferenceTest and PropTransferTest load their trees the
     * same way. The resource name also serves as the tree's source name, and try-with-resources
     * closes the stream once parsing ends.
     */
    static PropCnr load(PropFactory factory, PropMgr mgr, String resource) throws Exception {
        try (InputStream in = PropFactoryTest.class.getResourceAsStream("/prop-model/" + resource)) {
            return factory.loadPropTree(mgr, resource, in, true);
        }
    }

    /**
     * Parses an inline document, encoded as UTF-8, under the fixed name test.xml, with the same
     * final true as every load here.
     */
    private PropCnr parse(String xml) throws Exception {
        return factory.loadPropTree(mgr, "test.xml", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
    }

    @Test
    void loadsElementsIntoTheTypedProps() throws Exception {
        PropCnr root = load(factory, mgr, "settings.xml");

        // The expected title holds non-ASCII characters, so the check fails if loading mangles
        // them.
        assertEquals("Démo ✓", ((StringProp)root.getProp("title")).getString());
        assertEquals(8443, ((IntProp)root.getProp("port")).getInt());
        assertTrue(root.getProp("locked").isPropReadOnly());
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so this fails if the
        // long passes through a double while loading.
        assertEquals(9007199254740993L, root.getProp("maxUpload", LongProp.class).getPropValue());
        // 0.75 is exact in binary, so plain equality is enough here.
        assertEquals(0.75, ((NumberProp)root.getProp("ratio")).getDouble(0));
        assertEquals(Boolean.TRUE, root.getProp("secure", BoolProp.class).getPropValue());
        // The last byte, -1, checks that a negative signed byte survives the XML form.
        assertArrayEquals(new byte[] { 1, 2, 3, -1 }, root.getProp("salt", ByteArrayProp.class).getPropValue());
        PasswordProp password = root.getProp("keyPassword", PasswordProp.class);
        assertEquals("s3cret", password.getString());
        assertTrue(password.isPropPrivate());
        // getString still returns the secret, but toString must not reveal it.
        assertFalse(password.toString().contains("s3cret"));
        assertTrue(root.getProp("unset").isPropNullable());
        assertNull(root.getProp("unset").getPropValue());
        // Map.of equality ignores order, so only the header names and values are checked.
        assertEquals(Map.of("X-Frame-Options", "DENY", "Cache-Control", "no-cache"), root.getProp("headers", StringMapProp.class).getPropValue());

        KStringProp welcome = root.getProp("welcome", KStringProp.class);
        assertTrue(welcome.getKString().isHTML());
        // The first tag of the text refers to an entry of the text table at texts/main.
        assertEquals("/texts/main/greet", welcome.getKString().getTags()[0].getReference());
        // an element named by its class name
        PlainKStringProp footer = assertInstanceOf(PlainKStringProp.class, root.getProp("footer"));
        // getPropFromPath walks slash-separated child names from the root.
        TextTable table = assertInstanceOf(TextTable.class, root.getPropFromPath("texts/main"));
        assertEquals("Hello, {world}", footer.getKString().getPLAINString(table, "en"));
        assertTrue(root.getProp("texts").isPropReadOnly());
    }

    @Test
    void savedTreeReadsBackEqual(@TempDir Path dir) throws Exception {
        PropCnr root = load(factory, mgr, "settings.xml");
        // Three edits after loading: a new port, a value on the nullable property, and a header
        // value holding a < that the writer has to escape.
        root.getProp("port").setPropValue(9443);
        root.getProp("unset").setPropValue("now set");
        root.getProp("headers").setPropValue(new TreeMap<>(Map.of("X-Test", "a<b")));

        File file = dir.resolve("config.iiziServer").toFile();
        XMLUtilities.saveXMLDocument(factory.createDocument(root), file);
        String xml = Files.readString(file.toPath());
        // The raw-XML checks pin the writer's format: an int as a value attribute on a
        // self-closing element, read-only as an attribute, and a class without a short element
        // name written under its full class name.
        assertTrue(xml.contains("<IntProp name=\"port\" value=\"9443\"/>"), xml);
        assertTrue(xml.contains("<PropCnr name=\"texts\" readOnly=\"true\">"), xml);
        assertTrue(xml.contains("<com.galvedor.prop.PlainKStringProp"), xml);

        // Reread through the overload that takes a File.
        PropCnr again = factory.loadPropTree(mgr, file, true);
        // Container equality covers the whole tree, so this shows every child survived the save.
        assertEquals(root, again);
        assertEquals("now set", again.getString("unset"));
        assertEquals(Map.of("X-Test", "a<b"), again.getProp("headers").getPropValue());
        // A fresh load of the unchanged resource differs from the reread tree, so the equality
        // above is not trivially true.
        assertNotEquals(load(factory, mgr, "settings.xml"), again);
    }

    @Test
    void malformedFilesAndTypeErrorsAreRefused() throws Exception {
        // An unknown element name gives an IOException whose message names the element in angle
        // brackets.
        IOException unknown = assertThrows(IOException.class, () -> parse("<PropCnr name='r'><NoSuchProp name='x'/></PropCnr>"));
        assertTrue(unknown.getMessage().contains("<NoSuchProp>"), unknown.getMessage());
        // Structural faults are IOExceptions: a child without a name, a root that is not a
        // container, and a document cut off before its end tag.
        assertThrows(IOException.class, () -> parse("<PropCnr name='r'><IntProp value='1'/></PropCnr>"));
        assertThrows(IOException.class, () -> parse("<IntProp name='r' value='1'/>"));
        assertThrows(IOException.class, () -> parse("<PropCnr name='r'>"));
        // Faults in values are PropExceptions instead: an int that does not parse, two children
        // with the same name, and a boolean written as yes.
        assertThrows(PropException.class, () -> parse("<PropCnr name='r'><IntProp name='x' value='abc'/></PropCnr>"));
        assertThrows(PropException.class, () -> parse("<PropCnr name='r'><IntProp name='x' value='1'/><BoolProp name='x' value='true'/></PropCnr>"));
        assertThrows(PropException.class, () -> parse("<PropCnr name='r'><BoolProp name='x' value='yes'/></PropCnr>"));

        PropCnr root = load(factory, mgr, "settings.xml");
        // Setting the read-only property, setting a map with a non-string value, and adding to the
        // read-only texts container all throw PropTypeException.
        assertThrows(PropTypeException.class, () -> root.getProp("locked").setPropValue(2));
        assertThrows(PropTypeException.class, () -> root.getProp("headers").setPropValue(Map.of("k", 1)));
        assertThrows(PropTypeException.class, () -> ((PropCnr)root.getProp("texts")).addProp(new IntProp(Atom.get("more"), 1)));
        // A wrong type or null on the non-nullable port gives a PropException.
        assertThrows(PropException.class, () -> root.getProp("port").setPropValue("eighty"));
        assertThrows(PropException.class, () -> root.getProp("port").setPropValue(null));
        // After the refused sets, both values are still the loaded ones, so a failed set changes
        // nothing.
        assertEquals(8443, root.getProp("port").getPropValue());
        assertEquals(1, root.getProp("locked").getPropValue());
    }
}
