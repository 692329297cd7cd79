package com.galvedor.db.prop;

import com.galvedor.Value;
import com.galvedor.db.SQLDataTypesHelper;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSRelativeReference;

/**
 * SQL Input variable.
 *
 */
public class InputVariable extends AbstractVSVariable<VSField, VSFieldReference> 
implements IVSFieldListener {

    /**
     * Set by onResolved and cleared by onBroken. While set, it takes precedence over
     * getVSTarget().
     */
    private VSField resolvedVSField;

    public InputVariable() {
    }

    public InputVariable(Atom kind) {
        super(kind);
    }

    @Override
    public InputVariable clone() {
        InputVariable copy = (InputVariable) super.clone();
        // A clone must not share the original's resolved field. The copy falls back to
        // getVSTarget() until it is resolved again.
        copy.resolvedVSField = null;
        return copy;
    }

    @Override
    public Class<VSField> getVSPropertyClass() {
        return VSField.class;
    }

    @Override
    public Class<VSFieldReference> getVSReferenceClass() {
        return VSFieldReference.class;
    }

    /**
     * Returns the resolved {@code VSField} if available or 
     * {@code getVSTarget()}.
     * @return the resolved {@code VSField} if available or 
     * {@code getVSTarget()} which may be {@code null}
     */
    public VSField getVSField() {
        return resolvedVSField != null ? resolvedVSField : getVSTarget();
    }

    /**
     * Internal method used to set the SQL value type.
     * @param type one of java.sql.Types
     * @return <code>true</code> if value has changed
     */
    protected boolean setSQLDataType(int type) {
        return setInt(Atom.TYPE, type);
    }

    /**
     * Returns the SQL value type of this value holder. This MUST be one of 
     * {@code java.sql.Types}.
     * @return one of {@code java.sql.Types}
     */
    public int getSQLDataType() {
        // Returns 0 when no type is stored, and InputProps.bind rejects that value.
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

    public String getDescription() {
        return getString(Atom.DESCR);
    }

    @Override
    public Value.Type getBestVSFieldValueType(VSRelativeReference<?> vSRtor) {
        // Can return null when the SQL type has no Value.Type mapping.
        return Value.typeFromSQLType(getSQLDataType());
    }

    @Override
    public void onResolved(VSRelativeReference<?> vSRtor, VSField vsComponent) {
        resolvedVSField = vsComponent;
    }

    @Override
    public void onBroken(VSRelativeReference<?> vSRtor, VSField vsComponent) {
        // The cache is cleared only when the broken field is the cached one, so a break notice for
        // an older field keeps a newer resolution.
        if (resolvedVSField == vsComponent) {
            resolvedVSField = null;
        }
    }

    @Override
    public void onStateChanged(VSField vsComponent, IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onParentStateChanged(IVSComponent vsComponent,
            IVSComponentState.State state, boolean added) {
        // Nothing to do
    }

    @Override
    public void onValueChanged(VSField vsComponent, Value value,
            GProp<?> cause, IPostEventProcessing postEventProcessing) {
        // Nothing to do
    }
}
