package com.galvedor.prop;

import com.galvedor.Utilities;
import com.galvedor.editor.GeneratedAtom;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * One instance exists per name returned by get, so equals is identity and clone returns this. The
 * '$' prefix is allowed by validateName and is used by the constants below.
 */
public class Atom implements Cloneable, Comparable<Atom> {

	/**
	 * Maps each interned name to a weak reference to its atom. The atom holds that same interned
	 * String in atomName, so the weak key stays reachable at least as long as the atom does. This
	 * field must stay declared above the constants, because static initializers run in text order
	 * and the constants call get.
	 */
	private static final WeakHashMap<String, WeakReference<Atom>> atomCache = new WeakHashMap<>(1024);

	/**
	 * Returns an {@code atom} for the given name. A {@code WeakReference} to the returned {@code atom} is maintained, so that,
	 * as long as the atom is used somewhere (e.g. is referenced by a Prop), the Atom (singleton) is kept in the cache. If not,
	 * the {@code atom} may be garbage collected and later recreated.
	 * @param name the name of the {@code atom}. The first character may be a dollar '$' sign. All available
	 * characters are allowed, except those defined in {@link #RESERVED_CHARS} and code points lower than 32 (space). Must not be
	 * {@code null}, not empty, and cannot be "." or "..".
	 * @return the atom.
	 * @throws NullPointerException if name is {@code null}.
	 * @throws IllegalArgumentException if {@code name} is invalid.
	 */
	public static synchronized Atom get(String name) {
		// The method is synchronized so that two threads asking for the same new name cannot
		// create two atoms, which would break identity equality.
		Atom atom;
		if(name == null) throw new NullPointerException("name = null");
		WeakReference<Atom> ref = atomCache.get(name);
		// A cleared reference means the atom was collected, so a new one is created and replaces
		// the stale entry. Validation runs only on this path, because a cached name was already
		// checked.
		if(ref == null || (atom = ref.get()) == null) {
			String err = validateName(name);
			if(err != null) throw new IllegalArgumentException("Invalid atom name (" + name + "): " + err);
			// Interning makes the map key and atomName the same object, which keeps the weak key
			// alive while the atom lives.
			name = name.intern();
			ref = new WeakReference<>(atom = new Atom(name)); // internal constructor never fails!
			atomCache.put(name, ref);
		}
		return atom;
	}

	/**
	 * Returns an existing {@code Atom} for the given {@code name} or {@code null} if the atom could not be found in the
	 * cache. Unlike {@link #get(String)}, no atom is created; it can be used if it is known that the atom has already been
	 * used, e.g. for system atoms.
	 * @param name the name of the atom.
	 * @return the atom or null.
	 */
	public static synchronized Atom find(String name) {
		// Never creates or validates. A name never passed to get, or one whose atom was collected,
		// yields null. This is synchronized alongside get.
		WeakReference<Atom> ref = atomCache.get(name);
		return ref != null ? ref.get() : null;
	}

	/**
	 * Characters that are not allowed in Atom names.
	 */
	public static final String RESERVED_CHARS = ":/\\{}\"'?*^,;";

	/**
	 * Checks if the given name is valid for an {@link Atom}.
	 * @param name the name of the atom. Must not be null!
	 * @return {@code true} if the given name is valid, {@code false} if not.
	 * @throws NullPointerException if name is {@code null}.
	 */
	public static boolean isValidName(String name) {
		return validateName(name) == null;
	}

	/**
	 * Checks if the given name is valid for an {@link Atom}.
	 * @param name the name of the atom. Must not be null!
	 * @param allowDollarFirst if {@code false}, then names starting with a dollar '$' sign are not allowed
	 * @return {@code true} if the given name is valid, {@code false} if not.
	 * @throws NullPointerException if name is {@code null}.
	 */
	public static boolean isValidName(String name, boolean allowDollarFirst) {
		return validateName(name, allowDollarFirst) == null;
	}

	/**
	 * Checks if the given name is valid for an {@link Atom}.
	 * @param name the name of the atom. Must not be null!
	 * @return {@code null} if the given name is valid, otherwise a short message with a reason why the given is not valid.
	 */
	public static String validateName(String name) {
		return validateName(name, true);
	}

