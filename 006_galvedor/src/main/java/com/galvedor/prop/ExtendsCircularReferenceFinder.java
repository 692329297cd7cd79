package com.galvedor.prop;

import java.util.ArrayList;

/**
 * Follows the extends references from a container and tells if they lead back to a container already on the way,
 * or to an ancestor of one.
 */
public final class ExtendsCircularReferenceFinder {
	/** Start of the error text of a circular reference. */
	static final String CIRCULAR_ERROR = "Circular extends reference";

	private final String error;

	public ExtendsCircularReferenceFinder(PropCnr start) {
		ArrayList<PropCnr> chain = new ArrayList<PropCnr>();
		String found = null;
		// The walk ends at the first cycle, at a container without an extends name, or at an
		// unresolved target.
		for (PropCnr cnr = start; cnr != null && found == null; ) {
			chain.add(cnr);
			String name = cnr.getExtendsName();
			if (name == null) break;
			PropCnr next = cnr.getExtendsContainer();
			// The target is looked up by name only while the reference tree is valid.
			if (next == null && cnr.isPropReferenceTreeValid()) {
				GProp<?> p = cnr.getPropFromReference(cnr.mapAliasToReference(name));
				next = p instanceof PropCnr ? (PropCnr)p : null;
			}
			if (next == null) break;
			for (PropCnr c: chain) {
				// Reaching an ancestor of a container on the way also counts as a cycle.
				if (c == next || c.isPropChildOf(next)) {
					found = describe(chain, next);
					break;
				}
			}
			cnr = next;
		}
		this.error = found;
	}

	private static String describe(ArrayList<PropCnr> chain, PropCnr back) {
		// e.g. "Circular extends reference: A -> B -> A".
		StringBuilder sb = new StringBuilder(CIRCULAR_ERROR).append(": ");
		for (PropCnr c: chain) {
			sb.append(c.getReferencePropNameNoAssert()).append(" -> ");
		}
		return sb.append(back.getReferencePropNameNoAssert()).toString();
	}

	/**
	 * Tells if the extends references are free of cycles.
	 * @return true if no circular reference was found
	 */
	public boolean isValid() {
		return this.error == null;
	}

	/**
	 * Returns the error text.
	 * @return the text, or null if valid
	 */
	public String getError() {
		return this.error;
	}
}
