/*
 * Configuration for a query result set mapped to a table in a virtual space. It holds
 * ResultSetColumnProp children, a maximum row count, an overwrite flag and a class reference for
 * an IResultSetProcessor. The target VSTable is cached from onResolved and onBroken, and otherwise
 * read from the "vsTable" reference. The owner data built by getVSTableReferenceOwnerData is
 * reused by ResultSetColumnProp, so each column resolves against the same table as its parent. All
 * other table, row and cell events are ignored.
 */
package com.galvedor.db.prop;

import com.galvedor.Value;
import com.galvedor.db.api.IResultSetProcessor;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VSVariables;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * "ResultSet" of a "Query", mapped to a VS table.
 *
 */
public class ResultSetProps extends VSVariables implements IClassInstantiationAtResolve, 
        IVSParticipant, IVSTableListener {

    /**
     * Cache set by onResolved. onBroken clears it only for the same table, and clones start
     * without it.
     */
    private VSTable resolvedVSTable;

    public ResultSetProps() {
    }

    public ResultSetProps(Atom kind) {
        super(kind);
    }

    @Override
    public ResultSetProps clone() {
        ResultSetProps copy = (ResultSetProps) super.clone();
        // A copy must resolve its own table and not keep the original's component.
        copy.resolvedVSTable = null;
        return copy;
    }

    public DatabaseProps getDatabaseProps() {
        return (DatabaseProps) getParent();
    }

    /**
     * Returns the value of a String property <code>Atom.DESCR</code> 
     * or <code>null</code>.
     */
    public String getDescription() {
        return getString(Atom.DESCR);
    }

    /**
     * Column definitions are the child ResultSetColumnProp props.
     */
    public ResultSetColumnProp[] getColumns() {
        return getProps(ResultSetColumnProp.class);
    }

    /**
     * Returns the maximum row count.
     * @return value of "maxRowCount" or 0
     */
    public int getMaximumRowCount() {
        // Yields 0 when "maxRowCount" is not set.
        return getInt("maxRowCount", 0);
    }

    public String getParticipantDescription() {
        return getDescription();
    }

    public String getParticipantType() {
        return "SQL Result Set";
    }

    /**
     * The relationship argument is ignored.
     */
    public VSParticipant getVSReference(Atom relationship) {
        return getTargetVirtualSpaceParticipant();
    }

    public VirtualSpace getVirtualSpace() {
        VSParticipant vsParticipant = getTargetVirtualSpaceParticipant();
        return vsParticipant != null ? vsParticipant.getVirtualSpace() : null;
    }
 
    public VSParticipant getTargetVirtualSpaceParticipant() {
        return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
    }
   
   public VSTableReference getVSTableReference() {
        // The key "vsTable" must stay equal to the one used in getVSTableReferenceOwnerData, or
        // columns and this class would look at different properties.
        return (VSTableReference) getProp("vsTable", VSTableReference.class);
    }

    public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
        // A new descriptor is built on each call, naming the "vsTable" key, the reference class
        // and this object as owner. ResultSetColumnProp delegates to it for the table its column
        // reference is relative to.
        return new VSReferenceOwnerData<VSTable, VSTableReference>(
                Atom.get("vsTable"), VSTableReference.class, this);
    }

    /**
     * Returns the resolved {@code VSTable} if available or 
     * {@code getVSTableReference().getVSTarget()}.
     * @return the resolved {@code VSTable} if available or 
     * {@code getVSTableReference().getVSTarget()} which may be {@code null}
     */
    public VSTable getVSTable() {
        // A resolved table takes precedence over the reference's own target, which may be null.
        if (resolvedVSTable != null) {
            return resolvedVSTable;
        }
        VSTableReference tRef = getVSTableReference();
        return tRef != null ? tRef.getVSTarget() : null;
    }

    /**
     * Resultset overwrite provided values in virtualSpace table or not.
     * @return value of "overwrite"
     */
    public boolean doOverwrite() {
        return getBool("overwrite");
    }

    @Override
    public void onResolved(VSRelativeReference<?> vSRtor, VSTable vsComponent) {
        resolvedVSTable = vsComponent;
    }

    @Override
    public void onBroken(VSRelativeReference<?> vSRtor, VSTable vsComponent) {
        // The identity check keeps a later resolution when a break is reported for a table that is
        // no longer cached.
        if (vsComponent == resolvedVSTable) {
            resolvedVSTable = null;
        }
    }

    /**
     * Table, row and cell events are ignored; the only state this class keeps is the resolved
     * table.
     */
    @Override
    public void onStateChanged(VSTable vsComponent, IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onSingleSelectionChanged(VSTable vsComponent, int selectedModeRowIndex) {
        // Nothing to do
    }

    @Override
    public void onParentStateChanged(IVSComponent vsComponent,
            IVSComponentState.State state, boolean added) {
        // Nothing to do
    }

    @Override
    public void onRowAdded(VSRow row, int modelRowIndex) {
        // Nothing to do
    }

    @Override
    public void onRowRemoved(VSRow row, int modelRowIndex) {
        // Nothing to do
    }

    @Override
    public void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onCellValueChanged(VSField cell, Value value, GProp<?> cause,
            IPostEventProcessing postEventProcessing) {
        // Nothing to do
    }

    
    public ClassReference getClassReference() {
        return getProp(Atom.CLASS, ClassReference.class);
    }
    
    /**
     * Null when no class reference is configured; otherwise it is whatever the reference supplies
     * as an IResultSetProcessor.
     */
    public IResultSetProcessor getResultSetProcessor() {
        ClassReference classReference = getClassReference();
        return classReference != null ? classReference.
                getRuntimeInstance(IResultSetProcessor.class) : null;
    }

    /**
     * Nothing to prepare, because getVSTable reads the cache or the reference on demand.
     */
    @Override
    public void onVirtualSpaceVirtualized(IAppSessionGyro gyro,
            VirtualSpace vs) {
        // Nothing to do.
    }

}
