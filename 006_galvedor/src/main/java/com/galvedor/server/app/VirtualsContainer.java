/*
 * Keeps virtualized copies of properties whose reference name contains the type prefix
 * ":/prefix/", as children of an inner root container, VContainer. addVirtualInstance checks both
 * properties and wraps them in a VirtualizedItem with a rising sequence number. VContainer then
 * records the item in virtualsTable under the original reference, renames the copy, adds it as a
 * child and completes the virtualization. Lookups run both ways: a reference resolves to a
 * virtualized property by exact key, by key prefix or by a sequence-number form, and a property
 * maps back to its item by walking up its parents. Table access synchronizes on virtualsTable, and
 * the items array is cached and dropped on each add and removal.
 */
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A container for virtualized items, together with the property container used to implement virtualization.
 * 
 * @param <PROPCNR>
 *            The type of property to contain.
 * 
 * @see IVirtualsContainer
 */
public class VirtualsContainer<PROPCNR extends PropCnr> implements IVirtualsContainer<PROPCNR> {
    /**
     * The root container that holds every virtualized copy and owns the reference table.
     */
    final private VirtualsContainer<PROPCNR>.VContainer container;
    final private String typePrefix;
    final private Class<? extends PropCnr> propClass;
    /**
     * Read only by isClientSessionInstance(), which returns its negation.
     */
    final private boolean appSession;

    /**
     * Pre-incremented in addVirtualInstance, so the first item gets sequence number 1. A number is
     * used up even if adding the item then fails.
     */
    private long sequenceCounter;

    /**
     * Constructor.
     * 
     * @param prefix
     *            Virtualized property type prefix
     * @param propCnrAtom
     *            Property container atom
     * @param propClass
     *            The property class for the virtualized property type
     * @param propMgr
     *            Property manager for contained property
     * @param focusEngineProvider
     *            Focus engine provider for contained property
     * @param runtimeReferenceLookup
     *            Runtime reference lookup for contained property
     * @param appSession
     *            {@code true} for an application session instance, {@code false} for a client session instance
     */
    public VirtualsContainer(final String prefix, final Atom propCnrAtom,
            final Class<? extends PropCnr> propClass, final PropMgr propMgr,
            final IFocusEngineProvider focusEngineProvider,
            final IRuntimeReferenceLookup runtimeReferenceLookup, final boolean appSession) {
        // For prefix "state" this becomes ":/state/". matchesType looks for it anywhere in a
        // reference, so "x:/state/a" matches as well as ":/state/a".
        this.typePrefix = ":/" + prefix + "/";
        this.container = new VContainer(propCnrAtom, propMgr, focusEngineProvider, runtimeReferenceLookup);
        this.propClass = propClass;
        this.appSession = appSession;
    }

