/*
 * An integer property that stores its value as Integer and also accepts a String, which it trims
 * and parses. Conversions select a value class by index: index 1 is String, and for any other
 * index the value must be a Number holding an exact int. On the transport side the value is
 * written and read as one signed integer, with 0 written when unset.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Integer property.
 */
public class IntProp extends GProp<Integer> {
	/**
	 * The order is significant: index 1 in getPropValue0 and toNativeValue0 refers to String.
	 */
	private static final Class<?>[] VALUE_CLASSES = { Integer.class, String.class };

	public IntProp() {
	}

	public IntProp(Atom atom) {
		super(atom);
	}

	public IntProp(Atom atom, int value) {
		super(atom);
		try {
			setPropValue(Integer.valueOf(value));
		} catch (PropException pe) {
			// Wraps the checked PropException so that the constructor declares none.
			throw new InternalError("Shouldn't be", pe);
		}
	}

	@Override
	public Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}

	/**
	 * @return the value, or 0 if not set
	 */
	public int getInt() {
		return getInt(0);
	}

	/**
	 * @param defaultValue value returned when the property has no value
	 * @return the value, or defaultValue if not set
	 */
	public int getInt(int defaultValue) {
		Integer value = getPropValue();
		return value != null ? value.intValue() : defaultValue;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof Integer)) {
			throw new PropTypeException(this, "newValue not Integer");
		}
	}

	@Override
	protected Object getPropValue0(Object value, int index) throws Exception {
		if (index == 1) {
			return value.toString();
		}
		throw new IllegalArgumentException("invalid index: " + index);
	}

	@Override
	protected Object toNativeValue0(Object value, int index) throws Exception {
		if (index == 1) {
			return Integer.valueOf(((String) value).trim());
		}
		if (value instanceof Number) {
			long l = ((Number) value).longValue();
			// Checks both range and exactness. For 3.5, longValue gives l = 3, which differs from
			// 3.5, so it is rejected. For 3000000000L the value is exact but above
			// Integer.MAX_VALUE, so it is also rejected.
			if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE || l != ((Number) value).doubleValue()) {
				throw new IllegalArgumentException("Value " + value + " is not an int");
			}
			return Integer.valueOf((int) l);
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to Integer");
	}

	@Override
	public Object fromElementString(String valueString) throws PropException {
		try {
			return Integer.valueOf(valueString.trim());
		} catch (NumberFormatException e) {
			// A parse failure is passed to convertPropError, and whatever that returns is used as
			// the value.
			return convertPropError(valueString, e);
		}
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		t.appendSigned(value != null ? ((Integer) value).intValue() : 0);
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		return setPropValue(Integer.valueOf(t.readSigned()), pm);
	}
}
