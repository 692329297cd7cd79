/*
 * Handler classes bound by annotations to the Client module's VirtualSpaces and panels. The engine
 * calls them, and each records what it saw as a string in the shared LOG, which ClientSessionTest
 * compares with expected lists. MainVS fills the main VirtualSpace when it is created and handles
 * its actions and focus. MoreVS handles the second VirtualSpace, and StartUI and MoreUI log the
 * creation, connection and destruction of panels. StartOnDetails picks the start focus, and Guests
 * makes list items that fire the list's action.
 */
package com.galvedor.server.gyro;

import com.galvedor.Value;
import com.galvedor.api.ui.OnUIConnect;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.mlist.MLContentProvider;
import com.galvedor.prop.ui.mlist.MLItem;
import com.galvedor.prop.ui.mlist.MLItemProp;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.KString;

import java.util.List;

/**
 * The classes of the module project in src/test/resources/client/Client, bound to its VirtualSpace and panels (its bin
 * directory gets their class files): they log the handler calls of the engine, in the log of {@link EngineApp}.
 */
public final class ClientApp {
    /**
     * This is the same list object as EngineApp.LOG, so entries from both classes go into one list
     * in call order.
     */
    static final List<String> LOG = EngineApp.LOG;

    private ClientApp() {
    }

    static String name(GProp<?> prop) {
        // A label named greetButton gives "UILabel greetButton"; a null prop gives "null".
        return prop != null ? prop.getClass().getSimpleName() + ' ' + prop.getPropName() : "null";
    }

    @VS(ref = "Client:/vs/main")
    public static class MainVS {
        /** Links to an action and a group, the guests, and a listener of their selection as ServerAdmin's screens have. */
        @OnVSCreate(name = "")
        public void created(VSCreateEvent e) throws Exception {
            // The HTML text holds two anchors, one for an action and one for a group; the client
            // side waits for a KString with exactly two tags.
            e.getVirtualSpace().getProp("links", VSField.class).set_KString(new KString(KString.Type.HTML,
                    "<A type=\"vs\" ref=\"Client:/vs/main/greet\">Greet</A> or <A type=\"vs\" ref=\"Client:/vs/main/details\">details</A>", true));
            VSTable guests = e.getVirtualSpace().getProp("guests", VSTable.class);
            // Three one-column rows, which the guest list shows as three items.
            for (String guest : List.of("Ann", "Bob", "Cy"))
                guests.addRow(new Value[] { new Value(guest) });
            guests.addListener(selection -> {
                VSRow row = guests.getFirstSelectedRow();
                // Selecting index 1 logs "row selection 1 Bob"; clearing with -1 leaves no
                // selected row and logs "row selection -1 none".
                LOG.add("row selection " + selection.getSelectedIndex() + ' ' + (row != null ? row.getValue(0) : "none"));
            });
        }

        @OnVSAction(name = "greet")
        public void greet(VSActionEvent e) {
            // client=true is logged only when the action arrives with the client session that
            // triggered it.
            LOG.add("OnVSAction greet trigger=" + name(e.getTrigger()) + " client=" + (e.getTriggerClientSessionGyro() != null));
        }

        /** The guest list's action: the trigger is the item, as NetworkIn's Discover.onSelectNearbyUser takes it. */
        @OnVSAction(name = "pick")
        public void pick(VSActionEvent e) {
            // The cast requires the trigger to be a list item; actioning item 2 logs "OnVSAction
            // pick Cy".
            LOG.add("OnVSAction pick " + ((MLItemProp)e.getTrigger()).getContentItem().getVSRow().getValue(0));
        }

        /** Sets the note of VirtualSpace "more" and moves the focus there. */
        @OnVSAction(name = "showMore")
        public void showMore(VSActionEvent e) throws Exception {
            ((VSField)e.getAppSessionGyro().getRuntimePropFromReference("Client:/vs/more/note")).set_String("set before shown");
            ((VSComponent)e.getAppSessionGyro().getRuntimePropFromReference("Client:/vs/more")).requestFocus();
        }

