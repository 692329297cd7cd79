/*
 * Turns byte arrays into text and back by the pattern chosen in each switch, and turns numbers and
 * booleans into bytes in convertOther. Bad input in any of the three text forms reaches the caller
 * as a ParseException made by parseError. An unknown pattern is an IllegalArgumentException in
 * both directions.
 */
package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Binary data. Patterns: "base64" (also the canonical text), "hex" and "binary" (eight 0 or 1
 * digits per byte); white space is ignored when parsing. Numbers become their big-endian bytes:
 * as many as the primitive type has (IEEE 754 form for float and double), the two's complement
 * bytes for BigInteger and integral BigDecimal values.
 */
public class BinaryValue extends AbstractValueObject<byte[]> {

    public BinaryValue () {
        super (byte[].class);
    }

    @Override
    public byte[] createDefault () {
        return new byte [0];
    }

    @Override
    public byte[] parse (String s, String pattern, LocaleInfo localeInfo) throws ParseException {

        // Error messages quote the original s, but decoding and the length check use the stripped
        // text, so "AQ ID" decodes like "AQID".
        String  text = s.replaceAll ("\\s", "");

        try {
            switch (pattern == null ? "base64": pattern) {
                case "base64":
                    return Base64.getDecoder().decode (text);
                case "hex":
                    return HexFormat.of().parseHex (text);
                case "binary": {
                    // Twelve digits, for example, fail here with the stripped length, 12, as the
                    // error offset.
                    if (text.length() % 8 != 0) {
                        throw new ParseException ("Binary digits are not a whole number of bytes: '" + s + "'", text.length());
                    }

                    byte[]  b = new byte [text.length() / 8];

                    for (int i = 0; i < b.length; i++) {
                        // Eight digits give 0 to 255, and the cast wraps the upper half, so
                        // "11111111" becomes -1.
                        b[i] = (byte)Integer.parseInt (text.substring (i * 8, i * 8 + 8), 2);
                    }
                    return b;
                }
                default:
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            // Base64 decoding, parseHex and Integer.parseInt all reject bad input with
            // IllegalArgumentException, NumberFormatException being a subclass.
            throw parseError (s, e);
        }

        // Reached only through default; because it is outside the try, it is not turned into a
        // ParseException.
        throw new IllegalArgumentException ("Unsupported binary pattern '" + pattern + "'");
    }

    @Override
    String toString (byte[] value, String pattern, LocaleInfo localeInfo) {

        switch (pattern == null ? "base64": pattern) {
            case "base64":
                return Base64.getEncoder().encodeToString (value);
            case "hex":
                return HexFormat.of().formatHex (value);
            case "binary": {
                StringBuilder   sb = new StringBuilder (value.length * 8);

                for (byte b: value) {
                    // Masking with 0xFF keeps the byte unsigned, so -1 gives "11111111" rather
                    // than 32 digits.
                    String  bits = Integer.toBinaryString (b & 0xFF);

                    // Pads to eight digits: for "101" it appends the zeros from index 3 to 8,
                    // "00000", giving "00000101".
                    sb.append ("00000000", bits.length(), 8).append (bits);
                }
                return sb.toString();
            }
            default:
                throw new IllegalArgumentException ("Unsupported binary pattern '" + pattern + "'");
        }
    }

    @Override
    byte[] convertOther (Object value, LocaleInfo localeInfo) {

        if (value instanceof Byte) {
            return new byte [] { (Byte)value };
        }
        if (value instanceof Short) {
            // ByteBuffer is big-endian by default, so Short 258 becomes the bytes 01 02.
            return ByteBuffer.allocate (2).putShort ((Short)value).array();
        }
        if (value instanceof Integer) {
            return ByteBuffer.allocate (4).putInt ((Integer)value).array();
        }
        if (value instanceof Long) {
            return ByteBuffer.allocate (8).putLong ((Long)value).array();
        }
        if (value instanceof Float) {
            return ByteBuffer.allocate (4).putFloat ((Float)value).array();
        }
        if (value instanceof Double) {
            return ByteBuffer.allocate (8).putDouble ((Double)value).array();
        }
        if (value instanceof BigInteger) {
            // The two's complement form keeps a sign bit, so 255 becomes two bytes, 00 FF.
            return ((BigInteger)value).toByteArray();
        }
        if (value instanceof BigDecimal) {
            // toBigIntegerExact throws ArithmeticException for a fractional part, so 1.5 fails
            // while 2.00 gives the single byte 02.
            return ((BigDecimal)value).toBigIntegerExact().toByteArray();
        }
        if (value instanceof Boolean) {
            return new byte [] { (byte)((Boolean)value ? 1: 0) };
        }

        throw cannotConvert (value, "binary data");
    }
}
