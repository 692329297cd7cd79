package com.landelix.networkin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.IEndPoint;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * A NonUIClient session of an app on a {@link NetworkInServer}: it finds the components of the panels it shows, actions
 * them, enters texts, keeps the message boxes, toasts and windows the server shows it (and answers message boxes), and
 * gives the test the session's NetworkInApp on the server.
 */
final class NetworkInClient {
    /**
     * Remote events of ClientSessionGyro: message box, toast, open window, background location; the client's answer to a
     * message box, its location.
     */
    private static final int MESSAGE_BOX = 4, TOAST = 5, OPEN_WINDOW = 6, BACKGROUND_LOCATION = 16, MESSAGE_BOX_CLOSED = 101, LOCATION = 104;

    final ClientManager manager;
    final NonUIClient client;
    final AppSessionGyro appSession;
    /** What the server showed: "box title: message", "toast message", "window name url", "location command". */
    final List<String> shown = new CopyOnWriteArrayList<>();
    private final List<Integer> boxIDs = new CopyOnWriteArrayList<>();
    private final PropMgr propMgr;

    NetworkInClient(NetworkInServer server, String appID, String name) throws Exception {
        this(server, device(appID, name), name);
    }

    /** A session on a device (its ClientManager keeps the device parameters for the next sessions). */
    NetworkInClient(NetworkInServer server, ClientManager device, String name) throws Exception {
        // The sessions that exist before connecting are kept, so the new session can be told apart
        // from those of the clients already on the server.
        Set<AppSessionGyro> before = appSessions(server);
        manager = device;
        client = new NonUIClient(manager, name, new DestinationServer("127.0.0.1", server.port, false));
        manager.addClient(client);
        client.connect();
        client.getRootProp().addPropListener(event -> {
            // Only remote events that have parameters are kept. Each kind becomes one line of
            // shown, and the tests match these lines by their start.
            if (event instanceof RemoteEvent remote && remote.getParameters() != null) {
                PropCnr p = remote.getParameters();
                switch (remote.getLocalID()) {
                    case MESSAGE_BOX -> {
                        // A box without an id is kept as -1. answer() replies to the id of the
                        // most recent box, so every box must be answered before the next one
                        // shows.
                        boxIDs.add(p.getInt("id", -1));
                        shown.add("box " + p.getString("title") + ": " + p.getString("message"));
                    }
                    case TOAST -> shown.add("toast " + p.getString("message"));
                    case OPEN_WINDOW -> shown.add("window " + p.getString("name") + " " + p.getString("url"));
                    case BACKGROUND_LOCATION -> shown.add("location " + p.getString("command"));
                    default -> { }
                }
            }
        });
        // the events of the client are queued on its property manager, which NonUIClient keeps private
        Field field = NonUIClient.class.getDeclaredField("propMgr");
        // NonUIClient's private field is read by its name. If that field is renamed,
        // getDeclaredField throws and no client can be made.
        field.setAccessible(true);
        propMgr = (PropMgr) field.get(client);
        // Clients must be created one at a time. If two sessions were new at once, findFirst could
        // return either one, because the set has no order.
        waitFor(() -> appSessions(server).stream().anyMatch(s -> !before.contains(s)), "the session of " + name);
        appSession = appSessions(server).stream().filter(s -> !before.contains(s)).findFirst().orElseThrow();
    }

    /** @return a new device running the app */
    static ClientManager device(String appID, String name) throws IOException {
        // Each device gets a factory of its own, with the prop definitions loaded into it.
        PropFactory clientFactory = new PropFactory(0);
        clientFactory.loadPropDefinitions();
        return new ClientManager(clientFactory, appID, "en", name, "no password", false);
    }