	/**
	 * Checks if the given name is valid for an {@link Atom}.
	 * @param name the name of the atom.
	 * @param allowDollarFirst if {@code false}, then names starting with a dollar '$' sign are not allowed
	 * @return {@code null} if the given name is valid, otherwise a short message with a reason why the given is not valid.
	 */
	public static String validateName(String name, boolean allowDollarFirst) {
		// The checks run in this order, so the first failing rule decides the message. For
		// example, "a:b" gives: cannot contain the character: ":". A '$' after the first character
		// is always allowed. A null name throws NullPointerException here.
		int len = name.length();
		if(len == 0) return "cannot be empty";
		if(name.equals(".")) return "cannot be \".\"";
		if(name.equals("..")) return "cannot be \"..\"";
		if(!allowDollarFirst && name.charAt(0) == '$') return "cannot start with '$'";
		for(int i = 0; i < len; i++) {
			char c = name.charAt(i);
			// Only chars below 32 are rejected by range. Every other char passes this test,
			// including surrogates.
			if(c < 32) return "character codepoint range error: " + ((int)c) + " must be >= 32 (space)";
			// The double quote is shown in single quotes, and every other reserved char in double
			// quotes.
			if(RESERVED_CHARS.indexOf(c) >= 0) return "cannot contain the character: " + (c == '"' ? ("'" + c + "'") : ("\"" + c + "\""));
		}
		return null;
	}

	/**
	 * Creates a valid name for an {@link Atom}.
	 * @param name the name of the atom.
	 * @param allowDollarFirst If {@code true}, allow a '$' as the first character. Otherwise a '$' sign as the first
	 * character will be removed.
	 * @return A valid Atom name based on the given {@code name}. If {@link #validateName(String)} result is {@code null} for
	 * the returned name then the Atom name creation was successful, otherwise the Atom name creation was not successful! In
	 * this case the name is completely removed or not correctable.
	 */
	public static String createValidName(String name, boolean allowDollarFirst) {
		// Drops chars below 32 and reserved chars instead of failing. For example, "a/b;c" becomes
		// "abc".
		StringBuilder sb = new StringBuilder();
		int nameLen = name.length();
		for(int i = 0; i < nameLen; i++) {
			char x = name.charAt(i);
			if(x < 32 || RESERVED_CHARS.indexOf(x) >= 0) continue;
			// The '$' test uses the input index. So with allowDollarFirst false, ":$x" becomes
			// "$x".
			if(i == 0 && x == '$' && !allowDollarFirst) continue;
			sb.append(x);
		}
		String ret = sb.toString();
		// An empty result signals failure. "." and ".." are mapped to "" so that validateName
		// reports the name as empty.
		if(ret.equals(".") || ret.equals("..")) ret = "";
		return ret;
	}

	/**
	 * Checks if the given {@code Atom} is the same as any in the given array {@code atoms}; uses the {@code ==} operator.
	 * @param a the atom to be checked for
	 * @param atoms the array to be checked.
	 * @return {@code true} if the given {@code Atom} is in the given array of {@code atoms}, {@code false} if not.
	 */
	public static boolean isInside(Atom a, Atom[] atoms) {
		// Compares by identity, matching equals. A null a matches a null element.
		for(Atom x: atoms) if(x == a) return true;
		return false;
	}

	/**
	 * These constants hold strong references, so the built-in atoms are never collected. Once this
	 * class is initialized, find always returns them.
	 */
	public static final Atom SYSTEM = get("$system");
	public static final Atom SERVER = get("$server");
	public static final Atom CLIENT = get("$client");
	public static final Atom EVENT = get("$event");
	public static final Atom ENV = get("$env");
	public static final Atom HEADER = get("$header");
	public static final Atom ERROR = get("$error");
	public static final Atom INDEX = get("$index");
	public static final Atom APPS = get("$apps");
	public static final Atom FILENAME = get("$fileName");
	public static final Atom ROOT = get("$root");
	public static final Atom ICON = get("$icon");
	public static final Atom BINDINGS = get("$bindings");
	public static final Atom PORT = get("$port");
	public static final Atom BIND = get("$bind");
	public static final Atom RESOLVE = get("$resolve");
	public static final Atom HOST = get("$host");
	public static final Atom SSL = get("$SSL");
	public static final Atom PROXYHOST = get("$proxyHost");
	public static final Atom PROXYPORT = get("$proxyPort");
	public static final Atom PROXYTYPE = get("$proxyType");

	public static final Atom WEBSOCKET = get("$webSocket");

	public static final Atom USER = get("$user");

	public static final Atom EXTENDS = get("$extends");
	public static final Atom STYLES = get("$styles");
	public static final Atom CLIENT_STYLES = get("$cstyles");

	public static final Atom SETTINGS = get("$settings");

