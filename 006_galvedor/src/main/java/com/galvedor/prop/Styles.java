package com.galvedor.prop;

/**
 * Inline CSS styles of a component: each child is a string property named by the CSS property, holding its value.
 */
public class Styles extends PropCnr {
	private static final Atom BACKGROUND_COLOR = Atom.get("background-color");

	public Styles() {
	}

	public Styles(Atom atom) {
		super(atom);
	}

	/**
	 * Sets the background color, or removes it when null.
	 * @return true if changed
	 */
	public boolean setBackgroundColor(GColor color) {
		if (color == null) {
			// A null color removes the property instead of storing an empty value; the result
			// tells whether anything changed.
			return removeProp2(BACKGROUND_COLOR);
		}
		return setString(BACKGROUND_COLOR, color.getCSSValue());
	}
}
