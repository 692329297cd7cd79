package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IInitializePropMgr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.util.IJarFile;

/**
 * Root container of an application: holds its module projects ({@link ModuleProjectPropCnr}), as loaded from the
 * iiziApp-File of an application Jar file or added one by one from module project directories.
 */
public class AppPropCnr extends PropCnr implements IInitializePropMgr {
	private AppFactory appFactory;
	private EnvProps environment;
	private PropMgr propManager;

	public AppPropCnr() {
		super();
	}

	public AppPropCnr(Atom atom) {
		super(atom);
	}

	/**
	 * Connects the application root to its factory and default environment.
	 */
	public final void initialize(AppFactory factory, EnvProps env) {
		this.appFactory = factory;
		this.environment = env;
	}

	@Override
	public final void initialize(PropMgr mgr) {
		this.propManager = mgr;
	}

	public final AppFactory getAppFactory() {
		return this.appFactory;
	}

	public final IJarFile getJarFile() {
		AppFactory factory = this.appFactory;
		// Null until initialize(AppFactory, EnvProps) has run.
		return factory != null ? factory.getJarFile() : null;
	}

	public final ModuleProjectPropCnr[] getModuleProjects() {
		return this.getProps(ModuleProjectPropCnr.class);
	}

	/**
	 * Returns the property of a reference "module:/path" in the module projects, without looking at the properties virtualized
	 * for the current session.
	 */
	public final GProp<?> getModulePropFromReference(GProp<?> breadcrumb, String reference) {
		// The module name before ":/" must not be empty. For example, "MyModule:/vs/main" gives
		// mark 8 and the project "MyModule". A reference without ":/" (-1) or starting with it (0)
		// gives null.
		int mark = reference.indexOf(":/");
		if (mark <= 0)
			return null;
		ModuleProjectPropCnr project = this.getProp(reference.substring(0, mark), ModuleProjectPropCnr.class, false);
		return project != null ? project.getBasePropFromReference(breadcrumb, reference) : null;
	}

	@Override
	public final EnvProps getEnvironment() {
		return this.environment;
	}

	@Override
	public final boolean isPropRoot() {
		return true;
	}

	@Override
	public final String getRootName(GProp<?> prop) {
		// The prop argument is not used: every property of the tree gets the same root name, the
		// application name followed by ":".
		return this.getPropName() + ":";
	}

	@Override
	public final ModuleProjectPropCnr getRootFromName(GProp<?> prop, String name) {
		return this.getProp(name, ModuleProjectPropCnr.class, false);
	}

	/**
	 * The application is loading until its factory has loaded all module projects.
	 */
	@Override
	public final boolean isPropRootLoading() {
		AppFactory factory = this.appFactory;
		// Having no factory yet also counts as loading.
		return factory == null || !factory.areProjectsLoaded();
	}

	/**
	 * The property trees of a loaded application are not modified: sessions work on virtualized copies.
	 */
	@Override
	protected final boolean isPropRootTreeModificationsAllowed() {
		return false;
	}

	@Override
	public final PropMgr getPropRootPropMgr() {
		// A manager set through initialize(PropMgr) takes precedence over the server's manager.
		if (this.propManager != null)
			return this.propManager;
		ServerShell shell;
		// getInstance reports a missing server with InternalError. It is caught here so that
		// callers get null instead.
		try {
			shell = ServerShell.getInstance();
		} catch (InternalError e) {
			shell = null; // no server, e.g. the application distributor loading a project
		}
		return shell != null ? shell.getPropertyManager() : null;
	}
}
