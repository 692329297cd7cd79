/*
 * Describes one navigation rule. When a given host key is pressed on a named screen, and
 * optionally when the text at a screen position equals a compare value, the rule gives the next
 * screen. Rules are read in one of several binary layouts, chosen by file version, and are always
 * written in the version 5 layout of zero-terminated Unicode strings. resolveNextScreen applies a
 * rule to the current key, screen name and screen contents.
 */
package com.galvedor.term.ee;

import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.IOException;

public class EELogic {
	String screenName;
	int key;
	int position;
	String compareValue;
	String nextScreenName;
	/**
	 * This is true only for rules built in code or read as version 5. Older layouts store
	 * uppercased compare values, so the screen text is uppercased before it is compared.
	 */
	private final boolean caseSensitive;

	public EELogic(String scrn, int k, int pos, String compare_val, String next_screen) {
		this.screenName = scrn;
		this.key = k;
		this.position = pos;
		this.compareValue = compare_val;
		this.nextScreenName = next_screen;
		this.caseSensitive = true;
	}

	public String getScreen() {
		return   this.screenName;
	}

	public int getKey() {
		return this.key;    
	}

	public int getPos() {
		return this.position;
	} 

	/**
	 * Turns the one-based position into a row and column. With 80 columns, position 81 gives "r2
	 * c1", and position 0, meaning no condition, gives an empty string.
	 */
	public String getConditionPosition(int screenCols) {
		if (this.position == 0)
			return "";
		int row = ((this.position - 1) / screenCols) + 1;
		int col = ((this.position - 1) % screenCols) + 1;
		return "r" + row + " c" + col;
	}

	public String getCompare() {
		return this.compareValue;   
	}

	public String getNextScreen() { 
		return this.nextScreenName; 
	} 

	public void setScreen(String scrn) {
		this.screenName = scrn;
	}

	public void setKey(int k) {
		this.key = k;
	}

	public void setPos(int pos) {
		this.position = pos;
	}

	public void setCompare(String compare_val) {
		this.compareValue = compare_val;
	}

	public void setNextScreen(String next_screen) {
		this.nextScreenName  = next_screen;
	}

	public EELogic(XFile ieeFile, int version) throws IOException {

		// Screen Name, Host FuncKey, Position, Compare Value, one reserved byte, Next Screen
		boolean unicode = false;                                                          
		if (version == 5) {
			this.screenName = ieeFile.readUnicodeString();
			this.key = ieeFile.readIntelUShort();
			this.position = ieeFile.readIntelUShort();
			this.compareValue = ieeFile.readUnicodeString();
			ieeFile.skipBytes(1);
			this.nextScreenName = ieeFile.readUnicodeString();
			unicode = true;
		} else if (version == 4) {
			this.screenName = ieeFile.readUnicodeString(20).trim().toUpperCase();
			this.key = ieeFile.readIntelUShort();
			this.position = ieeFile.readIntelUShort();
			this.compareValue = ieeFile.readUnicodeString(9).toUpperCase();
			ieeFile.skipBytes(1);
			this.nextScreenName = ieeFile.readUnicodeString(20).trim().toUpperCase();                                   
		} else {
			// Versions below 2 use 8-byte names and the others here use 20-byte names, while the
			// compare value is always 9 bytes.
			int l = (version >= 2) ? 20 : 8;
			this.screenName = ieeFile.readOEMString(l).trim().toUpperCase();
			this.key = ieeFile.readIntelUShort(); 
			this.position = ieeFile.readIntelUShort(); 
			this.compareValue = ieeFile.readString(9).toUpperCase(); 
			ieeFile.skipBytes(1);
			this.nextScreenName = ieeFile.readOEMString(l).trim().toUpperCase(); 
		}
		this.caseSensitive = unicode;

	}

	/**
	 * Writes the version 5 layout whatever version the rule was read from, so a rule from an older
	 * file is saved with its uppercased, trimmed values.
	 */
	void write(XOutputFile xwf) throws IOException {

		// Screen Name                        (Unicode - null term string)
		xwf.writeZeroTermUnicodeString(this.screenName);

		// Host FuncKey                       (Word)
		xwf.writeIntelUShort(this.key);

		// Position                           (Word)
		xwf.writeIntelUShort(this.position);

		// Compare Value                      (Unicode - null term string)
		xwf.writeZeroTermUnicodeString(this.compareValue);

		// Reserved                           (Byte)
		xwf.writeByte(0);

		// Next Screen                        (Unicode - null term string)
		xwf.writeZeroTermUnicodeString(this.nextScreenName);

	}

	/**
	 * Returns null when the key differs, or when the screen name differs and the rule's name does
	 * not start with '*', which matches any screen. With position 0, the rule applies whatever the
	 * screen shows.
	 */
	String resolveNextScreen(int curkey, final String screenName, final char[] screenArray) {

		if (curkey != this.key ||
				!screenName.equals(this.screenName) && this.screenName.charAt(0) != '*') {
			return null;
		}
		if (this.position == 0) {
			return this.nextScreenName;
		}
		try {
			// Takes compareValue.length() characters starting at the one-based position. A range
			// past the end of screenArray throws, which is caught below and counts as no match.
			String screenValue = new String( screenArray, this.position - 1, this.compareValue.length() );
			if (!this.caseSensitive)
				screenValue = screenValue.toUpperCase();
			if (!screenValue.equals(this.compareValue)) {
				return null;
			}
		} catch (Exception ioe) {
			return null;
		}
		return this.nextScreenName;

	}

}
