/*
 * Builds the class-loader tree for one application. The application jar, if there is one, and the
 * class path of every module project are loaded into this loader. Each module project then gets
 * its own child JarClassLoader whose parent is this loader and which also holds the paths of the
 * modules it depends on. Class paths are resolved for all modules before any child is built, so
 * the name-to-path table is complete when dependencies are looked up. A failure during
 * construction closes what was built and rethrows with the application ID. close() shuts this
 * loader and then the module loaders.
 */
package com.galvedor.server.app;

import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Application class loader: loads the application jar and the module jars, and has one child loader per module
 * project that also sees the jars of the modules it depends on.
 */
final class AppClassLoader extends JarClassLoader {
    /**
     * Holds one loader per module project, at the same index as in getModuleProjects(). Slots not
     * reached before a construction failure stay null, and close() passes over them because null
     * is not Closeable.
     */
    private final ClassLoader[] moduleLoaders; 

    AppClassLoader(AppFactory appPropCnr, ClassLoader parent, Set<File> loadedFiles) throws IOException {
        super(parent);

        // Resolves the class path of each module, then creates a loader per module with this loader as parent.
        ModuleProjectPropCnr[] moduleProjects = appPropCnr.getModuleProjects();
        int moduleSize = moduleProjects.length;
        this.moduleLoaders = new ClassLoader[moduleSize];

        String[] propNames = new String[moduleSize];
        HashSet<String> moduleNames = new HashSet<String>();

        JarFilePath[] moduleURLs = new JarFilePath[moduleSize];
        HashMap<String, JarFilePath> moduleURLTable = new HashMap<String, JarFilePath>();
        LinkedHashSet<JarFilePath> projectModules = new LinkedHashSet<JarFilePath>();
        @SuppressWarnings("unchecked")
        LinkedHashSet<String> resolvedDependencies[] = new LinkedHashSet[moduleSize];

        IJarFile appIJarFile = appPropCnr.getJarFile();
        if (appIJarFile != null) {
            // The application jar goes into the insertion-ordered projectModules set before any
            // module entry. Its file is recorded in the caller's loadedFiles set, which every
            // getClassPathInfo call also receives.
            projectModules.add(new JarFilePath(appIJarFile, null));
            loadedFiles.add(appIJarFile.getJarFile());
        }

        // All module names are gathered before any class path is resolved, because each
        // getClassPathInfo call is given the full name set.
        for (int j = 0; j < moduleSize; j++) {
            String propName = moduleProjects[j].getPropName();
            propNames[j] = propName;
            moduleNames.add(propName);
        }

        JarClassLoader moduleLoader = null;
        try {
            for (int j = 0; j < moduleSize; ++j) {
                // Each module gets its own dependency set, filled by getClassPathInfo. The names
                // in it are later mapped to paths through moduleURLTable, which is why that table
                // must be complete before the next loop.
                resolvedDependencies[j] = new LinkedHashSet<String>(moduleSize);
                JarFilePath projectModule = moduleProjects[j].getClassPathInfo(appIJarFile, moduleNames, projectModules, loadedFiles, resolvedDependencies[j]);
                moduleURLs[j] = projectModule;
                moduleURLTable.put(propNames[j], projectModule);
            }

            for (JarFilePath projectModule : moduleURLs) {
                this.add(projectModule);
            }

            // Children are created only after this loader holds every module path, so a class in
            // any module jar can also be reached through the parent.
            for (int j = 0; j < moduleSize; ++j) {
                moduleLoader = new JarClassLoader(this, moduleURLs[j]);
                this.moduleLoaders[j] = moduleLoader;

                for (Iterator<String> iter = resolvedDependencies[j].iterator(); iter.hasNext();) {
                    String mName = iter.next();
                    JarFilePath depURL = moduleURLTable.get(mName);
                    assert depURL != null : "Dependency module '" + mName + "' URL not found";
                    moduleLoader.add(depURL);
                }
                moduleLoader.initialize();
                moduleProjects[j].assignClassLoader(moduleLoader);
            }
            // Cleared once every child is built and stored. If initialize() then fails, the catch
            // block does not close the last child on its own, since this.close() already closes
            // all stored children.
            moduleLoader = null;

            this.initialize();
        } catch (IOException e) {
            if (moduleLoader != null) {
                moduleLoader.close();
            }
            // Closes this loader and every stored module loader. A failure here is attached as
            // suppressed to the original exception rather than replacing it.
            try {
                this.close();
            } catch (IOException e2) {
                e.addSuppressed(e2);
            }
            throw new IOException("Failed loading application ID '" + appPropCnr.getAppID() + "'", e);
        }
    }

    @Override
    public final void close() throws IOException {
        IOException e = null;
        try {
            super.close();
        } catch (IOException e2) {
            e = e2;
        }
        
        // Runs even when super.close() failed, so every module loader gets a close attempt. The
        // first error is thrown and later ones are attached as suppressed.
        for (ClassLoader classLoader : this.moduleLoaders) {
            if (classLoader instanceof Closeable) {
                try {
                    ((Closeable) classLoader).close();
                } catch (IOException e2) {
                    if (e == null)
                        e = e2;
                    else
                        e.addSuppressed(e2);
                }
            }
        }
        if (e != null)
            throw e;
    }
}
