/*
 * Holds a KString and converts it between its forms. XML uses the KString's own attributes when
 * they are present, and element strings and index-1 values carry plain text. On the wire the value
 * travels as a flag byte followed by the rendered string. Sending picks HTML only when the text is
 * HTML and a parent owner does not turn HTML off. Reading rebuilds the KString from that flag.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.w3c.dom.Element;

/**
 * KString (text with tags, PLAIN or HTML) property.
 * <p>
 * The XML form is the KString's own "text" or "html" attribute; the client receives the text rendered, as HTML or plain.
 */
public class KStringProp extends GProp<KString> {
	private static final Class<?>[] VALUE_CLASSES = { KString.class, String.class };

	public KStringProp() {
	}

	public KStringProp(Atom atom) {
		super(atom);
	}

	public KStringProp(Atom atom, KString value) {
		super(atom);
		// A null value leaves the property unset instead of passing null to setPropValue.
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

	/**
	 * @return the KString value, or null if not set
	 */
	public KString getKString() {
		return getPropValue();
	}

	@Override
	public KStringProp clone() throws CloneNotSupportedException {
		KStringProp clone = (KStringProp) super.clone();
		KString value = getPropValue();
		if (value != null) {
			// Gives the clone its own KString copy, so the clone and the original do not hold the
			// same instance.
			clone.setPropValueIncognito(value.clone());
		}
		return clone;
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof KString)) {
			throw new PropTypeException(this, "newValue not KString");
		}
	}

	@Override
	protected Object getPropValue0(Object value, int index) throws Exception {
		if (index == 1) {
			// Index 1 is the String form; the text is rendered PLAIN with no info provider.
			return ((KString) value).getPLAINString((IKStringInfoProvider) null);
		}
		throw new IllegalArgumentException("invalid index: " + index);
	}

	@Override
	protected Object toNativeValue0(Object value, int index) throws Exception {
		if (index == 1) {
			// A String becomes a PLAIN KString, so HTML markup in it is kept as literal text.
			return KString.newPlainKString((String) value);
		}
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to KString");
	}

	@Override
	protected void initializeProp(Element elem) throws PropException {
		// Only a "text" or "html" attribute marks the element as a KString; without either, the
		// element is left to the generic handling.
		if (elem.hasAttribute("text") || elem.hasAttribute("html")) {
			try {
				setPropValue(KString.createKString(elem));
			} catch (KStringException e) {
				throw new PropException(this, "Invalid KString in XML element: " + e.getMessage(), e);
			}
		} else {
			super.initializeProp(elem);
		}
	}

	@Override
	protected void initializeElement(Element elem) {
		KString value = getPropValue();
		if (value != null) {
			value.toElement(elem);
		}
	}

	@Override
	public Object fromElementString(String valueString) throws PropException {
		try {
			// Element strings are always taken as PLAIN; toElementString writes back the raw
			// string.
			return new KString(KString.Type.PLAIN, valueString);
		} catch (KStringException e) {
			return convertPropError(valueString, e);
		}
	}

	@Override
	public String toElementString(Object value) {
		return value == null ? null : ((KString) value).getRawString();
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		KString text = (KString) value;
		PropCnr parent = getParent();
		// For example, an HTML text whose parent is an IKStringPropOwner returning false from
		// doSendHTML gets flag 0 and its PLAIN rendering.
		boolean html = text != null && text.isHTML() && !(parent instanceof IKStringPropOwner && !((IKStringPropOwner) parent).doSendHTML());
		t.appendByte(html ? 1 : 0);
		if (text == null) {
			// A null value is sent as flag 0 and an empty string, so the reader gets an empty
			// PLAIN KString rather than null.
			t.appendString("");
		} else {
			IKStringInfoProvider provider = pm.getProvider();
			t.appendString(html ? text.getHTMLString(provider) : text.getPLAINString(provider));
		}
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		// Only the lowest bit of the flag byte is tested.
		boolean html = (t.readByte() & 1) != 0;
		String str = t.readString();
		KString text;
		if (html) {
			try {
				text = new KString(KString.Type.HTML, str);
			} catch (KStringException e) {
				ILog.SEVERE(getClass(), "Failed reading HTML KString from transaction", str, e);
				// The received string is kept as PLAIN text rather than dropped, so the value is
				// still set.
				text = KString.newPlainKString(str);
			}
		} else {
			text = KString.newPlainKString(str);
		}
		return setPropValue(text, pm);
	}
}
