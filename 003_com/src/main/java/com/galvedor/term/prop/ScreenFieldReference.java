/*
 * Base-relative reference property whose target must be a ScreenFieldProp. It reports the terminal
 * screen field reference type and accepts a target only when it is that class or a subclass.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.AbstractFixedVirtualizedBaseRelativeReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

public class ScreenFieldReference extends AbstractFixedVirtualizedBaseRelativeReference<ScreenFieldProp> {

	public ScreenFieldReference() {
		super();
	}
	
	public ScreenFieldReference(Atom n) {
		super(n);
	}

	public ScreenFieldReference(Atom n,String ref) {
		super(n,ref);
	}

	/**
	 * Tags this reference as a screen field reference, distinct from the screen action reference
	 * type.
	 */
	public IPropReference.IRefType getReferenceType() {
		return IPropReference.RefType.TerminalScreenField;
	}

	@Override
	public Class<ScreenFieldProp> getPropertyClass() {
		return ScreenFieldProp.class;
	}

	@Override
	public boolean isReferenceValid(GProp<?> prop) {
		return (prop instanceof ScreenFieldProp);
	}
	
}
