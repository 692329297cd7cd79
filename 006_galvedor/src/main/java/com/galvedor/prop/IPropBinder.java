package com.galvedor.prop;

/**
 * Marks a plain object whose public fields {@link PropBinder} copies from and to the child
 * properties of a container, one field per property of the same name.
 */
public interface IPropBinder {
}
