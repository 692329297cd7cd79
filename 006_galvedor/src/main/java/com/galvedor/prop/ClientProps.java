package com.galvedor.prop;

/**
 * The root container of the properties of a client session, as received from the server.
 */
public class ClientProps extends PropCnr {

	/**
	 * Creates the root without a name atom.
	 */
	public ClientProps() {
		super();
	}

	public ClientProps(Atom name) {
		super(name);
	}
}
