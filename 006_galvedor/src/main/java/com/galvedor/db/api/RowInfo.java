package com.galvedor.db.api;

import com.galvedor.Value;
import com.galvedor.db.prop.ResultSetProps;
import com.galvedor.prop.vs.VSTable;

import java.sql.ResultSet;

/**
 * A result set row about to be put into a VSTable, given to
 * {@link IResultSetRowProcessor#processRow(RowInfo)}. The arrays are indexed
 * by the result set column props ({@code ResultSetProps.getColumns()}); they
 * may be longer than the column count.
 */
public class RowInfo {

    private final ResultSetProps props;
    private final VSTable vsTable;
    private final ResultSet resultSet;
    private int[] vsColumnIndices;
    private Value.Type[] valueTypes;
    private int[] sqlColumnIndices;
    private Object[] sqlValues;
    private Value[] values;

    public RowInfo(ResultSetProps props, VSTable vsTable, ResultSet resultSet,
            int[] vsColumnIndices, Value.Type[] valueTypes, int[] sqlColumnIndices,
            Object[] sqlValues, Value[] values) {
        this.props = props;
        this.vsTable = vsTable;
        this.resultSet = resultSet;
        initialize(vsColumnIndices, valueTypes, sqlColumnIndices, sqlValues, values);
    }

    /**
     * Sets the data of the next row.
     */
    public void initialize(int[] vsColumnIndices, Value.Type[] valueTypes,
            int[] sqlColumnIndices, Object[] sqlValues, Value[] values) {
        this.vsColumnIndices = vsColumnIndices;
        this.valueTypes = valueTypes;
        this.sqlColumnIndices = sqlColumnIndices;
        this.sqlValues = sqlValues;
        this.values = values;
    }

    public ResultSetProps getResultSetProps() {
        return props;
    }

    /**
     * @return the virtualized VSTable the row goes to
     */
    public VSTable getVSTable() {
        return vsTable;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * @return the VSTable column index of each column, -1 where not mapped
     */
    public int[] getVSColumnIndices() {
        return vsColumnIndices;
    }

    public Value.Type[] getValueTypes() {
        return valueTypes;
    }

    /**
     * @return the one-based SQL column index of each column
     */
    public int[] getSQLColumnIndices() {
        return sqlColumnIndices;
    }

    /**
     * @return the values as read from the result set
     */
    public Object[] getSQLValues() {
        return sqlValues;
    }

    /**
     * @return the converted values that are put into the VSTable (may be replaced)
     */
    public Value[] getValues() {
        return values;
    }
}
