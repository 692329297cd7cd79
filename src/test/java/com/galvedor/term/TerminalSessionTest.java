package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.Value;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.SampleAppSession;
import com.galvedor.term.ee.EELogic;
import com.galvedor.term.ee.EEMaster;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.ScreenProp;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.remote.ScreenCompression;
import com.galvedor.term.server.ActiveTerminalSession;
import com.galvedor.term.server.TerminalHost;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.term.TelnetHost;
import standin.term.Tn3270Host;
import standin.term.Tn5250Host;

/**
 * Terminal sessions of an application session, opened by the product's client (NonUIClient) through the server's
 * WebSocket end point; the server is made as JettyRunConfiguration makes it (see {@link SampleAppSession}) and its terminal
 * session is pointed at a stand-in host (standin.term). A server is a singleton, so each case runs in a JVM of its own
 * ({@link #main}).
 */
class TerminalSessionTest {

    /** Job 36 (TN3270) and job 39: the screens are identified, their fields mapped to the VirtualSpace and a terminal action sends its key. */
    @Test
    void tn3270SessionMapsScreensToTheVirtualSpace(@TempDir Path dir) throws Exception {
        run(dir, "session", "3270");
    }

    /** Job 37: the same flow on TN5250. */
    @Test
    void tn5250SessionMapsScreensToTheVirtualSpace(@TempDir Path dir) throws Exception {
        run(dir, "session", "5250");
    }

    /**
     * Job 38: the client operates the terminal session of its end point (TN3270E); job 40: an EE session plays the screens
     * captured from it.
     */
    @Test
    void remoteClientOperatesTheSessionAndEEPlaysItsCaptures(@TempDir Path dir) throws Exception {
        run(dir, "remote");
    }

    /** The error paths of a TN5250 session: operator error, malformed host record, host drops, host refuses. */
    @Test
    void tn5250SessionErrors(@TempDir Path dir) throws Exception {
        run(dir, "errors");
    }

    private static void run(Path dir, String... args) throws Exception {
        SampleAppSession.run(TerminalSessionTest.class, Stream.concat(Stream.of(dir.toString()), Stream.of(args)).toArray(String[]::new));
    }

    /**
     * A client session of the module project src/test/resources/term/Term as application "term", on a server whose
     * terminal session of the type (3270, 5250) and model is pointed at the host port, using TN3270E if extended.
     */
    private static SampleAppSession start(Path dir, String type, String model, boolean extended, int hostPort) throws Throwable {
        String config = new String(TerminalSessionTest.class.getResourceAsStream("/term/config.iiziServer").readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("config.iiziServer"), config.replace("\"TYPE\"", '"' + type + '"')
                .replace("\"MODEL\"", '"' + model + '"').replace("\"EXTENDED\"", "\"" + extended + '"').replace("\"PORT\"", "\"" + hostPort + '"'));
        Path project = dir.resolve("Term");
        for (String file : List.of(".iiziModule", "vs/main.iiziVS", "screen/logon.iiziScreen", "screen/hello.iiziScreen", "panel/start.iiziPanel"))
            copy(TerminalSessionTest.class.getResourceAsStream("/term/Term/" + file), project.resolve(file));
        String name = TermApp.StartUI.class.getName().replace('.', '/') + ".class";
        copy(TermApp.class.getClassLoader().getResourceAsStream(name), project.resolve("bin").resolve(name));
        SampleAppSession client = new SampleAppSession(dir, "term", project.toString(), "en");
        Loggers.setRedirector(null); // the log goes to the output of the test, not to the server's log
        waitFor(() -> client.find("enterButton") != null, "the client shows the panel");
        return client;
    }

