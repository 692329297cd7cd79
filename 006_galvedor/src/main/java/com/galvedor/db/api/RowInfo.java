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
    private Value[] values;

    public RowInfo(ResultSetProps props, VSTable vsTable, ResultSet resultSet,
            int[] vsColumnIndices, Value.Type[] valueTypes, int[] sqlColumnIndices,
            Object[] sqlValues, Value[] values) {
        this.props = props;
        this.vsTable = vsTable;
        // The first row goes through initialize, the same path as every later row.
        initialize(vsColumnIndices, valueTypes, sqlColumnIndices, sqlValues, values);
    }

    /**
     * Sets the data of the next row. Of the arrays that the actor hands on,
     * a row processor uses the values.
     */
    public void initialize(int[] vsColumnIndices, Value.Type[] valueTypes,
            int[] sqlColumnIndices, Object[] sqlValues, Value[] values) {
        // Only the values array is kept, and it is kept by reference. Elements a row processor
        // replaces in it are seen by whoever passed it in.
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

    /**
     * @return the converted values that are put into the VSTable (may be replaced)
     */
    public Value[] getValues() {
        return values;
    }
}