	public static final Atom ROWS = get("$rows");

	public static final Atom RAW = get("$raw");
	public static final Atom NULL = get("$null");

	public static final Atom ACTORS = get("$actors");
	public static final Atom PATTERN = get("$pattern");
	public static final Atom FOCUS = get("$focus");
	public static final Atom TRANSACTION = get("$transaction");
	public static final Atom CONNECTORS = get("$connectors");
	public static final Atom TYPE = get("$type");

	public static final Atom COMPONENTS = get("$components");
	public static final Atom COMPONENT = get("$component");
	public static final Atom UI_CONTAINER = get("$uiContainer");
	public static final Atom UI_COMPONENT = get("$uiComponent");
	public static final Atom UI_PREVIEW = get("$uiPreview");

	public static final Atom VISIBLE = get("$visible");
	public static final Atom ENABLED = get("$enabled");
	public static final Atom READONLY = get("$readOnly");
	public static final Atom SELECTED = get("$selected");
	public static final Atom SELECTOR = get("$selector");
	public static final Atom LAYOUT = get("$layout");
	public static final Atom LAYOUT_MANAGER = get("$layoutManager");
	public static final Atom TEXT = get("$text");
	public static final Atom CHARUPDATE = get("$charUpdate");
	public static final Atom DATA_CONTAINER = get("$dataContainer");
	public static final Atom PANEL = get("$panel");
	public static final Atom HSCROLL = get("$hscroll");
	public static final Atom VSCROLL = get("$vscroll");
	public static final Atom TITLE = get("$title");
	public static final Atom TOOLTIP = get("$tooltip");
	public static final Atom MESSAGE = get("$message");
	public static final Atom TOASTER = get("$toaster");
	public static final Atom BADGE = get("$badge");
	public static final Atom POPUP = get("$popup");
	public static final Atom PLUGINS = get("$plugins");

	public static final Atom CLASS = get("$class");
	public static final Atom INPUT = get("$input");
	public static final Atom BODY = get("$body");
	public static final Atom OUTPUT = get("$output");
	public static final Atom JAVA = get("$java");

	public static final Atom TIMESTAMP = get("$timestamp");

	public static final Atom WIDTH = get("$width");
	public static final Atom HEIGHT = get("$height");

	public static final Atom FIELDS = get("$fields");

	public static final Atom CID = get("$cid");
	public static final Atom ID = get("$id");
	public static final Atom IDS = get("$ids");
	public static final Atom ACTION = get("$action");
	public static final Atom ACTIONS = get("$actions");
	public static final Atom ALIGN = get("$align");
	public static final Atom RTL = get("$rtl");
	public static final Atom LOCATION = get("$location");
	public static final Atom DELAY = get("$delay");

	public static final Atom DERIVES = get("$derives");
	public static final Atom VSFIELD = get("$vsField");
	public static final Atom VSTABLE = get("$vsTable");
	public static final Atom VSCOLUMN = get("$vsColumn");

	public static final Atom QNAME = get("$qname");

	public static final Atom NAME = get("$name");
	public static final Atom ENCODING = get("$encoding");

	public static final Atom REFERENCE = get("$ref");
	public static final Atom VIRTUALSPACE = get("$vs");
	public static final Atom PARTICIPANTS = get("$participants");
	public static final Atom PRIMARY = get("$primary");
	public static final Atom VALUE = get("$value");

	public static final Atom MSG = get("$msg");
	public static final Atom MCAT = get("$mcat");
	public static final Atom DESCR = get("$descr");
	public static final Atom DEFAULT = get("$default");

	public static final Atom GEO = get("$geo");
	public static final Atom ZONES = get("$zones");
	public static final Atom LANG = get("$lang");
	public static final Atom THEMES = get("$themes");
	public static final Atom DEVICE = get("$device");

	public static final Atom URI = get("$uri");

	public static final Atom URI_PARAMS = get("$uriParams");
	public static final Atom METHOD = get("$method");
	public static final Atom OVERRIDE_METHOD = get("$overrideMethod");
	public static final Atom READ_TIMEOUT = get("$readTimeout");

	public static final Atom IGNORE = get("$ignore");

	public static final Atom DOC = get("$doc");

	public static final Atom CACHE = get("$cache");

	public static final Atom STYLE = get("$style");
	public static final Atom WEIGHT = get("$weight");
	public static final Atom RANGE = get("$range");

	public static final Atom CONTEXT_MENU = get("$contextMenu");
	public static final Atom CONTEXT_MENU_REF = get("$contextMenuRef");

