package com.galvedor.prop.vs;

/**
 * Owner of a {@link VSTableColumnReference}: it gives the table in which the column is looked up.
 */
public interface IVSTableColumnReferenceOwner
{
  VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData();

  /**
   * Gives the table in which the column of the reference is looked up.
   */
  VSTable getVSTable(VSTableColumnReference reference);
}
