/*
 * Stores a byte array in a property, with Base64 text as its string and XML form and a
 * length-prefixed form on the wire. Equality and change detection compare array contents, because
 * arrays are otherwise compared by identity. getPropValue0 and toNativeValue0 convert to and from
 * the String entry of the value classes.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.Arrays;
import java.util.Base64;

/**
 * Byte array property. The XML form is Base64.
 */
public class ByteArrayProp extends GProp<byte[]> {
	/**
	 * Index 1 in this array is String, which is the index that getPropValue0 and toNativeValue0
	 * accept.
	 */
	private static final Class<?>[] VALUE_CLASSES = { byte[].class, String.class };

	public ByteArrayProp() {
	}

	public ByteArrayProp(Atom atom) {
		super(atom);
	}

	public ByteArrayProp(Atom atom, byte[] value) {
		super(atom);
		// A null array leaves the property without a value instead of setting null.
		if (value != null) {
			try {
				setPropValue(value);
			} catch (PropException pe) {
				throw new InternalError("Shouldn't be", pe);
			}
		}
	}

	@Override
	public Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof byte[])) {
			throw new PropTypeException(this, "newValue not byte[]");
		}
	}

	@Override
	protected int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr) throws PropException {
		// Returns 0 when the old value holds the same bytes, and -1 otherwise. For example, two
		// distinct arrays {1,2} count as no change.
		return oldValue instanceof byte[] && Arrays.equals((byte[]) oldValue, (byte[]) newValue) ? 0 : -1;
	}

	@Override
	protected Object equalValues(GProp<?> o, byte[] value, byte[] oValue, int equalsOpt) {
		// Null means the values are equal, and this property is returned as the point of
		// difference.
		return Arrays.equals(value, oValue) ? null : this;
	}

	@Override
	protected Object getPropValue0(Object value, int index) throws Exception {
		if (index == 1) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		throw new IllegalArgumentException("invalid index: " + index);
	}

	@Override
	protected Object toNativeValue0(Object value, int index) throws Exception {
		if (index == 1) {
			// Whitespace is trimmed before decoding, because the basic Base64 decoder rejects it.
			return Base64.getDecoder().decode(((String) value).trim());
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to byte[]");
	}

	@Override
	public Object fromElementString(String valueString) throws PropException {
		try {
			return Base64.getDecoder().decode(valueString.trim());
		} catch (IllegalArgumentException e) {
			// convertPropError handles invalid Base64 text instead of letting the decoder's
			// exception escape.
			return convertPropError(valueString, e);
		}
	}

	@Override
	public String toElementString(Object value) {
		return value == null ? null : Base64.getEncoder().encodeToString((byte[]) value);
	}

	@Override
	protected String paramValue(Object paramValue) {
		// Log output shows only the length, for example "byte[16]", and not the contents.
		return paramValue instanceof byte[] ? "byte[" + ((byte[]) paramValue).length + "]" : super.paramValue(paramValue);
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		// A null value is sent as a zero-length array, so the reader gets an empty array back, not
		// null.
		byte[] bytes = value != null ? (byte[]) value : new byte[0];
		t.appendUnsigned(bytes.length);
		t.append(bytes);
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		// Reads the length first and then that many bytes, in the same order that appendPropValue
		// writes them.
		int length = t.readUnsigned();
		return setPropValue(t.readBytes(length), pm);
	}
}
