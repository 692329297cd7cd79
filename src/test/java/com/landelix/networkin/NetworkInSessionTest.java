package com.landelix.networkin;

import static com.landelix.networkin.NetworkInClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.Value;
import com.galvedor.device.DeviceParameter;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.test.client.ClientManager;
import com.landelix.networkin.db.DBUtil;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OAuthProvider;

/**
 * The NetworkIn jobs driven by the product's client: NonUIClient sessions of two users (A and B, dummy LinkedIn users of
 * development mode) on a {@link NetworkInServer} behind the licence check, with a session of another app open. The
 * server is a singleton and the database pool one per JVM, so the whole run goes in a JVM of its own ({@link #main}),
 * which prints "@key=value" lines; each test checks the lines of its job.
 */
class NetworkInSessionTest {
    /**
     * A key printed twice keeps its last value.
     */
    private static final Map<String, String> RESULT = new LinkedHashMap<>();
    private static String output;

    @BeforeAll
    static void run(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("session.log");
        // The child runs this class's main with the same java and class path, and gets the
        // temporary directory as args[0]. Its output and errors both go to the log.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), NetworkInSessionTest.class.getName(), dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // After 240 s the child is killed. The log is still read, and the missing "@exit" then
        // fails the check below.
        if (!process.waitFor(240, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        output = Files.readString(log);
        // Only lines starting with "@" and having a key before the first '=' are results; the
        // value is stripped.
        for (String line : output.split("\n"))
            if (line.startsWith("@") && line.indexOf('=') > 0)
                RESULT.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).strip());
        // If the run did not finish, @BeforeAll fails, and so every test fails.
        assertEquals("0", RESULT.get("exit"), output);
    }

    private static void check(String key, String expected) {
        // The whole log is the failure message, so a failed check shows the run that produced it.
        assertEquals(expected, RESULT.get(key), output);
    }

    @Test
    void bothSignInWithDummyLinkedInUsers() {
        check("signin", "homeVsGroup homeVsGroup, other users, names shown, in the database, device remembered");
        check("notConfigured", "box Sign in: Signing in with LinkedIn is not configured for this application.");
        check("linkedIn", "200 Signed in: you may close this window., li.user@mail.example li.user, homeVsGroup");
        check("refused", "200 Not signed in: you may close this window., nobody, signInVsGroup, 0 message");
        check("signout", "signInVsGroup, nobody, 0 pending, device forgotten, window LinkedIn https://www.linkedin.com/m/logout");
    }

    @Test
    void eachDiscoversTheOtherNearby() {
        check("discover", "discoverModeVsGroup, 1 neighbour: [B]");
        check("outOfRange", "0 at 50 km, 1 worldwide");
        check("tooOld", "0");
    }

    @Test
    void anInvitationIsAcceptedInTheLiveSessionOfTheOther() {
        check("card", "businessCardVsGroup B invite");
        check("invite", "B: toast Accepted A; A: box Invitation confirmed: B has automatically accepted your invitation. You can now see his profile in the Connections page.; status 1");
        check("remove", "B: box Connection removed: The connection has been removed.; A: 0 confirmed; 0 invitations");
        check("gone", "box Invitation confirmed: B has automatically accepted your invitation. You can now see his profile in the Connections page.; status 1");
        check("event", "user.beta@mail.example pending, status 0");
    }

    @Test
    void theClientHidesWhatVSHides() {
        check("cardShows", "[inviteButton]");
        check("noConnectionsLabel", "hidden");
    }

    @Test
    void connectionsHistoryAndSearch() {
        check("connections", "A sees [B], B sees [A]");
        check("history", "A [B has accepted your invitation., You have sent an invitation to B.] B [You have accepted the invitation of A.,"
                + " A has sent you an invitation.]; database A [102, 103] B [104, 105]");
        check("search", "shown, zzz 0 Woops, nothing matches your search., start of B 1, cleared 1");
        check("clearHistory", "toast Your history has been cleared, 0 in the database");
        check("freeText", "A free text entry");
    }

    @Test
    void settingsAreSavedAndReadBack() {
        check("settings", "50 km around you, option 0: has automatically accepted your invitation. You can now see his profile in the Connections page.");
        check("saved", "radius 50000, option 0");
        check("readBack", "50000 50 km around you 0; contacts 1 confirmed 0 pending; history 9 of 9");
    }