        @OnVSFocus(name = "details")
        public void detailsFocus(VSFocusEvent e) {
            // When a link in a label moves the focus here, the client session's UI focus is still
            // that label.
            LOG.add("OnVSFocus details ui=" + name(IClientSessionGyro.getSessionInstance().getCurrentFocus()));
        }

        @OnVSAction(name = "details/home")
        public void home(VSActionEvent e) {
            // Focusing the VirtualSpace itself shows the panel that names no group.
            e.getSource().getVirtualSpace().requestFocus();
        }

        /** Reads the number and the truth that the client types. */
        @OnVSAction(name = "report")
        public void report(VSActionEvent e) {
            VirtualSpace vs = e.getSource().getVirtualSpace();
            // Typing "1234567" and "false" logs "count=1234567 active=false", since the fields are
            // read as Long and Boolean.
            LOG.add("OnVSAction report count=" + vs.getProp("count", VSField.class).get_Long() + " active="
                    + vs.getProp("active", VSField.class).get_Boolean());
        }

        @OnVSAction(name = "closed")
        public void closed(VSActionEvent e) {
            LOG.add("OnVSAction closed");
        }
    }

    @VS(ref = "Client:/vs/more")
    public static class MoreVS {
        @OnVSAction(name = "back")
        public void back(VSActionEvent e) {
            ((VSComponent)e.getAppSessionGyro().getRuntimePropFromReference("Client:/vs/main")).requestFocus();
        }

        @OnVSDestroy(name = "")
        public void destroyed(VSDestroyEvent e) {
            // This entry is expected after "OnUIDestroy more", since the VirtualSpace ends after
            // its panel's destroy handler.
            LOG.add("OnVSDestroy more");
        }
    }

    @UI(ref = "Client:/panel/start")
    public static class StartUI {
        @OnUICreate(name = "")
        public void created(UICreateEvent e) {
            LOG.add("OnUICreate start");
        }

        @OnUIDestroy(name = "")
        public void destroyed(UIDestroyEvent e) {
            LOG.add("OnUIDestroy start");
        }
    }

    @UI(ref = "Client:/panel/more")
    public static class MoreUI {
        @OnUICreate(name = "")
        public void created(UICreateEvent e) {
            // Logging "set before shown" proves that showMore's set_String ran before this panel
            // was created.
            LOG.add("OnUICreate more note=" + e.getSource().getVirtualSpace().getProp("note", VSField.class).get_String());
        }

        @OnUIConnect(name = "")
        public void connected(UIConnectEvent e) {
            LOG.add("OnUIConnect more");
        }

        /** Takes a while, as NetworkIn's handlers that save to the database do: the VirtualSpace stays meanwhile. */
        @OnUIDestroy(name = "")
        public void destroyed(UIDestroyEvent e) throws InterruptedException {
            Thread.sleep(200);
            // vs=true means the VirtualSpace still exists, undisposed, after the 200 ms delay.
            LOG.add("OnUIDestroy more vs=" + (e.getVirtualSpace() != null && !e.getVirtualSpace().isDisposed()));
        }
    }

    /** The start focus of a client session: the group "details". */
    public static class StartOnDetails implements IAppSessionFocusProvider {
        @Override
        public IVSComponent getInitialVSFocus(IAppSessionGyro appGyro, IClientSessionGyro clientGyro) {
            // The group "details" becomes the start focus, so its panels are chosen at startup
            // instead of the start panel.
            return (IVSComponent)appGyro.getRuntimePropFromReference("Client:/vs/main/details");
        }
    }

    /** The items of the guest list: they fire the list's action. */
    public static class Guests extends MLContentProvider {
        public Guests() {
            super(0);
        }

        @Override
        protected MLItem createContentItem(VSRow row) {
            // The default item is cast to MLSimple and given action support, so actioning an item
            // fires the list's "pick" action.
            MLSimple item = (MLSimple)super.createContentItem(row);
            item.setActionSupport(true);
            return item;
        }
    }
}
