package com.galvedor.prop;

/**
 * Something that applies, or not, to an environment.
 */
public interface ISelectorExpression {

	/**
	 * Tells if this applies to the environment.
	 * @param env the environment
	 * @return true if selected
	 */
	boolean isSelected(EnvProps env);
}
