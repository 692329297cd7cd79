package com.galvedor.prop;

import com.galvedor.text.KString;

/**
 * Text table: a container of texts ({@link KStringProp}) named by their text ID, in the language given by {@link Atom#LANG}.
 * <p>
 * The tables of other languages derive from a text table: they extend it, or are its siblings named
 * "name-lang" (or "name_lang").
 */
public class TextTable extends PropCnr {

	public TextTable() {
	}

	public TextTable(Atom atom) {
		super(atom);
	}

	/**
	 * @return the language code of the texts, or null if not set
	 */
	public String getLanguageCode() {
		return getString(Atom.LANG);
	}

	/**
	 * @return the text property of the given text ID in this table, or null
	 */
	public KStringProp getKStringProp(String textID) {
		return getProp(textID, KStringProp.class, false);
	}

	/**
	 * Returns a text in the requested language: from the derived table of that language if there is one and it holds
	 * the text, otherwise from this table.
	 * @param textID the text ID
	 * @param languageCode the language code, null for this table's language
	 * @return the text, or null if not found
	 */
	public KString getTextID(String textID, String languageCode) {
		TextTable table = getLanguageTable(languageCode);
		KStringProp prop = table.getKStringProp(textID);
		// Falls back to this table's own text when the language table lacks it. The check skips a
		// second lookup when both are the same table.
		if (prop == null && table != this) {
			prop = getKStringProp(textID);
		}
		return prop != null ? prop.getKString() : null;
	}

	private TextTable getLanguageTable(String languageCode) {
		// Null, empty or this table's own language needs no search.
		if (languageCode == null || languageCode.isEmpty() || languageCode.equalsIgnoreCase(getLanguageCode())) {
			return this;
		}
		PropCnr ext = getExtendsContainer();
		TextTable base = ext instanceof TextTable ? (TextTable) ext : this;
		// A dash counts only after the first character, else the underscore is used. For example
		// "de-CH" gives the primary "de".
		int dash = languageCode.indexOf('-') > 0 ? languageCode.indexOf('-') : languageCode.indexOf('_');
		String primary = dash > 0 ? languageCode.substring(0, dash) : null;
		TextTable primaryMatch = null;
		// A table matching only the primary language is kept as a fallback. An exact match found
		// later still wins.
		if (primary != null && primary.equalsIgnoreCase(base.getLanguageCode())) {
			primaryMatch = base;
		}
		if (languageCode.equalsIgnoreCase(base.getLanguageCode())) {
			return base;
		}
		PropCnr parent = base.getParent();
		if (parent != null) {
			String name = base.getPropName();
			for (TextTable t : parent.getProps(TextTable.class)) {
				if (t == base) continue;
				String tName = t.getPropName();
				// A sibling counts only if it extends the base or is named "name-lang" or
				// "name_lang" after its own language code.
				if (t.getExtendsContainer() != base && !tName.equals(name + '-' + t.getLanguageCode()) && !tName.equals(name + '_' + t.getLanguageCode())) continue;
				String lang = t.getLanguageCode();
				if (languageCode.equalsIgnoreCase(lang)) return t;
				if (primaryMatch == null && primary != null && primary.equalsIgnoreCase(lang)) primaryMatch = t;
			}
		}
		// With no match at all the result is this table, not the base.
		return primaryMatch != null ? primaryMatch : this;
	}
}
