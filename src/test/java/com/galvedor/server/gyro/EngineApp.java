/*
 * Handler classes that turn the engine's callbacks into lines of one shared log, which a session
 * test compares with the sequences it expects. MainVS reacts to the creation of the VirtualSpace
 * and its guests table, to changes of two fields and to the greet action. StartUI reacts to the
 * panel's creation and to its button, which invokes the greet action. Greeter builds the
 * transaction node that writes the greeting; that node's commit or rollback decides whether
 * invokeExecute reports success, and the VirtualSpace handler then adds the guest.
 */
package com.galvedor.server.gyro;

import com.galvedor.Value;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The classes of the module project in src/test/resources/engine/Engine, bound to its VirtualSpace and panel (its bin
 * directory gets their class files): they log the handler calls of the engine. The action actor {@link Greeter} is
 * named by the VirtualSpace file as a property class, as a plug-in's actor is.
 */
public final class EngineApp {
    /**
     * Engine threads append while the test thread reads it with contains and stream, so a
     * copy-on-write list lets both run without locks. Entries look like "OnVSChange
     * Engine:/vs/main/name initial -> World".
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    /**
     * Never instantiated; only the nested classes are used.
     */
    private EngineApp() {
    }

    @VS(ref = "Engine:/vs/main")
    public static class MainVS {
        /**
         * The empty name binds the VirtualSpace itself. "session=true" means the VirtualSpace's
         * gyro is the same object as the event's.
         */
        @OnVSCreate(name = "")
        public void created(VSCreateEvent e) {
            LOG.add("OnVSCreate " + e.getVirtualSpace().getReferencePropName() + " session=" + (e.getVirtualSpace().getAppSessionGyro() == e.getAppSessionGyro()));
        }

        /**
         * Bound to the guests component, so the source is the table, not the VirtualSpace.
         */
        @OnVSCreate(name = "guests")
        public void guestsCreated(VSCreateEvent e) {
            LOG.add("OnVSCreate " + e.getSource().getReferencePropName());
        }

        /**
         * One method carries both bindings. Values are logged through string concatenation, so a
         * table change logs as "null -> null".
         */
        @OnVSChange(name = "name")
        @OnVSChange(name = "guests")
        public void changed(VSChangeEvent e) {
            LOG.add("OnVSChange " + e.getSource().getReferencePropName() + ' ' + e.getOldValue() + " -> " + e.getNewValue());
        }

        /** The action has greeted the name: it is added to the guests. */
        @OnVSAction(name = "greet")
        public void greet(VSActionEvent e) throws Exception {
            // The name is read when this handler runs, after the actor has set the greeting.
            VirtualSpace vs = e.getSource().getVirtualSpace();
            // Adds a one-column row.
            vs.getProp("guests", VSTable.class).addRow(new Value[] { new Value(vs.getProp("name", VSField.class).get_String()) });
            // "client=true" only when a client session triggered the action.
            LOG.add("OnVSAction " + e.getSource().getPropName() + " client=" + (e.getTriggerClientSessionGyro() != null));
        }
    }

    @UI(ref = "Engine:/panel/start")
    public static class StartUI {
        @OnUICreate(name = "")
        public void created(UICreateEvent e) {
            LOG.add("OnUICreate " + e.getSource().getReferencePropName() + " client=" + (e.getClientSessionGyro() != null));
        }

        /** The button runs the action of the panel's VirtualSpace. */
        @OnUIAction(name = "$components/greetButton")
        public void greet(UIActionEvent e) {
            // Returns false when the actor's transaction fails; the result is logged so the test
            // can tell success from rollback.
            boolean executed = e.getSource().getVirtualSpace().getProp("greet", VSAction.class).invokeExecute();
            LOG.add("greet executed=" + executed);
        }
    }

    /** The action actor of "greet" (and its settings): it sets the greeting of the name, and fails for "Nobody". */
    public static class Greeter extends AbstractSettings implements IActionActor<Greeter> {
        /**
         * The settings object serves as its own actor.
         */
        protected IActionActor<Greeter> createActor(VSAction action) { return this; }
        public String getDefaultDescription() { return "Greets the name"; }
        public String getDescription() { return getDefaultDescription(); }
        public String getEnabledState(IAppSessionGyro gyro, VSAction action) { return null; }
        /**
         * True because the node writes the greeting field.
         */
        public boolean doesModifyVirtualSpace() { return true; }

        public AbstractActionActorTXPNode<Greeter> newTXPNode(VSActionTXProcess tx, VSAction action, Greeter settings) {
            VirtualSpace vs = action.getVirtualSpace();
            return new AbstractActionActorTXPNode<>(tx, settings) {
                // Stores the process and pid in inherited fields before the logger is created,
                // then sets and returns WORKING.
                public State begin(ITXProcess process, ITXPid nodePid) {
                    this.process = process;
                    this.pid = nodePid;
                    createLogger();
                    setState(State.WORKING);
                    return State.WORKING;
                }

                public void execute() throws Exception {
                    // Registers the VirtualSpace with the transaction before writing, which the
                    // test relies on when a rollback restores the greeting.
                    vsTXProcess.addTransactionContainer(vs);
                    String name = vs.getProp("name", VSField.class).get_String();
                    vs.getProp("greeting", VSField.class).set_String("Hello " + name);
                    // The throw comes after the write, so a rollback must undo a change already
                    // made.
                    if (name.equals("Nobody"))
                        throw new IllegalArgumentException("Nobody is not greeted");
                }

                public State commit(ITXProcess process) { return end("commit"); }

                public State rollback(ITXProcess process) { return end("rollback"); }

                // Both outcomes log and finish as COMPLETED.
                private State end(String how) {
                    LOG.add("greeter " + how);
                    setState(State.COMPLETED);
                    return State.COMPLETED;
                }
            };
        }
    }
}
