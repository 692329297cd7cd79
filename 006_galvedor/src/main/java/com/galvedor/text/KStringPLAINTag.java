/*
 * Base for tags whose identity is one non-empty reference string, stored both in a field and under
 * the attribute named by the tag's type key. The constructor rejects a missing or empty reference,
 * and setReference keeps the field and the attribute map in step. Both text writers put the
 * reference first and then the remaining attributes, either in brace form or as an IZ element.
 */
package com.galvedor.text;

import com.galvedor.prop.GProp;

import java.util.LinkedHashMap;

public abstract class KStringPLAINTag<TARGET extends GProp<?>> extends KStringTag<TARGET> {
	protected String ref;

	public KStringPLAINTag(KStringTag.Type type, String ref, String inputString, int startPosition, LinkedHashMap<String, String> attributes) throws KStringParseException {
		super(type, startPosition, attributes);
		// Both checks report the tag's start position, so the error caret points at the tag
		// itself.
		if (ref == null) throw new KStringParseException("Missing \"" + type.typeString + "\" attribute " + "in tag", inputString, startPosition);
		if (ref.isEmpty()) { throw new KStringParseException("Empty \"" + type.typeString + "\" attribute " + "in tag", inputString, startPosition); }
		this.ref = ref;
	}

	@Override
	public final String getReference() {
		return ref;
	}

	@Override
	public boolean setReference(String ref) {
		if (ref == null) throw new NullPointerException("ref is null");
		this.ref = ref;
		// Returns whether the attribute value changed; with no attribute map, setAttribute logs a
		// warning and returns false, yet the field is already updated.
		return setAttribute(type.typeString, ref);
	}

	@Override
	public final boolean isReferenceTag() {
		return true;
	}

	@Override
	public final boolean willLoseFormatting() {
		return false;
	}

	@Override
	public final String getPLAINTagText(StringBuilder sb) {
		// With the tt type and ref ab, single and double quoting are both four characters long,
		// and a tie picks double quotes, giving {tt="ab"}.
		sb.append('{').append(type.typeString).append('=');
		appendPLAINValue(sb, ref);
		appendPLAINAttributes(sb);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public final String getHTMLTagText(StringBuilder sb, IKStringInfoProvider info) {
		sb.append("<IZ type=\"").append(type.typeString).append("\" ref=\"").append(HTMLUtilities.escapeTagValueString(ref))
				.append('"');
		appendHTMLAttributesSkip(sb, info, "tt");
		sb.append('>');
		return sb.toString();
	}

	@Override
	public boolean equalsName(KStringTag<?> other) {
		// Only the reference is compared here; equals adds the class and attribute checks.
		return other instanceof KStringPLAINTag<?> && ref.equals(((KStringPLAINTag<?>) other).ref);
	}
}
