package com.galvedor.prop.vs;

import com.galvedor.Value;

/**
 * The data of one cell of a table column, see {@link VSColumnHeader#setCells(VSCellData[])}.
 */
public class VSCellData
{
  /**
   * Defaults leave a cell enabled and visible when only a value is given.
   */
  public boolean isEnabled = true;
  public boolean isVisible = true;
  public Value value;
}
