/*
 * Holds a Double. Values can be converted from trimmed strings and from any Number, and XML
 * element strings parse the same way. On the wire the value travels as its Double.toString text. A
 * null value is sent as "0.0", and text that does not parse on reading becomes a PropException.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Number (double) property.
 */
public class NumberProp extends GProp<Double> {
	private static final Class<?>[] VALUE_CLASSES = { Double.class, String.class };

	public NumberProp() {
	}

	public NumberProp(Atom atom) {
		super(atom);
	}

	public NumberProp(Atom atom, double value) {
		super(atom);
		try {
			setPropValue(Double.valueOf(value));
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
	public double getDouble(double defaultValue) {
		Double value = getPropValue();
		return value != null ? value.doubleValue() : defaultValue;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof Double)) {
			throw new PropTypeException(this, "newValue not Double");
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
			// Double.valueOf also accepts forms such as "1e3" and "NaN".
			return Double.valueOf(((String) value).trim());
		}
		if (value instanceof Number) {
			// Any Number is widened to double; for example, Long 9007199254740993 becomes
			// 9007199254740992.0.
			return Double.valueOf(((Number) value).doubleValue());
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to Double");
	}

	@Override
	public Object fromElementString(String valueString) throws PropException {
		try {
			return Double.valueOf(valueString.trim());
		} catch (NumberFormatException e) {
			return convertPropError(valueString, e);
		}
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		// Double.toString text parses back to the same double, so no precision is lost in transit;
		// null arrives as 0.0.
		t.appendString(value != null ? value.toString() : "0.0");
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		try {
			return setPropValue(Double.valueOf(t.readString()), pm);
		} catch (NumberFormatException e) {
			// The parse failure is wrapped so the caller gets a PropException naming this
			// property.
			throw new PropException(this, "Invalid number in transaction", e);
		}
	}
}
