/*
 * Checks how selector references inside a module project resolve, follow their target, and report
 * errors. loadApplication reads the module through PropFactoryTest.load and initializes a new
 * application root with the manager. It adds the module under that root, and only then calls
 * resolveReferences. The tests rename, move and dispose a target, collect the errors of unresolved
 * references, run verification, and render a text whose tags point into a text table.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.text.KString;
import com.galvedor.text.ValidationKStringInfoProviderHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * References between the properties of a module project, in an application tree built as the
 * application distributor builds it: the module project read from XML, added to its application root.
 */
class PropReferenceTest {

    private ModuleProjectPropCnr module;
    private AppPropCnr app;

    @BeforeEach
    void loadApplication() throws Exception {
        PropFactory factory = new PropFactory(1);
        factory.loadPropDefinitions();
        PropMgr mgr = factory.createPropertyManager(1, null);
        // The cast holds only if the root element of module.xml loads as a module project
        // container.
        module = (ModuleProjectPropCnr)PropFactoryTest.load(factory, mgr, "module.xml");
        app = new AppPropCnr(Atom.get("shop"));
        app.initialize(mgr);
        app.addProp(module);
        // References are resolved after addProp, because the absolute form names the application,
        // as in shop:/selector/phone.
        app.resolveReferences(false);
    }

    /**
     * Finds a reference by name among the children of the module's panel container.
     */
    private SelectorReference ref(String name) {
        return module.getProp("panel", PropCnr.class).getProp(name, SelectorReference.class);
    }

    @Test
    void referencesResolveAndFollowTheirTarget() throws Exception {
        Selector phone = (Selector)app.getPropFromReference("shop:/selector/phone");
        // The relative and the absolute form both resolve to the very same object.
        assertSame(phone, ref("relative").getTargetReference());
        assertSame(phone, ref("absolute").getTargetReference());
        assertTrue(ref("relative").isValid());

        // Renaming the target rewrites the stored text of both references, and the relative one
        // keeps its target object.
        phone.renameProp(Atom.get("mobile"));
        assertEquals("/selector/mobile", ref("relative").getReference());
        assertEquals("shop:/selector/mobile", ref("absolute").getReference());
        assertSame(phone, ref("relative").getTargetReference());

        // Moving the target under panel changes the relative path to its new place, while the
        // absolute one still finds it.
        phone.moveProp(module.getProp("panel", PropCnr.class));
        assertEquals("/panel/mobile", ref("relative").getReference());
        assertSame(phone, ref("absolute").getTargetReference());

        // Disposing the target leaves the reference without a target and sets an error under
        // ERROR_ID that names the last known path.
        phone.dispose();
        assertNull(ref("relative").getTargetReference());
        assertEquals("Reference '/panel/mobile' not found, it has been disposed of",
            ref("relative").getPropError(AbstractReference.ERROR_ID).getMessage());
    }

    @Test
    void brokenReferencesAreErrorsAndVerificationFindsThem() {
        // as the application distributor and AppFactory collect the errors after resolving
        List<String> errors = new ArrayList<>();
        ArrayList<PropErrorItemOrigin> items = new ArrayList<>();
        // Fills the list with each faulty item and its error. Each item is formatted below as
        // reference, severity and message.
        app.getErroredPropItems(items, true);
        for (PropErrorItemOrigin item : items) {
            errors.add(item.reference + " " + item.errorItem.getSeverity() + " " + item.errorItem.getMessage());
        }
        // Two faults are expected, in this order: a target that does not exist, and one that
        // exists but is a container rather than a Selector.
        assertEquals(List.of("shop:/panel/missing 2 Reference 'shop:/selector/tablet' not found",
            "shop:/panel/wrongClass 2 Invalid reference '/panel' type, must be Selector"), errors);
        assertFalse(ref("missing").isValid());
        assertNull(ref("wrongClass").getTargetReference());

        // Verification returns 1 for this module and stores its own errors under a separate id,
        // checked below.
        assertEquals(1, module.verifyInternalUseOnly(new HashSet<>(), null));
        String verifyID = "com.galvedor.prop.verify.refErr";
        assertEquals(PropVerificationError.Severity.ERROR.ordinal(), ref("missing").getPropError(verifyID).getSeverity());
        assertTrue(ref("wrongClass").getPropError(verifyID).getMessage().endsWith("Reference is not of a valid class"));
        // The valid reference gets no verification error and has no error of any kind.
        assertNull(ref("relative").getPropError(verifyID));
        assertFalse(ref("relative").hasPropError());
    }

    @Test
    void textTableTagsResolvePerLanguage() {
        KString label = module.getProp("panel", PropCnr.class).getProp("label", KStringProp.class).getKString();

        // en and sv-FI take different greetings from the table, while the rest of the text is the
        // same in both.
        assertEquals("Hello world, unknown", label.getPLAINString(new ValidationKStringInfoProviderHolder(app, "en")));
        assertEquals("Hej world, unknown", label.getPLAINString(new ValidationKStringInfoProviderHolder(app, "sv-FI")));
        // With the module as provider and a null language, HTML rendering keeps the markup of the
        // greeting.
        assertEquals("Hello <b>world</b>, unknown", label.getHTMLString(new ValidationKStringInfoProviderHolder(module, null)));
    }
}
