/*
 * Immutable screen description made of a name, a pixel width and height, and whether its
 * orientation may be switched. It round-trips through two encodings: the binary form written by
 * append and read by the ReadTransaction constructor, and the text form from dataToString parsed
 * by the String constructor. The public constants give fixed devices, and isBrowser and
 * isPanelPart compare against two of them by value.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.StringTokenizer;

public class GSimpleDevice {
	
	public static final GSimpleDevice BROWSER = new GSimpleDevice("Browser", 0,0,false);
	public static final GSimpleDevice PANEL_PART = new GSimpleDevice("Panel part", 0,0,false);
	public static final GSimpleDevice IPHONE5_LANDSCAPE = new GSimpleDevice("iPhone 5", 568,320,true);
	public static final GSimpleDevice IPHONE5_PORTRAIT = new GSimpleDevice("iPhone 5", 320,568,true);
	public static final GSimpleDevice IPAD_LANDSCAPE = new GSimpleDevice("iPad", 1024,768,true);
	public static final GSimpleDevice IPAD_PORTRAIT = new GSimpleDevice("iPad", 768,1024,true);
	
	public boolean isBrowser() { return equals(BROWSER); }
	public boolean isPanelPart() { return equals(PANEL_PART); }
	
	public GSimpleDevice(String name, int width, int height) {
		this(name, width, height, true);
	}
	
	public GSimpleDevice(String name, int width, int height, boolean canChangeOrientation) {
		if (name == null) throw new NullPointerException("name is null");
		this.name = name;
		this.width = width;
		this.height = height;
		// A square size, such as the 0,0 of BROWSER, can never change orientation, whatever the
		// argument says.
		changeableOrientation = canChangeOrientation && width != height;
		validate();
	}
	
	/**
	 * Expects exactly the dataToString layout, for example
	 * "width=768,height=1024,canChangeOrientation=true,iPad"; a missing token throws
	 * NoSuchElementException and a non-numeric size throws NumberFormatException.
	 */
	public GSimpleDevice(String dataToString) {
		StringTokenizer tok = new StringTokenizer(dataToString, ",");
		// width
		String widthToken = tok.nextToken();
		if (!widthToken.startsWith("width="))
			throw new IllegalArgumentException("Expected 'width=': "+dataToString);
		width = Integer.parseInt(widthToken.substring(6));
		// height
		String heightToken = tok.nextToken();
		if (!heightToken.startsWith("height="))
			throw new IllegalArgumentException("Expected 'height=': "+dataToString);
		height = Integer.parseInt(heightToken.substring(7));
		// canChangeOrientation
		String canChangeOrientationToken = tok.nextToken();
		boolean cco = canChangeOrientationToken.equals("canChangeOrientation=true");
		if (!cco && !canChangeOrientationToken.equals("canChangeOrientation=false"))
			throw new IllegalArgumentException("Expected 'canChangeOrientation=[boolean]': "+dataToString);
		changeableOrientation = cco;
		// name
		this.name = tok.nextToken();
		validate();
	}

	private void validate() {
		// Either both sides are 0, or both lie in 10 to 99999; for example 5x100 and 0x20 are both
		// rejected.
		if (!(width == 0 && height == 0) && !(width >= 10 && height >= 10 && width <= 99999 && height <= 99999))
			throw new IllegalArgumentException("Illegal pixel size range, must be 10-99999 or 0,0: size = "+width+","+height);
		if (name.indexOf(',') >= 0)
			throw new IllegalArgumentException("Name cannot contain ',': "+name);
	}
	
	public GSimpleDevice(ReadTransaction tx) {
		// Reads fields in the same order append writes them, so the two must be changed together.
		this.width = tx.readUnsigned();
		this.height = tx.readUnsigned();
		this.changeableOrientation = tx.readBoolean();
		this.name = tx.readString();
	}
	
	public void append(SendTransaction tx) {
		tx.appendUnsigned(width);
		tx.appendUnsigned(height);
		tx.appendBoolean(changeableOrientation);
		tx.appendString(name);
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isPortrait() {
		return height > width;
	}
	
	public boolean isLandscape() {
		return width > height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof GSimpleDevice)) return false;
		GSimpleDevice that = (GSimpleDevice)o;
		return this.width == that.width
				 && this.height == that.height
				 && this.name.equals(that.name);
	}

	public int hashCode() {
		int hc = name.hashCode() ^ (width << 3) ^ (height << 9);
		if (!changeableOrientation) hc ^= 0xFFFFFFFF;
		return hc;
	}
	
	/**
	 * Matches the same name with either the same size or width and height swapped, so
	 * IPHONE5_LANDSCAPE and IPHONE5_PORTRAIT match each other.
	 */
	public boolean equalsNoOrientation(GSimpleDevice that) {
		return this.name.equals(that.name)
			&& ((this.height == that.width && this.width == that.height)
				|| (this.width == that.width && this.height == that.height));
	}
	
	public String dataToString() {
		return new StringBuilder()
			.append("width=").append(width)
			.append(",height=").append(height)
			.append(",canChangeOrientation=").append(changeableOrientation)
			.append(',').append(name)
			.toString();
	}
	
	public String toString() {
		return getClass().getName()+"["+dataToString()+"]"; 
	}
	
	private final String name;
	private final int width;
	private final int height;
	private final boolean changeableOrientation;
	
	public boolean canChangeOrientation() {
		return changeableOrientation;
	}
	
	public GSimpleDevice changeOrientation() {
		// Returns a swapped copy, so IPHONE5_LANDSCAPE at 568x320 becomes 320x568, equal to
		// IPHONE5_PORTRAIT; a fixed-orientation device returns itself.
		return changeableOrientation
			? new GSimpleDevice(name, height, width, true)
			: this;
	}
}
