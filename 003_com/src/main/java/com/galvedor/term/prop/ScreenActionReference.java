/*
 * Reference property whose target must be a ScreenActionProp. It reports the terminal screen
 * action reference type and accepts a target only when it is that class or a subclass of it.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.FixedVirtualizedAbstractReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

public class ScreenActionReference extends FixedVirtualizedAbstractReference<ScreenActionProp> {

	public ScreenActionReference() {
		super();
	}
	
	public ScreenActionReference(Atom n) {
		super(n);
	}

	public ScreenActionReference(Atom n,String ref) {
		super(n,ref);
	}

	public IPropReference.IRefType getReferenceType() {
		return IPropReference.RefType.TerminalScreenAction;
	}

	@Override
	public Class<ScreenActionProp> getPropertyClass() {
		return ScreenActionProp.class;
	}

	@Override
	public boolean isReferenceValid(GProp<?> prop) {
		return (prop instanceof ScreenActionProp);
	}
	
}
