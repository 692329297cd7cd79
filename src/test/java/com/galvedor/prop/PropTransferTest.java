package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.text.KString;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The binary form of a property tree: the server's property manager sends the client root (code 3 transactions,
 * each property written with its class, atom, flags and value) and the client's manager reads it into a copy.
 */
class PropTransferTest {

    private static ReadTransaction received(SendTransaction sent) {
        ReadTransaction t = ReadTransaction.from(sent.getData(-1), new HashMap<>());
        assertEquals(3, t.readByte());
        return t;
    }

    @Test
    void treeAndItsChangesReachTheClient() throws Exception {
        PropFactory factory = new PropFactory(1);
        factory.loadPropDefinitions();
        PropMgr server = factory.createPropertyManager(1, factory.createClientClassNameMap(true));
        PropMgr client = factory.createPropertyManager(0, factory.createClientClassNameMap(false));

        PropCnr settings = PropFactoryTest.load(factory, server, "settings.xml");
        ClientProps root = new ClientProps(Atom.CLIENT);
        server.setRoot(root);
        root.enablePropCommunication(true);
        root.addProp(settings);

        ClientProps clientRoot = new ClientProps();
        ReadTransaction first = received(server.getSendTransaction(SendTransaction::new));
        client.processUpdateTrans(clientRoot, first);
        assertEquals(0, first.getRemainingReadSize());

        PropCnr copy = clientRoot.getProp("settings", PropCnr.class);
        assertNotNull(copy);
        for (GProp<?> prop : settings.getPropValue()) {
            GProp<?> received = copy.getProp(prop.getPropAtom());
            if (prop.isPropPrivate()) {
                assertNull(received, prop.getPropName()); // the password stays on the server
            } else if (!(prop instanceof KStringProp) && !(prop instanceof PropCnr)) {
                assertEquals(prop, received, prop.getPropName()); // values and flags (read-only, nullable)
            }
        }
        assertTrue(copy.getProp("unset").isPropNullable());
        assertTrue(copy.getProp("texts").isPropReadOnly());
        // texts go rendered: HTML keeps its markup, PLAIN its braces undone
        KString welcome = copy.getProp("welcome", KStringProp.class).getKString();
        assertTrue(welcome.isHTML());
        assertTrue(welcome.getRawString().startsWith("<b>Welcome</b> "), welcome.getRawString());
        assertEquals("Hello", ((KStringProp)copy.getPropFromPath("texts/main/greet")).getKString().getRawString());

        // changes: values, an added and a removed property, a nested read-only container's child
        settings.getProp("port").setPropValue(9443);
        settings.getProp("unset").setPropValue("now set");
        settings.getProp("headers").setPropValue(new TreeMap<>(Map.of("X-Test", "1")));
        settings.getProp("salt").setPropValue(new byte[] { 9 });
        settings.addProp(new LongProp(Atom.get("added"), 5L));
        settings.removeProp("secure");
        ((KStringProp)settings.getPropFromPath("texts/main/greet")).setPropValue(KString.newPlainKString("Hi"));

        client.processUpdateTrans(clientRoot, received(server.getSendTransaction(SendTransaction::new)));
        assertEquals(9443, copy.getProp("port").getPropValue());
        assertEquals("now set", copy.getString("unset"));
        assertEquals(Map.of("X-Test", "1"), copy.getProp("headers").getPropValue());
        assertArrayEquals(new byte[] { 9 }, (byte[])copy.getProp("salt").getPropValue());
        assertEquals(5L, copy.getProp("added").getPropValue());
        assertNull(copy.getProp("secure"));
        assertEquals("Hi", ((KStringProp)copy.getPropFromPath("texts/main/greet")).getKString().getRawString());

        // all is sent: nothing is left to send until the next change
        assertNull(server.getSendTransaction(SendTransaction::new));
        settings.getProp("port").setPropValue(443);
        client.processUpdateTrans(clientRoot, received(server.getSendTransaction(SendTransaction::new)));
        assertEquals(443, copy.getProp("port").getPropValue());
        assertNull(server.getSendTransaction(SendTransaction::new));
    }

    /** A proxy copies the source's public children to its target; one made private leaves the target. */
    @Test
    void proxyFollowsThePrivateStateOfItsSource() {
        PropCnr source = new PropCnr(Atom.get("source"));
        PropCnr target = new PropCnr(Atom.get("target"));
        source.setString("name", "Ada");
        new ProxyPropCnrImpl(source, target, false, null, null);
        assertEquals("Ada", target.getString("name"));

        source.getProp("name").setPropPrivate(true);
        assertNull(target.getProp("name"));
    }
}
