package com.galvedor.prop;

/**
 * An error item together with the reference name of the property that has it.
 */
public final class PropErrorItemOrigin {
	public final String reference;
	public final IPropErrorItem errorItem;

	public PropErrorItemOrigin(GProp<?> prop, IPropErrorItem errorItem) {
		// The name is taken once. A later rename of the property does not change it.
		this.reference = prop.getReferencePropNameNoAssert();
		this.errorItem = errorItem;
	}

	@Override
	public String toString() {
		return '[' + this.reference + "] " + this.errorItem;
	}
}
