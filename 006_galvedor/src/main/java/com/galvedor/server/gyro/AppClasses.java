/*
 * Scans the compiled classes of each module project of an application once, and binds each class
 * annotated @VS or @UI to the VirtualSpace or panel its ref resolves to, together with its public
 * handler methods. The scan runs in the constructor, which is reached only through get; get caches
 * one instance per AppFactory in a weak map. Class names come from the entries of the application
 * Jar file when there is one, or else from the class directories under the project's development
 * directory. Classes are loaded without initialization and then checked for annotations. A class
 * without either annotation that implements IAppSessionFocusProvider becomes the start focus
 * provider class; only the first one found is kept. Callers look up bound classes by the project's
 * prop instance and create fresh instances through HandlerClass.newInstance.
 */
package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUIConnect;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.OnUISelection;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.IJarFile;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;

/**
 * The classes of an application that are bound to its VirtualSpaces (<code>@VS(ref=...)</code>) and panels
 * (<code>@UI(ref=...)</code>), with their handler methods, and the class giving the start focus of new client sessions
 * (an {@link IAppSessionFocusProvider}). They are found once per application factory in the class directories of its
 * module projects (the "bin" directory and the project and external directories of the class path), or in the module
 * entries of the application Jar file.
 */
final class AppClasses {

    /** The handler annotations. */
    enum Kind {
        VS_CREATE(VSCreateEvent.class), VS_ACTION(VSActionEvent.class), VS_CHANGE(VSChangeEvent.class), VS_FOCUS(VSFocusEvent.class),
        VS_STATE(VSStateEvent.class), VS_DESTROY(VSDestroyEvent.class), UI_CREATE(UICreateEvent.class), UI_ACTION(UIActionEvent.class),
        UI_CONNECT(UIConnectEvent.class), UI_DESTROY(UIDestroyEvent.class), UI_SELECTION(UISelectionEvent.class);

        /**
         * Checked by addHandler: a handler method's only parameter must accept this class.
         */
        final Class<?> eventClass;

        private Kind(Class<?> eventClass) {
            this.eventClass = eventClass;
        }
    }

    /** A handler method and the name (path) of the component it handles, relative to its VirtualSpace or panel. */
    static final class Handler {
        final Kind kind;
        /**
         * Taken as is from the annotation's name(), with no check here against the VirtualSpace or
         * panel.
         */
        final String name;
        final Method method;

        Handler(Kind kind, String name, Method method) {
            this.kind = kind;
            this.name = name;
            this.method = method;
        }

        /**
         * Calls the method of an instance; a failure of the method is logged.
         */
        void invoke(Object instance, Object event) {
            try {
                method.invoke(instance, event);
            } catch (InvocationTargetException e) {
                // The exception thrown by the handler itself is logged, unwrapped from the
                // reflection wrapper; it never reaches the caller of invoke.
                ILog.SEVERE(AppClasses.class, "Handler " + method.getDeclaringClass().getName() + '.' + method.getName() + " failed", event, e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                ILog.SEVERE(AppClasses.class, "Failed calling handler " + method.getDeclaringClass().getName() + '.' + method.getName(), event, e);
            }
        }
    }

    /** A class bound to a VirtualSpace or a panel of a module project. */
    static final class HandlerClass {
        final Class<?> clazz;
        final List<Handler> handlers;

        HandlerClass(Class<?> clazz, List<Handler> handlers) {
            this.clazz = clazz;
            this.handlers = handlers;
        }

        /**
         * @return a new instance, or <code>null</code> if it fails (logged)
         */
        Object newInstance() {
            try {
                // bind has already checked that a no-argument constructor is declared, but it may
                // still be inaccessible or the class abstract; those failures land in the second
                // catch.
                return clazz.getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                ILog.SEVERE(AppClasses.class, "Constructor of " + clazz.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                ILog.SEVERE(AppClasses.class, "Failed creating an instance of " + clazz.getName(), e);
            }
            return null;
        }
    }

    /**
     * Weak keys let an entry go once its AppFactory is no longer referenced elsewhere. AppClasses
     * does not keep the factory, so the value does not hold its own key.
     */
    private static final Map<AppFactory, AppClasses> instances = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Shared immutable result for targets with no bound class; callers must not add to it.
     */
    private static final List<HandlerClass> NONE = Collections.emptyList();

    /** Bound classes by the original VirtualSpace or panel of the module project. */
    private final IdentityHashMap<GProp<?>, List<HandlerClass>> classes = new IdentityHashMap<>();

    /**
     * Set at most once, by the first qualifying class in scan order; later ones are only logged.
     */
    private Class<?> focusProviderClass;

