package com.galvedor.ws.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.ws.api.IOutputTableProcessor;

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
		return new VSReferenceOwnerData<>(Atom.REFERENCE, VSTableReference.class, this);
		}
	
	public VSTable getVSTable() {
		return getVSTarget();
		}

	public String getDescription() {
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

	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
		}
	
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
