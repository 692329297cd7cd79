/*
 * Printer page layout values as public mutable ints with defaults, plus a copy made through clone.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.IPropBinder;

/**
 * Terminal printer settings binder.
 */
public class TerminalPrinterSettings implements IPropBinder, Cloneable
{
	/**
	 * Matches the nine int fields below.
	 */
	public static final int PROP_COUNT = 9;

	public int mpp = 132;

	public int mpl = 72;

	public int leftMargin = 1;

	public int topMargin = 1;

	public int printDensity = 17;

	public int lineDensity = 11;

	public int paperTopMargin = 20;

	public int paperLeftMargin = 20;

	public int printTimeout = 10;

	public TerminalPrinterSettings copy()
	{
		try
		{
			// Every field is a primitive int, so the clone shares no state with this object.
			return (TerminalPrinterSettings) this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}
