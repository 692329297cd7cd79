package com.galvedor.db.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.FixedVirtualizedAbstractReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

/**
 * A reference pointing to a {@link DatabaseProps} object for a database transaction.
 *
 */
public class DatabaseTransactionReference
	extends FixedVirtualizedAbstractReference<DatabaseProps>
{
	public DatabaseTransactionReference()
	{
	}

	public DatabaseTransactionReference(Atom propName)
	{
		super(propName);
	}

	public DatabaseTransactionReference(Atom propName, String reference)
	{
		super(propName, reference);
	}

	@Override
	public IPropReference.IRefType getReferenceType()
	{
		return (IPropReference.RefType.DatabaseTransaction);
	}

	@Override
	public Class<DatabaseProps> getPropertyClass()
	{
		return (DatabaseProps.class);
	}

	/**
	 * Checks for this object to be valid
	 * @param propCnr A property container referenced by this reference
	 * @return true if valid
	 */
	@Override
	public boolean isReferenceValid(GProp<?> propCnr)
	{
		return (propCnr instanceof DatabaseProps);
	}
}
