package com.galvedor.prop;

/**
 * Resolver handed down a property tree by {@link IGProp#resolveRuntimeReferences(IRuntimeResolver)}: properties that
 * hold runtime references resolve them through the implementation they know.
 */
public interface IRuntimeResolver {
}
