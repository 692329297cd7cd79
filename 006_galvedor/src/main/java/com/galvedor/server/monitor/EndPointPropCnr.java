package com.galvedor.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The properties of an end point shown by the server monitor, to which the plug-ins of the server add theirs (e.g. the
 * terminal sessions of an application session).
 */
@SuppressWarnings("serial")
public class EndPointPropCnr extends PropCnr {

	/**
	 * Leaves the container unnamed; the other constructor passes its name to the base container.
	 */
	public EndPointPropCnr() {
	}

	public EndPointPropCnr(Atom name) {
		super(name);
	}
}
