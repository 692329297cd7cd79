package com.galvedor.codepage;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Code page conversions: converters for host code pages by name, and the fixed code pages used by
 * terminal files and traces: EBCDIC (IBM037), ANSI (windows-1252) and the PC "ASCII" OEM code page (IBM437).
 */
public final class CodepageMapper {
	/**
	 * Examples: "x-IBM01140" gives 1140, "Cp500" gives 500 and "windows-1252" gives 1252. Leading
	 * zeros are dropped, and at most five digits keep parseInt from overflowing.
	 */
	private static final Pattern CODEPAGE_NAME = Pattern.compile("(?i)(?:x-)?(?:ibm|cp|windows)-?0*(\\d{1,5})");
	/**
	 * A missing charset surfaces as ExceptionInInitializerError, so this class cannot be used at
	 * all on such a runtime.
	 */
	private static final CodepageConverter EBCDIC = createFixed("IBM037", 37);
	private static final CodepageConverter ANSI = createFixed("windows-1252", 1252);
	private static final CodepageConverter ASCII = createFixed("IBM437", 437);

	private static CodepageConverter createFixed(String name, int value) {
		try {
			return new CodepageConverter(Charset.forName(name), value);
		} catch (CharacterCodingException | IllegalArgumentException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private CodepageMapper() {
	}

	/**
	 * Creates the converter of a single-byte code page named as Java knows it (e.g. "Cp037", "IBM01141",
	 * "Cp500"), or returns null if there is no such single-byte code page.
	 */
	public static CodepageConverter createCodepageConverter(String codepage) {
		if (codepage == null || codepage.isBlank())
			return null;
		try {
			Charset charset = Charset.forName(codepage.trim());
			// This excludes multi-byte and double-byte code pages. newEncoder throws
			// UnsupportedOperationException for decode-only charsets, which is caught below.
			if (charset.newEncoder().maxBytesPerChar() != 1f)
				return null;
			// The number comes from the canonical name first, then the first alias that yields
			// one, then the given name; it is 0 when none matches.
			int value = numberIn(charset.name());
			for (String alias : charset.aliases())
				if (value <= 0)
					value = numberIn(alias);
			if (value <= 0)
				value = numberIn(codepage.trim());
			return new CodepageConverter(charset, value);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException | UnsupportedOperationException | CharacterCodingException e) {
			return null;
		}
	}

	/** The code page number in names such as "IBM037", "x-IBM1047", "Cp500" or "windows-1252", else 0. */
	private static int numberIn(String name) {
		Matcher m = CODEPAGE_NAME.matcher(name);
		return m.matches() ? Integer.parseInt(m.group(1)) : 0;
	}

	public static char convertEBCDICToChar(byte b) {
		return EBCDIC.convertByteToChar(b);
	}

	public static char convertAnsiToChar(byte b) {
		return ANSI.convertByteToChar(b);
	}

	public static char[] convertAnsiToChar(byte[] bytes) {
		return ANSI.convertByteToString(bytes).toCharArray();
	}

	public static char[] convertASCIIToChar(byte[] bytes) {
		return ASCII.convertByteToString(bytes).toCharArray();
	}

	public static String convertASCIIToString(byte[] bytes) {
		return ASCII.convertByteToString(bytes);
	}

	public static byte[] convertStringToASCII(String string) {
		// One byte per UTF-16 unit, so a surrogate pair gives two bytes. Characters with no IBM437
		// byte become the replacement byte.
		byte[] bytes = new byte[string.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = ASCII.convertCharToByte(string.charAt(i));
		return bytes;
	}
}
