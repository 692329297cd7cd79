/*
 * Holds a Long. Values can be converted from trimmed strings and from any Number that has no
 * fractional part, and XML element strings parse the same way. On the wire the value is a 64-bit
 * long, and a null value is sent as 0, so the reader receives 0 rather than an unset value.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Long property.
 */
public class LongProp extends GProp<Long> {
	private static final Class<?>[] VALUE_CLASSES = { Long.class, String.class };

	public LongProp() {
	}

	public LongProp(Atom atom) {
		super(atom);
	}

	public LongProp(Atom atom, long value) {
		super(atom);
		try {
			setPropValue(Long.valueOf(value));
		} catch (PropException pe) {
			throw new InternalError("Shouldn't be", pe);
		}
	}

	@Override
	public Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}

	/**
	 * @param defaultValue value returned when the property has no value
	 * @return the value, or defaultValue if not set
	 */
	public long getLong(long defaultValue) {
		Long value = getPropValue();
		return value != null ? value.longValue() : defaultValue;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof Long)) {
			throw new PropTypeException(this, "newValue not Long");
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
			// The string is trimmed first; "1.5" or a value beyond the long range makes
			// Long.valueOf throw NumberFormatException.
			return Long.valueOf(((String) value).trim());
		}
		if (value instanceof Number) {
			long l = ((Number) value).longValue();
			// A non-Long number must convert exactly: Double 3.0 gives 3, but 3.5 truncates to 3,
			// which differs, and is rejected. Long values skip the check because a large long can
			// differ from its double approximation.
			if (l != ((Number) value).doubleValue() && !(value instanceof Long)) {
				throw new IllegalArgumentException("Value " + value + " is not a long");
			}
			return Long.valueOf(l);
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to Long");
	}

	@Override
	public Object fromElementString(String valueString) throws PropException {
		try {
			return Long.valueOf(valueString.trim());
		} catch (NumberFormatException e) {
			return convertPropError(valueString, e);
		}
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		// A missing value is written as 0.
		t.appendLong64(value != null ? ((Long) value).longValue() : 0L);
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		return setPropValue(Long.valueOf(t.readLong64()), pm);
	}
}
