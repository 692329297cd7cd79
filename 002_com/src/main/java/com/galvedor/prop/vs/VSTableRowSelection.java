package com.galvedor.prop.vs;

import java.util.Arrays;

/**
 * The rows selected in a VSTable, as told to the {@link IVSTableRowSelectionListener}s.
 */
public class VSTableRowSelection
{
  private static final int[] NONE = new int[0];

  private final VSTable table;
  /**
   * Stored as given, since equals and hashCode read this array. The caller must not change it
   * afterwards.
   */
  private final int[] indicies;

  /**
   * A single selection.
   *
   * @param rowIndex The selected row, or -1 if none.
   */
  public VSTableRowSelection(VSTable table, int rowIndex)
  {
    // A negative index gives the empty selection, which equals any other empty selection of the
    // same table.
    this(table, rowIndex >= 0 ? new int[] { rowIndex } : NONE);
  }

  /**
   * A multiple selection.
   */
  public VSTableRowSelection(VSTable table, int[] indicies)
  {
    this.table = table;
    this.indicies = indicies;
  }

  /**
   * Returns the first selected row, or -1 if none.
   */
  public int getSelectedIndex()
  {
    return indicies.length > 0 ? indicies[0] : -1;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof VSTableRowSelection))
      return false;
    VSTableRowSelection other = (VSTableRowSelection) obj;
    return table == other.table && Arrays.equals(indicies, other.indicies);
  }

  @Override
  public int hashCode()
  {
    // Uses the identity hash of the table, matching equals, which compares tables with ==.
    return System.identityHashCode(table) * 31 + Arrays.hashCode(indicies);
  }
}
