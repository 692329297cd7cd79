package com.galvedor.actionactor;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.ws.api.IRESTfulReplyProcessor;
import com.galvedor.ws.engine.RESTfulReply;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The classes of the module project in src/test/resources/connectors/Conn (its bin directory gets their class files):
 * the panel's handler runs the VS action that the client names, and the output processor of a web service records
 * the reply it sees.
 */
public final class ConnectorApp {
    /**
     * A CopyOnWriteArrayList lets a test read LOG while the UI handler and the reply processor
     * append to it, with no locking on either side.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    private ConnectorApp() {
    }

    @UI(ref = "Conn:/panel/start")
    public static class StartUI {
        /** The button runs the action named by the field "run", as an app's handler does, and logs how it ended. */
        @OnUIAction(name = "$components/runButton")
        public void run(UIActionEvent e) {
            VirtualSpace vs = e.getSource().getVirtualSpace();
            // The field "run" holds the property name of the action to invoke, not the action
            // itself.
            VSAction action = vs.getProp(vs.getProp("run", VSField.class).get_String(), VSAction.class);
            Failure failure = new Failure();
            // The listener is attached only around this one invokeExecute call. cause stays null
            // unless onActionCompleted reports an exception, and later runs of the same action do
            // not write into this Failure.
            action.addActionListener(failure);
            boolean executed = action.invokeExecute();
            action.removeActionListener(failure);
            // Example: "save executed=false java.lang.IllegalStateException: x" on failure, or
            // just "save executed=true".
            LOG.add(action.getPropName() + " executed=" + executed + (failure.cause != null ? " " + failure.cause : ""));
        }
    }

    /** Records the failure of an action. */
    static final class Failure implements IVSActionListener {
        Throwable cause;

        public void onActionCompleted(VSAction action, VSActionTXProcess txProcess, Throwable exception) { cause = exception; }
        public void onActionInvoked(VSAction action, VSActionTXProcess txProcess) {}
        public void onResolved(VSRelativeReference<?> reference, VSAction action) {}
        public void onBroken(VSRelativeReference<?> reference, VSAction action) {}
        public void onStateChanged(VSAction action, IVSComponentState.State state, boolean added) {}
        public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added) {}
    }

    /** The output processor ($class) of a web service: it logs the status line of the reply. */
    public static class ReplyHook implements IRESTfulReplyProcessor {
        public void onWebServiceRequest(RESTfulReply reply) {
            // Only the first line of the formatted reply, the HTTP status line, is logged. It is
            // an empty string if the reply formats to nothing.
            LOG.add("reply " + reply.formatHTTPReply().lines().findFirst().orElse(""));
        }
    }
}
