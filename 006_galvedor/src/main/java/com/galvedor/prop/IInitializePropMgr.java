package com.galvedor.prop;

/**
 * A property that is handed the property manager of the tree it was loaded into.
 * {@link PropFactory} calls it once the property tree has been built.
 */
public interface IInitializePropMgr {
	/**
	 * Called once the property tree has been built.
	 */
	void initialize(PropMgr mgr);
}
