package com.galvedor.prop;

/**
 * What happened to the target of a {@link PropReference}.
 */
public enum ReferenceChangeEvent {
	/** The target was found and is valid. */
	FOUND,
	/** A property was found but it is not a valid target. */
	FOUND_WRONG_CLASS,
	/** The target is not found any more. */
	BROKEN,
	/** The target was moved: the reference name has changed. */
	MOVED,
	/** The target was renamed: the reference name has changed. */
	RENAMED,
	/** The target was disposed. */
	DISPOSED
}