	public static final Atom CSS_CLASSNAME = get("$cssNames");
	
	public static final Atom DESIGNER = get("$designer");

	public static final Atom MODULE_APP = get("$moduleApp");

	public static final Atom PWA = get("$pwa");

	public static final Atom PUSH = get("$push");

	// /////////////////////////////////////////
	// UI run-times (String) Atom definitions!

	public static final String ON_VS_CREATE = "$OnVSCreate";
	public static final String ON_VS_DESTROY = "$OnVSDestroy";
	public static final String ON_VS_ACTION = "$OnVSAction";
	public static final String ON_VS_CHANGE = "$OnVSChange";
	public static final String ON_VS_FOCUS = "$OnVSFocus";
	public static final String ON_VS_STATE = "$OnVSState";

	public static final String ON_UI_CONNECT = "$OnUIConnect";
	public static final String ON_UI_CREATE = "$OnUICreate";
	public static final String ON_UI_DESTROY = "$OnUIDestroy";
	public static final String ON_UI_ACTION = "$OnUIAction";
	public static final String ON_UI_BACK = "$OnUIBack";
	public static final String ON_UI_TEXT_CHANGE = "$OnUITextChange";
	public static final String ON_UI_VALUE_CHANGE = "$OnUIValueChange";
	public static final String ON_UI_FOCUS = "$OnUIFocus";
	public static final String ON_UI_SELECTION = "$OnUISelection";

	// /////////////////////////////////////////
	// UI run-times Atom definitions!

	public static final Atom ATOM_ON_VS_CREATE = get(ON_VS_CREATE);
	public static final Atom ATOM_ON_VS_DESTROY = get(ON_VS_DESTROY);
	public static final Atom ATOM_ON_VS_ACTION = get(ON_VS_ACTION);
	public static final Atom ATOM_ON_VS_CHANGE = get(ON_VS_CHANGE);
	public static final Atom ATOM_ON_VS_FOCUS = get(ON_VS_FOCUS);
	public static final Atom ATOM_ON_VS_STATE = get(ON_VS_STATE);

	public static final Atom ATOM_ON_UI_CONNECT = get(ON_UI_CONNECT);
	public static final Atom ATOM_ON_UI_CREATE = get(ON_UI_CREATE);
	public static final Atom ATOM_ON_UI_DESTROY = get(ON_UI_DESTROY);
	public static final Atom ATOM_ON_UI_ACTION = get(ON_UI_ACTION);
	public static final Atom ATOM_ON_UI_BACK = get(ON_UI_BACK);
	public static final Atom ATOM_ON_UI_TEXT_CHANGE = get(ON_UI_TEXT_CHANGE);
	public static final Atom ATOM_ON_UI_VALUE_CHANGE = get(ON_UI_VALUE_CHANGE);
	public static final Atom ATOM_ON_UI_FOCUS = get(ON_UI_FOCUS);
	public static final Atom ATOM_ON_UI_SELECTION = get(ON_UI_SELECTION);

	// /////////////////////////
	// Various special strings!

	public static final String VSFIELD_NAME = "$vsField";

	private final String atomName;

	private Atom(String atomName) {
		super();
		this.atomName = atomName;
	}

	/**
	 * Bypasses the cache and validation. getClass must be exactly GeneratedAtom, so subclasses of
	 * it are rejected too. Under identity equals, such an atom never equals the cached atom of the
	 * same name.
	 */
	protected Atom(String atomName, int dummy) { // only allowed for GeneratedAtom
		if(!getClass().equals(GeneratedAtom.class)) throw new IllegalArgumentException("Only for GAtom!");
		this.atomName = atomName;
	}

	@Override
	public boolean equals(Object obj) {
		// atoms are singletons per name, so identity is sufficient
		return obj == this;
	}

	@Override
	public int compareTo(Atom o) {
		// Orders by Utilities.COLLATOR rather than by String.compareTo.
		return Utilities.COLLATOR.compare(atomName, o.atomName);
	}

	public String getAtomName() {
		return atomName;
	}

	@Override
	public String toString() {
		return "atom[" + atomName + "]";
	}

	@Override
	public int hashCode() {
		// Consistent with identity equals, since get keeps one cached atom per name.
		return atomName.hashCode();
	}

	/**
	 * Returning this keeps one instance per name, so identity equality survives cloning.
	 */
	@Override
	public Atom clone() { // prevent cloning this class
		return this;
	}

}
