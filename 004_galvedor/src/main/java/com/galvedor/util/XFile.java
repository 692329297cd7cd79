package com.galvedor.util;

import com.galvedor.codepage.CodepageMapper;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A little-endian ("Intel") binary file read into memory, with readers for the strings of the terminal
 * files: OEM (PC code page), ANSI and UTF-16LE Unicode strings of fixed length or zero terminated.
 */
public class XFile {
	private final String fileName;
	private final long lastModified;
	private byte[] data;
	private int position;

	public XFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.isFile())
			throw new FileNotFoundException(fileName);
		this.fileName = fileName;
		this.lastModified = file.lastModified();
		// The whole file is held in memory; reads never touch the disk again.
		this.data = Files.readAllBytes(file.toPath());
	}

	/**
	 * Opens a file named absolutely or relative to the directory of another file.
	 */
	public XFile(String fileName, String anotherFileName) throws IOException {
		this(getFileNameFromAnother(fileName, anotherFileName));
	}

	/**
	 * Reads the same data as another XFile, from the given offset on.
	 */
	public XFile(XFile file, int offset) throws IOException {
		// Shares the array rather than copying it. Closing either XFile only clears its own
		// reference.
		byte[] d = file.getData();
		// offset may equal the length: the remainder is then empty and the first read fails.
		if (offset < 0 || offset > d.length)
			throw new EOFException("Offset " + offset + " is outside of " + file.fileName);
		this.fileName = file.fileName;
		this.lastModified = file.lastModified;
		this.data = d;
		this.position = offset;
	}

	/**
	 * Resolves a file name against the directory of another file; a relative name whose file doesn't exist
	 * there is also looked up ignoring case (names stored in upper case by older tools).
	 */
	public static String getFileNameFromAnother(String fileName, String anotherFileName) {
		// Example: "b.dat" next to "/x/y/a.dat" gives "/x/y/b.dat". If that file is missing and
		// "/x/y/B.DAT" exists, the latter is returned. Only the last name part is matched ignoring
		// case, and the first listed match wins.
		File file = new File(fileName);
		if (file.isAbsolute() || anotherFileName == null)
			return fileName;
		File dir = new File(anotherFileName).getAbsoluteFile().getParentFile();
		if (dir == null)
			return fileName;
		file = new File(dir, fileName);
		if (!file.exists()) {
			File parent = file.getParentFile();
			String[] names = parent != null ? parent.list() : null;
			if (names != null)
				for (String name : names)
					if (name.equalsIgnoreCase(file.getName()))
						return new File(parent, name).getPath();
		}
		// Without a match the missing path is returned, so the constructor reports
		// FileNotFoundException.
		return file.getPath();
	}

	private byte[] getData() throws IOException {
		byte[] d = data;
		if (d == null)
			throw new IOException("File is closed: " + fileName);
		return d;
	}

	private int advance(int count) throws IOException {
		// Returns the start of the next count bytes and moves past them. If fewer remain it throws
		// EOFException and leaves position unchanged.
		byte[] d = getData();
		if (count < 0 || position + count > d.length)
			throw new EOFException("Read beyond the end of " + fileName);
		int p = position;
		position += count;
		return p;
	}

	public String getFileName() {
		return fileName;
	}

	public long lastModified() {
		return lastModified;
	}

	public byte[] read(int count) throws IOException {
		int p = advance(count);
		return Arrays.copyOfRange(data, p, p + count);
	}

	/** Reads an unsigned byte. */
	public int readByte() throws IOException {
		// Range 0..255.
		return data[advance(1)] & 0xFF;
	}

	public int readIntelUShort() throws IOException {
		int p = advance(2);
		// Unsigned, 0..65535: bytes 34 12 give 0x1234.
		return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
	}

	public int readIntelLong() throws IOException {
		int p = advance(4);
		// Signed 32 bits: bytes FF FF FF FF give -1.
		return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16 | (data[p + 3] & 0xFF) << 24;
	}

	public void skipBytes(int count) throws IOException {
		advance(count);
	}

	private static int zeroTerminatedLength(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] == 0)
				return i;
		return bytes.length;
	}

	/** Reads count ANSI characters, up to the first zero byte. */
	public String readString(int count) throws IOException {
		// All count bytes are consumed, even when the string ends earlier.
		byte[] bytes = read(count);
		return new String(CodepageMapper.convertAnsiToChar(Arrays.copyOf(bytes, zeroTerminatedLength(bytes))));
	}

	/** Reads count OEM characters, up to the first zero byte. */
	public String readOEMString(int count) throws IOException {
		byte[] bytes = read(count);
		return CodepageMapper.convertASCIIToString(Arrays.copyOf(bytes, zeroTerminatedLength(bytes)));
	}

	/** Reads count OEM characters, all of them. */
	public String readOEMBytes(int count) throws IOException {
		return CodepageMapper.convertASCIIToString(read(count));
	}

	/** Reads count UTF-16LE characters, up to the first zero character. */
	public String readUnicodeString(int count) throws IOException {
		// count is in characters, so 2 * count bytes are consumed.
		byte[] bytes = read(count * 2);
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < bytes.length; i += 2) {
			char c = (char)((bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8);
			if (c == 0)
				break;
			sb.append(c);
		}
		return sb.toString();
	}

	/** Reads a zero terminated UTF-16LE string. */
	public String readUnicodeString() throws IOException {
		StringBuilder sb = new StringBuilder();
		// Also consumes the terminator; throws EOFException if none comes before the end.
		for (char c; (c = (char)readIntelUShort()) != 0;)
			sb.append(c);
		return sb.toString();
	}

	public void close() throws IOException {
		// Any later read fails with IOException.
		data = null;
	}
}