    /**
     * Returns the classes of an application, found when first asked for.
     */
    static AppClasses get(AppFactory appFactory) {
        // Locks the same mutex the synchronized map uses internally, so the check and the put are
        // atomic and the scan runs once per factory, with concurrent callers waiting for it.
        synchronized (instances) {
            AppClasses result = instances.get(appFactory);
            if (result == null) {
                result = new AppClasses(appFactory);
                instances.put(appFactory, result);
            }
            return result;
        }
    }

    private AppClasses(AppFactory appFactory) {
        AppPropCnr appRoot = appFactory.getAppRoot();
        IJarFile jar = appFactory.getJarFile();
        for (ModuleProjectPropCnr project : appFactory.getModuleProjects()) {
            ClassLoader loader = project.getModuleClassLoader();
            // The loader is taken from the module's own loader first, then the application's
            // common loader, then the loader of this class.
            if (loader == null)
                loader = appFactory.getCommonClassLoader();
            if (loader == null)
                loader = AppClasses.class.getClassLoader();

            ArrayList<String> names = new ArrayList<>();
            if (jar != null) {
                // Example: with prefix "MyModule/classpath/bin/", the entry
                // "MyModule/classpath/bin/com/x/A.class" becomes "com.x.A".
                collectJarClassNames(jar, project.getPropName() + "/classpath/bin/", names);
                // In a Jar file, only project-directory class path entries are scanned; in the
                // development branch, external directories are scanned too.
                for (ClasspathEntry entry : project.getSettings().getClasspathEntries())
                    if (entry.type == ClasspathEntry.Type.PROJECT_DIRECTORY)
                        collectJarClassNames(jar, project.getPropName() + "/classpath/" + entry.path + "/", names);
            } else {
                File dir = project.getDevelopmentDirectory();
                if (dir != null) {
                    collectClassNames(new File(dir, "bin"), "", names);
                    for (ClasspathEntry entry : project.getSettings().getClasspathEntries())
                        if (entry.type == ClasspathEntry.Type.PROJECT_DIRECTORY || entry.type == ClasspathEntry.Type.EXTERNAL_DIRECTORY)
                            collectClassNames(new File(dir, entry.path), "", names);
                }
            }

            for (String name : names) {
                Class<?> clazz;
                try {
                    // initialize=false keeps static initializers from running during the scan.
                    // Catching Throwable lets linkage errors such as a missing dependency skip
                    // just that class.
                    clazz = Class.forName(name, false, loader);
                } catch (Throwable t) {
                    ILog.FINE(getClass(), "Class " + name + " of module project " + project.getPropName() + " not loaded: " + t);
                    continue;
                }
                addClass(appRoot, clazz);
            }
        }
    }

    private static void collectJarClassNames(IJarFile jar, String prefix, List<String> names) {
        for (JarEntry entry : jar.getJarEntries()) {
            String name = entry.getName();
            if (!entry.isDirectory() && name.startsWith(prefix) && isClassFileName(name))
                names.add(name.substring(prefix.length(), name.length() - 6).replace('/', '.'));
        }
    }

    private static void collectClassNames(File dir, String packagePrefix, List<String> names) {
        File[] files = dir.listFiles();
        // A missing or unreadable directory yields null here and is simply skipped.
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory())
                collectClassNames(file, packagePrefix + name + '.', names);
            else if (isClassFileName(name))
                names.add(packagePrefix + name.substring(0, name.length() - 6));
        }
    }

    private static boolean isClassFileName(String name) {
        // These two files describe a module or a package rather than a class to bind.
        return name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class");
    }

    private void addClass(AppPropCnr appRoot, Class<?> clazz) {
        VS vs = clazz.getAnnotation(VS.class);
        UI ui = clazz.getAnnotation(UI.class);
        if (vs == null && ui == null) {
            // Only classes without @VS and @UI are considered as focus providers; interfaces and
            // abstract classes cannot be instantiated, so they are excluded.
            if (IAppSessionFocusProvider.class.isAssignableFrom(clazz) && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
                if (focusProviderClass != null)
                    ILog.WARNING(getClass(), "Start focus provider " + clazz.getName() + " ignored, " + focusProviderClass.getName() + " is used");
                else
                    focusProviderClass = clazz;
            }
            return;
        }
        // A class with both annotations is bound twice, once as a VirtualSpace class and once as a
        // panel class.
        if (vs != null)
            bind(appRoot, clazz, vs.ref(), VirtualSpace.class);
        if (ui != null)
            bind(appRoot, clazz, ui.ref(), UIPanelBase.class);
    }

