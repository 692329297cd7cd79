package com.galvedor.server.app;

import com.galvedor.prop.GProp;
import com.galvedor.server.gyro.AppSessionGyro;

/**
 * The application running in the current application session: gives the properties virtualized for the session in place
 * of the original ones of the module projects.
 */
public final class RuntimeApp {
    private final AppFactory appFactory;

    private RuntimeApp(AppFactory appFactory) {
        this.appFactory = appFactory;
    }

    /**
     * Returns the application of the current application session.
     *
     * @return the instance, or <code>null</code> when the current thread runs no application session
     */
    public static RuntimeApp getSessionInstance() {
        // Null on a thread that runs no app session, or when the session has no factory. A new
        // wrapper is made on each call.
        AppSessionGyro appSession = AppSessionGyro.getSessionInstance();
        if (appSession == null)
            return null;
        AppFactory factory = appSession.getAppFactory();
        return factory != null ? new RuntimeApp(factory) : null;
    }

    /**
     * Returns the property virtualized for the session for a reference with a virtualized prefix (e.g. "module:/vs/...").
     *
     * @param reference reference of the original property
     * @return the virtualized property, or <code>null</code> if the reference is not virtualized in the session
     */
    public GProp<?> getVirtualizedPropFromReference(String reference) {
        // The retriever picks the current session's lookup for the reference. Without one, the
        // reference is not virtualized and null is returned, with no fallback to the module
        // project.
        IVirtualizedReferenceLookup lookup = appFactory.getVirtualizedReferenceLookupRetriever(reference);
        return lookup != null ? lookup.getVirtualizedPropFromReference(reference) : null;
    }
}
