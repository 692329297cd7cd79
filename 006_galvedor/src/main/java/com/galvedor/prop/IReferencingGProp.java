package com.galvedor.prop;

import java.util.Set;

/**
 * A property that references one or more other properties.
 */
public interface IReferencingGProp {

	/**
	 * Returns the kind of reference.
	 * @return the reference type
	 */
	IPropReference.IRefType getReferenceType();

	/**
	 * Tells if this property references more than one target.
	 * @return true for several targets, see {@link #getDirectReferencedTargetSet()}
	 */
	boolean isReferencingMultipleTargets();

	/**
	 * Returns the referenced target of a single reference.
	 * @return the target, or null
	 */
	IGProp<?> getDirectReferencedTarget();

	/**
	 * Returns the referenced targets of a multiple reference.
	 * @return the targets found, or null
	 */
	Set<IGProp<?>> getDirectReferencedTargetSet();
}
