package com.galvedor.prop;

/**
 * The settings of a module folder: its description, an optional selector that tells in which environments the folder
 * applies, and an optional themes mask.
 */
public class FolderSettingsProp extends PropCnr {

	public FolderSettingsProp() {
		super();
	}

	public FolderSettingsProp(Atom name) {
		super(name);
	}

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	public boolean hasSelector() {
		// Only a child of type Selector counts as a selector.
		return getProp(Atom.SELECTOR, Selector.class) != null;
	}

	/**
	 * Tells if the folder applies to the environment: true without a selector, else the selector's verdict.
	 * @param envProps the environment
	 * @return true if selected
	 */
	public boolean isSelected(EnvProps envProps) {
		Selector selector = getProp(Atom.SELECTOR, Selector.class);
		// A folder without a selector applies in every environment.
		return selector == null || selector.isSelected(envProps);
	}
}
