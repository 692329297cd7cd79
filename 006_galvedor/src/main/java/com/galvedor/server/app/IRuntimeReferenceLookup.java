package com.galvedor.server.app;

import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Lookup of properties of a running application from their references ("module:/path"), including the virtualized
 * properties of the sessions.
 */
public interface IRuntimeReferenceLookup {
    /**
     * @return the factory of the application
     */
    AppFactory getAppFactory();

    /**
     * @return the environment of the current session, else of the application
     */
    EnvProps getEnvironment();

    /**
     * Returns the root (module project) of a name.
     *
     * @param prop property asking
     * @param name module project name
     * @return the root or <code>null</code>
     */
    PropCnr getRootFromName(GProp<?> prop, String name);

    /**
     * Returns the runtime property of a reference.
     *
     * @param reference reference to the property
     * @param isDataObjectCheck if a virtualized lookup that finds nothing falls back to the module project lookup
     * @return the property or <code>null</code>
     */
    GProp<?> getRuntimePropFromReference(String reference, boolean isDataObjectCheck);

    /**
     * Returns the runtime property of a reference; a virtualized reference that is not found is not looked up in the
     * module projects.
     *
     * @param reference reference to the property
     * @return the property or <code>null</code>
     */
    default GProp<?> getRuntimePropFromReference(String reference) {
        // Passes false: a virtualized reference that the session lacks gives null rather than the
        // original property of the module project. Callers therefore never get the original where
        // the session's copy is expected.
        return getRuntimePropFromReference(reference, false);
    }
}
