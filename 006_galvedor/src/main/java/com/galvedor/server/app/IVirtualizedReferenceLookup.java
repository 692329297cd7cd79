package com.galvedor.server.app;

import com.galvedor.prop.GProp;

/**
 * Lookup of the virtualized properties (those copied for a session) from the references of their original properties.
 */
public interface IVirtualizedReferenceLookup {
    /**
     * @param reference reference of the original property
     * @return the virtualized property or <code>null</code> if the reference is not virtualized
     */
    GProp<?> getVirtualizedPropFromReference(String reference);
}
