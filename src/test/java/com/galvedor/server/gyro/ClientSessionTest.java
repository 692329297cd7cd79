package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.comm.session.SessionMgr;
import com.galvedor.jetty.InternalWebSocket;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.test.client.NonUIClient;
import com.galvedor.test.client.SessionMode;
import com.galvedor.text.KString;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the handlers of the sample apps need from a client session: NonUIClient sessions of the module project
 * src/test/resources/client/Client ({@link ClientApp}) on a server made as {@link EngineSessionTest} makes it. A server
 * is a singleton, so each test runs its session in a JVM of its own ({@link #main}).
 */
class ClientSessionTest {

    /**
     * Each case runs in a child JVM through SampleAppSession.run; the last argument picks the
     * branch of the switch in main.
     */
    @Test
    void aClientActionRunsTheVSActionOfTheComponent(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "action");
    }

    @Test
    void aClientSelectsRowsOfAVSTable(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "selection");
    }

    @Test
    void theListItemIsTheTriggerOfTheListAction(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "item");
    }

    @Test
    void aPanelIsCreatedWhenShownAndRemovedWhenReplaced(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "panels");
    }

    @Test
    void aFocusShowsThePanelOfItsGroupAndTheClientDevice(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "choice");
    }

    @Test
    void aLinkInATextRunsOrFocusesWhatItNames(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "links");
    }

    @Test
    void aComponentShowsANumberOrTruthAndTheClientTypesOne(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "values");
    }

    @Test
    void theVirtualSpacesStayWhileTheClientsDestroyHandlersRun(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "end");
    }

    @Test
    void aReconnectedSessionEndsOnTheServerWhenTheClientEndsIt(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "reconnect");
    }

    @Test
    void theHeartBeatOfAnIdleSessionComesBeforeTheIdleTimeOutOfItsWebSocket(@TempDir Path dir) throws Exception {
        SampleAppSession.run(ClientSessionTest.class, dir.toString(), "heartbeat");
    }

    /** The warnings and errors logged. */
    private static final List<String> WARNINGS = new CopyOnWriteArrayList<>();

    /**
     * args[0] is the directory to copy the project to, args[1] the case name. The exit code stays
     * 1 unless both the case and session.stop() return normally.
     */
    public static void main(String[] args) {
        int exitCode = 1;
        try {
            Loggers.setRedirector(null);
            // Every case loads these four classes. Only "choice" adds StartOnDetails, which makes
            // the group "details" the start focus; the logs asserted in panels and end expect the
            // panel start to be created first.
            List<Class<?>> classes = new ArrayList<>(List.of(ClientApp.MainVS.class, ClientApp.MoreVS.class, ClientApp.StartUI.class, ClientApp.MoreUI.class));
            if (args[1].equals("choice"))
                classes.add(ClientApp.StartOnDetails.class);
            // Only the listed files are copied, so this list must hold every module file that a
            // case reaches.
            EngineServer server = EngineServer.start(Paths.get(args[0]), "client", "Client", List.of(".iiziModule", "vs/main.iiziVS", "vs/more.iiziVS",
                    "panel/start.iiziPanel", "panel/more.iiziPanel", "panel/details.iiziPanel", "panel/detailsPhone.iiziPanel",
                    "panel/detailsPhoneLandscape.iiziPanel"), classes);
            // the server logs to its own redirector: this one takes over
            Loggers.setRedirector(new ILoggerRedirector() {
                public void onEventLogged(LogEntry entry) {
                    System.out.println(entry);
                    // Levels 0 to 2 count as warnings and errors. Once this redirector is set,
                    // values fails on any of them, server start-up logs included.
                    if (entry.level <= 2)
                        WARNINGS.add(entry.msg);
                }

                // Entries are printed at once and nothing is buffered, so there is nothing to
                // flush.
                public void disposeAndFlush() {}
            });
            SampleAppSession session = new SampleAppSession(server, "client", "en");
            switch (args[1]) {
            case "action" -> action(session);
            case "selection" -> selection(session);
            case "item" -> item(session);
            case "panels" -> panels(session);
            case "choice" -> choice(session);
            case "links" -> links(session);
            case "values" -> values(session);
            case "end" -> end(session);
            case "reconnect" -> reconnect(session);
            case "heartbeat" -> heartBeat(session);
            // An unknown case name throws, and the process exits with 1.
            default -> throw new IllegalArgumentException(args[1]);
            }
            session.stop();
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        // halt runs no shutdown hooks and does not flush, so output is flushed here first.
        System.out.flush();
        // halt ends the JVM whatever threads the server still runs. A failed case therefore needs
        // no session.stop().
        Runtime.getRuntime().halt(exitCode);
    }

    /**
     * The client actions a component that names a VS action: the action's actor and handler run, the component the
     * trigger; a disabled action is refused.
     */
    private static void action(SampleAppSession session) throws Exception {
        // The disabled action is sent first. The filter below keeps "closed" entries so that any
        // run of it would show up in the assert.
        session.event(session.waitFor("closedButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.event(session.find("greetButton"), UIComp.REMOTE_ACTION_EVENT, null);
        // "greeter commit" is expected before the handler entry: the actor's transaction has ended
        // when OnVSAction runs.
        waitFor(() -> ClientApp.LOG.contains("OnVSAction greet trigger=UILabel greetButton client=true"), "the action");
        assertEquals(List.of("greeter commit", "OnVSAction greet trigger=UILabel greetButton client=true"),
                ClientApp.LOG.stream().filter(entry -> entry.contains("greet") || entry.contains("closed")).toList());
    }

    /**
     * The client selects an item of a list bound to a table: the table's row is selected (the listeners of the table
     * are told), and the list shows it; the item -1 clears the selection.
     */
    private static void selection(SampleAppSession session) throws Exception {
        UIComp list = session.waitFor("guestList");
        // The rows arrive after the component does. Until all three are there, ROWS may be absent
        // or hold fewer.
        waitFor(() -> list.getProp(Atom.ROWS) instanceof PropCnr && ((PropCnr)list.getProp(Atom.ROWS)).getPropCount() == 3, "the items");
        // Index 1 is the second row, "Bob".
        session.event(list, UIComp.REMOTE_SELECTION_EVENT, selected(1));
        waitFor(() -> ClientApp.LOG.contains("row selection 1 Bob"), "the selection");
        waitFor(() -> list.getInt(Atom.SELECTED, -1) == 1, "the list shows the selection");
        session.event(list, UIComp.REMOTE_SELECTION_EVENT, selected(-1));
        waitFor(() -> ClientApp.LOG.contains("row selection -1 none"), "no selection");
        // A cleared selection leaves no SELECTED property, not a value of -1.
        waitFor(() -> list.getProp(Atom.SELECTED) == null, "the list shows no selection");
    }

    /** The client actions an item of a list: the list's action runs, the item its trigger. */
    private static void item(SampleAppSession session) throws Exception {
        UIComp list = session.waitFor("guestList");
        waitFor(() -> list.getProp(Atom.ROWS) instanceof PropCnr && ((PropCnr)list.getProp(Atom.ROWS)).getPropCount() == 3, "the items");
        // The third row ("Cy") is the event source itself, so it becomes the trigger of the list's
        // action.
        session.event(((PropCnr)list.getProp(Atom.ROWS)).getProp(2), UIComp.REMOTE_ACTION_EVENT, null);
        waitFor(() -> ClientApp.LOG.contains("OnVSAction pick Cy"), "the action of the item");
    }

    /**
     * Only the panel of the start focus is created at the start; a focus on another VirtualSpace creates its panel
     * then (its @OnUICreate sees what was set before) and removes the one it replaces (@OnUIDestroy); back again,
     * the first one is created anew.
     */
    private static void panels(SampleAppSession session) throws Exception {
        session.event(session.waitFor("moreButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.waitFor("noteLabel");
        // noteLabel can show up before the start panel is removed, so the removal is awaited on
        // its own before the order is asserted.
        waitFor(() -> session.find("moreButton") == null, "the start panel is removed");
        assertEquals(List.of("OnUICreate start", "OnUICreate more note=set before shown", "OnUIConnect more", "OnUIDestroy start"), ClientApp.LOG);
        session.event(session.find("backButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.waitFor("moreButton");
        waitFor(() -> session.find("noteLabel") == null, "the panel more is removed");
        // "vs=true": the VirtualSpace of more is still set while its panel is destroyed.
        assertEquals(List.of("OnUICreate start", "OnUICreate more note=set before shown", "OnUIConnect more", "OnUIDestroy start", "OnUICreate start",
                "OnUIDestroy more vs=true"), ClientApp.LOG);
    }

    /**
     * The app's start focus is the group "details": of its three panels, the one made for no device shows it on a
     * client whose screen is not known, the one made for a phone in the orientation of a phone screen, the one made
     * for no device again on a larger screen; a focus on the VirtualSpace shows the panel that names no group.
     */
    private static void choice(SampleAppSession session) throws Exception {
        session.waitFor("aboutAny");
        // 320x568 portrait picks the phone panel, 568x320 landscape the phone landscape one, and
        // 1920x1080 falls back to the panel made for no device.
        session.screen(320, 568, "portrait-primary");
        session.waitFor("aboutPortrait");
        session.screen(568, 320, "landscape-primary");
        session.waitFor("aboutLandscape");
        session.screen(1920, 1080, "landscape-primary");
        session.waitFor("aboutAny");
        session.event(session.find("homeButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.waitFor("greetButton");
        waitFor(() -> session.find("aboutAny") == null, "the panel of the group is replaced");
    }

    /**
     * A label shows the links of a KString field; the client follows them: the action link runs the action, the
     * label its trigger, the group link moves the focus (its panel is shown; the label is the UI focus meanwhile, as
     * Pokémon's IVCalculator reads it). A link that the text does not hold is not followed.
     */
    private static void links(SampleAppSession session) throws Exception {
        UIComp label = session.waitFor("linksLabel");
        waitFor(() -> label.getPropValue(Atom.TEXT) instanceof KString && ((KString)label.getPropValue(Atom.TEXT)).getTags().length == 2, "the links");
        session.link("linksLabel", "Client:/vs/more");
        session.link("linksLabel", "Client:/vs/main/greet");
        waitFor(() -> ClientApp.LOG.contains("OnVSAction greet trigger=UILabel linksLabel client=true"), "the action of the link");
        session.link("linksLabel", "Client:/vs/main/details");
        session.waitFor("aboutAny");
        // By the time the group's panel shows, the focus handler has already logged.
        assertTrue(ClientApp.LOG.contains("OnVSFocus details ui=UILabel linksLabel"), ClientApp.LOG::toString);
        assertTrue(!ClientApp.LOG.contains("OnUICreate more note=null"), ClientApp.LOG::toString);
    }

    /**
     * Text components bound to a Long and a Boolean field show their values, and no warning is logged; the client
     * types new ones and clicks a component naming an action, in one message: the action reads the typed values.
     */
    private static void values(SampleAppSession session) throws Exception {
        UIComp count = session.waitFor("countText"), active = session.find("activeText");
        // 41 and true are the field values before the client types.
        waitFor(() -> "41".equals(count.getText()) && "true".equals(active.getText()), "the values as texts");
        // one message: the client sends what is pending once it has the monitor of the NonUIClient
        synchronized (session.client) {
            count.setText("1234567");
            active.setText("false");
            session.event(session.find("reportButton"), UIComp.REMOTE_ACTION_EVENT, null);
        }
        waitFor(() -> ClientApp.LOG.contains("OnVSAction report count=1234567 active=false"), "the typed values");
        // This covers the whole process since the redirector was set, not only this case.
        assertEquals(List.of(), WARNINGS);
    }

    /**
     * The client session ends on the panel "more": its @OnUIDestroy handler still has its VirtualSpace, which is
     * destroyed after it.
     */
    private static void end(SampleAppSession session) throws Exception {
        session.event(session.waitFor("moreButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.waitFor("noteLabel");
        // Disposing the client's manager ends the client session. The server then destroys the
        // panel and, after it, the VirtualSpace.
        session.manager.dispose();
        waitFor(() -> ClientApp.LOG.contains("OnVSDestroy more"), "the end of the application session");
        // "OnUIDestroy more vs=true" before "OnVSDestroy more" is the order under test.
        assertEquals(List.of("OnUICreate start", "OnUICreate more note=set before shown", "OnUIConnect more", "OnUIDestroy start",
                "OnUIDestroy more vs=true", "OnVSDestroy more"), ClientApp.LOG);
    }

    /**
     * The client's connection closes and the client resumes its session on the server; when the client then ends it,
     * the server ends the client and application sessions and the end point, and no longer counts the session. A
     * reconnection to the ended session is refused, and its end point ends with its connection.
     */
    private static void reconnect(SampleAppSession session) throws Exception {
        session.waitFor("moreButton");
        // Index 0 is the end point of this session, the only client connected.
        ClientEndPoint endPoint = (ClientEndPoint)session.server.getEndPointsInstances()[0];
        session.client.disconnect();
        // A nonzero dormant start time means the server has seen the close and kept the session.
        waitFor(() -> endPoint.getStatistics().getDormantStartTime() != 0, "the server keeps the session dormant");
        session.client.reconnect();
        waitFor(() -> session.client.getSessionMode() == SessionMode.OPEN, "the reconnection");
        // A count of 1 shows that the reconnection resumed the session rather than opening
        // another.
        assertEquals(1, session.server.getActiveUserSessions().getCurrentAppSessionCount());
        session.manager.dispose();
        waitFor(() -> ClientApp.LOG.contains("OnUIDestroy start") && session.server.getEndPointsInstances().length == 0
                && session.server.getActiveUserSessions().getCurrentAppSessionCount() == 0, "the end of the session on the server");

        // sessionId is private. It is read after the end, so the reconnect names the session the
        // server has ended.
        Field sessionId = NonUIClient.class.getDeclaredField("sessionId");
        sessionId.setAccessible(true);
        // the server closes with 4001, then aborts the connection: the client sees the close or the abort
        CompletableFuture<Object> ended = new CompletableFuture<>();
        HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("iizi").buildAsync(URI.create("ws://127.0.0.1:" + session.server.port
                + "/iizi/app.ws?reconnect=" + sessionId.get(session.client) + "&serial=1"), new WebSocket.Listener() {
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                ended.complete(statusCode);
                // Returning null lets the close complete at once.
                return null;
            }

            public void onError(WebSocket webSocket, Throwable error) {
                ended.complete(error);
            }
        }).whenComplete((webSocket, error) -> {
            if (error != null)
                ended.complete(error);
        });
        // Any outcome passes. Only a wait longer than 20 s throws and fails the case.
        ended.get(20, TimeUnit.SECONDS);
        // The end point made for the refused connection must be gone as well.
        waitFor(() -> session.server.getEndPointsInstances().length == 0, "the end of the refused end point");
    }

    /**
     * The heart-beat timer of the sessions pings an idle session at the interval that the server set it up with from
     * its settings (which name none) and checks each second: before Jetty's idle time-out closes the session's WebSocket.
     */
    private static void heartBeat(SampleAppSession session) throws Exception {
        // heartBeatInterval is a field of the SessionMgr singleton; CHECK_INTERVAL and
        // IDLE_TIMEOUT are static, hence get(null).
        Field interval = SessionMgr.class.getDeclaredField("heartBeatInterval"), check = SessionMgr.class.getDeclaredField("CHECK_INTERVAL");
        Field idleTimeout = InternalWebSocket.class.getDeclaredField("IDLE_TIMEOUT");
        interval.setAccessible(true);
        check.setAccessible(true);
        idleTimeout.setAccessible(true);
        // A ping can go out up to one check period after the interval has passed, so the interval
        // plus that period must stay below the idle time-out.
        assertTrue(interval.getLong(SessionMgr.getInstance()) + check.getLong(null) < ((Duration)idleTimeout.get(null)).toMillis(),
                () -> "heart-beat interval " + session.server.getServerSettings().getClientHeartBeatInterval());
    }

    /**
     * These are the parameters of a selection event: the row index, with -1 for none.
     */
    private static PropCnr selected(int index) {
        PropCnr parameters = new PropCnr(Atom.EVENT);
        parameters.setInt(Atom.SELECTED, index);
        return parameters;
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // A failed wait reports every handler call logged so far.
        SampleAppSession.waitFor(condition, () -> what + ", handler calls " + ClientApp.LOG);
    }
}
