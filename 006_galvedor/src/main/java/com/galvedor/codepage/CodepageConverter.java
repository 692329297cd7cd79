package com.galvedor.codepage;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Converts between the bytes of a single-byte code page (EBCDIC host code pages such as IBM037, or ASCII
 * based ones) and Unicode characters, through tables built from the JDK's charset.
 */
public final class CodepageConverter {
	private final int codePageValue;
	private final char[] toChar = new char[256];
	/**
	 * Indexed by char over the whole UTF-16 range; characters with no byte keep the replacement
	 * byte.
	 */
	private final byte[] toByte = new byte[65536];
	private final boolean[] mapped = new boolean[65536];
	private final byte replacement;

	/**
	 * Package-private: converters are obtained through CodepageMapper.
	 */
	CodepageConverter(Charset charset, int codePageValue) throws CharacterCodingException {
		this.codePageValue = codePageValue;
		// Only the first byte of the encoder's replacement is used, which fits single-byte code
		// pages.
		this.replacement = charset.newEncoder().replacement()[0];
		CharsetDecoder decoder = charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// The fill must come first, so that characters never reached by the loop encode to the
		// replacement byte.
		Arrays.fill(toByte, replacement);
		for (int i = 0; i < 256; i++) {
			CharBuffer cb = decoder.reset().decode(ByteBuffer.wrap(new byte[] { (byte)i }));
			// A byte that does not decode to exactly one character maps to U+FFFD.
			char c = cb.length() == 1 ? cb.get(0) : '\uFFFD';
			toChar[i] = c;
			// When several bytes decode to the same character, the lowest byte wins; U+FFFD never
			// gets a reverse mapping.
			if (c != '\uFFFD' && !mapped[c]) {
				mapped[c] = true;
				toByte[c] = (byte)i;
			}
		}
	}

	/** The number of the code page, e.g. 37 for IBM037 or 1140 for IBM01140. */
	public int getCodePageValue() {
		return codePageValue;
	}

	public char convertByteToChar(byte b) {
		// The mask turns signed bytes into indexes 0..255; for example (byte)0xC1, which is -63,
		// becomes 193.
		return toChar[b & 0xFF];
	}

	/** The byte of the character, or the code page's replacement byte when it has none. */
	public byte convertCharToByte(char c) {
		return toByte[c];
	}

	public String convertByteToString(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			chars[i] = toChar[bytes[i] & 0xFF];
		return new String(chars);
	}
}
