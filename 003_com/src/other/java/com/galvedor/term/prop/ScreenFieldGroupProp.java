/*
 * Field container that adds nothing to ScreenFieldsProp beyond its distinct type.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;

public class ScreenFieldGroupProp extends ScreenFieldsProp {

	public ScreenFieldGroupProp() {}

	public ScreenFieldGroupProp(Atom n) {
		super(n);
	}

}
