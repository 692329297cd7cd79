package com.galvedor.ws.prop;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.ws.api.IOutputTableProcessor;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Output variable bound to a VS table. Its variable name is the reply path of the rows, and its
 * OutputColumn children give the columns.
 */
public class OutputTable extends AbstractVSVariable<VSTable, VSTableReference> implements IClassInstantiationAtResolve {

	public OutputTable() { }

	public OutputTable(Atom propName) {
		super(propName);
		}
	
	@Override
	public OutputTable clone() {
		return (OutputTable) super.clone();
		}
	
	public OutputVariables getOutputVariables() {
		return getParent(OutputVariables.class);
		}
	
	public OutputProps getOutputProps() {
		OutputVariables outputVariables = getOutputVariables();
		return outputVariables != null ? outputVariables.getOutputProps() : null;
		}
	
	@Override
	public boolean usesPropIndex() {
		return true;
		}
	
	@Override
	public Class<VSTable> getVSPropertyClass() {
		return VSTable.class;
		}
	
	@Override
	public Class<VSTableReference> getVSReferenceClass() {
		return VSTableReference.class;
		}
	
	public boolean setVSRelativeReference(String vsRelativeReference) {
		return setProp2(new VSTableReference(Atom.REFERENCE, vsRelativeReference));
		}

	public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
		// A new owner data object on each call, keyed by REFERENCE with this table as owner.
		return new VSReferenceOwnerData<>(Atom.REFERENCE, VSTableReference.class, this);
		}
	
	public VSTable getVSTable() {
		return getVSTarget();
		}

	public String getDescription() {
		// Same fallback as OutputColumn: "<unnamed>" when the variable has no name.
		String description = getString(Atom.DESCR);
		if (description != null && !description.isEmpty()) {
			return description;
			}
		String outputTableName = getVariableName();
		if (outputTableName == null || outputTableName.isEmpty()) {
			outputTableName = "<unnamed>";
			}
		return "Table " + outputTableName + ", reference " + getReferencePropName();
		}

	/**
	 * Replaces the rows of the table of the session by one row per element of a reply. A column takes the value at
	 * the path of its {@link OutputColumn} relative to the path of the table ("" is the element itself), or its null
	 * replacement where the element has none.
	 * @param gyro the application session, or null for the table itself
	 * @param elements the elements of the reply, one per row
	 * @param cellValue gives the value of an element at a relative path, or null
	 * @param cause the property that sets the values
	 * @return false if the table is not found or a value cannot be converted to its column
	 */
	public boolean setRows(IAppSessionGyro gyro, List<?> elements, BiFunction<Object, String, Object> cellValue, GProp<?> cause) {
		VSTable table = getVSTable();
		if (table != null && gyro != null) {
			// Each session fills its own virtualised copy of the table; with a null session the
			// table itself is filled.
			table = gyro.getVirtualizedVSComponent(table);
			}
		if (table == null) {
			ILog.SEVERE(getClass(), "Failed locating the VSTable of the output table", this);
			return false;
			}
		String path = getVariableName();
		boolean ok = true;
		// Existing rows are dropped before any value is read, so a later conversion failure leaves
		// a partly filled table rather than the old rows.
		table.clear();
		for (Object element: elements) {
			// One row per element; an empty list leaves the table empty.
			VSRow row = table.insertRow(new Value[0], Integer.MAX_VALUE);
			for (OutputColumn column: getProps(OutputColumn.class)) {
				String columnPath = column.getVariableName();
				VSColumnHeader header = column.getVSColumnHeader();
				// Columns without a variable name or a resolved header are skipped.
				if (columnPath == null || header == null) {
					continue;
					}
				// Makes the column path relative. With table path "items", "items/price" becomes
				// "price" and "items" becomes "". A path outside the table is passed unchanged.
				if (columnPath.startsWith(path + '/')) {
					columnPath = columnPath.substring(path.length() + 1);
					}
				else if (columnPath.equals(path)) {
					columnPath = "";
					}
				Object value = cellValue.apply(element, columnPath);
				try {
					row.getField(header.getColumnIndex()).setValue(value != null ? value : column.getNullReplacement(), true, cause);
					}
				catch (ValueConversionException x) {
					// The remaining cells are still filled after a failure.
					ILog.SEVERE(getClass(), "Failed setting VS Table value: " + x.getMessage(), column, "Value = " + value);
					ok = false;
					}
				}
			}
		return ok;
		}

	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
		}
	
	/**
	 * Null when no class is set or the instance is not an IOutputTableProcessor.
	 */
	public IOutputTableProcessor getOutputTableProcessor() {
		ClassReference outputTableProcessorRef = getClassReference();
		if (outputTableProcessorRef != null) {
			Object outputTableProcessor = outputTableProcessorRef.getRuntimeInstance();
			if (outputTableProcessor instanceof IOutputTableProcessor) {
				return (IOutputTableProcessor) outputTableProcessor;
				}
			}
		return null;
		}

}
