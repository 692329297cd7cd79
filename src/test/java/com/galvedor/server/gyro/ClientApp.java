package com.galvedor.server.gyro;

import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.mlist.MLContentProvider;
import com.galvedor.prop.ui.mlist.MLItem;
import com.galvedor.prop.ui.mlist.MLItemProp;
import com.galvedor.prop.ui.mlist.MLSimple;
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

        /** The guest list's action: the trigger is the item, as NetworkIn's Discover.onSelectNearbyUser takes it. */
        @OnVSAction(name = "pick")
        public void pick(VSActionEvent e) {
            LOG.add("OnVSAction pick " + ((MLItemProp)e.getTrigger()).getContentItem().getVSRow().getValue(0));
        }

        @OnVSAction(name = "closed")
        public void closed(VSActionEvent e) {
            LOG.add("OnVSAction closed");
        }
    }

    /** The items of the guest list: they fire the list's action. */
    public static class Guests extends MLContentProvider {
        public Guests() {
            super(0);
        }

        @Override
        protected MLItem createContentItem(VSRow row) {
            MLSimple item = (MLSimple)super.createContentItem(row);
            item.setActionSupport(true);
            return item;
        }
    }
}
