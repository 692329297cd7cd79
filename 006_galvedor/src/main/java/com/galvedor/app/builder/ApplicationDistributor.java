package com.galvedor.app.builder;

import com.galvedor.IPluginDescriptor;
import com.galvedor.XMLUtilities;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.util.JarFilePath;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Deflater;

import javax.xml.transform.TransformerException;

/**
 * Builds the application Jar file (iiziApp) of a module project directory, in the form that
 * {@link com.galvedor.server.app.AppFactory} loads:
 * <ul>
 * <li>META-INF/MANIFEST.MF with "Application-Name: iiziApp", "iiziApp-File" (the entry of the application file) and
 * "iizi-Plugins" (the plug-ins that the module projects use);</li>
 * <li>the application file NAME.iiziApp: the application root container with the loaded module projects;</li>
 * <li>MODULE/DIR/... : the asset files of the module directories of each module project;</li>
 * <li>MODULE/classpath/bin/... : the compiled classes, MODULE/classpath/PATH the project directories and libraries of
 * the class path.</li>
 * </ul>
 * The project directory may hold a distribution settings file {@value #DISTRIBUTION_FILE}, a
 * ServerAppDistributionProps with the destination Jar file ("destJar", relative to the project directory, default
 * MODULE.jar in the project directory), the other module project directories of the application ("modules",
 * comma-separated, relative to the project directory) and "jarCompression".
 */
public class ApplicationDistributor implements IAppLoader {
    /** Name of the distribution settings file in the project directory. */
    private static final String DISTRIBUTION_FILE = ".iiziDistribution";
    /** Extension of the application file in the Jar. */
    private static final String APP_FILE_EXTENSION = ".iiziApp";

    private final PropFactory propFactory;
    private final PropMgr propMgr;
    private final PluginLoader pluginLoader;
    private final ExecutorService executor;
    private final boolean verbose;

    /** Application root holding the loaded module projects. */
    AppPropCnr appCnr;

    private ServerAppDistributionProps distributionProps;
    private String appName;
    private String destinationJar;
    private boolean compression = true;
    /**
     * A LinkedHashSet keeps the order in which module projects name plug-ins and lists each
     * plug-in once in the manifest.
     */
    private final LinkedHashSet<String> plugins = new LinkedHashSet<>();
    /** Jar entry names (directories end with '/') and their files, in entry order. */
    private TreeMap<String, File> resourceOperations;

