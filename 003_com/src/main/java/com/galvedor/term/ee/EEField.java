/*
 * Holds one field record of an extended entry screen: a start position, a length and an attribute
 * word, read from and written to a file as three little-endian unsigned shorts, or built from a
 * HostField. Positions are zero-based in memory and one-based on disk.
 */
package com.galvedor.term.ee;

import com.galvedor.term.HostField;
import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.IOException;
import java.util.Objects;

public class EEField implements Comparable<EEField> {

	public final int position;
	public final int length;
	/**
	 * When built from a HostField, 0x80 is always set, 0x40 is set when the field is shown, and
	 * 0x20 is set when it is protected.
	 */
	public int attribute;
	public boolean isUnderlined;

	/**
	 * Reads the three words in order. A stored 1 becomes position 0, and adding screenSize before
	 * the modulo makes a stored 0 wrap to the last cell, for example 1919 on a 1920-cell screen.
	 */
	public EEField(XFile file, int screenSize) throws IOException {

		// [position] [length] [attribute]       
		// where: position	2 bytes - x+1
		//        length 	2 bytes - n
		//        attribute 2 bytes - a

		// Screen position, zero-based with screen wrapping
		this.position = ((file.readIntelUShort() - 1) + screenSize) % screenSize;

		// Field length
		this.length = file.readIntelUShort();

		// Field attribute
		this.attribute = file.readIntelUShort();

	}

	EEField(int fldLength) {
		this.position = 0;
		this.length = fldLength;
		this.attribute = 0;
	}

	public EEField(int fldPosition, int fldLength, int fldAttribute, boolean fldUnderline) {
		this.position = fldPosition;
		this.length = fldLength;
		this.attribute = fldAttribute;
		this.isUnderlined = fldUnderline;
	}

	/**
	 * With skiphidden, 0x40 is set even for hidden fields, so they are written as visible.
	 */
	EEField(HostField field, boolean skiphidden) {
		this.position = field.position;
		this.length = field.length;

		if (skiphidden)
			this.attribute = 0xC0 |
					(field.isProtected ? 0x20 : 0x00);
		else
			this.attribute = 0x80 |
					(field.isHidden ? 0x00 : 0x40) |
					(field.isProtected ? 0x20 : 0x00);

	}

	/**
	 * Adds 1 back, so a loaded field writes the value it was read from, except a stored 0, which
	 * comes back as screenSize.
	 */
	void write(XOutputFile xwf) throws IOException {
		xwf.writeIntelUShort(this.position + 1);
		xwf.writeIntelUShort(this.length);
		xwf.writeIntelUShort(this.attribute);
	}

	/**
	 * Uses a half-open range: position 80 with length 10 covers offsets 80 to 89, not 90.
	 */
	boolean covers(int screenPosition) {
		return screenPosition >= position && screenPosition < position + length;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (!(obj instanceof EEField))
			return false;

		EEField fld = (EEField)obj;

		return this.attribute == fld.attribute &&
				this.length == fld.length &&
				this.position == fld.position && 
				this.isUnderlined == fld.isUnderlined;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.attribute, this.isUnderlined, this.length, this.position);
	}

	/**
	 * Orders by position, then length, then attribute; isUnderlined is not compared.
	 */
	@Override
	public int compareTo(EEField other) {
		int c = this.position - other.position;
		if (c == 0) {
			c = this.length - other.length;
			if (c == 0) {
				c = this.attribute - other.attribute;
			}
		}
		return c;
	}

}
