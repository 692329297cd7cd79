/*
 * Narrows KStringProp to PLAIN texts: validation runs the KString type check first and then
 * rejects HTML values.
 */
package com.galvedor.prop;

import com.galvedor.text.KString;

/**
 * KString property that only holds PLAIN texts.
 */
public class PlainKStringProp extends KStringProp {

	public PlainKStringProp() {
	}

	public PlainKStringProp(Atom atom) {
		super(atom);
	}

	public PlainKStringProp(Atom atom, KString value) {
		super(atom, value);
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		// The parent check runs first so the cast below cannot meet a non-KString.
		super.validatePropType(newValue);
		if (((KString) newValue).isHTML()) {
			throw new PropTypeException(this, "newValue is a HTML KString, must be PLAIN");
		}
	}
}
