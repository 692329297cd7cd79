package com.galvedor.prop;

/**
 * A named container of settings (typed child properties such as booleans, integers and strings), read and written with the
 * getters and setters of {@link PropCnr}.
 */
public class SettingsPropCnr extends PropCnr {

	/**
	 * Both constructors only delegate; the class adds no state of its own.
	 */
	public SettingsPropCnr() {
		super();
	}

	public SettingsPropCnr(Atom name) {
		super(name);
	}
}
