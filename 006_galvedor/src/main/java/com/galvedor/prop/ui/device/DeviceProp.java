/*
 * Property that holds a GSimpleDevice, built on GProp. It checks the value type, writes the device
 * to a SendTransaction and reads it back from a ReadTransaction. It also converts the device to
 * and from the comma-separated text made by GSimpleDevice.dataToString, so a value can be offered
 * either as a GSimpleDevice or as that String form, the two classes listed in valueClasses.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

public class DeviceProp extends GProp<GSimpleDevice> {

	public DeviceProp() {
		super();
	}
	
	public DeviceProp(Atom propertyDefinition) {
		super(propertyDefinition);
	}
	
	public DeviceProp(Atom propertyDefinition, GSimpleDevice value) {
		super(propertyDefinition);
		setPropValue(value);
	}
	
	@Override
	public Class<?>[] getValueClasses() {
		return valueClasses;
	}

	/**
	 * Any PropException from the inherited setter is rethrown unchecked as InternalError, so
	 * callers of this typed overload need no throws clause.
	 */
	public boolean setPropValue(GSimpleDevice newValue) {
		try {
			return super.setPropValue(newValue);
		} catch (PropException e) {
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof GSimpleDevice))
			throw new PropTypeException(this, "newValue not GSimpleDevice");
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object propValue) {
		((GSimpleDevice)propValue).append(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction) throws PropException {
		// Reads width, height, orientation flag and name in the same order GSimpleDevice.append
		// writes them, then stores the result through the PropMgr-aware setter.
		return setPropValue(new GSimpleDevice(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String encoded) throws PropException {
		try {
			return new GSimpleDevice(encoded);
		} catch (Exception e) {
			throw new PropException(this, "fromElementString error: "+e, e);
		}
	}

	@Override
	public String toElementString(Object value) {
		return ((GSimpleDevice)value).dataToString();
	}

	@Override
	protected Object getPropValue0(Object internalValue, int typeCode) throws Exception {
		switch (typeCode) {
		case 1:
			return ((GSimpleDevice)internalValue).dataToString();
		default:
			throw new IllegalArgumentException("invalid index: "+typeCode);
		}
	}

	@Override
	protected Object toNativeValue0(Object propValue, int typeCode) throws Exception {
		switch (typeCode) {
		case 1:
			return new GSimpleDevice((String)propValue);
		default:
			throw new IllegalArgumentException("invalid index: "+typeCode);
		}
	}

	private static final Class<?>[] valueClasses = new Class<?>[] {
		GSimpleDevice.class
		, String.class
	};
	
}
