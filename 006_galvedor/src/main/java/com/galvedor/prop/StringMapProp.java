/*
 * Holds a map of string keys to string values as a property value and carries it in three forms:
 * the map itself, "entry" child elements in XML, and a count followed by key/value pairs in a
 * transaction. Each mutator copies the current map into a TreeMap, changes the copy and passes it
 * to setPropValue, so a change is never made in place. Reading from XML or a transaction always
 * builds a fresh TreeMap. XML output is sorted by key; transaction output follows the stored map's
 * own iteration order.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Property holding a map of string keys to string values.
 * <p>
 * The value map is never modified in place: changes set a new map. The XML form is one "entry" child element per key.
 */
public class StringMapProp extends GProp<Map<String, String>> {
	private static final Class<?>[] VALUE_CLASSES = { Map.class };

	public StringMapProp() {
		// Starts with an empty TreeMap rather than null, so getters and copy() see an empty map
		// until a value is set.
		setPropValueIncognito(new TreeMap<String, String>());
	}

	public StringMapProp(Atom atom) {
		super(atom);
		setPropValueIncognito(new TreeMap<String, String>());
	}

	@Override
	public Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}

	/**
	 * @return a copy of the map
	 */
	public HashMap<String, String> getHashMap() {
		Map<String, String> map = getPropValue();
		return map != null ? new HashMap<String, String>(map) : new HashMap<String, String>();
	}

	/**
	 * Sets a key to a value, or removes the key when the value is null.
	 * @return true if the map was changed
	 */
	public boolean put(String key, String value) throws PropException {
		if (key == null) throw new NullPointerException("key = null");
		// A copy is changed so that a no-op can be detected first: put("a", "1") when "a" already
		// maps to "1" returns false, and so does removing a key that is absent.
		TreeMap<String, String> map = copy();
		if (value == null) {
			if (map.remove(key) == null) return false;
		} else if (value.equals(map.put(key, value))) {
			return false;
		}
		return setPropValue(map);
	}

	/**
	 * Adds the Java system properties to the map.
	 * @return true if the map was changed
	 */
	public boolean addSystemProperties() throws PropException {
		Properties sysProps = System.getProperties();
		TreeMap<String, String> map = copy();
		// stringPropertyNames lists only keys whose key and value are both strings; each one
		// overwrites an existing entry of the same name.
		for (String name : sysProps.stringPropertyNames()) {
			String value = sysProps.getProperty(name);
			if (value != null) {
				map.put(name, value);
			}
		}
		return setPropValue(map);
	}

	/**
	 * Returns the entries as strings "key" + separator + "value", in key order.
	 */
	public String[] getStringMapAsStringArray(String separator) {
		Map<String, String> map = getPropValue();
		if (map == null) return new String[0];
		String[] result = new String[map.size()];
		int i = 0;
		// Sorting through a TreeMap is needed because the stored map can be any Map that passed
		// validatePropType; {b=2, a=1} with "=" gives ["a=1", "b=2"].
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
			result[i++] = entry.getKey() + separator + entry.getValue();
		}
		return result;
	}

	private TreeMap<String, String> copy() {
		Map<String, String> map = getPropValue();
		return map != null ? new TreeMap<String, String>(map) : new TreeMap<String, String>();
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		if (!(newValue instanceof Map)) {
			throw new PropTypeException(this, "newValue not Map<String,String>");
		}
		// Every entry is checked, so an empty map passes, while a null key or value fails because
		// null is not an instance of String.
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) newValue).entrySet()) {
			if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
				throw new PropTypeException(this, "newValue not Map<String,String>: entry " + entry);
			}
		}
	}

	@Override
	protected Object getPropValue0(Object value, int index) throws Exception {
		throw new IllegalArgumentException("invalid index: " + index);
	}

	@Override
	protected Object toNativeValue0(Object value, int index) throws Exception {
		throw new IllegalArgumentException("Value class " + value.getClass().getName() + " not convertible to Map<String,String>");
	}

	@Override
	protected void initializeProp(Element elem) throws PropException {
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Non-element children and elements with other names are skipped; a missing value
			// attribute becomes "", and for a repeated key the later entry wins.
			if (child instanceof Element && "entry".equals(child.getNodeName())) {
				String key = getAttribute((Element) child, "key");
				if (key == null) throw new PropException(this, "XML element 'entry' has no 'key' attribute");
				String value = getAttribute((Element) child, "value");
				map.put(key, value != null ? value : "");
			}
		}
		setPropValue(map);
	}

	@Override
	protected void initializeElement(Element elem) {
		for (Node child = elem.getFirstChild(); child != null;) {
			// The next sibling is read before removal, since a detached node no longer leads to
			// the rest of the list.
			Node next = child.getNextSibling();
			if (child instanceof Element && "entry".equals(child.getNodeName())) {
				// Old entries are removed first so that writing the same element again doesn't
				// duplicate them.
				elem.removeChild(child);
			}
			child = next;
		}
		Map<String, String> map = getPropValue();
		if (map == null) return;
		Document doc = elem.getOwnerDocument();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
			Element e = doc.createElement("entry");
			e.setAttribute("key", entry.getKey());
			e.setAttribute("value", entry.getValue());
			elem.appendChild(e);
		}
	}

	@Override
	protected void appendPropValue(PropMgr pm, SendTransaction t, Object value) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = value != null ? (Map<String, String>) value : new TreeMap<String, String>();
		// The count is written first, then key and value for each entry; initializeValue reads
		// them in that order.
		t.appendUnsigned(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			t.appendString(entry.getKey());
			t.appendString(entry.getValue());
		}
	}

	@Override
	protected boolean initializeValue(PropMgr pm, ReadTransaction t) throws PropException {
		TreeMap<String, String> map = new TreeMap<String, String>();
		// A count of zero leaves the map empty.
		for (int count = t.readUnsigned(); count > 0; count--) {
			String key = t.readString();
			map.put(key, t.readString());
		}
		return setPropValue(map, pm);
	}
}
