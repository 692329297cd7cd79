package com.galvedor.server.devel;

import com.galvedor.BaseModules;
import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderSettingsProp;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.HotDeploy;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A module project loaded from its project directory (development, not packaged in an application Jar file).
 * <p>
 * The project directory holds:
 * <ul>
 * <li>{@value #PROJECT_FILE}: a property file whose root element (e.g. <code>&lt;ModuleProjectPropCnr name="MyModule"&gt;</code>)
 * names the module project and holds its settings: "$settings" (see {@link com.galvedor.prop.ModuleProjectSettings}), and
 * optionally "$push" (PushProps), "$pwa" (PWAProps) and "$plugins", a StringProp with the comma-separated plug-ins the
 * module uses (e.g. "com.galvedor.db,com.galvedor.ws");</li>
 * <li>"bin": the compiled classes of the module;</li>
 * <li>a module directory per base module ({@link BaseModules}, e.g. "vs", "text", "assets") and per plug-in (e.g.
 * "webservice", "db"), each optional. In a module directory and its sub-directories, a file NAME + the extension of the
 * module (".iiziVS", ".iiziText", ".iiziWS", ".iiziDB"...) is a property file whose root element has the name NAME; a
 * file {@value FolderURIPropCnr#FILE_NAME} holds the folder settings (a FolderSettingsProp named "$settings"); any
 * other file is an asset file. Files and directories whose name starts with '.' are skipped.</li>
 * </ul>
 * Each directory becomes a folder property and each file a property of its folder, so that the file
 * "MyModule/vs/main.iiziVS" is the reference "MyModule:/vs/main" and the asset "MyModule/assets/logo.png" the reference
 * "MyModule:/assets/logo.png", as in an application Jar file.
 */
public final class ModuleProject extends ModuleProjectPropCnr {
  /** Name of the module project file in the project directory. */
  private static final String PROJECT_FILE = ".iiziModule";

  private ModuleProject(Atom name, File projectDir, PropMgr propMgr) {
    super(name, projectDir, propMgr);
  }

  /**
   * Loads a module project of the server from its project directory.
   *
   * @param shell server loading the project
   * @param projectDir project directory
   * @param hotDeploy hot deploy watching the files of the project, or null
   * @param loadPlugins if true, load the plug-ins that the project names
   * @return the module project
   * @throws IOException if a file is missing or can't be read
   * @throws PropException if a property file is invalid
   */
  public static ModuleProject loadModuleProject(ServerShell shell, File projectDir, HotDeploy hotDeploy, boolean loadPlugins)
      throws IOException, PropException {
    // The cast holds because development is true, so a ModuleProject is created.
    return (ModuleProject) loadModuleProject(shell, shell.getPropertyFactory(), projectDir, hotDeploy, loadPlugins, true);
  }

  /**
   * Loads a module project from its project directory.
   *
   * @param loader server or distributor loading the project
   * @param factory property factory holding the loaded plug-ins
   * @param projectDir project directory
   * @param hotDeploy hot deploy watching the files of the project, or null
   * @param loadPlugins if true, load the plug-ins that the project names
   * @param development if true, a ModuleProject, else a plain ModuleProjectPropCnr (for an application Jar file)
   * @return the module project
   * @throws IOException if a file is missing or can't be read
   * @throws PropException if a property file is invalid
   */
  public static ModuleProjectPropCnr loadModuleProject(IAppLoader loader, PropFactory factory, File projectDir, HotDeploy hotDeploy,
      boolean loadPlugins, boolean development)
      throws IOException, PropException {
    if (!projectDir.isDirectory()) {
      throw new IOException("Module project directory '" + projectDir + "' is not found");
    }
    File projectFile = new File(projectDir, PROJECT_FILE);
    if (!projectFile.isFile()) {
      throw new IOException("Module project file '" + projectFile + "' is not found");
    }
    // The project file is loaded as a temporary root. Only its name and its children are taken
    // over into the new container.
    PropCnr loaded = loader.loadFile(projectFile);
    ModuleProjectPropCnr project = development ? new ModuleProject(loaded.getPropAtom(), projectDir, loader.getPropertyManager())
        : new ModuleProjectPropCnr(loaded.getPropAtom(), projectDir, loader.getPropertyManager());
    // If anything fails, the partly built project is disposed; on success, only the temporary root
    // is.
    boolean ok = false;
    try {
      for (GProp<?> prop : loaded.getProps()) {
        // The children are moved, not copied, so disposing loaded in the finally block leaves them
        // in the project.
        prop.moveProp(project);
      }
      // A project without "$settings" is rejected, even if everything else loaded.
      if (project.getProp(Atom.SETTINGS) == null) {
        throw new IOException("Module project file '" + projectFile + "' has no \"" + Atom.SETTINGS.getAtomName() + "\"");
      }

      // Plug-ins are loaded before the module directories are scanned. The loop over
      // factory.getLoadedPlugins() below sees only the plug-ins loaded by then.
      if (loadPlugins) {
        String plugins = project.getString(Atom.PLUGINS);
        if (plugins != null && !plugins.trim().isEmpty()) {
          loader.loadPlugins(plugins.trim());
        }
      }

      for (BaseModules module : BaseModules.values()) {
        loadModuleDirectory(loader, project, module.getModuleDirectory(), module.getModuleFileExtension(), hotDeploy);
      }
      for (IPluginDescriptor<?> plugin : factory.getLoadedPlugins()) {
        loadModuleDirectory(loader, project, plugin.getModuleDirectory(), plugin.getModuleFileExtension(), hotDeploy);
      }
      ok = true;
      return project;
    } finally {
      loaded.dispose();
      if (!ok) {
        project.dispose();
      }
    }
  }

  private static void loadModuleDirectory(IAppLoader loader, ModuleProjectPropCnr project, String name, String extension, HotDeploy hotDeploy)
      throws IOException, PropException {
    File dir = new File(project.getDevelopmentDirectory(), name);
    if (!dir.isDirectory()) {
      return;
    }
    // A module directory whose name is already a property of the project, e.g. one moved from the
    // project file, is rejected rather than merged.
    if (project.getProp(name) != null) {
      throw new IOException("Module directory '" + dir + "' is a duplicate of property '" + name + "' in module project '"
          + project.getPropName() + "'");
    }
    FolderURIPropCnr folder = new FolderURIPropCnr(Atom.get(name), dir.toURI());
    project.addProp(folder);
    loadFolder(loader, folder, dir, extension, hotDeploy);
  }

  private static void loadFolder(IAppLoader loader, FolderURIPropCnr folder, File dir, String extension, HotDeploy hotDeploy)
      throws IOException, PropException {
    File[] files = dir.listFiles();
    // listFiles returns null on an I/O error, which is reported here instead of being treated as
    // an empty directory.
    if (files == null) {
      throw new IOException("Failed listing directory '" + dir + "'");
    }
    // Sorting adds properties and registers files with hot deploy in a fixed order on each load.
    // File sorts by path name, with case sensitivity depending on the platform.
    Arrays.sort(files);
    // Hot deploy gets the full listing, including the dot entries that are skipped below.
    if (hotDeploy != null) {
      hotDeploy.addDirectory(dir, files);
    }

    for (File file : files) {
      String fileName = file.getName();
      if (file.isDirectory()) {
        if (!fileName.startsWith(".")) {
          // Sub-folder names must be valid atom names; an invalid name throws IOException.
          FolderURIPropCnr sub = new FolderURIPropCnr(toAtom(file, fileName), file.toURI());
          folder.addProp(sub);
          loadFolder(loader, sub, file, extension, hotDeploy);
        }
        continue;
      }
      if (fileName.startsWith(".") && !fileName.equals(FolderURIPropCnr.FILE_NAME)) {
        continue;
      }
      if (hotDeploy != null) {
        hotDeploy.addFile(file);
      }

      if (fileName.equals(FolderURIPropCnr.FILE_NAME)) {
        // Folder settings
        PropCnr settings = loader.loadFile(file);
        // The settings root was never added to a folder, so it is disposed here before throwing.
        if (!(settings instanceof FolderSettingsProp) || !Atom.SETTINGS.equals(settings.getPropAtom())) {
          settings.dispose();
          throw new IOException("Folder settings file '" + file + "' does not hold a FolderSettingsProp named \""
              + Atom.SETTINGS.getAtomName() + "\"");
        }
        folder.addProp(settings);
      } else if (extension != null && fileName.endsWith(extension) && fileName.length() > extension.length()) {
        // Property file
        String name = fileName.substring(0, fileName.length() - extension.length());
        // The length check keeps a file named only the extension from counting as a property file;
        // such a file becomes an asset. For example, "main.iiziVS" gives the name "main".
        PropCnr root = loader.loadFile(file);
        // The root element must carry the file's base name, so that the reference path and the
        // property name agree. A mismatching root is disposed, since it was never added.
        if (!name.equals(root.getPropName())) {
          root.dispose();
          throw new IOException("Property file '" + file + "' holds the property \"" + root.getPropName() + "\", not \"" + name + "\"");
        }
        folder.addProp(root);
      } else {
        // Asset file
        folder.addProp(new FileURIPropCnr(toAtom(file, fileName), file));
      }
    }
  }

  private static Atom toAtom(File file, String name) throws IOException {
    // validateName returns null for a valid name, otherwise the error text used in the exception.
    String error = Atom.validateName(name, false);
    if (error != null) {
      throw new IOException("Invalid name of '" + file + "' in module project: " + error);
    }
    return Atom.get(name);
  }
}