    @Test
    void aDeviceSignsInAgainWithTheParametersItKept() {
        check("bypass", "homeVsGroup B, claimed: sign-in panel null");
    }

    @Test
    void aDeclinedInvitationAcceptedTheOtherWayIsConfirmedOnce() {
        check("declineThenAccept", "1");
    }

    @Test
    void synchronizeReadsTheSameUserAgain() {
        check("sync", "same user, 1 confirmed 0 pending");
    }

    @Test
    void aUsersFirstSignInTakesTheSettingsOfTheApp() {
        check("firstSignIn", "[1000, 1 km around you, 2, 30], stored bypass days 30");
    }

    @Test
    void settingsTypedBeforeSignOutAreSaved() {
        check("signOutSaves", "1000000");
    }

    @Test
    void signOutStopsTheLocation() {
        check("signOutLocation", "location stop, no errors");
    }

    @Test
    void panelsShowTheProfileAndOpenIt() {
        check("ownProfile", "window _system https://www.linkedin.com/profile/view?id=<id of A>");
        check("profileImage", "window _system https://www.linkedin.com/profile/view?id=<id of B>");
        check("hostCard", "Alpha Host, image");
        check("noSignInDestroy", "no errors");
    }

    // ----- the run, in the child JVM --------------------------------------------------------------------------------

    private static final List<String> ERRORS = new CopyOnWriteArrayList<>();

    private static void print(String key, Object value) {
        System.out.println("@" + key + "=" + value);
    }

    public static void main(String[] args) {
        int exitCode = 1;
        try (OAuthProvider linkedIn = new OAuthProvider(0, "li.user@mail.example")) {
            System.setProperty("iizi.oauth.linkedin.url", "http://127.0.0.1:" + linkedIn.getPort());
            // ERRORS only collects entries logged after the start, once the redirector below is
            // set.
            Loggers.setRedirector(null);
            NetworkInServer server = NetworkInServer.start(Paths.get(args[0]));
            Loggers.setRedirector(new ILoggerRedirector() {
                public void onEventLogged(LogEntry entry) {
                    System.out.println(entry);
                    // Every entry is printed. Only entries at level 2 or lower whose message
                    // contains both "Exception" and "com.landelix" count as errors.
                    if (entry.level <= 2 && entry.msg != null && entry.msg.contains("Exception") && entry.msg.contains("com.landelix"))
                        ERRORS.add(entry.toString());
                }

                public void disposeAndFlush() {}
            });
            run(server);
            print("exit", 0);
            exitCode = 0;
        } catch (Throwable t) {
            // The trace goes to standard output, which the parent writes to the log.
            t.printStackTrace(System.out);
        }
        System.out.flush();
        // halt ends the JVM at once with the code, without waiting for the server's threads. The
        // output is flushed first because halt does not flush it.
        Runtime.getRuntime().halt(exitCode);
    }

