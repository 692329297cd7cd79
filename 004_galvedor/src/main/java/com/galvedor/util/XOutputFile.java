package com.galvedor.util;

import com.galvedor.codepage.CodepageMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a little-endian ("Intel") binary file, or bytes in memory, in the format XFile reads.
 */
public class XOutputFile {
	private final OutputStream out;
	/**
	 * Set only when writing to memory.
	 */
	private final ByteArrayOutputStream buffer;

	/** Writes to memory; see getByteArray(). */
	public XOutputFile() {
		this(new ByteArrayOutputStream());
	}

	public XOutputFile(ByteArrayOutputStream buffer) {
		this.buffer = buffer;
		this.out = buffer;
	}

	public XOutputFile(String fileName) throws IOException {
		this(new File(fileName));
	}

	public XOutputFile(File file) throws IOException {
		this.buffer = null;
		// Buffered: the bytes reach the file at the latest on close().
		this.out = new BufferedOutputStream(new FileOutputStream(file));
	}

	/** The bytes written so far, when writing to memory. */
	public byte[] getByteArray() {
		if (buffer == null)
			throw new IllegalStateException("Not writing to memory");
		// A copy; later writes don't change it.
		return buffer.toByteArray();
	}

	public void writeByte(int b) throws IOException {
		// Only the low 8 bits are written.
		out.write(b);
	}

	public void writeBytes(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	public void writeIntelUShort(int value) throws IOException {
		// Low byte first: 0x1234 gives 34 12. Bits above the 16th are dropped.
		out.write(value);
		out.write(value >> 8);
	}

	public void writeIntelLong(int value) throws IOException {
		// 0x12345678 gives 78 56 34 12.
		writeIntelUShort(value);
		writeIntelUShort(value >> 16);
	}

	/** Writes the string in the OEM code page, without terminator. */
	public void writeOEMString(String string) throws IOException {
		out.write(CodepageMapper.convertStringToASCII(string));
	}

	/** Writes exactly length UTF-16LE characters: the string cut or padded with the pad character. */
	public void writeUnicodeString(String string, int length, char pad) throws IOException {
		// No terminator is added unless pad is 0.
		for (int i = 0; i < length; i++)
			writeIntelUShort(i < string.length() ? string.charAt(i) : pad);
	}

	/** Writes the string as UTF-16LE followed by a zero character. */
	public void writeZeroTermUnicodeString(String string) throws IOException {
		for (int i = 0; i < string.length(); i++)
			writeIntelUShort(string.charAt(i));
		writeIntelUShort(0);
	}

	public void close() throws IOException {
		out.close();
	}
}
