package com.galvedor.server.app;

/**
 * Gets the virtualized reference lookup that holds a reference, for the current session.
 */
@FunctionalInterface
public interface IVirtualizedReferenceLookupRetriever {
    /**
     * @param reference the reference to look up
     * @return the lookup of the current session, or <code>null</code> when there is none
     */
    IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference);
}
