package com.galvedor.db.prop;

import com.galvedor.Value;
import com.galvedor.db.SQLDataTypesHelper;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableColumnReferenceOwner;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;

public class ResultSetColumnProp extends AbstractVSVariable<VSColumnHeader, VSTableColumnReference> 
        implements IVSColumnListener, IVSTableColumnReferenceOwner  {

    /**
     * The label is stored under this plain string key rather than an Atom.
     */
    public static final String COLUMN_LABEL = "columnLabel";

    private VSColumnHeader resolvedVSColumn;

    public ResultSetColumnProp() {
    }

    public ResultSetColumnProp(Atom kind) {
        super(kind);
    }

    @Override
    public ResultSetColumnProp clone() {
        ResultSetColumnProp copy = (ResultSetColumnProp) super.clone();
        // A clone must not share the original's resolved column. The copy falls back to
        // getVSTarget() until it is resolved again.
        copy.resolvedVSColumn = null;
        return copy;
    }

    /**
     * The parent must be a ResultSetProps, otherwise this throws ClassCastException. Returns null
     * when the object has no parent.
     */
    public ResultSetProps getResultSetProps() {
        return (ResultSetProps) getParent();
    }

    @Override
    public Class<VSColumnHeader> getVSPropertyClass() {
        return VSColumnHeader.class;
    }

    @Override
    public Class<VSTableColumnReference> getVSReferenceClass() {
        return VSTableColumnReference.class;
    }

    @Override
    public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
        // The table reference data is owned by the parent result set, so this throws
        // NullPointerException when there is no parent.
        return getResultSetProps().getVSTableReferenceOwnerData();
    }

    @Override
    public VSTable getVSTable(VSTableColumnReference tableColumnReference) {
        // Our reference is the same as the ResultSetProps as it references a
        // column of the result set table.
        ResultSetProps resultSetProps = (ResultSetProps) getParent();
        return resultSetProps != null ? resultSetProps.getVSTable() : null;
    }
    
    public VSColumnHeader getVSColumn() {
        return resolvedVSColumn != null ? resolvedVSColumn : getVSTarget();
    }

    protected void setColumnIndex(int index) {
        setInt(Atom.INDEX, index);
    }

    public int getColumnIndex() {
        return getInt(Atom.INDEX);
    }

    protected void setColumnName(String name) {
        // The column name is stored as the variable name, so anything that looks up variables by
        // name finds the column under it.
        setVariableName(name);
    }

    /**
     * Returns the name of the column.
     * @return the name of the column
     */
    public String getColumnName() {
        return getVariableName();
    }

    protected void setColumnLabel(String label) {
        // Null removes the property instead of storing a null string, so getColumnLabel then
        // returns null.
        if (label == null) {
            removeProp2(COLUMN_LABEL);
        }
        else {
            setString(COLUMN_LABEL, label);
        }
    }

    /**
     * Returns the columns label if there is any or {@code null}.
     * @return the columns label or null
     */
    public String getColumnLabel() {
        return getString(COLUMN_LABEL);
    }

    protected void setSQLDataType(int type) {
        setInt(Atom.TYPE, type);
    }

    /**
     * Returns the SQL value type of this value holder. This MUST be one of 
     * {@code java.sql.Types}.
     * @return one of {@code java.sql.Types}
     */
    public int getSQLDataType() {
        return getInt(Atom.TYPE, 0);
    }

    /**
     * Retuns the textual representation of the SQL value type or 
     * {@code unknown} if the type is not known
     * @return the textual representation of the SQL value type
     */
    public String getSQLDataTypeString() {
        String teStr = SQLDataTypesHelper.getSQLDataTypeString(getSQLDataType());
        return teStr != null ? teStr : "unknown";
    }

    public boolean isNullable() {
        // A column counts as nullable unless false was stored explicitly.
        return getBool(Atom.NULL, true);
    }

    protected void setNullable(boolean nullable) {
        // True is the default, so it is represented by removing the property. Only false is ever
        // stored.
        if (nullable) {
            removeProp2(Atom.NULL);
        }
        else {
            setBool(Atom.NULL, false);
        }
    }

    public String getDescription() {
        return getString(Atom.DESCR);
    }

    @Override
    public Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> vSRtor) {
        // Can return null when the SQL type has no Value.Type mapping.
        return Value.typeFromSQLType(getSQLDataType());
    }

    @Override
    public void onResolved(VSRelativeReference<?> vSRtor, VSColumnHeader vsComponent) {
        resolvedVSColumn = vsComponent;
    }

    @Override
    public void onBroken(VSRelativeReference<?> vSRtor, VSColumnHeader vsComponent) {
        // The cache is cleared only when the broken column is the cached one, so a notice about an
        // older column keeps a newer resolution.
        if (vsComponent == resolvedVSColumn) {
            resolvedVSColumn = null;
        }
    }

    @Override
    public void onStateChanged(VSColumnHeader vsComponent, IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onParentStateChanged(IVSComponent vsComponent,
            IVSComponentState.State state, boolean added) {
        // Nothing to do
    }

    @Override
    public void onSingleSelectionChanged(VSColumnHeader vsComponent, 
            int selectedModeRowIndex) {
        // Nothing to do
    }

    @Override
    public void onSelectionChanged(VSColumnHeader vsComponent, VSRow row, 
            int selectedModeRowIndex, boolean selected) {
        // Nothing to do
    }

    @Override
    public void onRowAdded(VSColumnHeader vsComponent, VSRow row, 
            int modelRowIndex) {
        // Nothing to do
    }

    @Override
    public void onRowRemoved(VSColumnHeader vsComponent, VSRow row, 
            int modelRowIndex) {
        // Nothing to do
    }

    @Override
    public void onStateChanged(VSColumnHeader vsComponent, VSField vsField, 
            IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onCellValueChanged(VSColumnHeader vsComponent, VSField vsField, 
            Value value, GProp<?> cause, IPostEventProcessing postEventProcessing) {
        // Nothing to do
    }


}
