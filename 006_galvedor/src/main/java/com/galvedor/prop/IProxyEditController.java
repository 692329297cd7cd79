package com.galvedor.prop;

/**
 * Controls the edits that a proxy passes from its target back to its source.
 */
public interface IProxyEditController {

	/**
	 * Returns the complex operation that receives the edits now.
	 * @return the operation, or null to edit the source directly
	 */
	IComplexOperation getCurrentComplexOperation();
}
