package com.galvedor.api;

import java.util.Map;

/**
 * Storage of private data objects by name, e.g. the session instances kept in a session.
 */
public interface IPrivateStorage {

    public Map<String, Object> getPrivateStorageMap();

    /**
     * Returns the data stored under the name, or null if there is none or it is not of the requested type.
     */
    public default <T> T getPrivateData(String name, Class<T> type) {
        final Object data = getPrivateStorageMap().get(name);
        // isInstance is false for null, so a missing name and a value of another type both give
        // null. A value of the wrong type stays stored.
        return type.isInstance(data) ? type.cast(data) : null;
    }

    /**
     * Stores the data under the name; null removes it.
     */
    public default void setPrivateData(String name, Object data) {
        // Null is never stored, so a null from getPrivateData always means absent or of another
        // type.
        if( data == null ) {
            getPrivateStorageMap().remove(name);
        } else {
            getPrivateStorageMap().put(name, data);
        }
    }
}
