package com.galvedor.server.app;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A container of the virtualized properties of one type (reference prefix) for a session.
 *
 * @param <PROPCNR> the type of the virtualized properties
 */
public interface IVirtualsContainer<PROPCNR extends PropCnr> extends IVirtualizedReferenceLookup {
    /**
     * @param reference a reference
     * @return if the reference is of the type of this container
     */
    boolean matchesType(String reference);

    /**
     * Adds a virtualized property.
     *
     * @param appSessionGyro application session
     * @param clientSessionGyro client session, or <code>null</code>
     * @param vspace VirtualSpace of the property, or <code>null</code>
     * @param propToVirtualize the copy, already virtualized
     * @param originalProp the original property
     * @return the new item
     */
    VirtualizedItem<PROPCNR> addVirtualInstance(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro, VirtualSpace vspace,
            PROPCNR propToVirtualize, PROPCNR originalProp);

    /**
     * @param propCnr a virtualized or original property, or a property below one
     * @return the item holding it, or <code>null</code>
     */
    VirtualizedItem<PROPCNR> getVirtualContainerFromProp(IPropCnr propCnr);

    /**
     * @return a snapshot of the items
     */
    VirtualizedItem<PROPCNR>[] getVirtualizedItems();

    /**
     * @return the object to synchronize on for changes of the container
     */
    Object getLockObject();

    /**
     * @return <code>true</code> for a client session container, <code>false</code> for an application session one
     */
    boolean isClientSessionInstance();

    /**
     * Disposes of the container and its properties.
     */
    void dispose();
}