    private static void run(NetworkInServer server) throws Exception {
        // A session of another app is open all along: NetworkIn's walks over the user sessions meet it
        NetworkInClient demo = new NetworkInClient(server, "demo", "D");

        // Both sign in as dummy LinkedIn users of development mode, other ones: A on a phone, B on a tablet
        NetworkInClient a = new NetworkInClient(server, "networkin", "A");
        NetworkInClient b = new NetworkInClient(server, "networkin", "B");
        a.screen(320, 568, "portrait-primary");
        b.screen(768, 1024, "portrait-primary");
        NetworkInApp appA = a.app(), appB = b.app();
        // NetworkIn's settings have no LinkedIn keys, so this button only shows a box.
        a.click("SignInPhone", "signInButton"); // NetworkIn has no LinkedIn app keys
        print("notConfigured", shown(a, "box"));
        a.click("SignInPhone", "devModeButton");
        b.click("SignInTablet", "devModeButton");
        signIn(a, null);
        // B must be a dummy user other than A.
        signIn(b, appA.model.username);
        String nameA = appA.model.profile.formattedname.get_String(), nameB = appB.model.profile.formattedname.get_String();
        // The names are set from here on, so anonymous() replaces nothing in results printed
        // before this point.
        names = new String[] { nameA, nameB };
        AuthenticatedUser userA = appA.model.authenticatedUser, userB = appB.model.authenticatedUser;
        DeviceParameter device = new DeviceParameter("username", true);
        a.appSession.getClientSessionGyros()[0].getDeviceParameters(device);
        print("signin", focus(a) + " " + focus(b) + (userA.getID() != userB.getID() ? ", other users" : ", the same user")
                + (nameA.equals(a.find("DiscoverHomePortraitPhone", "nameLabel").getText()) && nameB.equals(b.find("DiscoverHomeTablet", "nameLabel").getText())
                        ? ", names shown" : ", names not shown")
                + (nameA.equals(UserAuthentication.getInstance().getUser(userA.userName).getBasicUserInfo().getDetails().get("nin.formattedname"))
                        ? ", in the database" : ", not in the database")
                + (userA.userName.equals(device.getValue()) ? ", device remembered" : ", device not remembered"));
        show(a, "menuProfile");
        a.click("MyProfile", "profileImage");
        // The LinkedIn id differs for each user, so it is replaced to keep the expected text
        // fixed.
        print("ownProfile", shown(a, "window").replace(userA.getBasicUserInfo().getDetails().get("linkedin.id"), "<id of A>"));
        a.shown.clear();

        // Settings: both search within 50 km, B accepts invitations automatically; leaving the panel saves them
        show(a, "menuSettings");
        a.type("Settings", "rangeText", "50000");
        // The label is derived by the server from the typed text, for example 50000 gives "50 km
        // around you".
        waitFor(() -> "50 km around you".equals(a.find("Settings", "rangeLabel").getText()), "the range read out");
        show(b, "menuSettings");
        b.type("Settings", "rangeText", "50000");
        b.type("Settings", "responseOptionText", "0");
        b.type("Settings", "bypassDaysText", "12");
        waitFor(() -> "0".equals(appB.model.settings.responseoption.get_String()) && appB.model.settings.responsetext.get_String().contains("automatically"),
                "the response option of B");
        print("settings", a.find("Settings", "rangeLabel").getText() + ", option " + appB.model.settings.responseoption.get_String() + ":"
                + appB.model.settings.responsetext.get_String());
        goHome(a);
        goHome(b);
        // Going home leaves the settings panel, which saves the settings, so the stored details
        // are read only after that.
        Map<String, String> detailsB = userB.getBasicUserInfo().getDetails(null, true);
        print("saved", "radius " + detailsB.get("nin.neighbors.search.radius") + ", option " + detailsB.get("nin.invitations.response.option"));

        // Discover: the dummy users are located a few hundred metres apart in Monaco
        a.click("DiscoverHome", "discoverButton");
        // The wait uses the phone panel's full name; the print below uses the name start shared by
        // both variants.
        waitFor(() -> itemsOf(a, "MyNeighborsPhone", "neighborsGroup").size() == 1, "the neighbour list of A");
        print("discover", focus(a) + ", " + appA.model.discover.neighbors.getRowCount() + " neighbour: " + itemsOf(a, "MyNeighbors", "neighborsGroup"));

        // A opens the card of B and invites B, whose live session accepts automatically and shows a toast
        a.clickItem("MyNeighbors", "neighborsGroup", 0);
        waitFor(() -> "businessCardVsGroup".equals(focus(a)) && a.find("BusinessCardPortraitPhone", "nameLabel") != null
                && nameB.equals(a.find("BusinessCardPortraitPhone", "nameLabel").getText()), "the business card");
        // the server sets the card's buttons after its name: the card shows one button once it has them
        waitFor(() -> Stream.of("inviteButton", "pendingButton", "postponeButton", "removeButton").filter(name -> a.find("BusinessCard", name).isVisible()).count() == 1,
                "one button of the card");
        print("card", focus(a) + " " + anonymous(a.waitFor("BusinessCardPortraitPhone", "nameLabel").getText())
                + (appA.model.businesscard.actionInvite.isVisible() ? " invite" : ""));
        print("cardShows", Stream.of("inviteButton", "pendingButton", "postponeButton", "removeButton", "phoneLabel", "emailLabel")
                .filter(name -> a.find("BusinessCard", name).isVisible()).toList());
        a.click("BusinessCard", "profileImage");
        print("profileImage", shown(a, "window").replace(userB.getBasicUserInfo().getDetails().get("linkedin.id"), "<id of B>"));
        a.click("BusinessCard", "inviteButton");
        print("invite", "B: " + shown(b, "toast") + "; A: " + shown(a, "box Invitation confirmed") + "; status "
                + query("SELECT STATUS FROM NIN.INVITATIONS WHERE REQUESTINGUID = " + userA.getID() + " AND REQUESTEDUID = " + userB.getID()));

        // Both see the connection and the history
        show(a, "menuConnections");
        show(b, "menuConnections");
        waitFor(() -> itemsOf(a, "ConnectionsPhone", "connectionsListGroup").size() == 1 && itemsOf(b, "ConnectionsTablet", "connectionsListGroup").size() == 1,
                "the connections");
        print("noConnectionsLabel", a.find("Connections", "woopsLabel").isVisible() ? "shown" : "hidden");
        print("connections", "A sees " + itemsOf(a, "Connections", "connectionsListGroup") + ", B sees " + itemsOf(b, "Connections", "connectionsListGroup"));

        // A searches the connections; a search cleared shows all again
        a.click("Connections", "searchButton");
        // the client shows the field and the empty text that the server gave it (it may apply the text after the field shows)
        waitFor(() -> a.find("Connections", "searchTextField").isVisible() && a.find("Connections", "searchTextField").getPropValue(Atom.TEXT) != null
                && appA.model.connections.confirmedfilter.getRowCount() == 1, "the search field");
        StringBuilder search = new StringBuilder("shown");
        // "zzz" matches nothing, the first three letters of B's name in lower case match B, and ""
        // clears the search.
        for (String text : new String[] { "zzz", nameB.substring(0, 3).toLowerCase(), "" }) {
            a.type("Connections", "searchTextField", text);
            waitFor(() -> text.equals(Objects.toString(appA.model.connections.search.get_String(), "")), "the search " + text);
            // The model has the text at this point; the pause lets the filtered list follow before
            // its count is read without a wait.
            Thread.sleep(300);
            search.append(", ").append(text.isEmpty() ? "cleared" : text.equals("zzz") ? text : "start of B").append(' ')
                    .append(appA.model.connections.confirmedfilter.getRowCount());
            if (text.equals("zzz")) {
                waitFor(() -> a.find("Connections", "woopsLabel").getText() != null, "the no match text");
                search.append(' ').append(a.find("Connections", "woopsLabel").getText());
            }
        }
        print("search", search);

        show(a, "menuHistory");
        show(b, "menuHistory");
        waitFor(() -> itemsOf(a, "HistoryPhone", "historyUsersgroup").size() == 2 && itemsOf(b, "HistoryTablet", "historyUsersgroup").size() == 2, "the history");
        print("history", "A " + itemsOf(a, "History", "historyUsersgroup") + " B " + itemsOf(b, "History", "historyUsersgroup") + "; database A "
                + query("SELECT TEXTID FROM NIN.HISTORY WHERE UID = " + userA.getID() + " ORDER BY TEXTID") + " B "
                + query("SELECT TEXTID FROM NIN.HISTORY WHERE UID = " + userB.getID() + " ORDER BY TEXTID"));

        // B opens the card of A from its history and removes A (answering yes): the connection is gone on both sides
        b.clickItem("History", "historyUsersgroup", 0);
        waitFor(() -> appB.model.businesscard.invitedUid.getRawValue().toLong() == userA.getID(), "the card of A on B");
        b.click("BusinessCardTablet", "removeButton");
        // The wait for the question box comes before answering, because answer() replies to the
        // last box id kept.
        shown(b, "box Question");
        b.answer(0);
        waitFor(() -> appA.model.connections.confirmed.getRowCount() == 0, "the removal on A");
        print("remove", "B: " + shown(b, "box Connection removed") + "; A: " + appA.model.connections.confirmed.getRowCount() + " confirmed; "
                + query("SELECT COUNT(*) FROM NIN.INVITATIONS") + " invitations");

        // B invites A again; A answers "Not now", then yes to sending an invitation itself (the card's later button) and
        // invites B, who accepts: the pair is confirmed once. A synchronizes: the same user, its lists as in the database
        a.shown.clear();
        b.shown.clear();
        b.click("BusinessCardTablet", "inviteButton");
        shown(a, "box You have been invited");
        // Button 1 is "Not now".
        a.answer(1);
        a.clickItem("History", "historyUsersgroup", 0);
        waitFor(() -> appA.model.businesscard.actionPostpone.isVisible(), "the later button");
        a.click("BusinessCard", "postponeButton");
        shown(a, "box Question");
        a.answer(0);
        waitFor(() -> appA.model.businesscard.actionInvite.isVisible(), "the invite button");
        a.click("BusinessCard", "inviteButton");
        shown(a, "box Invitation confirmed");
        // There is no WHERE clause: a single row prints its value, and more rows would print a
        // list.
        print("declineThenAccept", query("SELECT STATUS FROM NIN.INVITATIONS"));
        show(a, "menuSettings");
        a.click("Settings", "syncButton");
        shown(a, "toast Your information is up to date");
        Thread.sleep(500);
        print("sync", (appA.model.uid == userA.getID() ? "same user, " : "other user, ") + appA.model.connections.confirmed.getRowCount() + " confirmed "
                + appA.model.connections.pending.getRowCount() + " pending");
        b.click("BusinessCardTablet", "removeButton");
        shown(b, "box Question");
        b.answer(0);
        waitFor(() -> appA.model.connections.confirmed.getRowCount() == 0, "the second removal on A");
        show(a, "menuHistory");

        // B is gone; A invites B again from its history: the answer B saved confirms it
        b.close();
        // The session of B must have ended before A invites, so the answer B saved gives the
        // confirmation.
        waitFor(b.appSession::isDisposed, "the end of the session of B");
        a.clickItem("History", "historyUsersgroup", 0);
        waitFor(() -> appA.model.businesscard.invitedUid.getRawValue().toLong() == userB.getID(), "the card of B on A");
        // This clear makes the box read below the one caused by this invitation.
        a.shown.clear();
        a.click("BusinessCard", "inviteButton");
        print("gone", shown(a, "box Invitation confirmed") + "; status "
                + query("SELECT STATUS FROM NIN.INVITATIONS WHERE REQUESTINGUID = " + userA.getID() + " AND REQUESTEDUID = " + userB.getID()));

        // A clears the history (answering yes)
        show(a, "menuHistory");
        a.click("History", "deleteHistoryButton");
        shown(a, "box Delete your history");
        a.answer(0);
        // This is the first toast since shown was last cleared, the one of the cleared history.
        String cleared = shown(a, "toast");
        waitFor(() -> itemsOf(a, "History", "historyUsersgroup").isEmpty(), "the history list of A");
        print("clearHistory", cleared + ", " + query("SELECT COUNT(*) FROM NIN.HISTORY WHERE UID = " + userA.getID()) + " in the database");
        try (Connection conn = DBUtilities.getPooledConnection()) {
            DBUtil.addHistoryEntry(conn, userA.userName, "A free text entry");
            // The commit comes before query() reads the row through another pooled connection.
            conn.commit();
        }
        print("freeText", query("SELECT TEXT FROM NIN.HISTORY WHERE USER_NAME = '" + userA.userName + "' AND ENTRYTIME IS NOT NULL"));

        // The range and time limits of the discovery: B was last in Paris
        LocationsManager.getInstance().addLocation(userB, new DeviceLocation("b", new GeoLocation(48.8566, 2.3522)));
        print("outOfRange", discover(a, "rangeText", "50000") + " at 50 km, " + discover(a, "rangeText", "12000000") + " worldwide");
        // The pause lets the locations age before the time limit is typed.
        Thread.sleep(1000);
        print("tooOld", discover(a, "maxTimeText", "1000"));

        // A invites the speaker of the event, who has no session and no stored answer
        AuthenticatedUser beta = UserAuthentication.getInstance().getUser("user.beta@mail.example");
        goHome(a);
        a.click("DiscoverHome", "hostButton");
        waitFor(() -> a.find("BusinessCard", "nameLabel") != null && "Alpha Host".equals(a.find("BusinessCard", "nameLabel").getText()), "the card of the host");
        waitFor(() -> a.find("BusinessCard", "profileImage").getString("image") != null, "the image of the host");
        print("hostCard", a.find("BusinessCard", "nameLabel").getText() + ", image");
        goHome(a);
        a.click("DiscoverHome", "speakerInviteButton");
        waitFor(() -> appA.helper.findContactInVS(beta.getID()) != null, "the invitation of the speaker");
        waitFor(() -> !"[]".equals(query("SELECT STATUS FROM NIN.INVITATIONS WHERE REQUESTEDUID = " + beta.getID())), "the stored invitation");
        print("event", beta.userName + (appA.helper.findContactInVS(beta.getID()).isPending() ? " pending" : " not pending") + ", status "
                + query("SELECT STATUS FROM NIN.INVITATIONS WHERE REQUESTEDUID = " + beta.getID()));

        // A types a range and signs out on the settings panel, whose removal saves it; then A signs in again until the dummy
        // user is B: the settings B saved are read back
        show(a, "menuSettings");
        // ERRORS is cleared so that only errors from this sign-out are counted.
        ERRORS.clear();
        a.type("Settings", "rangeText", "1000000");
        a.type("Settings", "bypassDaysText", "12");
        waitFor(() -> appA.model.settings.searchradius.getRawValue().toLong() == 1000000 && "12".equals(appA.model.settings.bypassdays.get_String()),
                "the range and bypass days typed");
        a.click("Settings", "signOutButton");
        a.waitForPanel("SignIn");
        waitFor(() -> appA.model.authenticatedUser == null, "the sign out");
        // The pause leaves time for errors of the sign-out to be logged before ERRORS is read.
        Thread.sleep(300);
        print("noSignInDestroy", ERRORS.isEmpty() ? "no errors" : ERRORS);
        print("signOutSaves", query("SELECT DETAIL_VALUE FROM IZS.USER_DETAILS WHERE UID = " + userA.getID() + " AND DETAIL_NAME = 'nin.neighbors.search.radius'"));
        DeviceParameter forgotten = new DeviceParameter("username", true);
        a.appSession.getClientSessionGyros()[0].getDeviceParameters(forgotten);
        print("signout", focus(a) + ", " + (appA.model.uid == 0 ? "nobody" : "somebody") + ", " + appA.model.connections.pending.getRowCount()
                + " pending, " + (forgotten.getValue() == null || forgotten.getValue().isEmpty() ? "device forgotten" : "device kept") + ", "
                + shown(a, "window LinkedIn https://www.linkedin.com/m/logout"));
        signIn(a, userA.userName);
        // The third dummy user signs in for the first time after A or B signed out: the settings the app defines, not theirs
        for (int i = 0; i < 40 && (appA.model.uid == userA.getID() || appA.model.uid == userB.getID()); i++)
            signIn(a, appA.model.username);
        show(a, "menuSettings");
        a.waitFor("Settings", "bypassDaysText");
        waitFor(() -> !a.find("Settings", "bypassDaysText").getText().isEmpty(), "the settings shown");
        print("firstSignIn", Stream.of("rangeText", "rangeLabel", "responseOptionText", "bypassDaysText").map(name -> a.find("Settings", name).getText()).toList()
                + ", stored bypass days " + appA.model.authenticatedUser.getBasicUserInfo().getDetails().get("nin.linkedin.bypass.days"));
        for (int i = 0; i < 40 && appA.model.uid != userB.getID(); i++)
            signIn(a, appA.model.username);
        show(a, "menuSettings");
        waitFor(() -> "50000".equals(a.find("Settings", "rangeText").getText()), "the range of B");
        print("readBack", a.find("Settings", "rangeText").getText() + " " + a.find("Settings", "rangeLabel").getText() + " "
                + a.find("Settings", "responseOptionText").getText() + "; contacts " + appA.model.connections.confirmed.getRowCount() + " confirmed "
                + appA.model.connections.pending.getRowCount() + " pending; history " + appA.model.history.history.getRowCount() + " of "
                + query("SELECT COUNT(*) FROM NIN.HISTORY WHERE UID = " + userB.getID()));

        // A's phone starts the app again: the parameters its device kept sign in the user of its last sign-in at once; a
        // device that claims that user with a parameter of its own sees the sign-in panel
        a.client.dispose();
        NetworkInClient again = new NetworkInClient(server, a.manager, "A2");
        again.screen(320, 568, "portrait-primary");
        ClientManager claiming = NetworkInClient.device("networkin", "C");
        // This device names B's user with a parameter of its own and must still see the sign-in
        // panel.
        claiming.deviceParameters.put("username", userB.userName);
        NetworkInClient claim = new NetworkInClient(server, claiming, "C");
        claim.screen(320, 568, "portrait-primary");
        print("bypass", focus(again) + " " + anonymous(String.valueOf(again.app().model.profile.formattedname.get_String())) + ", claimed: "
                + (claim.find("SignIn", "signInButton") != null ? "sign-in panel " : "no sign-in panel ") + claim.app().model.username);
        again.close();
        claim.close();

        // The app "linkedin" has LinkedIn app keys: the user signs in at the provider (the stand-in), which calls the
        // server back; then the user refuses
        NetworkInClient l = new NetworkInClient(server, "linkedin", "L");
        l.screen(320, 568, "portrait-primary");
        NetworkInApp appL = l.app();
        l.click("SignIn", "signInButton");
        String page = browse(shown(l, "window LinkedIn "), "allow");
        waitFor(() -> appL.model.authenticatedUser != null, "the LinkedIn sign in");
        l.waitForPanel("DiscoverHome");
        print("linkedIn", page + ", " + appL.model.username + " " + appL.model.profile.formattedname.get_String() + ", " + focus(l));
        // L's device answers the location request of the sign-in, which starts its background location; the sign-out stops
        // it, and a fix that the device still sends is recorded for nobody
        l.location(43.74, 7.42);
        waitFor(() -> l.shown.contains("location start"), "the background location");
        show(l, "menuSettings");
        ERRORS.clear();
        l.click("Settings", "signOutButton");
        l.waitForPanel("SignIn");
        // This fix is sent after the sign-out. The expected result is that it causes no error.
        l.location(43.75, 7.43);
        Thread.sleep(300);
        // The last location command shown must be the stop.
        List<String> commands = l.shown.stream().filter(shown -> shown.startsWith("location")).toList();
        print("signOutLocation", commands.get(commands.size() - 1) + ", " + (ERRORS.isEmpty() ? "no errors" : ERRORS));
        l.shown.clear();
        l.click("SignIn", "signInButton");
        page = browse(shown(l, "window LinkedIn "), "deny");
        // The cleared lock state marks the end of the refused sign-in.
        waitFor(() -> appL.model.iLockState == null, "the end of the refused sign in");
        Thread.sleep(300);
        print("refused", page + ", " + (appL.model.authenticatedUser == null ? "nobody" : appL.model.username) + ", " + focus(l) + ", "
                + l.shown.stream().filter(shown -> shown.startsWith("box")).count() + " message");
        demo.close();
    }