    public ApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader pluginLoader, ExecutorService executor, boolean verbose) {
        this.propFactory = propFactory;
        this.propMgr = propMgr;
        this.pluginLoader = pluginLoader;
        this.executor = executor;
        this.verbose = verbose;
    }

    //
    //-- IAppLoader
    //

    @Override
    public List<IPluginDescriptor<?>> loadPlugins(String classnames) throws IOException {
        return this.pluginLoader.loadPlugins(classnames);
    }

    @Override
    public PropMgr getPropertyManager() {
        return this.propMgr;
    }

    @Override
    public ExecutorService getExecutorService() {
        return this.executor;
    }

    @Override
    public PropCnr loadFile(File file) throws IOException, PropException {
        return this.propFactory.loadPropTree(this.propMgr, file, true);
    }

    @Override
    public PropCnr loadFile(String fname, InputStream is) throws IOException, PropException {
        return this.propFactory.loadPropTree(this.propMgr, fname, is, true);
    }

    //
    //-- Build steps
    //

    /**
     * Loads the distribution settings and the module projects of the application.
     *
     * @param projectDir the project directory of the main module project
     */
    public void loadApplicationDefinition(File projectDir) throws IOException, PropException {
        // A second call would replace appCnr without disposing the module projects already loaded.
        if (this.appCnr != null) {
            throw new IllegalStateException("Application definition already loaded");
        }
        File settingsFile = new File(projectDir, DISTRIBUTION_FILE);
        if (settingsFile.isFile()) {
            PropCnr loaded = loadFile(settingsFile);
            if (!(loaded instanceof ServerAppDistributionProps)) {
                // The loaded tree is not kept, so it is disposed before throwing.
                loaded.dispose();
                throw new IOException("Distribution settings file '" + settingsFile + "' does not hold a "
                    + ServerAppDistributionProps.class.getName());
            }
            this.distributionProps = (ServerAppDistributionProps)loaded;
        } else {
            // Without a settings file, the defaults of a new ServerAppDistributionProps apply to
            // destination, modules and compression.
            this.distributionProps = new ServerAppDistributionProps(Atom.get("distribution"));
        }
        // This runs in both branches, so the default settings also carry the settings file path of
        // this project directory.
        this.distributionProps.setLoadedFile(settingsFile);
        this.destinationJar = this.distributionProps.getDestinationJar();
        this.compression = this.distributionProps.doJarCompression();

        // The main project stays at index 0: it names the application and gives the default Jar
        // name.
        ArrayList<File> projectDirs = new ArrayList<>();
        projectDirs.add(projectDir);
        for (String other : this.distributionProps.getOtherModules()) {
            // Blank entries, such as from "a,,b" or a trailing comma, are skipped. Relative paths
            // resolve against the project directory of the settings.
            if (!other.trim().isEmpty()) {
                File dir = new File(other.trim());
                projectDirs.add(dir.isAbsolute() ? dir : new File(this.distributionProps.getProjectDir(), other.trim()));
            }
        }

        ArrayList<ModuleProjectPropCnr> projects = new ArrayList<>();
        // On failure, projects never added to appCnr (no parent) are disposed here; those already
        // added belong to appCnr and go with dispose().
        boolean ok = false;
        try {
            for (File dir : projectDirs) {
                ModuleProjectPropCnr project = loadModuleProject(dir);
                projects.add(project);
                if (this.verbose) {
                    System.out.println("   Module project '" + project.getPropName() + "' loaded from " + dir.getPath());
                }
            }
            // The list is not empty, because projectDirs always holds projectDir.
            this.appName = projects.get(0).getPropName();
            this.appCnr = new AppPropCnr(Atom.get(this.appName));
            this.appCnr.initialize(this.propMgr);
            for (ModuleProjectPropCnr project : projects) {
                // Module names must be unique: they are the container keys and the Jar entry
                // prefixes.
                if (this.appCnr.getProp(project.getPropAtom()) != null) {
                    throw new IOException("Module project name '" + project.getPropName() + "' of '" + project.getDevelopmentDirectory()
                        + "' is used by another module project of the application");
                }
                this.appCnr.addProp(project);
            }
            ok = true;
        } finally {
            if (!ok) {
                for (ModuleProjectPropCnr project : projects) {
                    if (project.getParent() == null) {
                        project.dispose();
                    }
                }
            }
        }
    }

    /**
     * Verifies the class paths of the module projects: the bin directories, the project directories and libraries and
     * the module projects they depend on. Directories and libraries outside the projects can't be distributed.
     *
     * @return the errors found, one a line, or null if none
     */
    public String verifyModules() {
        // Requires loadApplicationDefinition first; appCnr is null before it.
        ModuleProjectPropCnr[] projects = this.appCnr.getModuleProjects();
        HashSet<String> moduleNames = new HashSet<>();
        for (ModuleProjectPropCnr project : projects) {
            moduleNames.add(project.getPropName());
        }
        StringBuilder errors = new StringBuilder();
        for (ModuleProjectPropCnr project : projects) {
            try {
                // The sets collected by this call are thrown away; only the IOException it may
                // throw is used here.
                project.getClassPathInfo(null, moduleNames, new LinkedHashSet<JarFilePath>(), new HashSet<File>(), new HashSet<String>());
                for (ClasspathEntry entry : project.getSettings().getClasspathEntries()) {
                    if (entry.type == ClasspathEntry.Type.EXTERNAL_DIRECTORY || entry.type == ClasspathEntry.Type.EXTERNAL_LIBRARY) {
                        throw new IOException("Class path entry '" + entry.path + "' of Module project '" + project.getPropName()
                            + "' is outside the project and can't be distributed");
                    }
                }
            } catch (IOException e) {
                // A project reports at most one error, its first; messages are joined with
                // newlines and no trailing newline.
                if (errors.length() > 0) {
                    errors.append('\n');
                }
                errors.append(e.getMessage());
            }
        }
        return errors.length() > 0 ? errors.toString() : null;
    }

    /**
     * Resolves the references of the application and collects the property errors (severity 2) and warnings
     * (severity 1).
     */
    public void resolveReferences(List<String> warnings, List<String> errors) {
        this.appCnr.resolveReferences(false);
        ArrayList<PropErrorItemOrigin> items = new ArrayList<>();
        this.appCnr.getErroredPropItems(items, true);
        for (PropErrorItemOrigin item : items) {
            int severity = item.errorItem.getSeverity();
            String text = "[" + item.reference + "]  " + item.errorItem.getMessage();
            // Severities above 2 count as errors too; 0 and negative severities are dropped.
            if (severity >= 2) {
                errors.add(text);
            } else if (severity == 1) {
                warnings.add(text);
            }
        }
    }

    /**
     * Lists the files to copy into the application Jar: the asset files of the module directories and the class path of
     * each module project.
     *
     * @param monitor progress monitor, or null
     */
    public void createResourceOperations(IAppBuildMonitor monitor) throws IOException, CancelException {
        // The TreeMap sorts by entry name, so a directory entry "dir/" precedes its children,
        // whose names it prefixes. A repeated name keeps the last file put.
        TreeMap<String, File> operations = new TreeMap<>();
        for (ModuleProjectPropCnr project : this.appCnr.getModuleProjects()) {
            // The prefix is unique within the application, because loadApplicationDefinition
            // rejects duplicate module names.
            String module = project.getPropName() + "/";
            for (FolderURIPropCnr folder : project.getProps(FolderURIPropCnr.class)) {
                addAssets(folder, module + folder.getPropName() + "/", operations, monitor);
            }
            File devDir = project.getDevelopmentDirectory();
            String classpath = module + "classpath/";
            addTree(new File(devDir, "bin"), classpath + "bin/", operations, monitor);
            for (ClasspathEntry entry : project.getSettings().getClasspathEntries()) {
                // An empty path would map the whole project directory again under "classpath//".
                if (entry.path.isEmpty()) {
                    continue;
                }
                if (entry.type == ClasspathEntry.Type.PROJECT_DIRECTORY) {
                    addTree(new File(devDir, entry.path), classpath + entry.path + "/", operations, monitor);
                } else if (entry.type == ClasspathEntry.Type.PROJECT_LIBRARY) {
                    // Only the file entry is added; no entries are made for its parent folders.
                    operations.put(classpath + entry.path, new File(devDir, entry.path));
                }
            }
        }
        this.resourceOperations = operations;
        if (this.verbose) {
            System.out.println("   " + operations.size() + " Jar entries");
        }
    }

    /**
     * Unlike addTree, this adds no directory entries. A file property without a file, or any other
     * property type, is skipped.
     */
    private static void addAssets(PropCnr folder, String path, Map<String, File> operations, IAppBuildMonitor monitor)
            throws CancelException {
        checkCanceled(monitor);
        for (GProp<?> prop : folder.getProps()) {
            if (prop instanceof FolderURIPropCnr) {
                addAssets((FolderURIPropCnr)prop, path + prop.getPropName() + "/", operations, monitor);
            } else if (prop instanceof FileURIPropCnr && ((FileURIPropCnr)prop).getFile() != null) {
                operations.put(path + prop.getPropName(), ((FileURIPropCnr)prop).getFile());
            }
        }
    }

    private static void addTree(File dir, String path, Map<String, File> operations, IAppBuildMonitor monitor)
            throws IOException, CancelException {
        checkCanceled(monitor);
        // listFiles returns null for a missing or unreadable directory, so a project without a bin
        // directory fails here.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Failed listing directory '" + dir + "'");
        }
        Arrays.sort(files);
        // The key ends with '/', so createJar writes this entry with no data.
        operations.put(path, dir);
        for (File file : files) {
            if (file.isDirectory()) {
                addTree(file, path + file.getName() + "/", operations, monitor);
            } else {
                operations.put(path + file.getName(), file);
            }
        }
    }

    /**
     * Writes the application Jar into a temporary file.
     *
     * @param monitor progress monitor, or null
     * @return the temporary Jar file
     */
    public File createJar(IAppBuildMonitor monitor) throws IOException, CancelException {
        // Requires createResourceOperations after loadApplicationDefinition.
        if (this.resourceOperations == null) {
            throw new IllegalStateException("Resource operations not created");
        }
        String appFile = this.appName + APP_FILE_EXTENSION;
        byte[] appData;
        try {
            // The application file is serialized before the temporary file exists, so a transform
            // failure leaves no file behind.
            appData = XMLUtilities.getXMLDocument(this.propFactory.createDocument(this.appCnr)).getBytes(StandardCharsets.UTF_8);
        } catch (TransformerException e) {
            throw new IOException("Failed writing the application file " + appFile, e);
        }

        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Application-Name", "iiziApp");
        // This name is the same as the first entry written below.
        attributes.putValue("iiziApp-File", appFile);
        // The attribute is left out, rather than set empty, when no module project names plug-ins.
        if (!this.plugins.isEmpty()) {
            attributes.putValue("iizi-Plugins", String.join(",", this.plugins));
        }

        // On any failure or cancel the partial Jar is deleted in the finally block below; the
        // deletion result is not checked.
        File jar = File.createTempFile("iiziApp-", ".jar");
        boolean ok = false;
        try (JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jar)), manifest)) {
            // Entries stay DEFLATED; NO_COMPRESSION means level 0 deflate, not STORED entries.
            out.setLevel(this.compression ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
            JarEntry entry = new JarEntry(appFile);
            out.putNextEntry(entry);
            out.write(appData);
            out.closeEntry();
            for (Map.Entry<String, File> operation : this.resourceOperations.entrySet()) {
                checkCanceled(monitor);
                File file = operation.getValue();
                entry = new JarEntry(operation.getKey());
                // Directory entries take the directory's modification time.
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                if (!operation.getKey().endsWith("/")) {
                    copy(file, out);
                }
                out.closeEntry();
                // One unit per resource entry, so the total is resourceOperations.size(); the
                // application file entry is not counted.
                if (monitor != null) {
                    monitor.worked(1);
                }
            }
            ok = true;
        } finally {
            if (!ok) {
                jar.delete();
            }
        }
        return jar;
    }

    private static void checkCanceled(IAppBuildMonitor monitor) throws CancelException {
        if (monitor != null && monitor.isCanceled()) {
            throw new CancelException();
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            in.transferTo(out);
        }
    }

    /**
     * Returns the destination application Jar file: the "destJar" setting, relative to the project directory, or
     * MODULE.jar in the project directory. Its directory is created if needed.
     */
    public File getDestinationJar(File projectDir) throws IOException {
        // For example, with projectDir /p: "out/a.jar" gives /p/out/a.jar, an absolute path is
        // kept, and blank gives /p/NAME.jar.
        String dest = this.destinationJar;
        File file;
        if (dest == null || dest.trim().isEmpty()) {
            file = new File(projectDir, this.appName + ".jar");
        } else {
            file = new File(dest.trim());
            if (!file.isAbsolute()) {
                file = new File(projectDir, dest.trim());
            }
        }
        // getAbsoluteFile gives a parent even for a bare relative name; createDirectories does
        // nothing when the directory exists.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        return file;
    }

    /**
     * Disposes of the loaded module projects; the loader stays usable for loading the built Jar.
     */
    public void dispose() {
        // The isDisposed checks make repeated calls harmless. The application name, plug-ins and
        // destination are kept.
        AppPropCnr app = this.appCnr;
        if (app != null && !app.isDisposed()) {
            app.dispose();
        }
        ServerAppDistributionProps props = this.distributionProps;
        if (props != null && !props.isDisposed()) {
            props.dispose();
        }
        this.resourceOperations = null;
    }

    //
    //-- Module projects
    //

    /**
     * Loads a module project directory (see {@link ModuleProject#loadModuleProject}) and notes the plug-ins it names.
     */
    private ModuleProjectPropCnr loadModuleProject(File projectDir) throws IOException, PropException {
        ModuleProjectPropCnr project = ModuleProject.loadModuleProject(this, this.propFactory, projectDir, null, true, false);
        // Atom.PLUGINS holds a comma-separated list; the names are trimmed and gathered across all
        // module projects.
        String names = project.getString(Atom.PLUGINS);
        if (names != null && !names.trim().isEmpty()) {
            for (String plugin : names.split(",")) {
                this.plugins.add(plugin.trim());
            }
        }
        return project;
    }
}
