package com.galvedor.prop;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Reference to a method, by name, of the class of a {@link ClassReference}.
 */
public class MethodReference extends StringProp {

	public MethodReference() {
	}

	public MethodReference(Atom atom) {
		super(atom);
	}

	public MethodReference(Atom atom, String methodName) {
		super(atom, methodName);
	}

	/**
	 * Looks up the method named by this property in the class of the class reference.
	 * <p>
	 * Public methods (including inherited ones) are found first, then methods declared in the class or its superclasses,
	 * which are made accessible.
	 * @param classReference the reference to the class holding the method
	 * @param errors list receiving the failure
	 * @param parameterTypes the parameter types of the method
	 * @return the method, or null if not found (the reason is added to errors)
	 */
	public Method lookupMethod(ClassReference classReference, List<Throwable> errors, Class<?>... parameterTypes) {
		String name = getString();
		// An empty or missing name is reported rather than looked up.
		if (name == null || name.isEmpty()) {
			errors.add(new PropException(this, "Method name is empty"));
			return null;
		}
		if (classReference == null) {
			errors.add(new PropException(this, "Method \"" + name + "\" has no class reference"));
			return null;
		}
		Class<?> clazz = classReference.getRuntimeClass(errors);
		// No error is added here; getRuntimeClass() was handed the list.
		if (clazz == null) return null;
		try {
			// getMethod finds only public methods, inherited ones included.
			return clazz.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			// Look for a non-public method below
		}
		// This walks up the superclasses and takes the nearest declaration of any visibility.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, parameterTypes);
				// Under the Java module system this can throw InaccessibleObjectException, a
				// RuntimeException, which is reported below instead of trying further
				// superclasses.
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// Try the superclass
			} catch (RuntimeException e) {
				errors.add(new PropException(this, "Method " + clazz.getName() + "." + name + " is not accessible: " + e, e));
				return null;
			}
		}
		// Parameter types are listed by simple name, e.g. "Method a.B.run(String,int) not found".
		StringBuilder sb = new StringBuilder("Method ").append(clazz.getName()).append('.').append(name).append('(');
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(parameterTypes[i].getSimpleName());
		}
		errors.add(new PropException(this, sb.append(") not found").toString()));
		return null;
	}
}
