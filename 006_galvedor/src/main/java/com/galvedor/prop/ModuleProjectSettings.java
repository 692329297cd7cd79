package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read access to the settings container ({@link Atom#SETTINGS}) of a module project:
 * <ul>
 * <li>{@link Atom#DESCR}: the description;</li>
 * <li>"classpath": one container per class path entry, each with the strings "type" (a {@link ClasspathEntry.Type} name)
 * and "path";</li>
 * <li>"useAliases" and "aliases": a map of module project names to their aliases;</li>
 * <li>"userAuthenticationAlwaysRequired";</li>
 * <li>"customAppMap": a map of custom key/values of the app;</li>
 * <li>{@link Atom#MODULE_APP}: the {@link ModuleApp};</li>
 * <li>named {@link SettingsPropCnr}s of other parts (e.g. the terminal model).</li>
 * </ul>
 */
public class ModuleProjectSettings {

	private static final String CLASSPATH = "classpath", TYPE = "type", PATH = "path",
			USE_ALIASES = "useAliases", ALIASES = "aliases",
			USER_AUTHENTICATION_ALWAYS_REQUIRED = "userAuthenticationAlwaysRequired",
			CUSTOM_APP_MAP = "customAppMap";

	private final PropCnr config;
	private ModuleApp defaultModuleApp;

	public ModuleProjectSettings(PropCnr config) {
		this.config = config;
	}

	public String getDescription() {
		return config.getString(Atom.DESCR);
	}

	public List<ClasspathEntry> getClasspathEntries() {
		ArrayList<ClasspathEntry> entries = new ArrayList<>();
		PropCnr classpath = config.getProp(CLASSPATH, PropCnr.class);
		if (classpath != null) {
			for (PropCnr entry : classpath.getProps(PropCnr.class)) {
				// The type is matched case-insensitively after trimming. A missing type becomes ""
				// and is warned about.
				String type = entry.getString(TYPE, "").trim().toUpperCase(Locale.ROOT);
				ClasspathEntry.Type t = null;
				for (ClasspathEntry.Type x : ClasspathEntry.Type.values())
					if (x.name().equals(type))
						t = x;
				// Entries of an unknown type are skipped with a warning, so one bad entry does not
				// fail the whole class path.
				if (t != null)
					entries.add(new ClasspathEntry(t, entry.getString(PATH, "").trim()));
				else
					ILog.WARNING(getClass(), "Ignoring class path entry '" + entry.getPropName() + "' of unknown type '" + type + "'");
			}
		}
		return entries;
	}

	public boolean useAliases() {
		return config.getBool(USE_ALIASES);
	}

	/**
	 * @return the aliases, each as { module project name, alias }
	 */
	public ArrayList<String[]> getAliases() {
		ArrayList<String[]> aliases = new ArrayList<>();
		StringMapProp map = config.getProp(ALIASES, StringMapProp.class);
		// A missing map or map value gives an empty list, not null.
		if (map != null && map.getPropValue() != null)
			for (Map.Entry<String, String> e : map.getPropValue().entrySet())
				aliases.add(new String[] { e.getKey(), e.getValue() });
		return aliases;
	}

	public boolean isUserAuthenticationAlwaysRequired() {
		return config.getBool(USER_AUTHENTICATION_ALWAYS_REQUIRED);
	}

	/**
	 * @return the custom key/values of the app, or null for none
	 */
	public Map<String, String> getCustomAppMap() {
		StringMapProp map = config.getProp(CUSTOM_APP_MAP, StringMapProp.class);
		Map<String, String> value = map != null ? map.getPropValue() : null;
		// This is a read-only view; later changes to the property's map still show through it.
		return value != null ? Collections.unmodifiableMap(value) : null;
	}

	/**
	 * @return the module app settings; when the module project defines none, an app with default settings
	 */
	public synchronized ModuleApp getModuleApp() {
		// A module app defined in the settings always wins over the default, even after the
		// default was created.
		ModuleApp app = config.getProp(Atom.MODULE_APP, ModuleApp.class);
		if (app != null)
			return app;
		// The default is created once, guarded by this method's lock, and is never added to the
		// settings.
		if (defaultModuleApp == null)
			defaultModuleApp = new ModuleApp(Atom.MODULE_APP);
		return defaultModuleApp;
	}

	/**
	 * Returns the named settings container. When the module project has none, an empty one is added (if the settings can
	 * still be changed) and returned, so that its defaults apply.
	 *
	 * @param name the name of the settings container
	 * @return the settings container
	 * @throws PropException if a property of that name is not a settings container, or adding it fails
	 */
	public SettingsPropCnr getSettings(String name) throws PropException {
		// The lock on config keeps two callers from each adding a container of the same name.
		synchronized (config) {
			GProp<?> prop = config.getProp(name);
			if (prop instanceof SettingsPropCnr)
				return (SettingsPropCnr) prop;
			// An existing property of another kind is an error; it is never replaced.
			if (prop != null)
				throw new PropTypeException(config, "Property '" + name + "' is not a settings container: " + prop);
			SettingsPropCnr settings = new SettingsPropCnr(Atom.get(name));
			// When the settings are read-only, the new container stays detached, so each call
			// returns a fresh one holding only defaults.
			if (!config.isPropReadOnly())
				config.addProp(settings);
			return settings;
		}
	}
}
