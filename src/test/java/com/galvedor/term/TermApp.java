package com.galvedor.term;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.prop.vs.VSAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class of the panel of the module project in src/test/resources/term/Term (its bin directory gets the class file):
 * the Enter button runs the terminal action of the VirtualSpace.
 */
public final class TermApp {
    /**
     * Written by the handler on a server thread and read by the test thread, so the list is
     * concurrent. waitFor adds it to its failure messages.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    private TermApp() {
    }

    /**
     * ref ties this class to the panel of the module project, whose bin directory receives this
     * class file.
     */
    @UI(ref = "Term:/panel/start")
    public static class StartUI {
        @OnUIAction(name = "$components/enterButton")
        public void enter(UIActionEvent e) {
            // Logs the boolean result of invokeExecute; the test waits for "enter executed=true".
            LOG.add("enter executed=" + e.getSource().getVirtualSpace().getProp("enter", VSAction.class).invokeExecute());
        }
    }
}
