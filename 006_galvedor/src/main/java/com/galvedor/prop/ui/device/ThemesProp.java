/*
 * Stores a GThemes value as a property and converts it between forms: appendPropValue and
 * initializeValue write and read the desktop then mobile masks on transactions, fromElementString
 * and toElementString use the "desktop;mobile" names string, and type code 1 of getPropValue0 and
 * toNativeValue0 maps to that same string.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

/**
 * Property holding the {@link GThemes} allowed in a folder.
 */
public class ThemesProp extends GProp<GThemes> {

	public ThemesProp() {
		super();
	}
	
	public ThemesProp(Atom propertyDefinition) {
		super(propertyDefinition);
	}
	
	@Override
	public Class<?>[] getValueClasses() {
		return valueClasses;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		// Only a GThemes passes, which the casts in the conversion methods below rely on.
		if (!(newValue instanceof GThemes))
			throw new PropTypeException(this, "newValue not GThemes");
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object propValue) {
		((GThemes)propValue).append(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction) throws PropException {
		// Reads the two signed masks in the order append writes them, desktop then mobile.
		return setPropValue(new GThemes(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String encoded) throws PropException {
		// A string without ';' makes the GThemes constructor throw IllegalArgumentException,
		// rethrown here as a PropException keeping the cause.
		try {
			return new GThemes(encoded);
		} catch (Exception e) {
			throw new PropException(this, "fromElementString error: "+e, e);
		}
	}

	@Override
	public String toElementString(Object value) {
		return ((GThemes)value).dataToString();
	}

	@Override
	protected Object getPropValue0(Object internalValue, int typeCode) throws Exception {
		switch (typeCode) {
		case 1:
			return ((GThemes)internalValue).dataToString();
		default:
			throw new IllegalArgumentException("invalid index: "+typeCode);
		}
	}

	@Override
	protected Object toNativeValue0(Object propValue, int typeCode) throws Exception {
		switch (typeCode) {
		case 1:
			return new GThemes((String)propValue);
		default:
			throw new IllegalArgumentException("invalid index: "+typeCode);
		}
	}

	private static final Class<?>[] valueClasses = new Class<?>[] {
		GThemes.class
		, String.class
	};
	
}
