/*
 * Abstract base for inline tags in a KString, each holding its kind, start position, optional
 * source span, an attribute map and an optional resolved reference handle. Subclasses supply
 * reference handling and rendering. This class handles attribute lookup and update, quoting and
 * escaping of values for brace and HTML output, and equality by class, name and attributes. It
 * also provides a resolve path that records an error text when a lookup yields nothing.
 */
package com.galvedor.text;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropVerification;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class KStringTag<TARGET> implements Cloneable {
	public enum Type {
		/**
		 * Each kind pairs the key used in tag text and as its attribute name with a reference
		 * type; HTML has null for both.
		 */
		HTML(null, null), HYPERLINK("a", IPropReference.RefType.KStringHyperlink), IMAGE("img", IPropReference.RefType.KStringImage), TEXT_TABLE("tt",
				IPropReference.RefType.KStringTextID), VIRTUAL_SPACE("vs", IPropReference.RefType.KStringVSField), PANEL("panel", IPropReference.RefType.KStringPanel), RESOURCE(
				"resource", IPropReference.RefType.KStringResource), EXTERNAL("external", IPropReference.RefType.KStringExternal);

		public final String typeString;
		public final IPropReference.RefType refType;

		Type(String typeString, IPropReference.RefType refType) {
			this.typeString = typeString;
			this.refType = refType;
		}

		public String toRichTextDisplay() {
			return typeString;
		}
	}

	final Type type;
	final int position;
	/**
	 * Both start at -1, which means not yet set.
	 */
	private int sourcePosition = -1, sourceEndPosition = -1; // character offset from the beginning of the input string
	LinkedHashMap<String, String> attributes;
	String referenceError;
	/**
	 * Cleared by disposeTagReference and by clone, so a copy starts unresolved.
	 */
	KStringHolder.TagReference<TARGET> tagReference;

	public KStringTag(Type type, int startPosition, LinkedHashMap<String, String> attributes) {
		this.type = type;
		position = startPosition;
		// An empty map is stored as null, so later code tests only for null, and setAttribute then
		// refuses to add anything.
		this.attributes = attributes == null || attributes.isEmpty() ? null : attributes;
	}

	protected void disposeTagReference() {
		KStringHolder.TagReference<TARGET> toDispose;
		// The handle is swapped out under the lock and disposed outside it, so two concurrent
		// calls cannot both dispose it.
		synchronized (this) {
			toDispose = tagReference;
			tagReference = null;
		}
		if (toDispose != null) toDispose.dispose();
	}

	public final void setSourceLocation(int sourcePosition, int sourceEndPosition) throws IllegalArgumentException {
		// Only a non-negative stored start counts as set, so after a first call with a negative
		// start the method can still be called again.
		if (this.sourcePosition >= 0) throw new IllegalArgumentException("Source position already set");
		this.sourcePosition = sourcePosition;
		this.sourceEndPosition = sourceEndPosition;
	}

	public final Type getType() {
		return type;
	}

	public final int getSourcePosition() {
		return sourcePosition;
	}

	public final int getSourceEndPosition() {
		return sourceEndPosition;
	}

	public final int getSourceLength() {
		// Gives 0 while unset, since both ends are -1.
		return sourceEndPosition - sourcePosition;
	}

	public abstract boolean isReferenceTag();

	public String getReference() {
		return null;
	}

	public abstract boolean setReference(String referenceText);

	public Class<?> getReferenceClass() {
		return null;
	}

	public final void appendPLAINAttributes(StringBuilder sb) {
		if (attributes != null) {
			for (Map.Entry<String, String> pair : attributes.entrySet()) {
				String keyName = pair.getKey();
				// The type key and the kind's own key are skipped because the caller writes the
				// reference first.
				if (!keyName.equals("type") && !keyName.equals(getType().typeString)) {
					sb.append(' ').append(keyName).append('=');
					appendPLAINValue(sb, pair.getValue());
				}
			}
		}
	}

	public static void appendPLAINValue(StringBuilder sb, String value) {
		// For it's, single quoting gives 'it''s' (7 chars) and double quoting gives "it's" (6
		// chars), so double wins; ties also pick double quotes.
		String singleQuote = '\'' + value.replace("'", "''") + '\'';
		String doubleQuote = '\"' + value.replace("\"", "\"\"") + '\"';
		sb.append(singleQuote.length() < doubleQuote.length() ? singleQuote : doubleQuote);
	}

	public final void appendHTMLAttributes(StringBuilder sb, IKStringInfoProvider info) {
		if (attributes != null) {
			for (Map.Entry<String, String> pair : attributes.entrySet()) {
				String keyName = pair.getKey();
				if (!keyName.equals("type") && !keyName.equals(getType().typeString)) {
					sb.append(' ').append(keyName).append("=\"");
					sb.append(HTMLUtilities.escapeTagValueString(processAttribute(keyName, pair.getValue())));
					sb.append('"');
				}
			}
		}
	}

	public final void appendHTMLAttributesSkip(StringBuilder sb, IKStringInfoProvider info, String... skip) {
		if (attributes != null) {
			// The labelled continue skips an outer entry whose key matches any name in skip.
			attrib_loop: for (Map.Entry<String, String> pair : attributes.entrySet()) {
				String keyName = pair.getKey();
				if (!keyName.equals("type") && !keyName.equals(getType().typeString)) {
					for (String s : skip)
						if (s.equals(keyName)) continue attrib_loop;
					sb.append(' ').append(keyName).append("=\"");
					sb.append(HTMLUtilities.escapeTagValueString(processAttribute(keyName, pair.getValue())));
					sb.append('"');
				}
			}
		}
	}

	public final void appendHTMLAttributes(StringBuilder sb, IKStringInfoProvider info, String... keyNames) {
		if (attributes != null) {
			// Output follows the order of keyNames rather than map order, and absent keys are left
			// out.
			for (String keyName : keyNames) {
				String value = attributes.get(keyName);
				if (value != null) {
					sb.append(' ').append(keyName).append("=\"");
					sb.append(HTMLUtilities.escapeTagValueString(processAttribute(keyName, value)));
					sb.append('"');
				}
			}
		}
	}

	String processAttribute(String key, String value) {
		return value;
	}

	public final String getAttribute(String attributeName) {
		// The name is lowercased, so a key stored with capitals through the constructor's map
		// cannot be found here.
		return attributes == null ? null : attributes.get(attributeName.toLowerCase());
	}

	public final boolean setAttribute(String attributeName, String value) {
		if (attributes == null) {
			ILog.WARNING(getClass(), "setAttribute called, but no attributes are defined", "attributeName = " + attributeName, "value = " + value);
			return false;
		}
		String key = attributeName.toLowerCase();
		if (value != null) {
			// put returns the previous value, so the result is true when the key was new or its
			// value differed.
			return !value.equals(attributes.put(key, value));
		} else {
			// A null value removes the key, and the result is true only if the key existed.
			return attributes.remove(key) != null;
		}
	}

	public abstract boolean willLoseFormatting();

	public abstract String getPLAINTagText(StringBuilder sb);

	public abstract String getHTMLTagText(StringBuilder sb, IKStringInfoProvider unusedInfo);

	public abstract String getPLAINString(StringBuilder sb, IKStringInfoProvider unusedInfo);

	public abstract String getHTMLString(StringBuilder sb, IKStringInfoProvider unusedInfo);

	@Override
	public boolean equals(Object obj) {
		// The classes must match exactly, so a subclass instance never equals a parent-class
		// instance.
		if (obj == null || !obj.getClass().equals(this.getClass())) return false;
		KStringTag<?> other = (KStringTag<?>) obj;
		if (!equalsName(other)) return false;
		LinkedHashMap<String, String> otherAttrib = other.attributes;
		return attributes != null ? attributes.equals(otherAttrib) : otherAttrib == null;
	}

	public boolean equalsName(KStringTag<?> other) {
		return true;
	}

	@Override
	protected KStringTag<TARGET> clone() {
		try {
			// The attribute map is copied so edits to the clone leave the original untouched.
			KStringTag<TARGET> dup = (KStringTag<TARGET>) super.clone();
			dup.tagReference = null;
			if (dup.attributes != null) dup.attributes = (LinkedHashMap<String, String>) dup.attributes.clone();
			return dup;
		} catch (CloneNotSupportedException cns) {
			throw new InternalError("Shouldn't be", cns); // dead code
		}
	}

	public final IPropReference.RefType getReferenceType() {
		return type.refType;
	}

	public boolean isReferenceValid(KStringHolder holder, GProp<?> target) {
		return true;
	}

	void setReferenceError(String referenceError) {
		this.referenceError = referenceError;
	}

	public String getReferenceError() {
		return referenceError;
	}

	public void resolve(KStringHolder holder, boolean silent, GEvent callBackEvent) {
		resolveReference(holder, silent, callBackEvent);
	}

	/**
	 * A no-op here, so resolve does nothing unless this is overridden.
	 */
	void resolveReference(KStringHolder holder, boolean silent, GEvent callBackEvent) {}

	/**
	 * A null result leaves the attribute as it was and records an error naming typeName.
	 */
	void applyReference(String attributeName, String typeName, String resolved) {
		if (resolved != null) {
			setAttribute(attributeName, resolved);
			setReferenceError(null);
		} else setReferenceError("Unresolved " + typeName + " reference");
	}

	public void verify(KStringHolder holder, PropVerification problems, String fullID, int lengthTextType) {}

	public boolean isRefreshRequired(RefreshEvent event) {
		return false;
	}

	public boolean isRefreshRequired(GEvent event, TARGET target) {
		return false;
	}
}
