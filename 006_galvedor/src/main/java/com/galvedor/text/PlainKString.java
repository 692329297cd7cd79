/*
 * KString of plain type that returns itself as its plain form and prints its tags, disposed state
 * and raw text.
 */
package com.galvedor.text;

public class PlainKString extends KString {
	public PlainKString(String text, boolean forEditing) throws KStringException {
		super(KString.Type.PLAIN, text, forEditing);
	}

	@Override
	public PlainKString toPlainKString() {
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("PlainKString");
		sb.append("[tags=").append(tags);
		if (disposed) sb.append(",disposed");
		sb.append("] = \"").append(getRawString()).append('"');
		return sb.toString();
	}
}
