package com.galvedor.text;

import com.galvedor.prop.GProp;

/** Tells a KString how to resolve its text table tags when it is rendered. */
public interface IKStringInfoProvider {
	/** The server's provider: it resolves in the application session of the calling thread, if any. */
	static IKStringInfoProvider getKStringInfoProviderInstance() {
		return DefaultInfoHolder.SESSION_PROVIDER;
	}

	/**
	 * When false, no text table text is looked up and each text table tag renders as its text ID.
	 */
	boolean shouldResolve();

	/** The property from which tag references ("module:/path/table/textID") are looked up. */
	GProp<?> getResolveReferenceProperty();

	/** The language of the texts to pick, null for the text tables' own language. */
	String getTargetLanguageCode();
}
