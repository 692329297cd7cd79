/*
 * Screen action container that adds nothing to ScreenActionsProp beyond its distinct type.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;

public class ScreenActionGroupProp extends ScreenActionsProp {

	public ScreenActionGroupProp() {}

	public ScreenActionGroupProp(Atom n) {
		super(n);
	}

}
