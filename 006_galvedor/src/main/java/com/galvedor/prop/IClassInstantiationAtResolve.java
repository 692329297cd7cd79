package com.galvedor.prop;

/**
 * Marks a container whose class references create their instances when references are resolved, not when first used.
 */
public interface IClassInstantiationAtResolve {
}
