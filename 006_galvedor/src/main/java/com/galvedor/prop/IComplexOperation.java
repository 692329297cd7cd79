package com.galvedor.prop;

/**
 * An operation that groups several property edits into one.
 */
public interface IComplexOperation {

	/**
	 * Edits made through the operation are grouped into one.
	 */
	boolean setPropValue(GProp<?> prop, Object value) throws PropException;

	boolean addProp(PropCnr parent, GProp<?> prop) throws PropException;

	boolean removeProp(GProp<?> prop) throws PropException;
}
