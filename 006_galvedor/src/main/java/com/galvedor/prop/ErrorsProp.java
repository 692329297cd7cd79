package com.galvedor.prop;

/**
 * Container of the error properties of a property tree, kept under {@link Atom#ERROR}.
 */
public class ErrorsProp extends PropCnr {

	public ErrorsProp() {
	}

	public ErrorsProp(Atom atom) {
		super(atom);
	}

	@Override
	public ErrorsProp clone() throws CloneNotSupportedException {
		// The covariant return spares callers a cast.
		return (ErrorsProp)super.clone();
	}
}
