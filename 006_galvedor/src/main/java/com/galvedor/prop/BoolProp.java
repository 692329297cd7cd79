package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Boolean property.
 */
public class BoolProp extends GProp<Boolean> {
	/**
	 * The value index used by getPropValue0 and toNativeValue0 is the position here: 1 is the
	 * String form.
	 */
	private static final Class<?>[] VALUE_CLASSES = { Boolean.class, String.class };

	/**
	 * Parses a boolean attribute string ("true" or "false", any case).
	 * @param prop the property the string belongs to, used for a warning when the string is invalid
	 * @param value the string, null or empty for the default value
	 * @param defaultValue value returned for a missing or invalid string
	 * @return the boolean value
	 */
	public static boolean getBool(GProp<?> prop, String value, boolean defaultValue) {
		if (value == null) return defaultValue;
		value = value.trim();
		if (value.isEmpty()) return defaultValue;
		if (value.equalsIgnoreCase("true")) return true;
		if (value.equalsIgnoreCase("false")) return false;
		if (prop != null) {
			// Without prop, an invalid string falls back to defaultValue silently.
			prop.warning("Invalid boolean value \"" + value + "\", using " + defaultValue);
		}
		return defaultValue;
	}

	public BoolProp() {
	}

	public BoolProp(Atom atom) {
		super(atom);
	}

	public BoolProp(Atom atom, boolean value) {
		super(atom);
		try {
			setPropValue(Boolean.valueOf(value));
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
	public boolean getBool(boolean defaultValue) {
		Boolean value = getPropValue();
		return value != null ? value.booleanValue() : defaultValue;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof Boolean)) {
			throw new PropTypeException(this, "newValue not Boolean");
		}
	}

	@Override
	protected Object getPropValue0(Object value, int index) throws Exception {
		if (index == 1) {
			// Gives "true" or "false".
			return value.toString();
		}
		throw new IllegalArgumentException("invalid index: " + index);
	}

	@Override
	protected Object toNativeValue0(Object value, int index) throws Exception {
		if (index == 1) {
			return parse((String) value);
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to Boolean");
	}

	@Override
	public Object fromElementString(String valueString) throws PropException {
		try {
			return parse(valueString);
		} catch (IllegalArgumentException e) {
			return convertPropError(valueString, e);
		}
	}

	/**
	 * Unlike getBool, an invalid string throws instead of falling back. Surrounding whitespace and
	 * case are ignored.
	 */
	private static Boolean parse(String s) {
		s = s.trim();
		if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
		if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
		throw new IllegalArgumentException("Not a boolean: \"" + s + "\"");
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		// A missing value is sent as false, so it is read back as false rather than null.
		t.appendBoolean(value != null && ((Boolean) value).booleanValue());
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		return setPropValue(Boolean.valueOf(t.readBoolean()), pm);
	}
}
