package com.galvedor.server.gyro;

import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;

import java.util.List;

/**
 * The classes of the module project in src/test/resources/client/Client, bound to its VirtualSpace and panels (its bin
 * directory gets their class files): they log the handler calls of the engine, in the log of {@link EngineApp}.
 */
public final class ClientApp {
    static final List<String> LOG = EngineApp.LOG;

    private ClientApp() {
    }

    static String name(GProp<?> prop) {
        return prop != null ? prop.getClass().getSimpleName() + ' ' + prop.getPropName() : "null";
    }

    @VS(ref = "Client:/vs/main")
    public static class MainVS {
        /** The guests, and a listener of their selection as ServerAdmin's screens have. */
        @OnVSCreate(name = "")
        public void created(VSCreateEvent e) {
            VSTable guests = e.getVirtualSpace().getProp("guests", VSTable.class);
            for (String guest : List.of("Ann", "Bob", "Cy"))
                guests.addRow(new Value[] { new Value(guest) });
            guests.addListener(selection -> {
                VSRow row = guests.getFirstSelectedRow();
                LOG.add("row selection " + selection.getSelectedIndex() + ' ' + (row != null ? row.getValue(0) : "none"));
            });
        }

        @OnVSAction(name = "greet")
        public void greet(VSActionEvent e) {
            LOG.add("OnVSAction greet trigger=" + name(e.getTrigger()) + " client=" + (e.getTriggerClientSessionGyro() != null));
        }

        @OnVSAction(name = "closed")
        public void closed(VSActionEvent e) {
            LOG.add("OnVSAction closed");
        }
    }
}