    private static void copy(InputStream in, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try (in) {
            Files.copy(in, target);
        }
    }

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            Loggers.setRedirector(null);
            Path dir = Paths.get(args[0]);
            switch (args[1]) {
                case "session" -> session(dir, args[2]);
                case "remote" -> remote(dir);
                case "errors" -> errors(dir);
                default -> throw new IllegalArgumentException(args[1]);
            }
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.out.flush();
        Runtime.getRuntime().halt(exitCode);
    }

    /**
     * A client opens a session: the terminal session connects, the logon screen is identified and its title lands in
     * the VirtualSpace; the client types a name and presses Enter (a terminal action); the host gets the name with the
     * Enter AID and the greeting of the next screen lands in the VirtualSpace. The session ends: the host session closes.
     */
    private static void session(Path dir, String type) throws Throwable {
        boolean is3270 = type.equals("3270");
        try (TelnetHost host = is3270 ? new Tn3270Host(0, false) : new Tn5250Host(0)) {
            SampleAppSession client = start(dir, type, is3270 ? "3278-2" : "3179-2", false, host.getPort());
            assertEquals(is3270 ? "TERMINAL IBM-3278-2" : "TERMINAL IBM-3179-2", next(host.received));
            UIComp title = client.find("titleLabel"), name = client.find("nameText"), greeting = client.find("greetingLabel");
            // the fields of a screen may reach the client in several transactions: the client types once the name field's
            // value from the screen is there too, or that late value replaces the typed name before the client sends it
            waitFor(() -> ("STAND-IN " + type + " HOST").equals(title.getText()) && name.getPropValue(Atom.TEXT) != null, "the title and the name field of the logon screen");

            name.setText("WORLD");
            AppSessionGyro appSession = client.appSession();
            HostSession session = TerminalHost.getTerminalHost(appSession, (ScreenProp)appSession.getRuntimePropFromReference("Term:/screen/logon")).getHostSession();
            waitFor(() -> session.getScreen().getStringAbsolute(7, 2, 5, false).equals("WORLD"), "the name in the field of the host screen");
            client.event(client.find("enterButton"), UIComp.REMOTE_ACTION_EVENT, null);
            assertEquals(is3270 ? "AID 7D NAME=WORLD" : "AID F1 NAME=WORLD", next(host.received));
            waitFor(() -> "HELLO WORLD".equals(greeting.getText()), "the greeting of the next screen");
            // the host's next screen can reach the client before the handler's action returns
            waitFor(() -> TermApp.LOG.contains("enter executed=true"), "the Enter handler's action executed");

            // The action of the greeting screen marks its input field with the choice selected in the table
            VSTable choices = (VSTable)appSession.getRuntimePropFromReference("Term:/vs/main/choices");
            appSession.post(() -> {
                choices.addRow(new Value[] { new Value("first") });
                choices.setSelection(0);
                ((VSAction)appSession.getRuntimePropFromReference("Term:/vs/main/choose")).invokeExecute();
            });
            assertEquals(is3270 ? "AID 7D NAME=CHOSEN" : "AID F1 NAME=CHOSEN", next(host.received));
            waitFor(() -> "HELLO CHOSEN".equals(greeting.getText()), "the greeting of the choice");

            end(client, () -> assertEquals("CLOSED", next(host.received)));
        }
    }

    /**
     * The client finds the terminal session of its end point and attaches a terminal to it: the screen and the connection
     * state arrive; it types a name and sends Enter; it suspends, resumes, captures the screen, disconnects and connects
     * again. The captured greeting screen and the logon screen (captured on the server) make a recording whose logic
     * moves from one to the other on Enter: an EE session of the app session plays it, and its screens are identified.
     */
    private static void remote(Path dir) throws Throwable {
        try (TelnetHost host = new Tn3270Host(0, true)) {
            SampleAppSession client = start(dir, "3270", "3278-2", true, host.getPort());
            assertEquals("DEVICE IBM-3278-2 LU STANDIN1", next(host.received));
            waitFor(() -> client.root.getAllProps(ActiveTerminalSession.class).length == 1, "the terminal session of the end point");
            ActiveTerminalSession terminal = client.root.getAllProps(ActiveTerminalSession.class)[0];
            ClientTerminal screen = new ClientTerminal(terminal);
            waitFor(() -> terminal.getInt(Atom.VALUE) == (CONNECTED | DISCONNECT_ENABLED | SUSPEND_ENABLED), "the connection state");
            waitFor(() -> screen.read().contains("STAND-IN 3270 HOST"), "the screen of the host");
            assertEquals("DEVICE IBM-3287-1 LU STANDIN1", next(host.received)); // the associated printer

            screen.type("WORLD", TerminalKeys.KEY_Enter);
            assertEquals("AID 7D NAME=WORLD", next(host.received));
            waitFor(() -> screen.read().contains("HELLO WORLD"), "the next screen");
            screen.type("", TerminalKeys.KEY_Print);
            waitFor(() -> screen.read() != null && screen.printed.contains(""), "the print of the screen");

            client.event(terminal, 3, null); // suspend
            waitFor(() -> terminal.getInt(Atom.VALUE) == (CONNECTED | DISCONNECT_ENABLED | RESUME_ENABLED), "the suspended state");
            client.event(terminal, 4, null); // resume
            waitFor(() -> terminal.getInt(Atom.VALUE) == (CONNECTED | DISCONNECT_ENABLED | SUSPEND_ENABLED), "the resumed state");
            BlockingQueue<byte[]> captures = new LinkedBlockingQueue<>();
            terminal.addPropListener(e -> {
                if (e instanceof RemoteEvent r && r.getLocalID() == 5)
                    captures.add(r.getParameters().getProp(Atom.VALUE, ByteArrayProp.class).getPropValue());
            });
            client.event(terminal, 5, null); // capture
            byte[] capture = captures.poll(20, TimeUnit.SECONDS);
            assertTrue(capture != null, "the captured screen");
            screen.type("PRINTER", TerminalKeys.KEY_PF4);
            assertEquals("AID F4 NAME=PRINTER", next(host.received));
            waitFor(() -> screen.read() != null && screen.printed.contains("HELLO PRINTER"), "the page of the printer");
            client.event(terminal, 2, null); // disconnect
            assertEquals("CLOSED", next(host.received));
            assertEquals("CLOSED", next(host.received));
            waitFor(() -> terminal.getInt(Atom.VALUE) == CONNECT_ENABLED, "the disconnected state");
            assertEquals(null, TerminalHost.getTerminalHost(client.appSession(), (ScreenProp)client.appSession().getRuntimePropFromReference("Term:/screen/logon")));
            client.event(terminal, 1, null); // connect: the display and its printer
            assertEquals(Set.of("DEVICE IBM-3278-2 LU STANDIN1", "DEVICE IBM-3287-1 LU STANDIN1"), Set.of(next(host.received), next(host.received)));
            waitFor(() -> terminal.getInt(Atom.VALUE) == (CONNECTED | DISCONNECT_ENABLED | SUSPEND_ENABLED), "the connected state");

            // The recording: the captured greeting screen (REMOTE), the logon screen captured on the server, and the logic
            AppSessionGyro appSession = client.appSession();
            ScreenProp logon = (ScreenProp)appSession.getRuntimePropFromReference("Term:/screen/logon"), hello = (ScreenProp)appSession.getRuntimePropFromReference("Term:/screen/hello");
            waitFor(() -> TerminalHost.getTerminalHost(appSession, logon) != null, "the logon screen again");
            Files.write(dir.resolve("hello.eef"), capture);
            EEMaster.catchScreenAsEE(TerminalHost.getTerminalHost(appSession, logon).getHostSession(), dir.resolve("logon.eef").toString(), "LOGON", false);
            EEMaster recording = new EEMaster();
            recording.setFileName(dir.resolve("test.eem").toString());
            recording.setEEFileNames(new String[] { "hello.eef", "logon.eef" });
            recording.setInitialScreen(0);
            recording.setLogic(new EELogic[] { new EELogic("LOGON", EEMaster.K_ENTER, 0, "", "REMOTE") });
            recording.write();

            TerminalProps eeProps = new TerminalProps(Atom.get("recording"));
            eeProps.setTerminalType(TerminalProps.Type.EE);
            eeProps.setEEMFileName(recording.getFileName());
            TerminalHost player = eeProps.createTerminalHost(appSession);
            HostSession played = player.createHostSession();
            assertTrue(played.connect());
            waitFor(() -> List.of(player.getMatchingScreens()).equals(List.of(logon)), "the recorded logon screen");
            // The empty positions of the recorded field hold nulls, which insert mode takes as free
            assertTrue(played.setInsertMode(true) && played.setCursor(7, 2) && played.sendString("WORLD"), "typing in insert mode");
            played.sendKey(TerminalKeys.KEY_Enter);
            waitFor(() -> List.of(player.getMatchingScreens()).equals(List.of(hello)), "the recorded greeting screen");
            assertEquals("HELLO WORLD", played.getScreen().getStringAbsolute(1, 4, 11, false));
            eeProps.dispose(); // the terminal session ends with its settings
            assertTrue(played.isDisconnected());
            end(client, null);
        }
    }

    /**
     * Typing on a protected position is an operator error, which the host is told (help in error state with the error
     * code) and Reset clears; a malformed record of the host gets a negative response; the host's roll commands move the
     * lines of their window and clear those they leave; when the host drops the
     * connection the session is disconnected, and connecting to a host that refuses fails with the error kept.
     */
    private static void errors(Path dir) throws Throwable {
        TelnetHost host = new Tn5250Host(0);
        SampleAppSession client = start(dir, "5250", "3179-2", false, host.getPort());
        assertEquals("TERMINAL IBM-3179-2", next(host.received));
        AppSessionGyro appSession = client.appSession();
        ScreenProp logon = (ScreenProp)appSession.getRuntimePropFromReference("Term:/screen/logon");
        waitFor(() -> TerminalHost.getTerminalHost(appSession, logon) != null, "the logon screen");
        HostSession session = TerminalHost.getTerminalHost(appSession, logon).getHostSession();

        assertTrue(session.setCursor(1, 0));
        assertFalse(session.sendString("X"));
        assertEquals("HELP 0005", next(host.received));
        assertTrue(session.hasError());
        assertTrue(session.sendKey(TerminalKeys.KEY_Reset));
        assertFalse(session.hasError());

        host.sendToClients(new byte[] { 0, 5, 0x12, (byte)0xA0, 0 });
        assertEquals("NEGATIVE RESPONSE 10050121", next(host.received));
        assertTrue(session.isConnected());

        // the host rolls the lines from 5 (the text) to the last one down by two, then up by two
        host.sendToClients(new byte[] { 0, 15, 0x12, (byte)0xA0, 0, 0, 4, 0, 0, 3, 0x04, 0x23, (byte)0x82, 5, 24 });
        waitFor(() -> session.performCopy(2, 0, 6, 80, 1).contains("SIGN ON") && session.performCopy(2, 0, 4, 80, 1).isBlank(), "the text rolled down");
        host.sendToClients(new byte[] { 0, 15, 0x12, (byte)0xA0, 0, 0, 4, 0, 0, 3, 0x04, 0x23, 0x02, 5, 24 });
        waitFor(() -> session.performCopy(2, 0, 4, 80, 1).contains("SIGN ON") && session.performCopy(2, 0, 6, 80, 1).isBlank(), "the text rolled up");

        host.dropClients();
        assertEquals("CLOSED", next(host.received));
        waitFor(() -> session.isDisconnected(), "the disconnected session");

        host.close();
        // a port that is bound but not listening refuses connections (a closed port may connect to itself)
        try (Socket notListening = new Socket()) {
            notListening.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            session.getProperties().setPort(notListening.getLocalPort());
            assertTrue(session.connect());
            waitFor(() -> session.isDisconnected(), "the refused connection");
        }
        assertTrue(session.getLastException() instanceof ConnectException, String.valueOf(session.getLastException()));
        end(client, null);
    }

    static final int CONNECTED = 1, CONNECT_ENABLED = 2, DISCONNECT_ENABLED = 4, SUSPEND_ENABLED = 8, RESUME_ENABLED = 16;

    /**
     * The terminal that the client attaches to a terminal session: it creates its host session properties (which the
     * server gets), sends strings and keys and keeps the text of a 24x80 screen and the printed pages it receives.
     */
    static final class ClientTerminal {
        final HostSessionProps props = new HostSessionProps(Atom.get("screen"));
        final StringBuilder text = new StringBuilder(" ".repeat(24 * 80));
        final List<String> printed = new CopyOnWriteArrayList<>();

        ClientTerminal(ActiveTerminalSession terminal) {
            terminal.enablePropCommunication(true);
            terminal.addProp2(props);
        }

        /** Types the string (transaction 1), then sends the key (transaction 5). */
        void type(String string, int key) {
            SendTransaction typing = new SendTransaction();
            typing.appendByte(1);
            typing.appendString(string);
            props.add(typing);
            SendTransaction keyPress = new SendTransaction();
            keyPress.appendByte(5);
            keyPress.appendByte(key);
            props.add(keyPress);
        }

        /**
         * Applies the screen updates received (transaction 4: first and last position, the compressed characters) and
         * keeps the printed pages (transaction 9); returns the screen text.
         */
        String read() {
            for (ReadTransaction t = props.get(); t != null; t = props.get()) {
                switch (t.readByte()) {
                    case 4 -> {
                        int first = t.readUnsigned();
                        t.readUnsigned();
                        char[] chars = new ScreenCompression().unpackChars(t.readString().toCharArray());
                        for (int i = 0; i < chars.length; i++)
                            text.setCharAt((first + i) % text.length(), chars[i] == 0 ? ' ' : chars[i]);
                    }
                    case HostSessionProps.T_PRTWIN -> printed.add(t.readString());
                    default -> {}
                }
            }
            return text.toString();
        }
    }

    /** The client leaves: the app session ends (then the check runs) and the server stops. */
    static void end(SampleAppSession client, Check check) throws Throwable {
        AppSessionGyro session = client.appSession();
        client.manager.dispose();
        waitFor(() -> session.getAppSessionInfo().getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class) == null, "the session ends");
        if (check != null)
            check.run();
        client.server.stop();
    }

    interface Check {
        void run() throws Throwable;
    }

    static String next(BlockingQueue<String> received) throws InterruptedException {
        String line = received.poll(20, TimeUnit.SECONDS);
        assertTrue(line != null, "Timed out waiting for the host");
        return line;
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        SampleAppSession.waitFor(condition, () -> what + ", app " + TermApp.LOG);
    }
}
