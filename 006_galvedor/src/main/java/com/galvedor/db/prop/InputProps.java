/*
 * Binds values held in a virtual space to the named parameters of a JDBC statement for a query's
 * input definition. bind walks the statement's map from parameter name to positions and finds the
 * child InputVariable with that name. It takes that variable's VSField and asks the app session
 * for the virtualized counterpart of that field. It then sets every position of the parameter with
 * a setter chosen by the variable's SQL type. Names whose variable has no VSField are returned to
 * the caller rather than failing. The class also exposes the participant under Atom.VIRTUALSPACE
 * and an optional runtime IQueryStatementInput from its class reference.
 */
package com.galvedor.db.prop;

import com.galvedor.IntArrayList;
import com.galvedor.Value;
import com.galvedor.db.api.IQueryStatementInput;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSVariables;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.sql.NamedParameterStatement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;

/**
 * "Input" of a "Query" where substitution values are bound to actual JDBC 
 * input values.
 *
 */
public class InputProps extends VSVariables implements IClassInstantiationAtResolve, IVSParticipant {

    public InputProps() {
    }

    public InputProps(Atom kind) {
        super(kind);
    }

    @Override
    public InputProps clone() {
        return (InputProps) super.clone();
    }

    /**
     * The cast throws ClassCastException when this node is placed under a parent of another type.
     */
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

    public InputVariable[] getInputVariables() {
        return getProps(InputVariable.class);
    }

    /**
     * Linear scan over the child InputVariable props, in the order getProps returns them; with
     * duplicate names the first one found wins, and a null name throws NullPointerException.
     */
    public InputVariable getInputVariable(String name) {
        for (InputVariable inputVariable : getInputVariables()) {
            if (name.equals(inputVariable.getVariableName())) {
                return inputVariable;
            }
        }
        return null;
    }

    public String getParticipantDescription() {
        return getDescription();
    }

    public String getParticipantType() {
        return "SQL query statement input";
    }

    /**
     * The relationship argument is ignored, so every relationship yields the same input
     * participant.
     */
    public VSParticipant getVSReference(Atom relationship) {
        return getInputVSParticipant();
    }

    /**
     * Yields null when no participant is attached under Atom.VIRTUALSPACE.
     */
    public VirtualSpace getVirtualSpace() {
        VSParticipant vsParticipant = getInputVSParticipant();
        return vsParticipant != null ? vsParticipant.getVirtualSpace() : null;
    }

    public VSParticipant getInputVSParticipant() {
        return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
    }

    /**
     * Uses the provided {@code NamedParameterStatement} to {@code set} the 
     * previously specified substitution parameter values of the statement taking 
     * each value from the attached virtualized component.
     * @param appGyro
     * @param statement
     * @return a possibly empty array of all variable names that have no mapping 
     * to a field and value
     * @throws SQLException
     * @throws ValueConversionException
     */
    public String[] bind(AppSessionGyro appGyro,
            NamedParameterStatement statement) throws SQLException, ValueConversionException {
        // Collects parameter names that have a definition but no VSField, so the caller can decide
        // how to handle them.
        ArrayList<String> noValueBindsList = new ArrayList<String>();
        PreparedStatement preparedStatement = statement.getPreparedStatement();
        // Each entry maps one parameter name to every position where it occurs. For example, a
        // name used at positions 1 and 3 gets the same value set twice.
        for (Map.Entry<String, IntArrayList> entry : statement.getIndiciesMap().entrySet()) {
            String name = entry.getKey();
            InputVariable inputVariable = getInputVariable(name);
            // A parameter with no matching definition aborts the whole bind. Positions already set
            // by earlier entries stay set on the prepared statement.
            if (inputVariable == null) {
                throw new SQLException("Input variable definition '" + name
                        + "' not found database transaction definition");
            }
            VSField vsField = inputVariable.getVSField();
            // A missing VSField is not an error. The name is recorded and its positions are left
            // unset.
            if (vsField == null) {
                noValueBindsList.add(name);
                continue;
            }
            // The definition's field only describes the source, and the actual value is read from
            // the session's virtualized copy of it.
            VSField virtualSpaceComponent = appGyro.getVirtualizedVSComponent(
                            vsField);
            if (virtualSpaceComponent == null) {
                throw new SQLException("Input variable definition '" + name
                        + "' mapped to VSField '" + vsField.getReferencePropName()
                        + "' does not have a virtualized counterpart");
            }
            // Alright, I do believe we can set it to the preparedStatement
            int sqlDataType = inputVariable.getSQLDataType();
            // Zero is the default getSQLDataType returns when Atom.TYPE is absent. Because
            // java.sql.Types.NULL is also 0, a variable typed NULL is rejected the same way.
            if (sqlDataType == 0) {
                throw new SQLException("Input variable definition '" + name
                        + "' has no SQL value type assigned");
            }
            // The three temporal types skip the Value.Type mapping and convert the raw value
            // straight to the matching java.sql class.
            switch (sqlDataType) {
                case Types.DATE:
                    Date date = virtualSpaceComponent.getRawValue().toSQLDate();
                    for (int index : entry.getValue().toArray()) {
                        preparedStatement.setDate(index, date);
                    }
                    break;
                case Types.TIME:
                    Time time = virtualSpaceComponent.getRawValue().toSQLTime();
                    for (int index : entry.getValue().toArray()) {
                        preparedStatement.setTime(index, time);
                    }
                    break;
                case Types.TIMESTAMP:
                    Timestamp timestamp = virtualSpaceComponent.getRawValue().
                            toSQLTimestamp();
                    for (int index : entry.getValue().toArray()) {
                        preparedStatement.setTimestamp(index, timestamp);
                    }
                    break;
                default:
                    // Every other SQL type must map to a Value.Type, which decides which Java
                    // object getValue produces.
                    Value.Type valueType = Value.typeFromSQLType(sqlDataType);
                    if (valueType == null) {
                        throw new SQLException("Input variable definition '" + name
                                + "' has no SQL type '"
                                + inputVariable.getSQLDataTypeString()
                                + "' mapping to a Value.Type");
                    }
                    Object javaValue = virtualSpaceComponent.getValue(valueType);
                    // Per JDBC, the scale argument counts digits after the decimal point for
                    // DECIMAL and NUMERIC and is ignored for most other types. For example, a
                    // BigDecimal of 12.50 passes scale 2, and any non-BigDecimal passes 0.
                    int scale = javaValue instanceof BigDecimal
                                ? ((BigDecimal) javaValue).scale()
                                : 0;
                    for (int index : entry.getValue().toArray()) {
                        preparedStatement.setObject(index, javaValue,
                                sqlDataType, scale);
                    }
                    break;
            }
        }
        // Empty when every parameter had a mapped field.
        return noValueBindsList.toArray(new String[noValueBindsList.size()]);
    }


    public ClassReference getClassReference() {
        return getProp(Atom.CLASS, ClassReference.class);
    }
    
    /**
     * Null when no class reference is configured; otherwise it is whatever the reference supplies
     * as an IQueryStatementInput.
     */
    public IQueryStatementInput getInputProvider() {
        ClassReference classReference = getClassReference();
        return classReference != null ? classReference.
                getRuntimeInstance(IQueryStatementInput.class) : null;
    }

    /**
     * Nothing is cached on virtualization, because bind looks up the virtualized field each time
     * it runs.
     */
    @Override
    public void onVirtualSpaceVirtualized(IAppSessionGyro gyro,
            VirtualSpace vs) {
        // Nothing to do.
    }

}
