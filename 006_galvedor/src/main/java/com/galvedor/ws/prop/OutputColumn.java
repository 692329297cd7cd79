/*
 * Binds an output variable to one column header of the virtual space table that its parent
 * OutputTable targets. It also carries the column's settings: null omission, a null replacement
 * value, an identification flag and an optional converter class. Lookups of the table, variables
 * and props go through the parent OutputTable, and those accessors return null when the column has
 * none.
 */
package com.galvedor.ws.prop;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.IVSTableColumnReferenceOwner;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.ws.api.IOutputVariableConverter;

public class OutputColumn extends AbstractVSVariable<VSColumnHeader, VSTableColumnReference> 
		implements IClassInstantiationAtResolve, IVSTableColumnReferenceOwner {

	public OutputColumn() { }

	public OutputColumn(Atom propName) {
		super(propName);
		}
	
	@Override
	public OutputColumn clone() {
		return (OutputColumn) super.clone();
		}
	
	public OutputTable getOutputTable() {
		return getParent(OutputTable.class);
		}
	
	public OutputVariables getOutputVariables() {
		OutputTable outputTable = getOutputTable();
		return outputTable != null ? outputTable.getOutputVariables() : null;
		}
			
	public OutputProps getOutputProps() {
		OutputTable outputTable = getOutputTable();
		return outputTable != null ? outputTable.getOutputProps() : null;
		}
			
	@Override
	public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
		return getOutputTable().getVSTableReferenceOwnerData();
		}

	@Override
	public VSTable getVSTable(VSTableColumnReference reference2) {
		OutputTable outputTable = getOutputTable();
		return outputTable != null ? outputTable.getVSTable() : null; 
		}

	@Override
	public Class<VSColumnHeader> getVSPropertyClass() {
		return VSColumnHeader.class;
		}

	@Override
	public Class<VSTableColumnReference> getVSReferenceClass() {
		return VSTableColumnReference.class;
		}

	public boolean setVSRelativeReference(String vsRelativeReference) {
		return setProp2(new VSTableColumnReference(Atom.REFERENCE, vsRelativeReference));
		}

	public VSColumnHeader getVSColumnHeader() {
		return getVSTarget();
		}

	public String getDescription() {
		String description = getString(Atom.DESCR);
		if (description != null && !description.isEmpty()) {
			return description;
			}
		// Without a description the label is built from the variable name, for example "Table
		// price, reference " plus the reference prop name, or with "<unnamed>" when there is no
		// name.
		String outputTableName = getVariableName();
		if (outputTableName == null || outputTableName.isEmpty()) {
			outputTableName = "<unnamed>";
			}
		return "Table " + outputTableName + ", reference " + getReferencePropName();
		}

	public boolean isNullOmit() {
		return getBool(Atom.NULL);
		}

	public Value getNullReplacement() {
		// OutputTable.setRows writes this value when the reply gives null for the column's path.
		return getPropValue(Atom.VALUE, Value.class);
		}

	public boolean isIdentification() {
		// Defaults to true when the setting is absent.
		return getBool(Atom.ID, true);
		}

	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
		}

	/**
	 * Returns null when no class is configured or when its instance does not implement
	 * IOutputVariableConverter.
	 */
	public IOutputVariableConverter getOutputVariableConverter() {
		ClassReference outputVariableConverterRef = getClassReference();
		if (outputVariableConverterRef != null) {
			Object outputVariableConverter = outputVariableConverterRef.getRuntimeInstance();
			if (outputVariableConverter instanceof IOutputVariableConverter) {
				return (IOutputVariableConverter) outputVariableConverter;
				}
			}
		return null;
		}

}
