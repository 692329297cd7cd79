package com.galvedor.prop;

import java.util.List;

/**
 * Reference to a Java class by its fully qualified name, loaded by the class loader of the module.
 * <p>
 * The class is loaded when the property tree is prepared (or when first needed); the instance is created when first
 * needed, or at preparation when the parent container is an {@link IClassInstantiationAtResolve}. A clone shares the
 * loaded class but creates its own instance.
 */
public class ClassReference extends StringProp {
	/**
	 * Set only once, at the first preparation. The module's loader is preferred, and the
	 * application's common loader is the fallback.
	 */
	private ClassLoader classLoader;
	private Class<?> runtimeClass;
	private Object runtimeInstance;
	/**
	 * Set after a failed load or a failed construction. Nothing is retried until a new class name
	 * is set.
	 */
	private boolean failed;

	public ClassReference() {
	}

	public ClassReference(Atom atom) {
		super(atom);
	}

	public ClassReference(Atom atom, String className) {
		super(atom, className);
	}

	@Override
	public ClassReference clone() throws CloneNotSupportedException {
		ClassReference clone = (ClassReference) super.clone();
		// Only the instance and the failure flag are reset. The clone creates its own instance on
		// first use and tries again after a failure.
		synchronized (this) {
			clone.runtimeInstance = null;
			clone.failed = false;
		}
		return clone;
	}

	@Override
	protected void onPropValueSet(Object oldValue) {
		synchronized (this) {
			// A new class name drops the old class and instance, so the next access loads the
			// named class.
			runtimeClass = null;
			runtimeInstance = null;
			failed = false;
		}
	}

	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner moduleOwner, boolean firstTime, List<Throwable> errors) throws PropException {
		synchronized (this) {
			if (classLoader == null) {
				classLoader = moduleOwner != null ? moduleOwner.getModuleClassLoader() : null;
				if (classLoader == null && appOwner != null) {
					classLoader = appOwner.getCommonClassLoader();
				}
			}
		}
		// Loading here sends load errors to the preparation's error list rather than the log.
		if (getRuntimeClass(errors) != null && getParent() instanceof IClassInstantiationAtResolve) {
			getRuntimeInstance(errors);
		}
	}

	@Override
	public void resolveRuntimeReferences(IRuntimeResolver resolver) {
		// No error list exists here, so failures are logged.
		if (getParent() instanceof IClassInstantiationAtResolve) {
			getRuntimeInstance();
		}
	}

	/**
	 * Returns the instance of the referenced class, created with its no-argument constructor when first asked for.
	 * @return the instance, or null if the class cannot be loaded or instantiated
	 */
	public Object getRuntimeInstance() {
		return getRuntimeInstance((List<Throwable>) null);
	}

	/**
	 * Returns the instance of the referenced class if it is of the given type.
	 * @return the instance, or null if not available or not of the type
	 */
	public <T> T getRuntimeInstance(Class<T> type) {
		Object instance = getRuntimeInstance();
		return type.isInstance(instance) ? type.cast(instance) : null;
	}

	private Object getRuntimeInstance(List<Throwable> errors) {
		Class<?> clazz = getRuntimeClass(errors);
		if (clazz == null) return null;
		synchronized (this) {
			// The failure check stops a throwing constructor from running again on every call.
			if (runtimeInstance == null && !failed) {
				try {
					// A constructor that is not accessible makes newInstance throw, which is
					// reported like any other failure.
					runtimeInstance = clazz.getDeclaredConstructor().newInstance();
				} catch (Throwable t) {
					failed = true;
					report(errors, "Failed creating instance of class \"" + clazz.getName() + "\": " + t, t);
				}
			}
			return runtimeInstance;
		}
	}

	/**
	 * Returns the referenced class, loading it if not yet done.
	 * @param errors list receiving the load error, or null to log it
	 * @return the class, or null if it cannot be loaded
	 */
	Class<?> getRuntimeClass(List<Throwable> errors) {
		String className = getString();
		synchronized (this) {
			if (runtimeClass != null) return runtimeClass;
			if (failed) {
				// A repeated failure adds only a short error to a given list and is never logged
				// again.
				if (errors != null) errors.add(new PropException(this, "Class \"" + className + "\" is not available"));
				return null;
			}
			if (className == null || className.isEmpty()) {
				failed = true;
				report(errors, "Class name is empty", null);
				return null;
			}
			try {
				// Static initializers run here. Catching Throwable also covers linkage and
				// initializer errors.
				runtimeClass = Class.forName(className, true, findClassLoader());
			} catch (Throwable t) {
				failed = true;
				report(errors, "Failed loading class \"" + className + "\": " + t, t);
			}
			return runtimeClass;
		}
	}

	private ClassLoader findClassLoader() {
		// The walk stops at the nearest module owner even if it has no loader. Only a module
		// loader is cached, and the other fallbacks are looked up again on each call.
		if (classLoader != null) return classLoader;
		for (PropCnr p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof IModuleOwner) {
				ClassLoader loader = ((IModuleOwner) p).getModuleClassLoader();
				if (loader != null) return classLoader = loader;
				break;
			}
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ClassReference.class.getClassLoader();
	}

	/**
	 * Errors go to the list when one is given, else to the log.
	 */
	private void report(List<Throwable> errors, String message, Throwable cause) {
		PropException pe = new PropException(this, message, cause);
		if (errors != null) {
			errors.add(pe);
		} else {
			severe(message, pe);
		}
	}
}
