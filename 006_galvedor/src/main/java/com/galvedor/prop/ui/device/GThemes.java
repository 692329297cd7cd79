package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * The themes allowed for desktop and mobile devices, as masks of {@link UIThemes.Name} ordinals: -1 allows all themes,
 * 0 none.
 */
public class GThemes {
	
	private final int desktopMask;
	private final int mobileMask;
	
	private GThemes(int desktopMask, int mobileMask) {
		this.desktopMask = desktopMask;
		this.mobileMask = mobileMask;
	}
	
	/**
	 * @param dataToString "desktop names;mobile names", each "*" for all or theme names separated by spaces
	 */
	public GThemes(String dataToString) {
		// Only the first ';' splits; everything after it is the mobile part.
		int semi = dataToString.indexOf(';');
		if (semi < 0)
			throw new IllegalArgumentException("Expected 'desktop;mobile' theme names: "+dataToString);
		desktopMask = parseMask(dataToString.substring(0, semi).trim(), false);
		mobileMask = parseMask(dataToString.substring(semi+1).trim(), true);
	}
	
	public GThemes(ReadTransaction tx) {
		// Read in the order append writes them: desktop, then mobile.
		desktopMask = tx.readSigned();
		mobileMask = tx.readSigned();
	}
	
	public void append(SendTransaction tx) {
		tx.appendSigned(desktopMask);
		tx.appendSigned(mobileMask);
	}
	
	private static int parseMask(String names, boolean mobile) {
		// An empty part allows no theme (mask 0), unlike "*" which allows all.
		if (names.isEmpty())
			return 0;
		UIThemes.Name[] themes = UIThemes.parseNames(names);
		return UIThemes.toMask(themes, mobile);
	}
	
	/**
	 * @return the themes allowed both by this and by the other themes; this if other is null
	 */
	public GThemes computeIntersection(GThemes other) {
		if (other == null)
			return this;
		// -1 (all) is neutral to the and
		return new GThemes(desktopMask & other.desktopMask, mobileMask & other.mobileMask);
	}
	
	/**
	 * @return true if no theme at all is allowed
	 */
	public boolean isNullMask() {
		return desktopMask == 0 && mobileMask == 0;
	}
	
	public String dataToString() {
		return UIThemes.maskToString(desktopMask, false)+";"+UIThemes.maskToString(mobileMask, true);
	}
	
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof GThemes)) return false;
		GThemes that = (GThemes)o;
		return this.desktopMask == that.desktopMask && this.mobileMask == that.mobileMask;
	}
	
	public int hashCode() {
		// The shift keeps equal masks from cancelling to 0; e.g. 3 and 3 give 3 ^ 196608 = 196611.
		return desktopMask ^ (mobileMask << 16);
	}
	
	public String toString() {
		return getClass().getName()+"["+dataToString()+"]";
	}
}
