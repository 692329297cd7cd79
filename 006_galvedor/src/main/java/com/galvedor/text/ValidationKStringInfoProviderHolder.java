package com.galvedor.text;

import com.galvedor.prop.GProp;

/** Resolves the tags of KStrings in an application tree that is being built, outside any session. */
public class ValidationKStringInfoProviderHolder implements IKStringInfoProviderHolder, IKStringInfoProvider {
	private final GProp<?> root;
	private final String languageCode;

	public ValidationKStringInfoProviderHolder(GProp<?> root, String languageCode) {
		// Required, since every tag is resolved against it. A null language code picks the text
		// tables' own language.
		if (root == null) throw new NullPointerException("root is null");
		this.root = root;
		this.languageCode = languageCode;
	}

	@Override
	public IKStringInfoProvider getKStringInfoProvider() {
		// The holder is its own provider.
		return this;
	}

	@Override
	public boolean shouldResolve() {
		return true;
	}

	@Override
	public GProp<?> getResolveReferenceProperty() {
		return root;
	}

	@Override
	public String getTargetLanguageCode() {
		return languageCode;
	}
}
