package com.galvedor.term.tn3270e;

/**
 * Buffer of an associated 3287 printer session: 80 columns by 43 rows
 */
class SecondaryDisplay3270 extends Display3270
{
  SecondaryDisplay3270(AssociatedPrinter3270 printer)
  {
    // The default size below must match the size given here.
    super(printer, 80, 43);
  }

  @Override
  int getDefaultWidth()
  {
    return 80;
  }

  @Override
  int getDefaultHeight()
  {
    return 43;
  }
}
