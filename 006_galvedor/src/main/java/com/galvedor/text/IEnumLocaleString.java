package com.galvedor.text;

/** An enum constant with a text ID to translate and the English text used when no translation is found. */
public interface IEnumLocaleString {
	String getID();

	String getFallback();
}
