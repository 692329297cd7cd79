package com.galvedor.prop;

/**
 * Password property: a string that is never written out in logs or descriptions.
 */
public class PasswordProp extends StringProp {

	public PasswordProp() {
	}

	public PasswordProp(Atom atom) {
		super(atom);
	}

	public PasswordProp(Atom atom, String password) {
		super(atom, password);
	}

	@Override
	protected String paramValue(Object paramValue) {
		// Any non-null value, even an empty one, shows as eight asterisks, so neither the content
		// nor the length appears.
		return paramValue != null ? "********" : "<null>";
	}
}
