package com.galvedor.prop;

/**
 * A container whose child properties reference other properties; the references are checked by the container's verification.
 */
public interface IReferencingPropCnr {

	/**
	 * Returns the kind of reference.
	 * @return the reference type
	 */
	IPropReference.IRefType getReferenceType();

	/**
	 * Tells if the container has several referencing properties.
	 * @return true to use {@link #getReferencingProps()}, false to use {@link #getReferencingProp()}
	 */
	boolean usesMultipleReferencing();

	/**
	 * Returns the single referencing property.
	 * @return the property, or null
	 */
	IReferencingGProp getReferencingProp();

	/**
	 * Returns the referencing properties.
	 * @return the properties, or null
	 */
	IReferencingGProp[] getReferencingProps();
}
