package com.galvedor.prop.vs;

/**
 * A unit of work on a VSTable, e.g. filling it from a result set: between {@link #beginWork()} and {@link #endWork()} the
 * notifications of added rows and changed cells wait, and are given when the work ends.
 */
public class VSWorkUnit
{
  private final VSTable table;
  private boolean working;

  public VSWorkUnit(VSTable table)
  {
    this.table = table;
  }

  public synchronized void beginWork()
  {
    // Not reentrant: a second begin without an end throws, so each unit adds exactly one level to
    // the table's depth.
    if (working)
      throw new IllegalStateException("Work already begun on table " + table.getReferencePropName());
    working = true;
    table.beginWork();
  }

  public synchronized void endWork()
  {
    // Ending twice, or without having begun, does nothing, so endWork can sit in a finally block.
    if (!working)
      return;
    working = false;
    table.endWork();
  }
}
