/*
 * Runs the ServerAdmin screens against a live server in a child JVM and turns each screen's
 * outcome into one JUnit test. The @BeforeAll copies the sample module project into the temp
 * folder, builds it with the distributor in one child JVM, then runs this class's main in a second
 * child JVM and reads the "@name=result" lines of its output into results. In the child, main
 * starts the server, logs in an AdminClient, finds its new app session and runs the screens in a
 * fixed order, with handler failures from the server log failing the current screen. The screens
 * share one server, client and session, so later screens depend on what earlier ones leave, such
 * as the configuration backups counted by the settings screen. The helpers pair each client action
 * with a wait on the server's copy of the component.
 */
package com.galvedor.serveradmin;

import static com.galvedor.serveradmin.AdminClient.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ILog;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.app.builder.ApplicationDistributorCommandLine;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.ILogHistoryListener;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;
import com.galvedor.user.SessionUserIdentifier;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screens of ServerAdmin (jobs 44-54), each run by a user from a NonUIClient session on the server of
 * {@link AdminServer}: the server is a singleton, so all screens run in one JVM of its own ({@link #main}), one after
 * the other, and each test checks the outcome of its screen. A screen fails too when a handler of the app failed.
 */
class ServerAdminTest {
	@TempDir
	static Path dir;
	/**
	 * Maps each screen name to "passed" or "failed: ...", in the order the child printed them; a
	 * screen with no line maps to null, which fails its check.
	 */
	private static final Map<String, String> results = new LinkedHashMap<>();
	/**
	 * The full log text of the last child JVM run, used as the message of the setup and check
	 * assertions so a failure shows everything the child printed.
	 */
	private static String output;

	/**
	 * Runs once before the tests; both child runs must exit with 0, or every test of the class
	 * fails at setup.
	 */
	@BeforeAll
	static void runScreens() throws Exception {
		// The app that the Applications screen adds: the sample module project, built by the distributor
		Path from = Path.of(ServerAdminTest.class.getResource("/apploading/Sample/.iiziModule").toURI()).getParent();
		// Files.walk visits a folder before its entries and starts with the root, so each folder
		// is copied first; copying a folder creates it empty, and the files then land inside it.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.toList())
				Files.copy(p, dir.resolve("Sample").resolve(from.relativize(p).toString()));
		}
		// createDirectories does nothing when the copied project already has bin, so the folder
		// exists either way before the distributor runs.
		Files.createDirectories(dir.resolve("Sample/bin"));
		// The distributor builds the copied project in place; its output is kept in output, so a
		// failed build shows its log.
		assertEquals(0, java(ApplicationDistributorCommandLine.class, "-silent", dir.resolve("Sample").toString()), output);

		// The child gets the temp folder as args[0]; an exit code of 0 means main reached its end,
		// while failures inside a screen still exit with 0 and show only in results.
		assertEquals(0, java(ServerAdminTest.class, dir.toString()), output);
		// Splits at the first '=': "@menu=passed" gives the key "menu" and the value "passed";
		// lines without a leading '@', such as stack traces, are skipped.
		for (String line : output.split("\n"))
			if (line.startsWith("@"))
				results.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
	}

	/**
	 * Starts a JVM with the current java binary, classpath and a 256 MB heap, and returns its exit
	 * code, or -1 if it did not end in time.
	 */
	private static int java(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx256m",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
		// Standard output and error go together into a log file named after the main class, so the
		// distributor and the session JVM keep separate logs in the temp folder.
		File log = dir.resolve(main.getSimpleName() + ".log").toFile();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Allows up to 400 seconds for the whole run, all screens included; a JVM still running
		// then is killed and given 10 seconds to end.
		boolean ended = process.waitFor(400, TimeUnit.SECONDS);
		if (!ended)
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		// The log is read whether the process ended or was killed, so a timed-out run still
		// reports what it printed.
		output = Files.readString(log.toPath());
		return ended ? process.exitValue() : -1;
	}

	/** Asserts that the screen passed; else shows its failure and what the server logged. */
	private static void check(String screen) {
		// An absent screen compares null with "passed" and fails, so a child that stopped before a
		// screen fails that screen's test too.
		assertEquals("passed", results.get(screen), output);
	}

	/**
	 * The tests only read the results gathered in setup; they run no code of the server
	 * themselves.
	 */
	@Test void menuShowsAndHidesTheLeftMenu() { check("menu"); }
	@Test void dashboardShowsTheServerAndAppliesTheCounts() { check("dashboard"); }
	@Test void groupsAreAddedEditedAndDeletedInTheDatabase() { check("groups"); }
	@Test void usersAreCreatedWithTheirGroupsAndState() { check("users"); }
	@Test void environmentsAreAddedEditedAndDeleted() { check("environments"); }
	@Test void applicationsAreLoadedFromTheirJarAndUnloaded() { check("applications"); }
	@Test void applicationsEditedKeepTheirChanges() { check("applicationEdit"); }
	@Test void portsAreStoppedEditedStartedAndAdded() { check("ports"); }
	@Test void domainsKeepTheirIdentityAndStartTheirRenewal() { check("domains"); }
	@Test void logShowsTheEntriesAndRotatesTheFile() { check("log"); }
	@Test void sessionsAreSearchedShownAndStopped() { check("sessions"); }
	@Test void settingsAreValidatedSavedAndTestTheDatabase() { check("settings"); }
	@Test void appsPageListsServerAdminInItsLanguage() { check("apps"); }

	/*
	 * The session JVM
	 */

	private static AdminServer server;
	/**
	 * The logged-in client that every screen helper drives; the screens never replace it, though
	 * some open a second client for a while.
	 */
	private static AdminClient client;
	/**
	 * The ServerAdmin app session of client, found by newSession; every VirtualSpace lookup in the
	 * helpers goes through it.
	 */
	private static AppSessionGyro session;
	/** Failures of the app's handlers, logged by the engine. */
	private static final List<String> handlerFailures = new CopyOnWriteArrayList<>();

	/**
	 * Like Runnable, but run may throw Throwable, so assertion errors and checked exceptions of a
	 * screen reach the catch of the screen loop.
	 */
	interface Screen {
		void run() throws Throwable;
	}

	/**
	 * Entry point of the session JVM; it reports each screen on standard output and ends the JVM
	 * itself.
	 */
	public static void main(String[] args) {
		int exitCode = 1;
		try {
			Loggers.setRedirector(null);
			server = AdminServer.start(Paths.get(args[0]));
			// Only entries of level 1 whose message starts with "Handler " are collected; every
			// other log entry is ignored.
			server.getServerLogger().addListener(new ILogHistoryListener() {
				public void onInitialized() { }
				public void onEntry(LogEntry entry) {
					if (entry.level == 1 && entry.msg.startsWith("Handler "))
						handlerFailures.add(entry.msg);
				}
			});
			// The sessions that exist before the login, so newSession can tell the client's
			// session apart as the one that is new.
			Set<AppSessionGyro> before = appSessions();
			client = new AdminClient(server.port, "admin", AdminServer.PASSWORD);
			session = newSession(before);
			Map<String, Screen> screens = new LinkedHashMap<>();
			screens.put("menu", ServerAdminTest::menu);
			screens.put("dashboard", ServerAdminTest::dashboard);
			screens.put("groups", ServerAdminTest::groups);
			screens.put("users", ServerAdminTest::users);
			screens.put("environments", ServerAdminTest::environments);
			screens.put("applications", ServerAdminTest::applications);
			screens.put("applicationEdit", ServerAdminTest::applicationEdit);
			screens.put("ports", ServerAdminTest::ports);
			screens.put("domains", ServerAdminTest::domains);
			screens.put("log", ServerAdminTest::log);
			screens.put("sessions", ServerAdminTest::sessions);
			screens.put("settings", ServerAdminTest::settings);
			screens.put("apps", ServerAdminTest::apps);
			// Screens run in insertion order of the LinkedHashMap; the order matters because each
			// screen starts from the state the previous ones left.
			for (Map.Entry<String, Screen> screen : screens.entrySet()) {
				// Cleared first, so a screen is charged only for handler failures logged while it
				// runs.
				handlerFailures.clear();
				String result;
				try {
					screen.getValue().run();
					// An empty CopyOnWriteArrayList equals List.of(); any collected message fails
					// the screen and is shown in the assertion message.
					assertEquals(List.of(), handlerFailures, "handler failures");
					result = "passed";
				} catch (Throwable t) {
					t.printStackTrace(System.out);
					result = "failed: " + t;
				}
				// Newlines are replaced so the result stays on one line for the parent's split,
				// e.g. "@groups=failed: java.lang.AssertionError: ...".
				System.out.println("@" + screen.getKey() + '=' + result.replace('\n', ' '));
			}
			// Only reached when no exception escapes a screen loop step; otherwise exitCode stays
			// 1.
			client.dispose();
			server.stop();
			exitCode = 0;
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		// Runtime.halt skips the normal shutdown, so the output is flushed first to reach the log
		// file.
		System.out.flush();
		// halt ends the JVM at once without running shutdown hooks, whatever threads the server
		// still has running.
		Runtime.getRuntime().halt(exitCode);
	}

	/**
	 * Builds a new set on each call, so callers such as newSession may remove from it freely.
	 */
	private static Set<AppSessionGyro> appSessions() {
		Set<AppSessionGyro> all = new HashSet<>();
		for (UserSessions user : server.getActiveUserSessions().getUserSessions())
			all.addAll(Arrays.asList(user.getAllAppSessionGyros()));
		return all;
	}

	/** @return the app session started since, once its VirtualSpaces are created */
	private static AppSessionGyro newSession(Set<AppSessionGyro> before) throws InterruptedException {
		// A one-element array lets the await lambda hand the session it found back to this method.
		AppSessionGyro[] found = new AppSessionGyro[1];
		// Polls until a session absent from before exists and has a client session; if several are
		// new, the first in the HashSet's order is taken.
		await(() -> {
			Set<AppSessionGyro> now = appSessions();
			now.removeAll(before);
			found[0] = now.isEmpty() ? null : now.iterator().next();
			return found[0] != null && found[0].getClientSessionsCount() > 0;
		}, "a new app session");
		AppSessionGyro created = found[0];
		// The groups table of the users VirtualSpace having rows is taken as the sign that the
		// session's VirtualSpaces are filled; the table is looked up twice because it may be
		// missing at first.
		await(() -> table(created, "users apps/userDetails/groups") != null && table(created, "users apps/userDetails/groups").getRowCount() > 0,
				"the VirtualSpaces of the session");
		return created;
	}

	/** @return a table of a VirtualSpace of the session, e.g. "ports/ports/portList" */
	private static VSTable table(AppSessionGyro appSession, String path) {
		// Example: "ports/ports/portList" gives the reference
		// "ServerAdmin:/vs/ports/ports/portList"; the cast fails if that reference is not a table.
		return (VSTable)appSession.getRuntimePropFromReference("ServerAdmin:/vs/" + path);
	}

	/**
	 * The path is relative to "ServerAdmin:/vs/", unlike the panel paths of type and click; each
	 * cell is rendered with toString, in row order.
	 */
	private static List<String> column(String path, int column) {
		List<String> values = new ArrayList<>();
		VSTable table = table(session, path);
		for (int i = 0; i < table.getRowCount(); i++)
			values.add(table.getRow(i).getValue(column).toString());
		return values;
	}

	/** The VirtualSpace of each panel. */
	private static final Map<String, String> PANEL_VS = Map.of("dashboardDesktop", "dashboard", "applicationsDesktop", "applications",
			"domainsDesktop", "domains", "environmentsDesktop", "environments", "groupsDesktop", "groups", "logDesktop", "log", "portsDesktop", "ports",
			"sessionsDesktop", "sessions", "settingsDesktop", "settings", "usersDesktop", "users apps");

	/** The user goes to the screen of the panel. */
	private static void show(String panel) throws InterruptedException {
		// The client shows the panel with the VirtualSpace reference built from PANEL_VS.
		client.show(panel, "ServerAdmin:/vs/" + PANEL_VS.get(panel));
	}

	/** @return the session's copy of a component of a VirtualSpace, named by a panel and its path there */
	private static GProp<?> vsComponent(String panel, String path) {
		// Example: vsComponent("portsDesktop", "ports/edit") looks up
		// "ServerAdmin:/vs/ports/ports/edit".
		return session.getRuntimePropFromReference("ServerAdmin:/vs/" + PANEL_VS.get(panel) + '/' + path);
	}

	/** The user types a text, and the field of the component takes it (an empty text: no value). */
	private static void type(String panel, String path, String text) throws InterruptedException {
		// The user types into what the client shows once the client has what the server last sent, an empty text or none
		UIComp shown = client.comp(panel, path), sent = serverComp(panel, path);
		// Without this wait, a text typed before the client had the server's last value could be
		// overwritten by that value arriving later.
		await(() -> Objects.equals(text(sent), text(shown)), panel + '/' + path + " shows the server's text " + text(sent));
		client.type(panel, path, text);
		VSField field = (VSField)vsComponent(panel, path);
		// The wait ends when the field matches the typed text; an empty text or null expects a
		// field with no value, so type(p, path, "") waits for isNull.
		await(() -> Objects.equals("".equals(text) ? null : text, field.isNull() ? null : field.get_String()), panel + '/' + path + " takes \"" + text + '"');
	}

	/** @return the text of the component, null if it has none ("" for both with getText) */
	private static String text(UIComp comp) {
		// The text is quoted so that an empty text, "\"\"", differs from no text, null, which
		// getText alone would return as "" for both.
		return comp.getPropValue(Atom.TEXT) == null ? null : '"' + comp.getText() + '"';
	}

	/** @return the component as the server has it in the client session */
	private static UIComp serverComp(String panel, String path) {
		// Only the first client session of the app session is searched; the panel matches when its
		// reference name ends with "/" and the panel name.
		for (UIPanelBase p : session.getClientSessionGyros()[0].getVirtualizedPanels())
			if (p.getReferencePropName().endsWith('/' + panel))
				return (UIComp)p.getPropFromPath("$components/" + path.replace("/", "/$components/"));
		// Thrown when no virtualized panel of the client session has that name.
		throw new IllegalArgumentException(panel);
	}

	/** The user selects a row of a table in its list. */
	private static void select(String panel, String path, int row) throws InterruptedException {
		// The row index is the one the server's table must then report as selected, which the wait
		// checks.
		client.select(panel, path, row);
		VSTable table = (VSTable)vsComponent(panel, path);
		await(() -> table.getSelectedIndex() == row, panel + '/' + path + " selects row " + row);
	}

	/** The user clicks the button of an action, and the action completes. */
	private static void click(String panel, String path) throws InterruptedException {
		// The action is looked up by panel and path, like in vsComponent, before the click, so the
		// listener is in place before the action can complete.
		VSAction action = (VSAction)vsComponent(panel, path);
		CountDownLatch completed = new CountDownLatch(1);
		IVSActionListener listener = new IVSActionListener() {
			public void onResolved(VSRelativeReference<?> reference, VSAction a) { }
			public void onBroken(VSRelativeReference<?> reference, VSAction a) { }
			public void onStateChanged(VSAction a, IVSComponentState.State state, boolean added) { }
			public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added) { }
			public void onActionInvoked(VSAction a, VSActionTXProcess txProcess) { }
			// Counts down for any completion, with or without an exception; failures of the
			// action's handler are caught through handlerFailures instead.
			public void onActionCompleted(VSAction a, VSActionTXProcess txProcess, Throwable exception) { completed.countDown(); }
		};
		action.addActionListener(listener);
		try {
			client.click(panel, path);
			// Waits up to 20 seconds; the listener is removed in finally so a timed-out click
			// leaves no listener behind.
			assertTrue(completed.await(20, TimeUnit.SECONDS), "action " + panel + '/' + path + " completed");
		} finally {
			action.removeActionListener(listener);
		}
	}

	/** @return true if the dashboard asks for a restart */
	private static boolean restart() {
		// Reads the restart flag of the dashboard's VirtualSpace, whichever panel is shown.
		return ((VSField)session.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart")).get_Boolean();
	}

	/**
	 * The path includes the VirtualSpace name, e.g. "groups/groupDetails/save", unlike the panel
	 * paths of click and type.
	 */
	private static boolean enabled(String path) {
		return ((VSAction)session.getRuntimePropFromReference("ServerAdmin:/vs/" + path)).isEnabled();
	}

	/** @return the message the component shows for its field ("" if none) */
	private static String message(UIComp comp) {
		// The message is read from the MSG property of the client's component, so it shows what
		// the user sees.
		Object message = comp.getPropValue(com.galvedor.prop.Atom.MSG);
		return message != null ? message.toString() : "";
	}

	private static void awaitMessage(String panel, String path, String text) throws InterruptedException {
		UIComp comp = client.comp(panel, path);
		// The check is a contains, so the text need only be part of the message shown.
		await(() -> message(comp).contains(text), panel + '/' + path + " shows the message \"" + text + "\", shows \"" + message(comp) + '"');
	}

	private static void awaitNoMessage(String panel, String path) throws InterruptedException {
		UIComp comp = client.comp(panel, path);
		// Succeeds once the component's message is empty or absent, as message gives "" for both.
		await(() -> message(comp).isEmpty(), panel + '/' + path + " shows no message, shows \"" + message(comp) + '"');
	}

	/*
	 * The screens
	 */

	/** Job 44: the menu of the top bar shows or hides the left menu. */
	private static void menu() throws Throwable {
		// The left menu must be visible before the first click, then hidden and shown again by two
		// clicks of the same menu button.
		show("dashboardDesktop");
		assertTrue(client.comp("dashboardDesktop", "left").isVisible());
		client.click("dashboardDesktop", "top/menu");
		await(() -> !left().isVisible(), "the left menu is hidden");
		client.click("dashboardDesktop", "top/menu");
		await(() -> left().isVisible(), "the left menu is shown");
	}

	/** The server's app list (job 19) reads the languages of ServerAdmin's module project from its text folder. */
	private static void apps() throws Throwable {
		// The link of ServerAdmin with the language "en" must be on the page.
		assertTrue(appsPage().contains("app=serveradmin&lang=en"));
	}

	/** @return the page /apps of the server, which lists its apps */
	private static String appsPage() throws IOException {
		// Proxy.NO_PROXY keeps any system proxy setting from diverting the loopback request; a
		// status other than 200 fails before the body is read.
		HttpURLConnection apps = (HttpURLConnection)URI.create("http://127.0.0.1:" + server.port + "/apps").toURL().openConnection(Proxy.NO_PROXY);
		assertEquals(200, apps.getResponseCode());
		return new String(apps.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Wraps the InterruptedException of client.comp so the await conditions of menu can call it.
	 */
	private static UIComp left() {
		try {
			return client.comp("dashboardDesktop", "left");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Job 45. */
	private static void dashboard() throws Throwable {
		String p = "dashboardDesktop";
		show(p);
		// Nothing is to save or restart at the start: the settings screen fills its form without it being a change
		client.awaitText(p, "restart", "false");
		client.awaitText(p, "saveCount", "0");

		// The JVM figures are the JVM's, the bars show the used part
		long jvmTotal = Long.parseLong(client.text(p, "dashboard/os/totalJVMMemorySize"));
		long jvmFree = Long.parseLong(client.text(p, "dashboard/os/freeJVMMemorySize"));
		assertTrue(jvmTotal <= Runtime.getRuntime().maxMemory() && jvmTotal < Long.parseLong(client.text(p, "dashboard/os/totalPhysicalMemorySize")));
		// Example: a total of 200 and a free of 50 give a progress of 100 * 150 / 200 = 75.0,
		// compared within 1e-6.
		assertEquals(100D * (jvmTotal - jvmFree) / jvmTotal, Double.parseDouble(client.text(p, "dashboard/os/progressJVM")), 1e-6);
		long total = Long.parseLong(client.text(p, "dashboard/os/totalPhysicalMemorySize"));
		long free = Long.parseLong(client.text(p, "dashboard/os/freePhysicalMemorySize"));
		assertEquals(100D * (total - free) / total, Double.parseDouble(client.text(p, "dashboard/os/progressPhysical")), 1e-6);

		// The warning and maximum counts entered are applied to the progress of the sessions
		type(p, "dashboard/sess/appWarn", "1");
		type(p, "dashboard/sess/appMax", "4");
		click(p, "dashboard/sess/change");
		// The current count is read after the change; with 1 session and a maximum of 4, the
		// progress text must be Double.toString(25.0), "25.0".
		int current = Integer.parseInt(client.text(p, "dashboard/sess/appCurr"));
		client.awaitText(p, "dashboard/sess/appProgress", Double.toString(100D * current / 4));
		client.awaitText(p, "dashboard/sess/appMax", "4");
		// A warning above the maximum is refused
		type(p, "dashboard/sess/appWarn", "9");
		click(p, "dashboard/sess/change");
		awaitMessage(p, "dashboard/sess/appWarn", "The warning count must not exceed the maximum");
		// The refused change leaves the progress based on the maximum of 4.
		client.awaitText(p, "dashboard/sess/appProgress", Double.toString(100D * current / 4));

		// The OS history is shown, its plots drawn on their axes
		click(p, "dashboard/os/history");
		// The history is open when the client session's topmost panel has a reference name ending
		// with "/OS-History".
		await(() -> session.getClientSessionGyros()[0].getTopmostPanel() != null
				&& session.getClientSessionGyros()[0].getTopmostPanel().getReferencePropName().endsWith("/OS-History"), "the OS history is shown");
		UIComp chart = client.comp("OS-History", "Chart");
		await(() -> chart.getString("chart") != null, "the chart is drawn");
		// The chart is JSON: its axes are collected by name, and each of the 5 plots must name one
		// of them as its vAxis.
		JSONObject json = new JSONObject(chart.getString("chart"));
		Set<String> axes = new HashSet<>();
		for (Object axis : json.getJSONArray("axes"))
			axes.add(((JSONObject)axis).getString("name"));
		JSONArray plots = json.getJSONArray("plots");
		assertEquals(5, plots.length());
		for (Object plot : plots)
			assertTrue(axes.contains(((JSONObject)plot).getString("vAxis")), () -> plot + " on the axes " + axes);
		// Returns to the dashboard so the next screen starts from it.
		show(p); // back to the dashboard
	}

	/** Job 49. */
	private static void groups() throws Throwable {
		// Starts from the groups the database holds at the start, Administrators and Default.
		String p = "groupsDesktop";
		show(p);
		await(() -> column("groups/groups/groups", 0).equals(List.of("Administrators", "Default")), "the groups of the database");
		click(p, "groups/addGroup");
		// "ab" has 2 characters, below the 3-80 range; "Default" is then refused as an existing
		// name.
		type(p, "groupDetails/groupName", "ab");
		awaitMessage(p, "groupDetails/groupName", "Must be filled 3-80 characters");
		type(p, "groupDetails/groupName", "Default");
		awaitMessage(p, "groupDetails/groupName", "Name not available");
		assertFalse(enabled("groups/groupDetails/save"));
		// Going to the details with a new name is adding a group
		type(p, "groupDetails/groupName", "Operators");
		// The wait for the server's focus makes sure the move to the description has reached the
		// server before the description is typed.
		client.focus(p, "groupDetails/description");
		await(() -> session.getCurrentFocus() == vsComponent(p, "groupDetails/description"), "the focus in the group details");
		type(p, "groupDetails/description", "Operators of the server");
		await(() -> enabled("groups/groupDetails/save"), "save enabled");
		click(p, "groupDetails/save");
		await(() -> column("groups/groups/groups", 0).contains("Operators"), "the new group is listed");
		// The description is checked in the database itself, not only in the list.
		assertEquals("Operators of the server", GroupInfo.getGroup("Operators", true).getDescription());

		// Rows are selected by the index of their name, so the test does not depend on the list's
		// order.
		select(p, "groups/groups", column("groups/groups/groups", 0).indexOf("Operators"));
		click(p, "groups/editGroup");
		client.awaitText(p, "groupDetails/description", "Operators of the server");
		type(p, "groupDetails/description", "The operators");
		// Makes the group inactive, which isDisabled then confirms.
		type(p, "groupDetails/active", "false");
		await(() -> enabled("groups/groupDetails/save"), "save enabled");
		click(p, "groupDetails/save");
		await(() -> "The operators".equals(description("Operators")), "the group is changed in the database");
		assertTrue(GroupInfo.getGroup("Operators", true).isDisabled());
		// The name of an inactive group is taken, and the inactive group is deleted below
		click(p, "groups/addGroup");
		type(p, "groupDetails/groupName", "Operators");
		awaitMessage(p, "groupDetails/groupName", "Name not available");

		select(p, "groups/groups", column("groups/groups/groups", 0).indexOf("Default"));
		// Default cannot be deleted; the dialog "Deletion Impossible" is closed with its first
		// button, and Default is still there at the end.
		click(p, "groups/deleteGroup");
		client.answer("Deletion Impossible", 0);
		select(p, "groups/groups", column("groups/groups/groups", 0).indexOf("Operators"));
		click(p, "groups/deleteGroup");
		client.answer("Delete group", 0);
		await(() -> !column("groups/groups/groups", 0).contains("Operators"), "the group is deleted");
		assertNull(GroupInfo.getGroup("Operators", true));
		assertNotNull(GroupInfo.getGroup("Default", true));
	}

	/**
	 * Gives null when the group is missing or the lookup throws, so the await of groups keeps
	 * polling instead of failing.
	 */
	private static String description(String group) {
		try {
			GroupInfo info = GroupInfo.getGroup(group, true);
			return info != null ? info.getDescription() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Job 54. */
	private static void users() throws Throwable {
		// The users VirtualSpace starts with both groups available to pick.
		String p = "usersDesktop";
		show(p);
		assertEquals(List.of("Administrators", "Default"), column("users apps/userDetails/groups", 0), "the groups of the database");
		// Row 1 is Default; adding it moves it from groups to selectedGroups, leaving only
		// Administrators to pick.
		select(p, "userDetails/groups", 1);
		click(p, "userDetails/addGroup");
		await(() -> column("users apps/userDetails/selectedGroups", 0).equals(List.of("Default")), "the group is selected");
		assertEquals(List.of("Administrators"), column("users apps/userDetails/groups", 0));

		type(p, "userDetails/email", "operator@example.org");
		type(p, "userDetails/password1", "abcd");
		type(p, "userDetails/password2", "abcd");
		type(p, "userDetails/active", "false");
		type(p, "userDetails/userName", "operator");
		// The save must stay disabled, and a wait cannot prove that nothing happens, so the server
		// is given half a second before the check.
		Thread.sleep(500);
		assertFalse(enabled("users apps/userDetails/save"), "a password of 4 characters is refused");
		type(p, "userDetails/password1", "secret1");
		type(p, "userDetails/password2", "secret2");
		Thread.sleep(500);
		assertFalse(enabled("users apps/userDetails/save"), "the passwords differ");
		type(p, "userDetails/password2", "secret1");
		await(() -> enabled("users apps/userDetails/save"), "save enabled");
		click(p, "userDetails/save");
		// The save asks for a confirmation, answered with its first button.
		client.answer("Save user", 0);
		UserAuthentication auth = UserAuthentication.getInstance();
		await(() -> members("Default").contains("operator"), "the user is created in the group");
		// The right password gives USER_DISABLED, as the user was saved with active false.
		assertEquals("USER_DISABLED", auth.validateUser(new SessionUserIdentifier("operator"), null, "secret1").result.name(),
				"the user is created inactive");
	}

	/**
	 * Reads the members of a group straight from the database tables, one name per row.
	 */
	private static List<String> members(String group) {
		List<String> names = new ArrayList<>();
		try (Connection conn = DBUtilities.getPooledConnection(); PreparedStatement st = conn.prepareStatement(
				"SELECT u.user_name FROM IZS.USERS u JOIN IZS.USER_GROUPS ug ON u.uid=ug.uid JOIN IZS.GROUPS g ON g.gid=ug.gid WHERE g.name=?")) {
			st.setString(1, group);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					names.add(rs.getString(1));
			}
		} catch (SQLException e) {
			// Wrapped as an unchecked exception so members can be used inside an await condition.
			throw new IllegalStateException(e);
		}
		return names;
	}

	/** Job 48. */
	private static void environments() throws Throwable {
		String p = "environmentsDesktop";
		show(p);
		// Before any add or edit, a name typed is checked
		type(p, "environmentDetails/environmentName", "bad/name");
		awaitMessage(p, "environmentDetails/environmentName", "Name not available");

		click(p, "environments/addEnvironment");
		type(p, "environmentDetails/environmentName", "default");
		awaitMessage(p, "environmentDetails/environmentName", "This Name already exists");
		assertFalse(enabled("environments/environmentDetails/save"));
		type(p, "environmentDetails/environmentName", "staging");
		awaitNoMessage(p, "environmentDetails/environmentName");
		type(p, "environmentDetails/description", "Staging");
		// The maximum of 5 clients and the 2 hours below are checked on the saved environment.
		type(p, "environmentDetails/maxClientSession", "5");
		type(p, "environmentDetails/appSessionTimeout/sessionHours", "2");
		await(() -> enabled("environments/environmentDetails/save"), "save enabled");
		click(p, "environmentDetails/save");
		await(() -> column("environments/environments/environments", 0).equals(List.of("default", "staging")), "the environment is listed");
		ServerConfigEnvProps staging = server.getServerSettings().getProp("staging", ServerConfigEnvProps.class);
		assertEquals(5, staging.getMaxClientsPerAppSession());
		// 2 hours give 2 * 3,600,000 = 7,200,000 ms of time-out.
		assertEquals(2 * 3600_000L, staging.getAppTimeout());
		// Adding an environment sets the dashboard's restart flag.
		await(ServerAdminTest::restart, "the dashboard asks for a restart");

		// Row 1 is staging, listed after default.
		select(p, "environments/environments", 1);
		click(p, "environments/editEnvironment");
		client.awaitText(p, "environmentDetails/description", "Staging");
		client.awaitText(p, "environmentDetails/maxClientSession", "5");
		type(p, "environmentDetails/description", "Staging servers");
		// A time-out of minutes only: the empty hours add nothing
		type(p, "environmentDetails/appSessionTimeout/sessionHours", "");
		type(p, "environmentDetails/appSessionTimeout/sessionMinutes", "30");
		click(p, "environmentDetails/save");
		await(() -> "Staging servers".equals(staging.getDescription()), "the environment is changed");
		// 30 minutes with empty hours give 30 * 60,000 = 1,800,000 ms.
		assertEquals(30 * 60_000L, staging.getAppTimeout());

		select(p, "environments/environments", 1);
		click(p, "environments/deleteEnvironment");
		// The confirmation is answered with its first button, which deletes the environment.
		client.answer("Delete application", 0);
		await(() -> column("environments/environments/environments", 0).equals(List.of("default")), "the environment is deleted");
		assertTrue(staging.isDisposed());
		// The environment leaves the settings at once, but the configuration file changes only
		// with this save.
		save(p);
		assertNull(server.getServerSettings().getServerConfigEnvironment("staging"));
		assertFalse(Files.readString(server.dir.resolve("config.iiziServer")).contains("staging"), "the environment is not saved");
	}

	/** Job 46. */
	private static void applications() throws Throwable {
		String p = "applicationsDesktop";
		show(p);
		// The jar the distributor built in the copied Sample project.
		String jar = server.dir.resolve("Sample/Sample.jar").toString();
		click(p, "applications/addApp");
		type(p, "applicationDetails/name", "serveradmin");
		// serveradmin is refused as a name already in use; a jar path that does not exist is
		// refused too.
		awaitMessage(p, "applicationDetails/name", "Application name already exists.");
		type(p, "applicationDetails/name", "sample");
		type(p, "applicationDetails/file", server.dir.resolve("none.jar").toString());
		awaitMessage(p, "applicationDetails/file", "File does not exist.");
		assertFalse(enabled("applications/applicationDetails/save"));
		type(p, "applicationDetails/file", jar);
		awaitNoMessage(p, "applicationDetails/file");
		type(p, "applicationDetails/env", "default");
		type(p, "applicationDetails/description", "The sample app");
		await(() -> enabled("applications/applicationDetails/save"), "save enabled");
		// Saved with no group selected
		click(p, "applicationDetails/save");
		await(() -> column("applications/applications/applications", 0).equals(List.of("sample")), "the app is listed");
		AppFactory sample = server.getApplication("sample");
		assertNotNull(sample, "the app is loaded");
		// The served app list links the new app, which shows it is loaded and served.
		assertTrue(appsPage().contains("app=sample&"), "the app is served");
		ServerAppConfig config = server.getServerSettings().getProp("default", ServerConfigEnvProps.class).getProp("sample", ServerAppConfig.class);
		assertEquals(jar, config.getFileName());
		// This save writes the app, and its jar name, into the configuration file.
		save(p);
		assertTrue(Files.readString(server.dir.resolve("config.iiziServer")).contains("Sample.jar"), "the app is saved");

		select(p, "applications/applications", 0);
		click(p, "applications/editApp");
		client.awaitText(p, "applicationDetails/description", "The sample app");
		client.awaitText(p, "applicationDetails/env", "default");

		// A new ServerAdmin session keeps the loaded app
		Set<AppSessionGyro> before = appSessions();
		AdminClient second = new AdminClient(server.port, "admin", AdminServer.PASSWORD);
		newSession(before);
		second.dispose();
		assertSame(sample, server.getApplication("sample"));

		select(p, "applications/applications", 0);
		click(p, "applications/deleteApp");
		client.answer("Delete application", 0);
		// Deleting disposes the app and its configuration, and the next save drops it from the
		// file.
		await(() -> column("applications/applications/applications", 0).isEmpty(), "the app is not listed");
		assertTrue(sample.isDisposed(), "the app is unloaded");
		assertFalse(appsPage().contains("app=sample&"), "the app is no longer served");
		assertTrue(config.isDisposed());
		save(p);
		assertFalse(Files.readString(server.dir.resolve("config.iiziServer")).contains("Sample.jar"), "the app is not saved");
	}

	/** Job 46: the changes of an application edited are saved in its configuration. */
	private static void applicationEdit() throws Throwable {
		String p = "applicationsDesktop";
		show(p);
		click(p, "applications/addApp");
		// A second app, "edited", is added from the same jar, with the same steps as in
		// applications.
		type(p, "applicationDetails/name", "edited");
		type(p, "applicationDetails/file", server.dir.resolve("Sample/Sample.jar").toString());
		type(p, "applicationDetails/env", "default");
		type(p, "applicationDetails/description", "The sample app");
		await(() -> enabled("applications/applicationDetails/save"), "save enabled");
		click(p, "applicationDetails/save");
		await(() -> column("applications/applications/applications", 0).equals(List.of("edited")), "the app is listed");
		// Kept so the later edits can be checked on this configuration object.
		ServerAppConfig config = server.getServerSettings().getProp("default", ServerConfigEnvProps.class).getProp("edited", ServerAppConfig.class);

		select(p, "applications/applications", 0);
		click(p, "applications/editApp");
		client.awaitText(p, "applicationDetails/description", "The sample app");
		type(p, "applicationDetails/description", "The sample app, edited");
		// Selects the first row of the app's selected groups; after the save, Administrators is
		// the app's only group.
		select(p, "applicationDetails/selectedGroups", 0);
		// A change of the file enables the save
		String copy = Files.copy(server.dir.resolve("Sample/Sample.jar"), server.dir.resolve("Sample/Edited.jar")).toString();
		type(p, "applicationDetails/file", copy);
		await(() -> enabled("applications/applicationDetails/save"), "save enabled");
		click(p, "applicationDetails/save");
		await(() -> "The sample app, edited".equals(config.getDescription()), "the app is changed");
		assertEquals(copy, config.getFileName());
		assertEquals(List.of("Administrators"), Arrays.asList(config.getGroupNames()));
		// Column 1 of the app list holds the description, which must show the edit.
		await(() -> column("applications/applications/applications", 1).equals(List.of("The sample app, edited")), "the change is listed");
	}

	/**
	 * True when a TCP connection to the port on the loopback address succeeds; any IOException
	 * counts as not accepting.
	 */
	private static boolean accepts(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Job 51. */
	private static void ports() throws Throwable {
		String p = "portsDesktop";
		show(p);
		// Waits for the two ports, the spare port then the server's port; column 7 holds the
		// description and column 3 the port number.
		await(() -> column("ports/ports/portList", 7).equals(List.of("Spare port", "null")) || column("ports/ports/portList", 3).size() == 2,
				"the ports are listed");
		assertEquals(List.of(Integer.toString(server.sparePort), Integer.toString(server.port)), column("ports/ports/portList", 3));
		// The first port can be edited and deleted
		select(p, "ports/portList", 0);
		await(() -> enabled("ports/ports/edit") && enabled("ports/ports/delete"), "edit and delete enabled");
		// Stopping the spare port makes it refuse connections, and the last operation reports
		// "Ports stopped: 0 ".
		click(p, "ports/stop");
		await(() -> !accepts(server.sparePort), "the port is stopped");
		client.awaitText(p, "ports/lastPortOp", "Ports stopped: 0 ");

		click(p, "ports/edit");
		// The edit form shows the spare port as its minimum.
		client.awaitText(p, "portDetails/min", Integer.toString(server.sparePort));
		type(p, "portDetails/description", "Spare port, edited");
		await(() -> enabled("ports/portDetails/save"), "save enabled");
		click(p, "portDetails/save");
		// The first port configuration is the spare port, whose description the save must change.
		await(() -> "Spare port, edited".equals(server.getServerSettings().getPortConfigurations()[0].getDescription()), "the port is changed");

		select(p, "ports/portList", 0);
		// start, close and open each change whether the spare port accepts connections, checked
		// with accepts after each.
		click(p, "ports/start");
		await(() -> accepts(server.sparePort), "the port is started");
		click(p, "ports/close");
		await(() -> !accepts(server.sparePort), "the port is closed");
		click(p, "ports/open");
		client.awaitText(p, "ports/lastPortOp", "Ports opened: 0 ");
		await(() -> accepts(server.sparePort), "the port is opened again");

		// A started port can't be edited
		select(p, "ports/portList", 1);
		click(p, "ports/edit");
		assertTrue(client.answer("Edit port", 0).getString("message").startsWith("Cannot edit/delete open or started port"));

		click(p, "ports/add");
		// 70000 is above 65535, so the minimum is refused and save stays disabled.
		type(p, "portDetails/min", "70000");
		awaitMessage(p, "portDetails/min", "Port range is 1-65535");
		assertFalse(enabled("ports/portDetails/save"));
		int free;
		// Port 0 makes the system pick a free port; the socket is closed at once and only its
		// number is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		// A minimum of free + 1 above a maximum of free is refused; setting the minimum to free
		// then makes both equal, which is accepted.
		type(p, "portDetails/min", Integer.toString(free + 1));
		type(p, "portDetails/max", Integer.toString(free));
		awaitMessage(p, "portDetails/max", "Port Min must be lower than port Max");
		assertFalse(enabled("ports/portDetails/save"));
		type(p, "portDetails/min", Integer.toString(free));
		await(() -> enabled("ports/portDetails/save"), "save enabled");
		click(p, "portDetails/save");
		// The new port is the third configuration, starting at free, with protocol 0.
		await(() -> server.getServerSettings().getPortConfigurations().length == 3, "the port is added");
		WebServerPortConfig added = server.getServerSettings().getPortConfigurations()[2];
		assertEquals(free, added.getPortStart());
		assertEquals(0, added.getProtocol());
	}

	/** Job 47 (LetsEncryptTest runs the ACME requests themselves: the identity here has years left). */
	private static void domains() throws Throwable {
		String p = "domainsDesktop";
		show(p);
		// The identity file is looked up relative to the working directory of the child JVM.
		String identity = new File("target/classes/cert/self_signed.p12").getCanonicalPath();
		click(p, "domains/add");
		// Typing a name and then clearing it brings up the empty-name message.
		type(p, "domainsDetails/domainName", "admin");
		type(p, "domainsDetails/domainName", "");
		awaitMessage(p, "domainsDetails/domainName", "Domain name cannot be empty");
		assertFalse(enabled("domains/domainsDetails/save"));
		type(p, "domainsDetails/domainName", "admin.example.org");
		type(p, "domainsDetails/description", "Administration");
		// 20 days before the expiry is when the renewal date falls, checked below.
		type(p, "domainsDetails/daysExpiry", "20");
		type(p, "domainsDetails/currentIdentity", identity);
		type(p, "domainsDetails/identityPassword", "password");
		await(() -> enabled("domains/domainsDetails/save"), "save enabled");
		click(p, "domainsDetails/save");
		await(() -> column("domains/domains/domains", 0).equals(List.of("admin.example.org")), "the domain is listed");
		LetsEncryptDomain domain = server.getServerSettings().getLetsEncryptDomains()[0];
		assertInstanceOf(PKCS12IdentityProp.class, domain.getProp(LetsEncryptDomain.ID_PKCS12));
		assertEquals("password", domain.getKeyStorePassword());
		// The key store opens with the typed password.
		assertNotNull(domain.getKeyStore(), "the identity opens with its password");
		assertEquals("valid", column("domains/domains/domains", 2).get(0));
		long expiry = domain.getExpirationDate().getTime();
		// The renewal date in column 5 must be expiry - 20 * 86,400,000 ms, that is 1,728,000,000
		// ms earlier, within 1000 ms; the table's LocalDateTime is read in the system zone.
		assertEquals(expiry - 20 * 86_400_000L, ((java.time.LocalDateTime)table(session, "domains/domains/domains").getRow(0).getValue(5).value)
				.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(), 1000, "the renewal date is 20 days before the expiry");

		// The renewal of a domain added since the start is started by a request
		assertNull(domain.getRenewalInstance());
		select(p, "domains/domains", 0);
		await(() -> enabled("domains/domains/request"), "request enabled");
		click(p, "domains/request");
		client.awaitText(p, "domains/lastRenew", "Request or renewal started, see the server log for more information");
		assertNotNull(domain.getRenewalInstance());

		click(p, "domains/edit");
		client.awaitText(p, "domainsDetails/currentIdentity", identity);
		client.awaitText(p, "domainsDetails/identityPassword", "password");
		// Accepting the terms is possible once the domain has a terms URI, set here by an edit.
		type(p, "domainsDetails/acceptToS", "https://tos.example.org/v2");
		click(p, "domainsDetails/save");
		select(p, "domains/domains", 0);
		await(() -> enabled("domains/domains/accept"), "accept enabled");
		click(p, "domains/accept");
		client.awaitText(p, "domains/lastRenew", "Terms of Service \"https://tos.example.org/v2\" accepted");
		// The domain keeps the accepted terms URI.
		assertEquals("https://tos.example.org/v2", domain.getTermsOfServiceURI());
	}

	/** Job 50. */
	private static void log() throws Throwable {
		String p = "logDesktop";
		show(p);
		// Column 5 of the entries table holds the message.
		ILog.WARNING(ServerAdminTest.class, "first marker");
		await(() -> column("log/log/entries", 5).contains("first marker"), "the entry is listed");
		// New entries come first: the row of the entry is selected, wherever it has moved to
		VSTable entries = table(session, "log/log/entries");
		// client.select is used instead of select, since the row index may change as new entries
		// come first; the wait checks the selected row's message instead.
		client.select(p, "log/entries", column("log/log/entries", 5).indexOf("first marker"));
		await(() -> entries.getFirstSelectedRow() != null && entries.getFirstSelectedRow().getValue(5).toString().equals("first marker"),
				"the entry is selected");
		click(p, "log/details");
		client.awaitText(p, "logDetails/msg", "first marker");
		// The originator shown is the class that logged the entry.
		client.awaitText(p, "logDetails/originator", ServerAdminTest.class.getName());

		// Taken before the rotation; after it the same path names the new file, as the old one has
		// been renamed beside it.
		File logFile = server.getServerLogger().getCurrentLogFile();
		click(p, "log/rotate");
		// The log folder then holds 2 files, the renamed one and the new one.
		await(() -> logFile.getParentFile().list().length == 2, "the log file is renamed and a new one opened");
		ILog.WARNING(ServerAdminTest.class, "second marker");
		await(() -> column("log/log/entries", 5).get(0).equals("second marker"), "the entry is listed first");
		// Gives the table time to list the entry a second time, if it were to, before counting it.
		Thread.sleep(300);
		assertEquals(1, column("log/log/entries", 5).stream().filter("second marker"::equals).count(), "listed once");
		// The entry logged after the rotation is in the new file at the old path.
		assertTrue(Files.readString(logFile.toPath()).contains("second marker"));
	}

	/** Job 52. */
	private static void sessions() throws Throwable {
		String p = "sessionsDesktop";
		show(p);
		// A second login creates the other session to list, search and stop.
		Set<AppSessionGyro> before = appSessions();
		AdminClient second = new AdminClient(server.port, "admin", AdminServer.PASSWORD);
		AppSessionGyro other = newSession(before);
		click(p, "sessions/refresh");
		await(() -> column("sessions/sessions/sessions", 0).size() == 2, "both sessions are listed");
		// The selected session stays selected when the list changes
		String otherId = other.getAppSessionInfo().getUUIDString();
		select(p, "sessions/sessions", column("sessions/sessions/sessions", 0).indexOf(otherId));
		type(p, "sessions/searchText", otherId);
		click(p, "sessions/search");
		await(() -> column("sessions/sessions/sessions", 0).equals(List.of(otherId)), "the session found");
		// After the search leaves a single row, the session selected before is still selected, now
		// at index 0.
		assertEquals(0, table(session, "sessions/sessions/sessions").getSelectedIndex());

		type(p, "sessions/searchText", "no such session");
		click(p, "sessions/search");
		await(() -> column("sessions/sessions/sessions", 0).isEmpty(), "no session matches");
		// A search for the UUID again lists only the other session.
		type(p, "sessions/searchText", other.getAppSessionInfo().getUUIDString());
		click(p, "sessions/search");
		await(() -> column("sessions/sessions/sessions", 0).equals(List.of(other.getAppSessionInfo().getUUIDString())), "the session found");

		select(p, "sessions/sessions", 0);
		click(p, "sessions/details");
		client.awaitText(p, "sessionDetails/userName", "admin");
		client.awaitText(p, "sessionDetails/application", "serveradmin");
		// The details show the user, the app and the device id of the other session.
		client.awaitText(p, "sessionDetails/deviceId", "Other");

		click(p, "sessions/stop");
		// The confirmation is answered with its first button, which stops the other session.
		client.answer("Disconnect session", 0);
		await(other::isDisposed, "the other session is stopped");
		second.dispose();

		// Stopping one's own session asks again
		type(p, "sessions/searchText", null);
		click(p, "sessions/search");
		await(() -> column("sessions/sessions/sessions", 0).equals(List.of(session.getAppSessionInfo().getUUIDString())), "the own session");
		select(p, "sessions/sessions", 0);
		click(p, "sessions/stop");
		client.answer("Disconnect session", 0);
		// The second question, about the own session, is answered with button 1, and the session
		// must still be there after 300 ms.
		client.answer("WARNING : Current Session Disconnection !", 1);
		Thread.sleep(300);
		assertFalse(session.isDisposed());
	}

	/** Job 53, and the log level setting. */
	private static void settings() throws Throwable {
		String p = "settingsDesktop";
		show(p);
		// 50 is below the range of 100-5000, so the settings are marked invalid until 200 is
		// typed.
		type(p, "settings/logging/historySize", "50");
		awaitMessage(p, "settings/logging/historySize", "Erroneous history size (100-5000)");
		client.awaitText(p, "settings/settingsValid", "false");
		type(p, "settings/logging/historySize", "200");
		client.awaitText(p, "settings/settingsValid", "true");

		// Saved with its backup; the log level applies
		type(p, "settings/general/description", "Test server");
		// Selects row 4 of the log level table, which the saved file then holds as $logLevel with
		// the value 5.
		select(p, "settings/logging/logLevelTable", 4);
		await(ServerAdminTest::restart, "the dashboard asks for a restart");
		// Logged before the save, under the old level: the level-4 entry must be in the history
		// and the FINE entry must not.
		ILog.log(4, ServerAdminTest.class, "config before");
		ILog.FINE(ServerAdminTest.class, "fine before");
		save(p);
		Path config = server.dir.resolve("config.iiziServer");
		String saved = Files.readString(config);
		assertTrue(saved.contains("Test server") && saved.contains("$logLevel\" value=\"5\"") && saved.contains("value=\"200\""), saved);
		// 4 backups: 1 from the environments screen, 2 from the applications screen and 1 from
		// this save.
		try (Stream<Path> files = Files.list(server.dir)) {
			assertEquals(4, files.filter(f -> f.getFileName().toString().matches("config-.+\\.iiziServer")).count(),
					"the backups of this save and the three saves of the environments and applications screens");
		}
		// Logged after the save, the FINE entry reaches the history, so the new level applies
		// without a restart.
		ILog.FINE(ServerAdminTest.class, "fine after");
		await(() -> Stream.of(server.getServerLogger().getHistory()).anyMatch(e -> e.msg.equals("fine after")), "fine entries logged");
		assertTrue(Stream.of(server.getServerLogger().getHistory()).anyMatch(e -> e.msg.equals("config before")), "the level loaded");
		assertTrue(Stream.of(server.getServerLogger().getHistory()).noneMatch(e -> e.msg.equals("fine before")));

		// A second change is saved too
		type(p, "settings/general/description", "Test server 2");
		// A second save must write the second description too.
		save(p);
		assertTrue(Files.readString(config).contains("Test server 2"));

		// The database of the form answers
		type(p, "settings/database/hostname", "127.0.0.1");
		// Points the form at the database port of the test server, which the connection test must
		// reach.
		type(p, "settings/database/portNumber", Integer.toString(server.dbPort));
		await(() -> enabled("settings/settings/database/testConnection"), "test enabled");
		click(p, "settings/database/testConnection");
		PropCnr box = client.answer("Test Connection", 0);
		// A dialog of type 1 whose message starts with the database's connection text means
		// success; the same text is shown in stateConnection.
		assertEquals(1, box.getInt("type", 0), box.getString("message"));
		assertTrue(box.getString("message").startsWith("Connected to Apache Derby"), box.getString("message"));
		client.awaitText(p, "settings/database/stateConnection", box.getString("message"));
		int closed;
		// A port just freed by the system, where nothing listens, so the connection test fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		type(p, "settings/database/portNumber", Integer.toString(closed));
		click(p, "settings/database/testConnection");
		box = client.answer("Test Connection", 0);
		// A failed connection gives a dialog of type 4 whose message contains "failed".
		assertEquals(4, box.getInt("type", 0), box.getString("message"));
		assertNotEquals(-1, box.getString("message").indexOf("failed"));
	}

	/** The user saves the server configuration from the screen of the panel and declines the restart. */
	private static void save(String panel) throws Throwable {
		// Confirms the save with the first button and then answers the restart question with
		// button 1, so the server keeps running for the next screens.
		click(panel, "serverAction");
		client.answer("Save configuration", 0);
		client.answer("Restart Server", 1);
	}
}
