package com.galvedor.prop;

/**
 * Reference from a {@link Selector} to another selector used in its expression.
 */
public class SelectorReference extends AbstractReference<Selector> {

	/**
	 * Constructor for clone.
	 */
	protected SelectorReference() {
	}

	/**
	 * @param atom the property name
	 * @param selectorName the reference name of the selector
	 */
	public SelectorReference(Atom atom, String selectorName) {
		super(atom, selectorName);
	}

	@Override
	public SelectorReference clone() {
		return (SelectorReference)super.clone();
	}

	@Override
	public IRefType getReferenceType() {
		return RefType.Selector;
	}

	@Override
	public Class<Selector> getPropertyClass() {
		return Selector.class;
	}

	@Override
	public boolean isReferenceValid(GProp<?> prop) {
		// A property of another class found under the name does not count as a target.
		return prop instanceof Selector;
	}
}
