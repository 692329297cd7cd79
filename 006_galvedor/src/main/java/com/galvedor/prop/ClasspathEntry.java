package com.galvedor.prop;

/**
 * An entry of the class path of a module project.
 */
public final class ClasspathEntry {
	/**
	 * The two external kinds are documented as development only.
	 */
	public enum Type {
		/** Another module project of the application. */
		PROJECT,
		/** A directory of this project. */
		PROJECT_DIRECTORY,
		/** A Jar file of this project. */
		PROJECT_LIBRARY,
		/** A directory outside the project (development only). */
		EXTERNAL_DIRECTORY,
		/** A Jar file outside the project (development only). */
		EXTERNAL_LIBRARY
	}

	public final Type type;
	public final String path;

	/**
	 * Both fields are required. A null fails here instead of surfacing later where the entry is
	 * used.
	 */
	public ClasspathEntry(Type type, String path) {
		if (type == null) throw new NullPointerException("type = null");
		if (path == null) throw new NullPointerException("path = null");
		this.type = type;
		this.path = path;
	}

	@Override
	public String toString() {
		return "ClasspathEntry[" + type + "," + path + "]";
	}
}