    private void bind(AppPropCnr appRoot, Class<?> clazz, String ref, Class<?> targetClass) {
        GProp<?> target = appRoot.getModulePropFromReference(appRoot, ref);
        // isInstance is false for null, so an unresolved ref and a ref of the wrong type share
        // this warning, each with its own suffix.
        if (!targetClass.isInstance(target)) {
            ILog.WARNING(getClass(), "Class " + clazz.getName() + " is bound to \"" + ref + "\" that is not a " + targetClass.getSimpleName()
                    + (target == null ? " (not found)" : " but a " + target.getClass().getSimpleName()));
            return;
        }
        try {
            // Any declared no-argument constructor passes here, whatever its access; newInstance
            // needs it later.
            clazz.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            ILog.WARNING(getClass(), "Class " + clazz.getName() + " bound to \"" + ref + "\" has no constructor without arguments");
            return;
        }
        // The target type chooses which annotation family is read: OnVS* methods on a panel class,
        // and OnUI* methods on a VirtualSpace class, are not registered.
        boolean vs = targetClass == VirtualSpace.class;
        ArrayList<Handler> handlers = new ArrayList<>();
        // getMethods returns only public methods, inherited ones included; a method with several
        // annotations yields one handler per annotation.
        for (Method method : clazz.getMethods()) {
            if (vs) {
                OnVSCreate create = method.getAnnotation(OnVSCreate.class);
                if (create != null)
                    addHandler(handlers, Kind.VS_CREATE, create.name(), method, create);
                OnVSAction action = method.getAnnotation(OnVSAction.class);
                if (action != null)
                    addHandler(handlers, Kind.VS_ACTION, action.name(), method, action);
                // getAnnotationsByType also returns the annotations of a repeated OnVSChange, so
                // each gives its own handler.
                for (OnVSChange change : method.getAnnotationsByType(OnVSChange.class))
                    addHandler(handlers, Kind.VS_CHANGE, change.name(), method, change);
                OnVSFocus focus = method.getAnnotation(OnVSFocus.class);
                if (focus != null)
                    addHandler(handlers, Kind.VS_FOCUS, focus.name(), method, focus);
                OnVSState state = method.getAnnotation(OnVSState.class);
                if (state != null)
                    addHandler(handlers, Kind.VS_STATE, state.name(), method, state);
                OnVSDestroy destroy = method.getAnnotation(OnVSDestroy.class);
                if (destroy != null)
                    addHandler(handlers, Kind.VS_DESTROY, destroy.name(), method, destroy);
            } else {
                OnUICreate create = method.getAnnotation(OnUICreate.class);
                if (create != null)
                    addHandler(handlers, Kind.UI_CREATE, create.name(), method, create);
                OnUIAction action = method.getAnnotation(OnUIAction.class);
                if (action != null)
                    addHandler(handlers, Kind.UI_ACTION, action.name(), method, action);
                OnUIConnect connect = method.getAnnotation(OnUIConnect.class);
                if (connect != null)
                    addHandler(handlers, Kind.UI_CONNECT, connect.name(), method, connect);
                OnUIDestroy destroy = method.getAnnotation(OnUIDestroy.class);
                if (destroy != null)
                    addHandler(handlers, Kind.UI_DESTROY, destroy.name(), method, destroy);
                OnUISelection selection = method.getAnnotation(OnUISelection.class);
                if (selection != null)
                    addHandler(handlers, Kind.UI_SELECTION, selection.name(), method, selection);
            }
        }
        // Several classes may bind the same target; they are kept in scan order.
        classes.computeIfAbsent(target, t -> new ArrayList<>()).add(new HandlerClass(clazz, Collections.unmodifiableList(handlers)));
    }

    private void addHandler(List<Handler> handlers, Kind kind, String name, Method method, Annotation annotation) {
        Class<?>[] parameters = method.getParameterTypes();
        // The parameter may be the event class or any supertype of it: a method taking Object
        // passes for VS_ACTION, and one taking String is rejected.
        if (parameters.length != 1 || !parameters[0].isAssignableFrom(kind.eventClass)) {
            ILog.WARNING(getClass(), "Method " + method.getDeclaringClass().getName() + '.' + method.getName() + " annotated " + annotation
                    + " does not take one " + kind.eventClass.getSimpleName() + " parameter: ignored");
            return;
        }
        handlers.add(new Handler(kind, name, method));
    }

    /**
     * @param original the VirtualSpace or panel of the module project
     * @return the classes bound to it
     */
    List<HandlerClass> getClasses(GProp<?> original) {
        List<HandlerClass> list = classes.get(original);
        return list != null ? list : NONE;
    }

    /**
     * @return a new start focus provider, or <code>null</code> if the application has none
     */
    IAppSessionFocusProvider newFocusProvider() {
        if (focusProviderClass == null)
            return null;
        // Each call builds a new instance through HandlerClass, so construction failures are
        // logged and give null, just like having no provider.
        return (IAppSessionFocusProvider)new HandlerClass(focusProviderClass, Collections.emptyList()).newInstance();
    }
}
