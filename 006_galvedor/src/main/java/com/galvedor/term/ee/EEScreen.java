/*
 * Holds one stored screen image and converts it between a file record, a live host session and
 * display data. The image is a set of parallel per-cell arrays (character, colour attribute byte,
 * extended attribute byte), a list of fields sorted by start position, and a zero-based cursor
 * offset. One constructor parses a record of any version, unpacking compressed sections; the other
 * captures the current session screen; serialize writes the newer layout back out. getScreenData
 * and refreshHostFields turn the stored bytes into display values and HostField descriptors. 3270
 * screens mark underline with 0xC0 on a field's own cell, while 5250 screens use bit 0x40 on the
 * cell just before it.
 */
package com.galvedor.term.ee;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.codepage.CodepageMapper;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class EEScreen {
	
	private final boolean singleScreen;
	private final String name;
	private final String fileName;
	/**
	 * Bit 0x002 marks a 3270 screen and 0x004 that fields are present; when a file sets neither
	 * fields nor 0x004, one default field is created.
	 */
	private int flags;
	private int rows;
	private int columns;
	/**
	 * rows * columns; every position wraps modulo this value, so field runs may wrap past the last
	 * cell to cell 0.
	 */
	private int cellCount;
	private byte[] header;
	/**
	 * Zero-based cell index. Files store it one-based, with 0 meaning unset.
	 */
	private int cursorOffset;
	private EEField[] fields;
	private char[] chars;
	private byte[] attributes;
	private byte[] extendedAttributes;
	
	/**
	 * Create an EEScreen from a file.
	 */
	public EEScreen(String fileName, String name, XFile file, int version, boolean singleScreen) throws IOException {
		this.fileName = fileName;
		this.name = name;
		this.singleScreen = singleScreen;
		// The stored length is not needed because the record is read in sequence.
		file.readIntelUShort(); // skip length
		flags = file.readIntelUShort();
		rows = file.readIntelUShort();
		columns = file.readIntelUShort();
		file.skipBytes(1);
		// Kept unparsed and written back unchanged by serialize.
		header = file.read(103);
		int fieldCount = file.readIntelUShort();
		int fieldFlag = 0, fieldCount2 = 0;
		cellCount = rows * columns;
		chars = new char[cellCount];
		attributes = new byte[cellCount];
		extendedAttributes = new byte[cellCount];
		// Version 1 stores three uncompressed sections of cellCount bytes each: OEM characters,
		// attributes, then extended attributes.
		if (version == 1) {
			file.readOEMBytes(cellCount).getChars(0, cellCount, chars, 0);
			attributes = file.read(cellCount);
			extendedAttributes = file.read(cellCount);
		} else {
			int charsLength = file.readIntelUShort(); // length of string
			int attributesLength = file.readIntelUShort(); // length of attributes
			int extendedAttributesLength = file.readIntelUShort(); // length of extended attributes
			file.readIntelUShort(); // length of highlights?
			file.readIntelUShort(); // length of folds?
			file.readIntelUShort();
			cursorOffset = file.readIntelUShort();
			int charOffset = file.readByte();
			fieldFlag = file.readByte();
			fieldCount2 = file.readByte();
			file.skipBytes(1); // filler
			// Below version 4 a character takes one byte. From version 4 on, all low bytes come
			// first and then all high bytes, which needs twice the space.
			byte[] packed = new byte[(version < 4)? cellCount : cellCount * 2];
			// unpack never writes past its target, so a -1 from any section leaves the sum short.
			// For 24x80 (1920 cells) the sum must be 5760 below version 4, or 7680 otherwise.
			int unpackedLength = unpack(file.read(charsLength), packed) + unpack(file.read(attributesLength), attributes) + unpack(file.read(extendedAttributesLength), extendedAttributes);
			if (version < 4) {
				if (unpackedLength != (cellCount * 3)) throw new IOException("Error unpacking EEScreen");
				// A zero character-offset byte selects the ASCII mapping; any other value selects
				// ANSI.
				chars = (charOffset == 0)? CodepageMapper.convertASCIIToChar(packed) : CodepageMapper.convertAnsiToChar(packed);
			} else {
				if (unpackedLength != (cellCount * 4)) throw new IOException("Error unpacking EEScreen");
				for (int i = 0; i < cellCount; i++) {
					// The cast to char keeps only 16 bits, so sign extension of the high byte
					// cannot leak into the result.
					chars[i] = (char)((packed[i] & 0xFF) | (packed[i + cellCount] << 8));
				}
			}
		}
		fields = new EEField[fieldCount];
		if (fieldCount > 0) {
			// insert the fields sorted by position
			for (int i = 0; i < fieldCount; i++) {
				// Insertion sort by position. Only a strictly smaller position breaks the scan, so
				// fields with equal positions keep their file order.
				EEField field = new EEField(file, cellCount);
				int pos;
				for (pos = 0; pos < i; pos++) {
					if (field.position < fields[pos].position) break;
				}
				if (pos < i) {
					for (int j = i; j > pos; j--) fields[j] = fields[j-1];
				}
				fields[pos] = field;
			}
			if (version >= 3) {
				// From version 3 on, trailing records follow the fields: 20 bytes per field when
				// fieldFlag bit 0 is set, plus 14 bytes per extra entry.
				if ((fieldFlag & 1) != 0) file.skipBytes(fieldCount * 20);
				file.skipBytes(fieldCount2 * 14);
			}
		} else if ((flags & 0x4) == 0) {
			// fieldCount is updated so that the cursor search below sees the default field.
			fieldCount = 1;
			fields = new EEField[] {
				new EEField(cellCount)
			};
		}
		// With no stored cursor, it goes to the first field without bit 0x20, which
		// refreshHostFields reports as protected. If there is none, it stays 0. Version 1 never
		// reads a cursor, so it always takes this path.
		if (cursorOffset == 0) {
			for (int i = 0; i < fieldCount; i++) {
				if ((fields[i].attribute & 0x20) == 0) {
					cursorOffset = fields[i].position;
					break;
				}
			}
		} else {
			cursorOffset--;
		}
		// The constructor closes the file, so the caller cannot read further from it.
		file.close();
	}
	
	/**
	 * Create a new EEScreen from the current screen view.
	 */
	public EEScreen(HostSession session, String fileName, String name, boolean singleScreen) {
		// Names are limited to 20 characters.
		if (name.length() > 20) throw new IllegalArgumentException("name of EEScreen length is maximum 20 characters!");
		this.name = name;
		this.fileName = fileName;
		this.singleScreen = singleScreen;
		HostScreen screen = session.getScreen();
		boolean is3270 = session.is3270();
		flags = (is3270)? 0x002 : 0x001;
		flags |= 0x008;
		columns = screen.getWidth();
		rows = session.getHostScreenSize().height;
		// For host heights of 25 or 28 the last row is left out, so only 24 or 27 rows are
		// captured.
		if (rows == 25 || rows == 28) rows--;
		cellCount = rows * columns;
		Position cursor = session.getCursor();
		cursorOffset = cursor.x + cursor.y * columns;
		chars = new char[cellCount];
		attributes = new byte[cellCount];
		extendedAttributes = new byte[cellCount];
		int[] values = new int[cellCount];
		// Each int holds the colour attribute in its low byte and the underline flag in bit 0x400.
		session.getCharactersAndAttributes(chars, values, 0, cellCount-1);
		for (int i = 0; i < cellCount; i++) {
			attributes[i] = (byte)values[i];
			if (attributes[i] == 0) attributes[i] = 2; // replace black on black
			// A 3270 screen marks each underlined cell. A 5250 screen marks only the cell before
			// the start of an underlined run (64 = 0x40), which is where isUnderlined looks. An
			// underline at cell 0 sets nothing.
			if ((values[i] & 0x400) != 0) { // underlined?
				if (is3270) {
					extendedAttributes[i] = (byte)0xC0;
				} else if (i > 0 && (values[i -1] & 0x400) == 0) {
					extendedAttributes[i -1] = 64;
				}
			}
		}
		header = new byte[103];
		header[0] = (byte)(is3270? 0x31 : 0x39); // first byte is screen type: 1 = 3270, 9 = 5250
		header[81] = (byte)0xFF;
		HostFields hostFields = session.getScreen().getFields();
		int hostFieldCount = hostFields.getCount();
		// Setting 0x004 when fields exist keeps a reader from adding a default field.
		if (hostFieldCount > 0) flags |= 0x004;
		fields = new EEField[hostFieldCount];
		for (int i = 0; i < hostFieldCount; i++) {
			fields[i] = new EEField(hostFields.getFromIndex(i), is3270);
		}
	}
	
	/**
	 * Returns the screen in file format, or null if writing fails.
	 */
	byte[] serialize() {
		// get the characters
		int charCount = chars.length;
		// Same split layout that the reader decodes for version 4 and later: low bytes, then high
		// bytes.
		byte[] chars2 = new byte[charCount * 2];
		for (int i = 0; i < charCount; i++) {
			chars2[i] = (byte)chars[i];
			chars2[i + charCount] = (byte)(chars[i] >> 8);
		}
		ByteArrayOutputStream chars3 = EEMaster.compress(chars2, 0);
		ByteArrayOutputStream attributes3 = EEMaster.compress(attributes, 0);
		ByteArrayOutputStream extAttributes3 = EEMaster.compress(extendedAttributes, 0);
		XOutputFile file = new XOutputFile();
		try {
			// Placeholder, patched below with the total length in little-endian order. Only the
			// low 16 bits are kept.
			file.writeIntelUShort(0); // screen length
			file.writeIntelUShort(flags);
			file.writeIntelUShort(rows);
			file.writeIntelUShort(columns);
			file.writeByte('A');
			file.writeBytes(header); // header
			file.writeIntelUShort(fields.length);
			file.writeIntelUShort(chars3.size()); 
			file.writeIntelUShort(attributes3.size());
			file.writeIntelUShort(extAttributes3.size());
			file.writeIntelUShort(0); // highlights
			file.writeIntelUShort(0); // folds
			file.writeIntelUShort(938); // character set
			// Stored one-based, and the reader subtracts one.
			file.writeIntelUShort(cursorOffset + 1);
			file.writeByte(2); // character encoding
			// A zero flag and a zero extra count mean the reader skips no trailing field records.
			file.writeByte(0); // field flag
			file.writeByte(0); // no ex-fields
			file.writeByte(0); // filler
			file.writeBytes(chars3.toByteArray());
			file.writeBytes(attributes3.toByteArray());
			file.writeBytes(extAttributes3.toByteArray());
			for (EEField field: fields) field.write(file);
			byte[] result = file.getByteArray();
			result[0] = (byte)result.length;
			result[1] = (byte)(result.length >> 8);
			return result;
		} catch (IOException ex) {
			// continue
		}
		// Reached only when writing throws an IOException.
		return null;
	}

	public boolean isSingleScreen() {
		return singleScreen;
	}

	public String getName() {
		return name;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public boolean is3270() {
		return (flags & 0x002) != 0;
	}
	
	public Size getScreenSize() {
		return new Size(columns, rows);
	}
	
	public int getScreenLength() {
		return columns * rows;
	}
	
	public int getWidth() {
		return columns;
	}

	public int getHeight() {
		return rows;
	}

	public EEField[] getFields() {
		return fields;
	}

	/**
	 * Return the location of the cursor.
	 */
	public Position getCursorPos() {
		// Example: offset 165 with 80 columns gives column 5, row 2.
		return new Position(cursorOffset % columns, cursorOffset / columns);
	}
	
	/**
	 * Return characters and attributes.
	 */
	public void getScreenData(char[] chars2, int[] values) {
		int i = cellCount;
		// Raw 0xFF characters are shown as 0. Attribute bytes are widened without sign extension.
		while (--i >= 0) {
			char p = chars[i];
			chars2[i] = (p == 0xFF)? 0 : p; // convert 0xFF to 0
			values[i] = attributes[i] & 0xFF;
		}
		int fieldCount = fields.length;
		int val, pos, len;
		if (is3270()) {
			for (i = 0; i < cellCount; i++) {
				if ((extendedAttributes[i] & 0xC0) == 0xC0) values[i] |= 0x400; // underline
			}
			for (i = 0; i < fieldCount; i++) {
				EEField field = fields[i];
				val = 0;
				pos = field.position;
				len = field.length;
				// Attribute bits 0xC equal to 12 mark a hidden field. Its cells are overwritten so
				// only the underline bit remains and the colours are cleared.
				if ((field.attribute & 0xC) == 12) {
					if ((extendedAttributes[pos] & 0xC0) == 0xC0) val |= 0x400; // underline
					while (--len >= 0) values[pos++ % cellCount] = val;
					continue;
				}
				if ((extendedAttributes[pos] & 0xC0) == 0xC0) val |= 0x400; // underline
				// Bit 0x100 means inverse. Every visible field except one with 0xC bits equal to 8
				// is shown inverse.
				if ((field.attribute & 0xC) != 8) val |= 0x100; // inverse
				if (val == 0) continue;
				while (--len >= 0) values[pos++ % cellCount] |= val;
			}
		} else { // 5250
			for (i = 0; i < fieldCount; i++) {
				EEField field = fields[i];
				val = 0;
				pos = field.position;
				len = field.length;
				// These are the cells just before and after the field. Both are blanked in the
				// stored array and in the output, so this call also changes the screen. Example:
				// position 0, length 10 on 1920 cells gives 1919 and 10.
				int field1 = (pos - 1 + cellCount) % cellCount;
				int field2 = (pos + len) % cellCount;
				chars[field1] = ' '; // remove
				chars[field2] = ' '; // remove
				chars2[field1] = ' ';
				chars2[field2] = ' ';
				// When bit 0x40 is clear the field is hidden: its cells keep only the underline
				// bit.
				if ((field.attribute & 0x40) == 0) { // hidden
					if ((extendedAttributes[(pos - 1 + cellCount) % cellCount] & 0x40) != 0) val |= 0x400;
					for (int j = 0; j < len; j++) {
						values[pos++ % cellCount] = val;
					}
					continue;
				}
				if ((extendedAttributes[(pos - 1 + cellCount)% cellCount] & 0x40) != 0) val |= 0x400; // underline
				if ((field.attribute & 0x10) != 0) val |= 0x100; // inverse
				while (--len >= 0) {
					values[pos] |= val;
					// When the foreground nibble equals the background nibble the text would be
					// invisible, so the output character is blanked.
					if ((values[pos] & 0xF) == ((values[pos] >> 4) & 0xF)) chars2[pos] = ' '; // camouflage
					pos = (pos+1) % cellCount;
				}
			}
		}
	}

	/**
	 * Uses the same cell as isUnderlined: the position itself on 3270, the cell before it on 5250,
	 * wrapping cell 0 back to the last cell.
	 */
	public void setUnderlined(int absolutePosition, boolean underlined) {
		if (is3270()) {
			if (underlined) {
				extendedAttributes[absolutePosition] |= 0xC0; // underline
			} else {
				extendedAttributes[absolutePosition] &= ~0xC0; // remove underline
			}
		} else {
			int position = (absolutePosition -1 + cellCount) % cellCount;
			if (underlined) {
				extendedAttributes[position] |= 0x40; // underline
			} else {
				extendedAttributes[position] &= ~0x40; // remove underline
			}
		}
	}
	
	/**
	 * Matches only on an exact start position and returns false when no stored field starts there.
	 */
	public boolean hasUnderline(HostField field) {
		int position = field.position; 
		for (EEField f: fields) {
			if (f.position == position) return isUnderlined(f);
		}
		return false;
	}
	
	public boolean isUnderlined(EEField field) {
		return is3270()
				? (extendedAttributes[field.position] & 0xC0) == 0xC0
				: (extendedAttributes[(field.position - 1 + cellCount) % cellCount] & 0x40) != 0;
	}

	/**
	 * color must fit in the low nibble, since it is ORed without masking. The run wraps at the end
	 * of the screen, and a length of zero or less changes nothing.
	 */
	public void setForeground(int position, int length, int color) {
		while (--length >= 0) {
			attributes[position] = (byte)((attributes[position] & 0xF0) | color);
			position = (position + 1) % cellCount;
		}
	}

	/**
	 * Keeps the low nibble, so color is expected already shifted into the high nibble.
	 */
	public void setBackground(int position, int length, int color) {
		while (--length >= 0) {
			attributes[position] = (byte)((attributes[position] & 0xF) | color);
			position = (position + 1) % cellCount;
		}
	}
	
	/**
	 * Returns true if the fields array has changed.
	 */
	public boolean areChanged(EEField[] refreshed) {
		// Compares element by element with EEField.equals, so the same fields in a different order
		// also count as changed.
		return !Arrays.equals(refreshed, fields);
	}
	
	public void setRefreshedFields(EEField[] fields) {
		// Underlines are cleared at the old field starts before the array is replaced.
		for (EEField field: this.fields) setUnderlined(field.position, false);
		this.fields = fields;
	}
	
	/**
	 * Set the location of the cursor.
	 */
	public void setCursorPos(int column, int line) {
		cursorOffset = column + line * columns;
	}

	/**
	 * Delete the fields covering the position, starting right after it
	 * or ending at it. Returns true if the fields have changed.
	 */
	public boolean deleteField(int position) {
		// Example at position 100: fields covering 100, fields starting at 101, and fields whose
		// end (position + length, wrapped) equals 100 are all removed from the list and left out
		// of the result.
		ArrayList<EEField> list = new ArrayList<EEField>(Arrays.asList(fields));
		for (Iterator<EEField> it = list.iterator(); it.hasNext();) {
			EEField field = it.next();
			if (field.covers(position)) it.remove();
		}
		ArrayList<EEField> start = new ArrayList<EEField>();
		int next = (position + 1) % cellCount;
		for (Iterator<EEField> it = list.iterator(); it.hasNext();) {
			EEField field = it.next();
			if (field.position == next) {
				it.remove();
				start.add(field);
			}
		}
		ArrayList<EEField> end = new ArrayList<EEField>();
		for (Iterator<EEField> it = list.iterator(); it.hasNext();) {
			EEField field = it.next();
			if (((field.position + field.length) % cellCount) == position) {
				it.remove();
				end.add(field);
			}
		}
		EEField[] array = list.toArray(new EEField[list.size()]);
		// No field was removed, so the array is kept as it is.
		if (Arrays.equals(fields, array)) return false;
		fields = array;
		return true;
	}

	public boolean isFieldFormatted() {
		return fields.length > 0;
	}

	/**
	 * Appends one HostField per stored field, in position order. Bit 0x20 maps to protected on
	 * both screen types.
	 */
	public void refreshHostFields(HostFields fields) {
		HostField field;
		int type, fieldAttribute;
		int fieldCount = this.fields.length;
		for (int i = 0; i < fieldCount; i++) {
			EEField eeField = this.fields[i];
			field = new HostField();
			field.position = eeField.position;
			field.length = eeField.length;
			field.justification = 0;
			fieldAttribute = eeField.attribute;
			if ((fieldAttribute & 0x20) != 0) field.isProtected = true;
			if (is3270()) {
				if ((fieldAttribute & 0xC) == 12) field.isHidden = true;
				type = ((fieldAttribute & 0x10) != 0)? 6 : 1;
				field.type = type;
			} else {
				if ((fieldAttribute & 0x40) == 0) field.isHidden = true;
				// Masked values 0x08 and 0x0C fall through to the default branch and become type
				// 1.
				switch (fieldAttribute & 0xE) {
				default:
				case 0x00:
					type = 1; // AlphaNumeric
					break;
				case 0x02: 
					type = 2;
					break;
				case 0x04:
					type = 9; // AlphaShift
					break;
				case 0x06:
					type = 5;  // Binary
					break;
				case 0x0A:
					type = 6; // Numeric
					break;
				case 0x0E:
					type = 7; // Signed
					break;
				}
				field.type = type;
				// Type 7 (signed) fields always require field exit.
				if (type == 7) field.isFieldExitRequired = true;
			}
			fields.add(field);
		}
	}
	
	/**
	 * Decodes one section. Byte 0 selects the method and byte 1 is the run marker. Returns the
	 * number of bytes written, or -1 on truncated input or overflow. An unknown method writes
	 * nothing and returns 0.
	 */
	private int unpack(byte[] source, byte[] target) {
		int limit = source.length;
		byte val, flag;
		int i = 2, j = 0;
		int targetLength = target.length;
		if (limit < 2) return -1;
		flag = source[1];
		switch (source[0]) {
			case 0:	// no compression
				if (limit - 2 > targetLength) return -1;
				for (int k = limit - 2; k > 0; k--) target[j++] = source[i++];	
				break;
			case 1:	// trivial compression
				while (i < limit) {
					// Method 1: a byte with the high bit set gives a count in its low 7 bits, and
					// the next byte is the value to repeat. Example: 0x85 0x20 writes five spaces.
					if ((source[i] & 0x80) != 0) {
						if (i + 1 >= limit) return -1;
						i++;
						val = source[i++];
						int count = source[i-2] & 0x7F;
						if (j + count > targetLength) return -1;
						for (int k = count; k-- > 0; j++) target[j] = val;
					} else {
						if (j >= targetLength) return -1;
						target[j++] = source[i++];
					}
				}
				break;
			case 2:	// more compression, 8-bit count
				while (i < limit) {
					// Method 2: marker, count byte, value. Example with marker 0x1B: 1B 05 20
					// writes five spaces.
					if (source[i] == flag) {
						if (i + 2 >= limit) return -1;
						int count = source[i + 1] & 0xFF;
						if (j + count > targetLength) return -1;
						for (int k = count; k-- > 0; j++) target[j] = source[i + 2];
						i += 3;
					} else {
						if (j >= targetLength) return -1;
						target[j++] = source[i++];
					}
				}
				break;
			case 3:	// more compression, 16-bit count
				while (i < limit) {
					if (source[i] == flag) {
						if (i + 3 >= limit) return -1;
						// Method 3 is the same with a 16-bit big-endian count, so a run takes four
						// bytes.
						int count = ((source[i+1] & 0xFF) << 8) | (source[i+2] & 0xFF);
						if (j + count > targetLength) return -1;
						for (int k = count; k-- > 0; j++) target[j] = source[i + 3];
						i += 4;
					} else {
						if (j >= targetLength) return -1;
						target[j++] = source[i++];
					}
				}
				break;
		}
		return j;
	}
	
}
