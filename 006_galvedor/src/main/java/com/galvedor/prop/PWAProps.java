package com.galvedor.prop;

/**
 * Progressive Web App settings of a module project.
 */
public class PWAProps extends PropCnr {

	public static final Atom ATOM = Atom.PWA;

	public PWAProps() {
		super();
	}

	/**
	 * Any atom is accepted; ATOM is not enforced here.
	 */
	public PWAProps(Atom name) {
		super(name);
	}
}