    private static Set<AppSessionGyro> appSessions(NetworkInServer server) {
        // End points whose session info has no AppSessionGyro are dropped by the null filter.
        return Stream.of(server.getEndPointsInstances()).map(IEndPoint::getSessionInfo)
                .map(info -> info.getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class))
                .filter(s -> s != null).collect(java.util.stream.Collectors.toSet());
    }

    /** @return the NetworkInApp instance of the session, once it is created */
    NetworkInApp app() throws InterruptedException {
        // The VirtualSpace can exist before a NetworkInApp is attached to it, so both are checked.
        // The reference is read again on return because the wait keeps no value.
        waitFor(() -> appSession.getRuntimePropFromReference("NetworkIn:/vs/NetworkIn") instanceof VirtualSpace vs && NetworkInApp.from(vs) != null,
                "the NetworkInApp of the session");
        return NetworkInApp.from((VirtualSpace) appSession.getRuntimePropFromReference("NetworkIn:/vs/NetworkIn"));
    }

    /** @return the component of a panel the client shows, the panel named by the start of its file name, or null */
    UIComp find(String panel, String name) {
        for (UIPanelBase p : client.getRootProp().getProps(UIPanelBase.class)) {
            String ref = p.getString("$originalReference", "");
            // Only the file name after the last '/' is matched, and only by its start. For
            // example, "DiscoverHome" matches "DiscoverHomePortraitPhone", and "" matches every
            // panel.
            if (ref.substring(ref.lastIndexOf('/') + 1).startsWith(panel)) {
                // The first matching panel that has a component of that name is used; matching
                // panels without one are passed over.
                UIComp comp = Stream.of(p.getAllProps(UIComp.class)).filter(c -> c.getPropName().equals(name)).findFirst().orElse(null);
                if (comp != null)
                    return comp;
            }
        }
        return null;
    }

    /** Waits until the client shows only the panel named by the start of its file name. */
    void waitForPanel(String panel) throws InterruptedException {
        waitFor(() -> {
            UIPanelBase[] panels = client.getRootProp().getProps(UIPanelBase.class);
            // Exactly one panel is required, because the outgoing and the incoming panels are both
            // present during a change.
            return panels.length == 1 && panels[0].getString("$originalReference", "").replaceAll(".*/", "").startsWith(panel);
        }, "the panel " + panel);
    }

    /** @return the component of the panel the client shows, once the panel it replaced is gone */
    UIComp waitFor(String panel, String name) throws InterruptedException {
        // Requiring a single panel keeps a same-named component of the outgoing panel from being
        // returned.
        waitFor(() -> client.getRootProp().getProps(UIPanelBase.class).length == 1 && find(panel, name) != null, "component " + name + " of panel " + panel);
        return find(panel, name);
    }

    /** The user actions a component (clicks a button, an image). */
    void click(String panel, String name) throws InterruptedException {
        // The event is only queued, as a user action would be; this does not wait for the server.
        propMgr.queueEvent(new RemoteEvent(waitFor(panel, name), UIComp.REMOTE_ACTION_EVENT, null));
    }

    /** The user actions an item of a list of a panel, once the list no longer changes. */
    void clickItem(String panel, String list, int index) throws InterruptedException {
        GProp<?> rows = null;
        // The rows are read every 500 ms until the same object comes back twice, compared by
        // identity. If there are no rows, null equals null and the loop ends at once, so the index
        // then falls outside the empty array.
        for (GProp<?> now = waitFor(panel, list).getProp(Atom.ROWS); now != rows; now = waitFor(panel, list).getProp(Atom.ROWS)) {
            rows = now;
            Thread.sleep(500);
        }
        propMgr.queueEvent(new RemoteEvent(items(panel, list)[index], UIComp.REMOTE_ACTION_EVENT, null));
    }

    /** The user enters a text in a component. */
    void type(String panel, String name, String text) throws InterruptedException {
        // The text is set on the client's component directly, while click queues an event.
        waitFor(panel, name).setText(text);
    }

    /** The client tells its screen size and orientation (the remote event 103 of its root) once it shows a panel. */
    void screen(int width, int height, String orientation) throws InterruptedException {
        waitFor(() -> client.getRootProp().getProps(UIPanelBase.class).length > 0, "the first panel");
        PropCnr parameters = new PropCnr(Atom.EVENT);
        parameters.setInt("screenWidth", width);
        parameters.setInt("screenHeight", height);
        parameters.setString("orientation", orientation);
        propMgr.queueEvent(new RemoteEvent(client.getRootProp(), 103, parameters));
    }

    /** The device reports its location (the remote event 104 of its root). */
    void location(double latitude, double longitude) {
        PropCnr parameters = new PropCnr(Atom.EVENT);
        parameters.setNumber("latitude", latitude);
        parameters.setNumber("longitude", longitude);
        propMgr.queueEvent(new RemoteEvent(client.getRootProp(), LOCATION, parameters));
    }

    /** The user closes the last message box shown with a button (0 the first). */
    void answer(int button) {
        PropCnr parameters = new PropCnr(Atom.EVENT);
        // This does not wait. Callers first wait for the box through shown(); if no box was kept,
        // get throws.
        parameters.setInt("id", boxIDs.get(boxIDs.size() - 1));
        parameters.setInt("index", button);
        propMgr.queueEvent(new RemoteEvent(client.getRootProp(), MESSAGE_BOX_CLOSED, parameters));
    }

    /** @return the items a list of a panel shows */
    PropCnr[] items(String panel, String list) throws InterruptedException {
        PropCnr rows = waitFor(panel, list).getProp(Atom.ROWS, PropCnr.class);
        return rows != null ? rows.getProps(PropCnr.class) : new PropCnr[0];
    }

    void close() {
        manager.dispose();
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // The condition is polled every 20 ms for up to 20 s. When the time runs out, assertTrue
        // fails the test. An exception thrown by the condition is not caught and ends the wait.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out: " + what);
            Thread.sleep(20);
        }
    }
}