    /**
     * Returns the property container holding the virtualized properties.
     */
    public PropCnr getContainer() {
        return this.container;
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#matchesType(String)}.
     */
    @Override
    public boolean matchesType(String reference) {
        return reference.indexOf(this.typePrefix) >= 0;
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#getVirtualizedPropFromReference(String)}.
     */
    @Override
    public GProp<?> getVirtualizedPropFromReference(String reference) {
        if (!this.matchesType(reference)) {
            return null;
        }

        // Resolves the reference to a virtualized property or a property inside one, or returns
        // null. See setExtendsState in VContainer for the forms accepted.
        return this.container.setExtendsState(reference);
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#addVirtualInstance(IAppSessionGyro,IClientSessionGyro,
     * VirtualSpace, PropCnr, PropCnr)}.
     */
    @Override
    public VirtualizedItem<PROPCNR> addVirtualInstance(IAppSessionGyro appSessionGyro,
            IClientSessionGyro clientSessionGyro, VirtualSpace vspace,
            PROPCNR propToVirtualize, PROPCNR originalProp) {
        // Both properties must be instances of the class given at construction. The copy must
        // already be flagged virtualized and the original must not be.
        if (!this.propClass.isInstance(propToVirtualize)) {
            throw new IllegalArgumentException("Property class mismatch: "
                    + propToVirtualize.getClass().getName() + ", should have been "
                    + this.propClass.getName());
        }
        if (!this.propClass.isInstance(originalProp)) {
            throw new IllegalArgumentException("Property class mismatch: "
                    + originalProp.getClass().getName() + ", should have been "
                    + this.propClass.getName());
        }
        if (originalProp.isPropVirtualized()) {
            throw new IllegalArgumentException("Property is already virtualized: " + originalProp);
        }
        if (!propToVirtualize.isPropVirtualized()) {
            throw new IllegalArgumentException("Property is not virtualized: " + propToVirtualize);
        }

        // The original's reference name becomes the table key, so a second virtualization of the
        // same reference is rejected in addVirtualized.
        String propReferenceName = originalProp.getReferencePropName();
        if (!this.matchesType(propReferenceName)) {
            throw new IllegalArgumentException("Property to virtualize is not of type \""
                    + this.typePrefix + "\": " + propReferenceName);
        }

        try {
            VirtualizedItem<PROPCNR> item = new VirtualizedItem<PROPCNR>(propReferenceName, propToVirtualize, originalProp, ++this.sequenceCounter);
            this.container.addVirtualized(appSessionGyro, clientSessionGyro, vspace, item);
            return item;
        } catch (PropException e) {
            // A PropException from registration, such as a duplicate reference, reaches the caller
            // as an IllegalArgumentException with the same message.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#getVirtualContainerFromProp(IPropCnr)}.
     */
    @Override
    public VirtualizedItem<PROPCNR> getVirtualContainerFromProp(IPropCnr propCnr) {
        // First walks from propCnr up through its parents. If it or any ancestor is virtualized,
        // only virtualized copies are searched and the method returns from that branch, even with
        // no match. Otherwise the second loop searches original properties.
        IPropCnr pCnr = propCnr;
        do {
            if (pCnr.isPropVirtualized()) {
                IPropCnr pCnr2 = propCnr;
                // Climbs from propCnr to the nearest ancestor, or itself, that is an instance of
                // propClass, stopping at a root. Only that one ancestor is compared with the
                // items: it matches if it is an item's property or a child of one, and otherwise
                // the result is null.
                while (!pCnr2.isPropRoot()) {
                    if (this.propClass.isInstance(pCnr2)) {
                        for (VirtualizedItem<PROPCNR> vc : this.getVirtualizedItems()) {
                            if (vc.virtualizedProperty == pCnr2 || pCnr2.isPropChildOf(vc.virtualizedProperty)) {
                                return vc;
                            }
                        }
                        break;
                    } else if ((pCnr2 = pCnr2.getParent()) == null) {
                        break;
                    }
                }
                return null;
            }
        } while ((pCnr = pCnr.getParent()) != null);

        IPropCnr pCnr2 = propCnr;
        while (!pCnr2.isPropRoot()) {
            if (this.propClass.isInstance(pCnr2)) {
                for (VirtualizedItem<PROPCNR> vc : this.getVirtualizedItems()) {
                    if (vc.originalProperty == pCnr2 || pCnr2.isPropChildOf(vc.originalProperty)) {
                        return vc;
                    }
                }
                break;
            } else if ((pCnr2 = pCnr2.getParent()) == null) {
                break;
            }
        }
        return null;
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#getVirtualizedItems()}.
     */
    @Override
    public VirtualizedItem<PROPCNR>[] getVirtualizedItems() {
        // Returns a fresh copy of the cached array, so callers may change it without affecting the
        // cache.
        return this.container.tryMarkVirtualized();
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#getLockObject()}.
     */
    @Override
    public Object getLockObject() {
        // Callers lock on the VContainer instance. The container's own table access synchronizes
        // on virtualsTable separately.
        return this.container;
    }

    /**
     * Implements {@link com.galvedor.server.app.IVirtualsContainer#isClientSessionInstance()}.
     */
    @Override
    public boolean isClientSessionInstance() {
        return !this.appSession;
    }

    @Override
    public void dispose() {
        this.container.dispose();
    }

    //
    // Virtuals container property
    //

    protected class VContainer extends PropCnr {
        final private PropMgr propMgr;
        final private IFocusEngineProvider focusEngineProvider;
        final private IRuntimeReferenceLookup referenceLookup;

        /**
         * Maps each original reference name to its item, in insertion order. Every read and write
         * of it is done while synchronized on it.
         */
        final private LinkedHashMap<String, VirtualizedItem<PROPCNR>> virtualsTable = new LinkedHashMap<String, VirtualizedItem<PROPCNR>>();
        /**
         * Null means stale; tryMarkVirtualized rebuilds it from virtualsTable.
         */
        private VirtualizedItem<PROPCNR> itemsCache[];
        /**
         * Source of the short child names given to virtualized copies. It is only changed under
         * the virtualsTable lock.
         */
        private int nameCounter;

        private VContainer(Atom atom, PropMgr propMgr, IFocusEngineProvider focusEngineProvider,
                IRuntimeReferenceLookup runtimeReferenceLookup) {
            super(atom);
            this.propMgr = propMgr;
            this.focusEngineProvider = focusEngineProvider;
            this.referenceLookup = runtimeReferenceLookup;
        }

        AppFactory getAppFactory() {
            return this.referenceLookup.getAppFactory();
        }

        @Override
        public boolean isPropRoot() {
            // As a root, this container is where the upward walks in getVirtualContainerFromProp
            // stop.
            return true;
        }

        @Override
        protected boolean isPropRootTreeModificationsAllowed() {
            return true;
        }

        @Override
        public String getRootName(GProp<?> propCnr) {
            // For a direct virtualized child, answers with the root name of its original. Any
            // other property gets an empty string.
            synchronized (this.virtualsTable) {
                for (VirtualizedItem<PROPCNR> vc : this.virtualsTable.values()) {
                    if (vc.virtualizedProperty == propCnr) {
                        return vc.originalProperty.getRootName(vc.originalProperty);
                    }
                }
            }
            return "";
        }

        //
        // Replaces the virtualized property's reference name with the one of the original property,
        // as stored on the virtualized child.
        //
        @Override
        public String getChildReferencePropName(GProp<?> propCnr) {
            assert propCnr instanceof PropCnr : "Child not a PropCnr: " + propCnr;
            // Reads the value stored by addVirtualized, so each child reports its original's
            // reference name rather than its own short counter name.
            String reference = ((PropCnr) propCnr).getString("$originalReference");
            assert reference != null : "Original reference for virtualized child not found: " + propCnr;
            return reference;
        }

        //
        // Only verifies that an inserted property is registered in the virtuals table.
        //
        @Override
        protected void onInsertProp(GProp<?> propCnr, int slot, boolean suspendEvent,
                boolean overwrite, PropMgr childPropMgr, boolean ignoreAppIdException) throws PropException {
            // addVirtualized registers an item before calling addProp, so a copy added through it
            // is already found here when this runs.
            synchronized (this.virtualsTable) {
                for (VirtualizedItem<PROPCNR> vc : this.virtualsTable.values()) {
                    if (vc.virtualizedProperty == propCnr) {
                        return;
                    }
                }
            }
            assert false : "Virtual property added, not present in virtuals table: " + propCnr;
        }

        //
        // Removes the entry of a removed sub-property from the virtuals table.
        //
        @Override
        protected void onPropRemoved(GProp<?> propCnr, PropMgr childPropMgr,
                boolean recursive) {
            // Items are matched by identity of the virtualized property. The removed entry also
            // drops the items cache so the next listing no longer contains it.
            String uniqueRef = null;

            synchronized (this.virtualsTable) {
                Iterator<Map.Entry<String, VirtualizedItem<PROPCNR>>> iter = this.virtualsTable.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, VirtualizedItem<PROPCNR>> vc = iter.next();
                    if (vc.getValue().virtualizedProperty == propCnr) {
                        uniqueRef = vc.getKey();
                        iter.remove();
                        this.itemsCache = null;
                        break;
                    }
                }
            }
            assert uniqueRef != null : "Virtual property removed, not present in virtuals table: "
                    + propCnr;
        }

        // Property tree events are not expected on this container.
        @Override
        public void onEventSelf(GEvent event) {
            int eventID = event.getEventID();
            // Only event IDs 15 to 22 inclusive are logged as severe; every other event is
            // ignored.
            if (eventID >= 15 && eventID < 23) {
                ILog.SEVERE(this.getClass(), "Unexpected property event received", event);
            }
        }

        //
        // From here down, code is for the virtual container.
        //

        private void addVirtualized(IAppSessionGyro appSessionGyro,
                IClientSessionGyro clientSessionGyro, VirtualSpace vspace,
                VirtualizedItem<PROPCNR> virtualizedItem) throws PropException {
            // The steps run in a fixed order: store the original reference, rename and register
            // under the lock, add as a child, then complete the virtualization.
            PropCnr propToVirtualize = virtualizedItem.virtualizedProperty;

            propToVirtualize.setString("$originalReference",
                    virtualizedItem.reference);

            synchronized (this.virtualsTable) {
                // Short name from a counter; a name may repeat the one of an earlier, removed item.
                propToVirtualize.renameProp(Atom.get(Integer.toString(++this.nameCounter & 0xfffffff)));
                // On a duplicate reference, the existing item is left in place and the new copy is
                // disposed before the exception is thrown. The rename and the counter step have
                // already happened by then.
                VirtualizedItem<PROPCNR> previous = this.virtualsTable.putIfAbsent(virtualizedItem.reference, virtualizedItem);
                if (previous != null) {
                    propToVirtualize.dispose();
                    throw new PropException(virtualizedItem.originalProperty, "Property reference \"" + virtualizedItem.reference + "\" is already virtualized: " + previous.originalProperty);
                }

                this.itemsCache = null;
            }

            try {
                // Adding the child triggers onInsertProp, which expects the item to be in
                // virtualsTable already. That is why registration comes first.
                this.addProp(propToVirtualize);
            } catch (PropException e) {
                // Undo the registration if the property can't be added.
                synchronized (this.virtualsTable) {
                    this.virtualsTable.remove(virtualizedItem.reference);
                }
                // The copy is disposed after its entry is removed, and the original exception is
                // rethrown.
                propToVirtualize.dispose();
                throw e;
            }

            // Virtualization is completed only once the copy is registered and attached as a
            // child.
            propToVirtualize.completeVirtualize(appSessionGyro, clientSessionGyro, vspace, virtualizedItem.originalProperty);
        }

        @Override
        public EnvProps getEnvironment() {
            return this.referenceLookup.getEnvironment();
        }

        @Override
        public PropMgr getPropRootPropMgr() {
            return this.propMgr;
        }

        //
        // Virtualized references handling
        //

        private GProp<?> setExtendsState(String reference) {
            synchronized (this.virtualsTable) {
                // Reference form beginning with a backspace and a colon: the text between the
                // first '/' at or after index 4 and the next '/' is a sequence number, and the
                // rest is a path inside that item. For "\b:vs/3/x/y", the slashes are at 4 and 6,
                // the number is 3, and the path is "x/y". An empty path returns the item's own
                // property.
                if (reference.startsWith("\b:")) {
                    final int slash1 = reference.indexOf('/', 4);
                    // indexOf returns either -1 or a value of at least 4 here, so this test only
                    // rejects references without a slash from index 4 on.
                    if (slash1 <= 0) {
                        return null;
                    }

                    int slash2 = reference.indexOf('/', slash1 + 1);
                    try {
                        // A missing second slash makes substring throw, and a non-numeric segment
                        // makes parseInt throw. Both are caught below and give null, as does a
                        // number that matches no item.
                        int uniqueIndex = Integer.parseInt(reference.substring(slash1 + 1, slash2));

                        Iterator<VirtualizedItem<PROPCNR>> iter = this.virtualsTable.values().iterator();
                        while (iter.hasNext()) {
                            VirtualizedItem<PROPCNR> vc = iter.next();
                            if (vc.sequenceNumber == uniqueIndex) {
                                String internalRef = reference.substring(slash2 + 1);
                                PropCnr pCnr = vc.virtualizedProperty;
                                if (internalRef.isEmpty()) {
                                    return pCnr;
                                } else {
                                    return pCnr.getPropFromPath(internalRef);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Malformed reference: not found.
                    }
                } else {
                    VirtualizedItem<PROPCNR> vc = this.virtualsTable.get(reference);
                    if (vc != null) {
                        return vc.virtualizedProperty;
                    } else {
                        // Now try to see if this is nested under a "virtualized" state (top level is excluded)
                        int i = reference.indexOf('/', reference.indexOf('/', reference.indexOf('/') + 1) + 1);
                        while (i >= 0) {
                            vc = this.virtualsTable.get(reference.substring(0, i));
                            if (vc != null) {
                                return vc.virtualizedProperty.getPropFromPath(reference.substring(i + 1));
                            }
                            i = reference.indexOf('/', i + 1);
                        }
                    }
                }
                return null;
            }
        }

        @Override
        public GProp<?> getPropFromPath(String reference) {
            // Resolution order: the virtualized references first, then the runtime lookup, and
            // only then the inherited path lookup.
            GProp<?> prop = this.setExtendsState(reference);
            if (prop == null) {
                prop = this.referenceLookup.getRuntimePropFromReference(reference);
            }
            return prop != null ? prop : super.getPropFromPath(reference);
        }

        @SuppressWarnings("unchecked")
        private VirtualizedItem<PROPCNR>[] tryMarkVirtualized() {
            VirtualizedItem<PROPCNR> itemsCache[];
            synchronized (this.virtualsTable) {
                // The array is rebuilt lazily after any change. The clone is taken outside the
                // lock, because the cached array is only replaced and its elements are never
                // written.
                if ((itemsCache = this.itemsCache) == null) {
                    itemsCache = this.itemsCache = this.virtualsTable.values().toArray(new VirtualizedItem[this.virtualsTable.size()]);
                }
            }

            return itemsCache.clone();
        }

        @Override
        public IFocusEngine getFocusEngine(IFocusComp requestor) {
            // Without a provider, no focus engine is available and null is returned.
            if (this.focusEngineProvider != null) {
                return this.focusEngineProvider.getFocusEngine(requestor);
            } else {
                return null;
            }
        }

        @Override
        public GProp<?> getPropFromReference(GProp<?> propCnr, String reference) {
            return this.referenceLookup.getRuntimePropFromReference(reference);
        }

        @Override
        public PropCnr getRootFromName(GProp<?> propCnr, String name) {
            // A direct virtualized child takes its root from its original. Otherwise, an item
            // registered under the property's reference name gives its virtualized property as the
            // root. Anything else goes to the runtime lookup.
            synchronized (this.virtualsTable) {
                for (VirtualizedItem<PROPCNR> vc : this.virtualsTable.values()) {
                    if (vc.virtualizedProperty == propCnr) {
                        return vc.originalProperty.getRootFromName(vc.originalProperty, name);
                    }
                }
                // Otherwise a virtualized item registered under the property's reference is the root.
                VirtualizedItem<PROPCNR> vc = this.virtualsTable.get(propCnr.getReferencePropName());
                if (vc != null) {
                    return vc.virtualizedProperty;
                }
            }
            return this.referenceLookup.getRootFromName(propCnr, name);
        }
    }
}
