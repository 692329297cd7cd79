/*
 * Represents one Module project as the root of its own property tree. It caches the project
 * settings and two-way alias tables built from its SETTINGS child, and it answers root-level
 * questions such as loading state, name lookups and the property manager, often by deferring to an
 * enclosing AppPropCnr. getClassPathInfo turns the settings' classpath entries into class path
 * locations: entries inside the application Jar when one is given, otherwise files under the
 * development directory. It also records the files to watch and the Modules this one depends on.
 * The class loader is assigned once from outside and closed when the property is disposed.
 */
package com.galvedor.server.app.prop;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IInitializePropMgr;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.IModuleProjectPropProvider;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.TextTable;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;
import com.galvedor.util.MemoryJarFile;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class ModuleProjectPropCnr extends PropCnr implements IInitializePropMgr, IModuleOwner, IModuleProjectPropProvider {
	/**
	 * Alias lookup tables in both directions. Both stay null unless getSettings finds aliases
	 * enabled, and they are only touched inside synchronized methods.
	 */
	private HashMap<String, String> aliasesByName;
	private HashMap<String, String> namesByAlias;
    private JarClassLoader jarClassLoader;
	/**
	 * Null for the first two constructors, so those instances need a non-null Jar in
	 * getClassPathInfo.
	 */
	private final File developmentDirectory;
	private PropMgr propManager;
	private List<String> possibleLanguages;
	private ModuleProjectSettings settings;
	/**
	 * Starts true in every constructor; isPropRootLoading reports loading until setLoaded clears
	 * it.
	 */
	private boolean loading;

	public ModuleProjectPropCnr() {
		super();
		this.developmentDirectory = null;
		this.loading = true;
	}

	public ModuleProjectPropCnr(Atom atom) {
		super(atom);
		this.developmentDirectory = null;
		this.loading = true;
	}

	public ModuleProjectPropCnr(Atom node, File devDir, PropMgr propMgr) {
		super(node);
		this.developmentDirectory = devDir;
		// Presetting the manager here keeps getPropRootPropMgr from falling back to the
		// ServerShell manager.
		this.propManager = propMgr;
		this.loading = true;
	}

	public void setLoaded() throws SecurityException {
		this.loading = false;
	}

	@Override
	protected final void onPropDispose() {
		// The parent disposal runs first, then the Module's own class loader is closed.
		super.onPropDispose();
		// Close the class loader, if any
		JarClassLoader x = this.jarClassLoader;
		if (x != null)
			try {
				x.close();
			} catch (IOException e) {
				ILog.WARNING(getClass(), "Class loader close failed for Module '"+this.getPropName()+"'", e);
			}
	}

	@Override
	public final void initialize(PropMgr mgr) {
		this.propManager = mgr;
	}

	public final IJarFile getJarFile() {
        // The Jar belongs to the enclosing application, not to the Module itself.
        return getParent(AppPropCnr.class).getJarFile();
    }

	public final File getDevelopmentDirectory() {
        return this.developmentDirectory;
    }

	/**
	 * Get the JarFilePath of this Module (self Jar file entry or self bin folder).
	 * @param jar Optional (null, if running as unpacked application from development environment)
	 * @param moduleNames Names of all known Module projects
	 * @param classPaths Output: Set of class paths for the class loader
	 * @param usedFiles Output: Set of all external files (OS) directories or libraries, or the Jar file itself
	 * @param dependentMoudles Output: Set of the Module names this Module depends on (Module projects classpath)
     */
	public final JarFilePath getClassPathInfo(IJarFile jar, Set<String> moduleNames, Set<JarFilePath> classPaths, Set<File> usedFiles, Set<String> dependentMoudles) throws IOException {
        // devDir is the base for relative classpath entries. With a Jar it becomes the Jar file's
        // parent folder when the Jar has a backing file; otherwise it keeps developmentDirectory,
        // which may be null.
        File devDir = this.developmentDirectory;
			if (jar != null) {
				final File f = jar.getJarFile();
				if (f != null) {
					usedFiles.add(f);
					devDir = f.getParentFile();
				}
			}
             else {
				// Without a Jar the development directory is required; it is stored in canonical
				// form and reported as a used file.
				assert devDir != null : "Development directory is null";
				devDir = Utilities.getCanonicalFile(devDir);
				usedFiles.add(devDir);
			}

			//Get our bin
			String moduleName = this.getPropName();
			JarFilePath ourBin;
			if (jar != null) {
				// For Module "Main" this is "Main/classpath/bin/".
				String ourBinPath = moduleName + "/classpath/bin/";
				JarEntry entry = jar.getJarEntry(ourBinPath);
				if (entry != null) {
					if (!entry.isDirectory()) 
						throw new IOException("Module '" + moduleName + "' Jar file entry '" + ourBinPath + "' is not a directory");
					ourBin = new JarFilePath(jar, ourBinPath);
				}
				else
					// An empty module
					ourBin = new JarFilePath(jar, null);
			}
             else {
				// Use the files located on disk and not the Jar file entry
				if (devDir == null)
					throw new IOException("Unexpected internal error in Module '" + moduleName + "' is neither a development project nor an iiziApp Jar");
				// On disk the bin folder must exist and be a directory, otherwise an IOException
				// is thrown.
				File ourBinDir = new File(devDir, "bin");
                    if (!ourBinDir.exists())
                        throw new IOException("Module '" + moduleName + "' binary directory '" + ourBinDir.getPath() + "' is not found");
                    if (!ourBinDir.isDirectory())
                        throw new IOException("Module '" + moduleName + "' binary directory '" + ourBinDir.getPath() + "' is not a directory");
				ourBin = new JarFilePath(ourBinDir);
			}
			// Walk through all classpath entries
			for (ClasspathEntry cpe : this.getSettings().getClasspathEntries()) {
				final String entryName = cpe.path;
				// An empty path is only logged and skipped.
				if (entryName.isEmpty())
					ILog.WARNING(this.getClass(), "Classpath entry has empty path in Module project '" + moduleName+"'");
				else
					switch (cpe.type) {
						case PROJECT:
							// A project dependency is only recorded in dependentMoudles and not
							// added to classPaths. It must name another known Module, never this
							// one.
							if (entryName.equals(moduleName))
								throw new IOException("Module project '" + entryName + "' has a dependency to itself");
							if (!moduleNames.contains(entryName))
								throw new IOException("Module project '" + moduleName + "' has a dependency to unknown Module project name '" + entryName + "'");
							dependentMoudles.add(entryName);
							break;
						case PROJECT_DIRECTORY:
							if (jar != null) {
								// For entry "lib" in Module "Main" this is "Main/classpath/lib/",
								// which must be a directory entry. Paths inside the Jar are not
								// added to usedFiles.
								String path = moduleName + "/classpath/" + entryName + "/";
								JarEntry entry = jar.getJarEntry(path);
								if (entry == null)
									throw new IOException("Project directory Jar path '" + path + "' used in classpath is not found in classpath entry in Module '" + moduleName + "'");
								if (!entry.isDirectory()) 
									throw new IOException("Project directory Jar path '" + path + "' used in classpath is not a directory in classpath entry in Module '" + moduleName + "'");
								// Add a jar file path for the given Jar path
								classPaths.add(new JarFilePath(jar, path));
							}
                             else {
                                File entryDir = new File(devDir, entryName);
								if (!entryDir.exists())
									throw new IOException("Project directory '" + entryDir + "' used in classpath is not found in classpath entry in Module '" + moduleName + "'");
                                if (!entryDir.isDirectory())
                                 throw new IOException("Project directory '" + entryDir + "' used in classpath is not a directory in classpath entry in Module '" + moduleName + "'");
								classPaths.add(new JarFilePath(entryDir));
								usedFiles.add(entryDir);
							}
							break;
						case PROJECT_LIBRARY:
							if (jar != null) {
								String path = moduleName + "/classpath/" + entryName;
								JarEntry entry = jar.getJarEntry(path);
								if (entry == null)
									throw new IOException("Project library Jar path '" + path + "' used in classpath is not found in classpath entry in Module '" + moduleName + "'");
								if (entry.isDirectory()) 
									throw new IOException("Project library Jar path '" + path + "' used in classpath is a directory, not a file, in classpath entry in Module '" + moduleName + "'");
								// ZipEntry.getTime returns -1 when no time is stored, so the Jar's
								// own time is used instead.
								long lastModified = entry.getTime(); // last modified utc time
								if (lastModified < 0)
									lastModified = jar.lastModified();
								// The nested library is read into memory with signature
								// verification on, and the stream is closed by try-with-resources.
								// Failures are rethrown with the Jar path.
								try (JarInputStream jis = new JarInputStream(jar.getInputStream(entry), true)) { // Verify = true
									MemoryJarFile jf = MemoryJarFile.createJarFile(jis, lastModified);
									classPaths.add(new JarFilePath(jf, null));
								} catch (IOException e) {
									throw new IOException("Failed loading project library '" + path + "' in Module '" + moduleName + "'", e);
								}
							}
                             else {
                                // On disk the library is resolved against devDir and must be an
                                // existing regular file whose name ends in ".jar", compared
                                // case-insensitively, so "Lib.JAR" is accepted.
                                File entryLib = new File(devDir, entryName);
								if (!entryLib.exists())
									throw new IOException("Project library '" + entryLib + "' used in classpath is not found in classpath entry in Module '" + moduleName + "'");
                                if (!entryLib.isFile())
                                 throw new IOException("Project library '" + entryLib + "' used in classpath is not a file in classpath entry in Module '" + moduleName + "'");
								if (!entryLib.getName()
                                             .toLowerCase()
                                             .endsWith(".jar"))
									throw new IOException("Project library '" + entryName + "' does not have a Jar file extension, found in classpath entry in Module '" + moduleName + "'");
								try {
                                    XJarFile jf = XJarFile.getJarFile(entryLib);
									// Add this library Jar file to the classPath, also add it to the used files set to witness changes
									classPaths.add(new JarFilePath(jf, null));
                                    usedFiles.add(entryLib);
								} catch (IOException e) {
									throw new IOException("Failed loading project library '" + entryName + "' in Module '" + moduleName + "'", e);
								}
							}
							break;
						case EXTERNAL_DIRECTORY:
							// External entries are resolved against devDir in both modes, so they
							// need either a file-backed Jar or a development directory.
							if (devDir == null)
								throw new IOException("External directory '" + entryName + "' used in classpath is not allowed for a memory based application type, found in classpath entry in Module '" + moduleName + "'");
                            File entryDir = new File(devDir, entryName);
							if (!entryDir.exists())
								throw new IOException("External directory '" + entryDir+ "' used in classpath is not found in classpath entry in Module '" + moduleName + "'");
                            if (!entryDir.isDirectory())
                                throw new IOException("External directory '" + entryDir+ "' used in classpath is not a directory in classpath entry in Module '" + moduleName + "'");
							classPaths.add(new JarFilePath(entryDir));
							usedFiles.add(entryDir);
                            break;
						case EXTERNAL_LIBRARY:
							if (devDir == null)
								throw new IOException("External library '" + entryName + "' used in classpath is not allowed for a memory based application type, found in classpath entry in Module '" + moduleName + "'");
                            File entryLib = new File(devDir, entryName);
							if (!entryLib.exists())
								throw new IOException("External library '" + entryLib + "' used in classpath is not found in classpath entry in Module '" + moduleName + "'");
                            if (!entryLib.isFile())
                                throw new IOException("External library '" + entryLib + "' used in classpath is not a file in classpath entry in Module '" + moduleName + "'");
							if (!entryLib.getName()
                                         .toLowerCase()
                                         .endsWith(".jar"))
								throw new IOException("External library '" + entryName + "' does not have a Jar file extension, found in classpath entry in Module '" + moduleName + "'");
                            try{
                                XJarFile jf = XJarFile.getJarFile(entryLib);
                                // Add this library Jar file to the class path, also add it to the used files set to witness changes
                                classPaths.add(new JarFilePath(jf, null));
                                usedFiles.add(entryLib);
							} catch (IOException e) {
								throw new IOException("Failed loading external library '" + entryName + "' in Module '" + moduleName + "'", e);
							}
							break;
					}
			}
			// Only the Module's own bin is returned; everything else is reported through the
			// output sets.
			return ourBin;
	}

    @Override
    public final ModuleProjectPropCnr clone() throws CloneNotSupportedException {
        // Cloning is always refused.
        throw new CloneNotSupportedException();
    }

	public final synchronized ModuleProjectSettings getSettings() {
        // Built on the first call and reused. Synchronization ensures the settings and alias
        // tables are built only once.
        if (this.settings == null) {
			PropCnr config = this.getProp(Atom.SETTINGS, PropCnr.class);
			//Create and cache the Module settings
            this.settings = new ModuleProjectSettings(config);
            // After wrapping, the SETTINGS container is made read-only so it cannot drift from the
            // cached settings.
            config.setPropReadOnly(true);
			//Build lookup tables for aliases
            if (this.settings.useAliases()) {
            	final ArrayList<String[]> aliases = this.settings.getAliases();
                int count = aliases.size();
                this.aliasesByName = new HashMap<String, String>(count);
                this.namesByAlias = new HashMap<String, String>(count);
				// alias[0] is the name and alias[1] the alias. On a duplicate key the later pair
				// wins: {"A","x"} then {"B","x"} leave x mapped to B, while aliasesByName keeps
				// both names.
				for (String[] alias : aliases) {
                	this.aliasesByName.put(alias[0], alias[1]);
                	this.namesByAlias.put(alias[1], alias[0]);
                }
            }
        }
		return this.settings;
	}

	public final boolean isUserAuthenticationAlwaysRequired() {
		return this.getSettings().isUserAuthenticationAlwaysRequired();
	}

	@Override
	public final boolean isPropRoot() {
		return true;
	}

	@Override
	public final boolean isPropRootLoading() {
		// The loading flag wins first. Outside any server run mode a loaded Module is never
		// loading; otherwise it is loading if there is no enclosing app or the app itself is still
		// loading.
		if (this.loading)
			return true;
		if (!RunMode.isAnyServerRunMode())
			return false;
		AppPropCnr app = this.getParent(AppPropCnr.class);
		return app == null || app.isPropRootLoading();
	}

	@Override
	protected boolean isPropRootTreeModificationsAllowed() {
		AppPropCnr app = this.getParent(AppPropCnr.class);
		// Without an enclosing app, modifications are allowed.
		return app == null || app.isPropRootTreeModificationsAllowed();
	}

	@Override
	public final boolean isPropReferenceTreeValid() {
		PropCnr p = this.getParent();
		// A Module without a parent always reports an invalid reference tree.
		return p != null && p.isPropReferenceTreeValid();
	}

    @Override
    public final PropMgr getPropRootPropMgr() {
        // Fetched lazily from ServerShell and cached, with the assignment done inside the return.
        if (this.propManager == null)
         return this.propManager = ServerShell.getInstance().getPropertyManager();
        else
         return this.propManager;
    }

    @Override
    public final String getRootName(GProp<?> prop) {
		// Module "Main" yields "Main:".
		return this.getPropName() + ":";
    }

	@Override
	public final ModuleProjectPropCnr getRootFromName(GProp<?> mypr, String name) {
		// The match is exact and case-sensitive. Other names are resolved by the enclosing app,
		// and null is returned when there is none.
		if (this.getPropName().contentEquals(name))
			return this;
		AppPropCnr app = this.getParent(AppPropCnr.class);
		return app != null ? app.getRootFromName(mypr, name) : null;
	}

	@Override
	public final synchronized String getProjectName(GProp<?> mypr, String alias) {
		// Returns null when aliases are unused, when getSettings has not run yet, or when the
		// alias is unknown.
		return this.namesByAlias != null ? this.namesByAlias.get(alias) : null;
	}

	@Override
	public final synchronized String getAliasName(GProp<?> mypr, String module) {
		return this.aliasesByName != null ? this.aliasesByName.get(module) : null;
	}

	@Override
	public final GProp<?> getPropFromReference(GProp<?> myPrp, String refStr) {
		// When attached to a parent and a session RuntimeApp exists, its virtualized property
		// takes precedence; otherwise normal resolution applies.
		if (this.getParent() != null) {
			RuntimeApp ai = RuntimeApp.getSessionInstance();
			if (ai != null) {
				GProp<?> vprop = ai.getVirtualizedPropFromReference(refStr);
				if (vprop != null)
					return vprop;
			}
		}
		return super.getPropFromReference(myPrp, refStr);
	}

	final GProp<?> getBasePropFromReference(GProp<?> myPrp, String refStr) {
		// Package-private path that skips the virtualized lookup of getPropFromReference.
		return super.getPropFromReference(myPrp, refStr);
	}

    public final void assignClassLoader(JarClassLoader loader) {
		// The loader can be assigned only once; a second call throws. It stays open until
		// onPropDispose closes it.
		if (this.jarClassLoader != null)
			throw new IllegalStateException("Class loader already created");
		this.jarClassLoader = loader;
    }

	@Override
	public final ClassLoader getModuleClassLoader() {
		// Null until assignClassLoader has been called.
		return this.jarClassLoader;
	}

	public final List<String> getPossibleLanguages() {
		// Computed once and reused without synchronization, so text tables added afterwards are
		// not reflected.
		if (this.possibleLanguages != null)
			return this.possibleLanguages;
		ArrayList<String> langCodes = new ArrayList<String>();
		PropCnr text = this.getProp(BaseModules.TEXT.getModuleDirectory(), PropCnr.class);
		for (TextTable r : text.getAllProps(TextTable.class)) {
			String lang = r.getLanguageCode();
			// Null codes are skipped and duplicates kept once. Tables coded "fr", "en", "fr" give
			// two entries, ordered by Utilities.COLLATOR.
			if (lang != null)
				if (!langCodes.contains(lang))
					langCodes.add(lang);
		}
		langCodes.sort(Utilities.COLLATOR);
		return this.possibleLanguages = Collections.unmodifiableList(langCodes);
	}

	public PushProps getPushProps() {
		// Looked up by its atom on each call, not cached.
		return this.getProp(PushProps.ATOM, PushProps.class);
	}
	
	public PWAProps getPWAProps() {
		return this.getProp(PWAProps.ATOM, PWAProps.class);
	}
}
