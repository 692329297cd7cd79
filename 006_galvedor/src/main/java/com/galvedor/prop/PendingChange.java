package com.galvedor.prop;

/**
 * A structural change of a communicating {@link PropCnr} not yet written to the remote party.
 * Types: 0 insert, 1 remove, 2 clear, 3 rename, 4 reorder.
 */
final class PendingChange {
	/**
	 * Set once at creation to one of the codes 0 to 4 above. The other fields are filled in after
	 * construction.
	 */
	final int type;
	int index;
	GProp<?> prop;
	Atom atom;
	Atom oldAtom;
	Atom[] atoms;

	PendingChange(int type) {
		this.type = type;
	}
}
