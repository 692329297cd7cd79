package com.galvedor.serveradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A user of ServerAdmin: a NonUIClient session signed in to the app, and what the user does on the panel it shows. A component
 * is named by its panel (the end of the panel's reference) and its path in the panel's containers (e.g. "dashboardDesktop",
 * "dashboard/sess/appWarn").
 */
final class AdminClient {
	/**
	 * Local IDs of remote events on the root: the server's message box arrives with MESSAGE_BOX,
	 * and the answer goes back with MESSAGE_BOX_CLOSED.
	 */
	private static final int MESSAGE_BOX = 4, MESSAGE_BOX_CLOSED = 101;

	private final ClientManager manager;
	private final NonUIClient client;
	private final PropMgr propMgr;
	final PropCnr root;
	/** The parameters of the message boxes the server showed, not yet answered. */
	private final BlockingQueue<PropCnr> messageBoxes = new LinkedBlockingQueue<>();

	AdminClient(int port, String user, String password) throws Exception {
		PropFactory factory = new PropFactory(0);
		factory.loadPropDefinitions();
		manager = new ClientManager(factory, "serveradmin", "en", user, password, false);
		client = new NonUIClient(manager, user, new DestinationServer("127.0.0.1", port, false));
		manager.addClient(client);
		client.connect();
		root = client.getRootProp();
		// The listener is added only after connect() returns, so a box the server showed before
		// that is never queued.
		root.addPropListener(event -> {
			// Only server-induced events with the box's ID are queued. Any other event on the root
			// is ignored, including the MESSAGE_BOX_CLOSED events this class queues itself.
			if (event instanceof RemoteEvent remote && event.isRemoteInduced() && remote.getLocalID() == MESSAGE_BOX)
				messageBoxes.add(remote.getParameters());
		});
		// The field is read by name, so renaming it in NonUIClient makes the constructor throw
		// NoSuchFieldException.
		Field mgr = NonUIClient.class.getDeclaredField("propMgr"); // a user's input is a remote event queued on it
		mgr.setAccessible(true);
		propMgr = (PropMgr)mgr.get(client);
	}

	void dispose() {
		manager.dispose();
	}

	/** @return the component, once the client has it */
	UIComp comp(String panel, String path) throws InterruptedException {
		// A one-element array, because the lambda cannot assign a local; it keeps the last lookup
		// for after the wait.
		UIComp[] found = new UIComp[1];
		await(() -> (found[0] = find(panel, path)) != null, "component " + panel + '/' + path);
		return found[0];
	}

	/** @return the component of the panel the client has, the panel for a null path */
	private UIComp find(String panel, String path) {
		// The first panel whose reference ends with "/" + panel wins. String.valueOf turns a
		// missing reference into "null" rather than failing.
		for (UIPanelBase p : root.getAllProps(UIPanelBase.class))
			if (String.valueOf(p.getString("$originalReference")).endsWith("/" + panel))
				return path == null ? p : find(p, path);
		return null;
	}

	private static UIComp find(UIPanelBase panel, String path) {
		GProp<?> prop = panel;
		// Each name is looked up in the COMPONENTS container of the one before;
		// "dashboard/sess/appWarn" goes down three levels. Once a level is missing, the result
		// stays null.
		for (String name : path.split("/"))
			prop = prop instanceof PropCnr cnr && cnr.getProp(Atom.COMPONENTS) instanceof PropCnr comps ? comps.getProp(name) : null;
		return prop instanceof UIComp comp ? comp : null;
	}

	/**
	 * The user goes to a screen, if the client does not show it: a link of the shown panel's left menu ("left/screens",
	 * or "back") moves the focus to the screen's VirtualSpace, whose panel the client then shows. The link is taken once
	 * the client holds the shown panel only: the server removes the panel it replaced after it shows the new one.
	 */
	void show(String panel, String vsReference) throws InterruptedException {
		if (shows(panel))
			return;
		UIComp[] links = new UIComp[1];
		await(() -> {
			for (String path : new String[] { "left/screens", "back" })
				for (UIPanelBase p : root.getProps(UIPanelBase.class).length == 1 ? root.getAllProps(UIPanelBase.class) : new UIPanelBase[0])
					if (links[0] == null)
						links[0] = find(p, path);
			return links[0] != null;
		}, "a menu of the shown panel");
		PropCnr link = new PropCnr(Atom.EVENT);
		link.setString(Atom.REFERENCE, vsReference);
		propMgr.queueEvent(new RemoteEvent(links[0], UIComp.REMOTE_LINK_EVENT, link));
		await(() -> shows(panel), "the client shows " + panel);
	}

	/** @return true if the client has the panel only: the panel it showed before is removed */
	private boolean shows(String panel) {
		// The panel alone is not enough; until the replaced panel is removed, the client still
		// holds two.
		return find(panel, null) != null && root.getProps(UIPanelBase.class).length == 1;
	}

	/** @return the text the component shows, null if none */
	String text(String panel, String path) throws InterruptedException {
		return comp(panel, path).getText();
	}

	/** Waits until the component shows the text. */
	void awaitText(String panel, String path, String text) throws InterruptedException {
		// Waits for the component first, so that find in the condition and in the message is not
		// null.
		comp(panel, path);
		await(() -> Objects.equals(text, find(panel, path).getText()), panel + '/' + path + " shows \"" + text + "\" (shows \"" + find(panel, path).getText() + "\")");
	}

	/** The user types a text (null clears the component). */
	void type(String panel, String path, String text) throws InterruptedException {
		// Unlike the clicks, a typed text is set on the client's copy directly, not queued as a
		// remote event.
		comp(panel, path).setText(text);
	}

	/** The user clicks the component. */
	void click(String panel, String path) throws InterruptedException {
		propMgr.queueEvent(new RemoteEvent(comp(panel, path), UIComp.REMOTE_ACTION_EVENT, null));
	}

	/** The user selects the item of a list (a VS table's row), -1 for none. */
	void select(String panel, String path, int item) throws InterruptedException {
		PropCnr selection = new PropCnr(Atom.EVENT);
		selection.setInt(Atom.SELECTED, item);
		propMgr.queueEvent(new RemoteEvent(comp(panel, path), UIComp.REMOTE_SELECTION_EVENT, selection));
	}

	/** The user moves the focus to the component. */
	void focus(String panel, String path) throws InterruptedException {
		propMgr.queueEvent(new RemoteEvent(comp(panel, path), UIComp.REMOTE_FOCUS_EVENT, null));
	}

	/** @return the next message box the server shows (its "title", "message", "type"...) */
	PropCnr messageBox() throws InterruptedException {
		// Boxes are answered in the order they arrived; the wait for the next one is at most 20
		// seconds.
		PropCnr box = messageBoxes.poll(20, TimeUnit.SECONDS);
		assertNotNull(box, "a message box is shown");
		return box;
	}

	/** Waits for the message box with the title and closes it with a button (0 = the first). */
	PropCnr answer(String title, int button) throws InterruptedException {
		PropCnr box = messageBox();
		assertEquals(title, box.getString("title"), () -> "message box " + box.getString("message"));
		PropCnr closed = new PropCnr(Atom.EVENT);
		// Echoes the box's own id (-1 if it has none), so the server knows which box is closed.
		closed.setInt("id", box.getInt("id", -1));
		closed.setInt("index", button);
		propMgr.queueEvent(new RemoteEvent(root, MESSAGE_BOX_CLOSED, closed));
		return box;
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// The condition is checked before each 20 ms sleep, so one that already holds returns at
		// once. The wait fails after 20 s.
		for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "Timed out: " + what);
	}
}
