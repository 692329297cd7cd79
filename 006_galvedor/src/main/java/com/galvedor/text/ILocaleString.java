package com.galvedor.text;

/** Something that translates texts for its locale, e.g. a session. */
public interface ILocaleString {
	IKStringInfoProvider getKStringInfoProvider();
}