    /** The browser of the user opens the provider's page (the user allows or denies) and follows it to the server. */
    private static String browse(String window, String decision) throws Exception {
        String url = window.substring("window LinkedIn ".length());
        // NO_PROXY keeps loopback requests off any system proxy. Redirects are not followed, so
        // that the Location header can be read and followed by hand.
        HttpURLConnection provider = (HttpURLConnection) URI.create(url + "&decision=" + decision).toURL().openConnection(Proxy.NO_PROXY);
        provider.setInstanceFollowRedirects(false);
        HttpURLConnection callback = (HttpURLConnection) URI.create(provider.getHeaderField("Location")).toURL().openConnection(Proxy.NO_PROXY);
        // Responses of 400 and above are read from the error stream. The tags are stripped to
        // leave the page's text.
        return callback.getResponseCode() + " " + new String((callback.getResponseCode() < 400 ? callback.getInputStream() : callback.getErrorStream())
                .readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").strip();
    }

    /**
     * This stays empty until both users are signed in.
     */
    private static String[] names = {};

    /** Signs a client in as a dummy user other than the one named: it signs out and in again until it gets another. */
    private static void signIn(NetworkInClient c, String otherThan) throws Exception {
        NetworkInApp app = c.app();
        // This tries 40 times at most before failing.
        for (int i = 0; i < 40; i++) {
            if (app.model.authenticatedUser != null) {
                show(c, "menuSettings");
                c.click("Settings", "signOutButton");
                waitFor(() -> app.model.authenticatedUser == null, "the sign out");
            }
            c.click("SignIn", "signInButton");
            // The wait also requires the name label to show the profile's name, so the home panel
            // is filled in.
            waitFor(() -> app.model.authenticatedUser != null && c.find("DiscoverHome", "nameLabel") != null
                    && app.model.profile.formattedname.get_String().equals(c.find("DiscoverHome", "nameLabel").getText()), "the sign in");
            if (!app.model.username.equals(otherThan))
                return;
        }
        throw new AssertionError("Always signed in as " + otherThan);
    }

    /** The user goes to the home screen (the image "menuHome" of the other screens). */
    private static void goHome(NetworkInClient c) throws InterruptedException {
        if (!"homeVsGroup".equals(focus(c)))
            c.click("", "menuHome");
        c.waitForPanel("DiscoverHome");
    }

    /** The user goes to a screen through the image of the home screen that shows it ("menuSettings": "Settings"...). */
    private static void show(NetworkInClient c, String menu) throws InterruptedException {
        goHome(c);
        c.click("DiscoverHome", menu);
        // "menuProfile" shows MyProfile; any other menu shows the panel named by the text after
        // "menu", for example "menuSettings" shows "Settings".
        c.waitForPanel(menu.equals("menuProfile") ? "MyProfile" : menu.substring(4));
    }

    private static String focus(NetworkInClient c) {
        // This is null when the focus is not a GProp.
        return c.appSession.getCurrentFocus() instanceof GProp<?> focus ? focus.getPropName() : null;
    }

    /** @return what the server showed the client starting with a text, waiting for it, the names of A and B replaced */
    private static String shown(NetworkInClient c, String start) throws InterruptedException {
        waitFor(() -> c.shown.stream().anyMatch(s -> s.startsWith(start)), start);
        // This returns the first match, not the latest, so callers clear shown before expecting a
        // new line.
        return anonymous(c.shown.stream().filter(s -> s.startsWith(start)).findFirst().orElseThrow());
    }

    /** @return the count of the neighbours the client discovers after setting one of its settings */
    private static int discover(NetworkInClient c, String setting, String value) throws InterruptedException {
        show(c, "menuSettings");
        c.type("Settings", setting, value);
        goHome(c);
        VSTable neighbors = c.app().model.discover.neighbors;
        // A marker row whose first value is 0 is posted on the session. The discovery clears it,
        // so a neighbour whose first value is 0 would look like the marker.
        c.appSession.post(() -> neighbors.addRow(new Value[] { new Value(0L), new Value(0L), new Value(0L), new Value("") })); // cleared by the discovery
        waitFor(() -> neighbors.getRowCount() > 0 && neighbors.getRow(neighbors.getRowCount() - 1).getValue(0).toLong() == 0, "the marker row");
        c.click("DiscoverHome", "discoverButton");
        // The discovery is done when the list is empty or its last row is no longer the marker.
        waitFor(() -> neighbors.getRowCount() == 0 || neighbors.getRow(neighbors.getRowCount() - 1).getValue(0).toLong() != 0, "the discovery");
        return neighbors.getRowCount();
    }

    /** @return the main texts of the items of a list the client shows, the names of A and B replaced */
    private static List<String> itemsOf(NetworkInClient c, String panel, String list) {
        try {
            return Stream.of(c.items(panel, list))
                    .map(item -> anonymous(String.valueOf(item.getPropValue(Atom.TEXT)).replaceAll("(?s).*?<div style=\"font-size:16px\">(.*?)</div>.*", "$1")))
                    .toList();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String anonymous(String text) {
        // A is replaced before B, so if B's name contains A's name, that part of B's name becomes
        // "A".
        for (int i = 0; i < names.length; i++)
            text = text.replace(names[i], i == 0 ? "A" : "B");
        return text;
    }

    private static String query(String sql) {
        List<String> values = new ArrayList<>();
        try (Connection conn = DBUtilities.getPooledConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next())
                values.add(rs.getString(1));
        } catch (Exception e) {
            // An error is returned as text so that it shows in the printed line and fails the
            // check.
            return e.toString();
        }
        // One row gives its value. Any other count gives a list, with "[]" when there are no rows.
        return values.size() == 1 ? values.get(0) : values.toString();
    }
}
