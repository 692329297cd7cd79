package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropCnr;

/**
 * Reference to a table column (its VSColumnHeader) by the column name, in the table given by the owner of the reference, an
 * {@link IVSTableColumnReferenceOwner}.
 */
public class VSTableColumnReference extends VSRelativeReference<VSColumnHeader>
{
  private static final IPropReference.IRefType REF_TYPE = () -> "VirtualSpace Table Column";

  public VSTableColumnReference()
  {
    super();
  }

  public VSTableColumnReference(Atom name)
  {
    super(name);
  }

  public VSTableColumnReference(Atom name, String reference)
  {
    super(name, reference);
  }

  @Override
  public VSTableColumnReference clone()
  {
    return (VSTableColumnReference) super.clone();
  }

  /**
   * Returns the table of the column, or null if not known.
   */
  private VSTable getTable()
  {
    // The table comes from the owner: first the table it gives for this reference, else the target
    // of the owner's table reference.
    PropCnr parent = getParent();
    if (!(parent instanceof IVSTableColumnReferenceOwner))
      return null;
    IVSTableColumnReferenceOwner owner = (IVSTableColumnReferenceOwner) parent;
    VSTable table = owner.getVSTable(this);
    if (table == null)
    {
      VSReferenceOwnerData<VSTable, VSTableReference> data = owner.getVSTableReferenceOwnerData();
      table = data != null ? data.getTarget() : null;
    }
    return table;
  }

  /**
   * The column name is looked up in the header row of the table.
   */
  @Override
  protected String getBaseReference()
  {
    VSTable table = getTable();
    // Column names resolve below "<table>/<header>", so a name finds a VSColumnHeader of the
    // header row. With no table known there is no base.
    return table != null ? table.getReferencePropName() + '/' + Atom.HEADER.getAtomName() : null;
  }

  @Override
  protected String validateReferenceScope(VSColumnHeader target)
  {
    VSTable table = getTable();
    if (table == null)
      return "Table of the column reference not found";
    // A column of another table is rejected even when the name resolves.
    return target.getTable() == table ? null : "Column " + target.getReferencePropName() + " is not in the table " + table.getReferencePropName();
  }

  @Override
  public Class<?> getPropertyClass()
  {
    return VSColumnHeader.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType()
  {
    return REF_TYPE;
  }

  @Override
  public boolean isReferenceValid(GProp<?> prop)
  {
    return prop instanceof VSColumnHeader;
  }
}
