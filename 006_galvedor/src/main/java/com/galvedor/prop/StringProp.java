package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * String property.
 */
public class StringProp extends GProp<String> {
	/**
	 * The order matters: getPropValue0 uses index 1 for StringBuilder and 2 for StringBuffer.
	 */
	private static final Class<?>[] VALUE_CLASSES = { String.class, StringBuilder.class, StringBuffer.class };

	public StringProp() {
	}

	public StringProp(Atom atom) {
		super(atom);
	}

	public StringProp(Atom atom, String value) {
		super(atom);
		if (value != null) {
			try {
				super.setPropValue(value);
			} catch (PropException pe) {
				// A PropException while setting the initial value becomes an unchecked
				// InternalError.
				throw new InternalError("Shouldn't be", pe);
			}
		}
	}

	@Override
	public Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}

	/**
	 * Sets the string value.
	 * @param value the new value
	 * @return true if the value was changed
	 * @throws PropValidateException if the value fails to validate
	 */
	public boolean setPropValue(String value) throws PropValidateException {
		try {
			return super.setPropValue(value);
		} catch (PropValidateException pve) {
			throw pve;
		} catch (PropException pe) {
			throw new IllegalStateException(pe.getMessage(), pe);
		}
	}

	/**
	 * @return the value, or null if not set
	 */
	public String getString() {
		return getPropValue();
	}

	/**
	 * @param defaultValue value returned when the property has no value
	 * @return the value, or defaultValue if not set
	 */
	public String getString(String defaultValue) {
		String value = getPropValue();
		return value != null ? value : defaultValue;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof String)) {
			throw new PropTypeException(this, "newValue not String");
		}
	}

	@Override
	protected Object getPropValue0(Object value, int index) throws Exception {
		switch (index) {
		case 1:
			return new StringBuilder((String) value);
		case 2:
			return new StringBuffer((String) value);
		default:
			throw new IllegalArgumentException("invalid index: " + index);
		}
	}

	@Override
	protected Object toNativeValue0(Object value, int index) throws Exception {
		// Any CharSequence converts through toString.
		if (value instanceof CharSequence) {
			return value.toString();
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to String");
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		// A null value is sent as "", so the receiving side reads an empty string.
		t.appendString(value != null ? (String) value : "");
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		return setPropValue(t.readString(), pm);
	}
}
