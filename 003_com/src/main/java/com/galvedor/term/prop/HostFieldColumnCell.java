/*
 * Holds the display attributes of one host field column cell and compares cells attribute by
 * attribute. Both equals and the array comparison rest on hasChanged. createVSCellData maps
 * protection to an enabled flag and hiding to a visible flag.
 */
package com.galvedor.term.prop;

import com.galvedor.Value;
import com.galvedor.prop.vs.VSCellData;

import java.util.Arrays;
import java.util.Objects;

public class HostFieldColumnCell {
	public boolean isProtected = true;
	public boolean isHidden = true;
	public int length;
	public int vioColor = 7;
	public String text = "";
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this || ((obj instanceof HostFieldColumnCell) && !hasChanged((HostFieldColumnCell)obj)));
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(isProtected, isHidden, length, vioColor, text); 
	}

	/**
	 * Returns true for a null argument or for any differing attribute. Text is compared with
	 * equals, so two different strings with the same content count as unchanged.
	 */
	public boolean hasChanged(HostFieldColumnCell cell) {
		return (cell == null)
			|| (this.isProtected != cell.isProtected)
			|| (this.isHidden != cell.isHidden)
			|| (this.length != cell.length)
			|| (this.vioColor != cell.vioColor)
			|| (this.text == null || !this.text.equals(cell.text));		
	}

	/**
	 * Arrays.equals calls equals on each pair, so the arrays differ if their lengths differ or any
	 * pair's hasChanged is true; two null arrays count as unchanged.
	 */
	public static boolean hasChanged(HostFieldColumnCell[] cells1, HostFieldColumnCell[] cells2) {
		return !Arrays.equals(cells1, cells2);
	}
	
	/**
	 * The length and vioColor values are not carried into the cell data.
	 */
	public VSCellData createVSCellData() {
		VSCellData cellData = new VSCellData();
		cellData.isEnabled = !isProtected;
		cellData.isVisible = !isHidden;
		cellData.value = new Value(text);
		return cellData;
	}
	
}
