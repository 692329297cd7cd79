/*
 * Describes a container whose children are kept by index and may all be forced to be instances of
 * one item class. checkItem enforces that class both when a value's children are validated and
 * when a child is inserted.
 */
package com.galvedor.prop;

/**
 * Indexed container whose children are all instances of one item class.
 *
 * @param <ITEM> the class of the items
 */
public class ArrayProp<ITEM extends GProp<?>> extends PropCnr {
	/**
	 * Null means no restriction, since checkItem then accepts any child.
	 */
	private Class<ITEM> itemClass;

	public ArrayProp() {
	}

	public ArrayProp(Atom atom, Class<ITEM> itemClass) {
		super(atom);
		this.itemClass = itemClass;
	}

	protected final void setItemClass(Class<ITEM> itemClass) {
		this.itemClass = itemClass;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayProp<ITEM> clone() {
		try {
			return (ArrayProp<ITEM>) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError("Shouldn't be", ex);
		}
	}

	@Override
	public boolean usesPropIndex() {
		return true;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		Class<ITEM> clazz = itemClass;
		// Without an item class there is no array of possible child classes, and null is returned.
		return clazz != null ? new Class<?>[] { clazz } : null;
	}

	@Override
	protected void validateChildPropInValue(GProp<?> prop) throws PropException {
		checkItem(prop);
	}

	@Override
	protected void onInsertProp(GProp<?> prop, int idx, boolean replace, boolean systemRemove, PropMgr mgr, boolean fixingRoot) throws PropException {
		checkItem(prop);
		// The item is checked before the superclass inserts it, so a child of the wrong class
		// throws before the container changes.
		super.onInsertProp(prop, idx, replace, systemRemove, mgr, fixingRoot);
	}

	private void checkItem(GProp<?> prop) throws PropException {
		Class<ITEM> clazz = itemClass;
		if (clazz != null && !clazz.isInstance(prop)) {
			// For example, inserting a BoolProp into an array of StringProp items gives a message
			// that names both classes.
			throw new PropException(this, "Array item " + prop.getPropName() + " is a " + prop.getClass().getName() + ", must be a " + clazz.getName());
		}
	}
}
