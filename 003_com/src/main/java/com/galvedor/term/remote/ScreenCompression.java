/*
 * Run-length encodes and decodes char and byte arrays. Each run of four or more equal values
 * becomes a marker, the value and a length, and any data value that equals a marker is escaped.
 * Each unpack method reverses its matching pack method. Each pair shares one fixed 7128-entry
 * scratch buffer, so all four methods are synchronized and return a copy trimmed to the used
 * length.
 */
package com.galvedor.term.remote;

public class ScreenCompression
{
	private final char[] charBuffer = new char[7128];
	private final byte[] byteBuffer = new byte[7128];
	
	public synchronized char[] packChars(final char[] src, int srcIdx, int length)
	{
		// Encode the source chars
		final char[] buffer = charBuffer;
		int j = 0;
		// The loop stops with four values left so the three-value lookahead stays inside the
		// range. Those last values go out literally in the tail loop.
		while (length > 4)
		{
			char ch = src[srcIdx++]; length--;
			// Look for repetion groups
			if (	src[srcIdx] == ch &&
					src[srcIdx + 1] == ch &&
					src[srcIdx + 2] == ch)
			{
				final int startIdx = srcIdx;
				srcIdx += 3;
				length -= 3;
				while (length != 0 && src[srcIdx] == ch)
				{
					srcIdx++;	
					length--;
				}
				// The count includes ch itself: for AAAAA starting at srcIdx 0, startIdx is 1 and
				// srcIdx ends at 5, giving len 5.
				int len = srcIdx - startIdx + 1;
				// Runs up to 255 use 0x7f with one length char. Longer runs use 0xff with high and
				// low length chars.
				if (len <= 0xff)
				{
					buffer[j++] = '\u007f';
					buffer[j++] = ch;
					buffer[j++] = (char)len;
				}
				else
				{
					buffer[j++] = '\u00ff';
					buffer[j++] = ch;
					buffer[j++] = (char)(len >> 8);
					buffer[j++] = (char)(len & 0xff);
				}
			}
			else
			{
				// A literal equal to a marker or to the 0xfe escape is prefixed with 0xfe so the
				// decoder copies it as data.
				if (	 ch == '\u007f' ||
						 ch == '\u00fe' ||
						 ch == '\u00ff')
				{
					buffer[j++] = '\u00fe';
				}
				buffer[j++] = ch;
			}
		}
		while (length-- > 0)
		{
			char ch = src[srcIdx++];
			if (	ch == '\u007f' ||
			 		ch == '\u00fe' ||
			 		ch == '\u00ff')
			{
				buffer[j++] = '\u00fe';
			}
			buffer[j++] = ch;
		}
		final char[] dest = new char[j];
		System.arraycopy(buffer, 0, dest, 0, j);
		return dest;
	}

	public synchronized char[] unpackChars(final char[] src)
	{
		// Decode the string
		final char[] buffer = charBuffer;
		char ch, c;
		int len;
		int i = 0, j = 0;
		int srclen = src.length;
		while (i < srclen)
		{
			ch = src[i++];
			if (ch == '\u00fe')
			{
				buffer[j++] = src[i++];
			}
			else
			if (ch == '\u007f')
			{
				c = src[i++];
				for (len = src[i++]; len > 0; len--)
				{
					buffer[j++] = c;
				}
			}
			else
			if (ch == '\u00ff')
			{
				c = src[i++];
				// Java evaluates operands left to right, so the first length char is the high
				// part, matching packChars.
				for (len = src[i++] << 8 | src[i++]; len > 0; len--)
				{
					buffer[j++] = c;
				}
			}
			else
			{
				buffer[j++] = ch;
			}
		}
		final char[] d = new char[j];
		System.arraycopy(buffer, 0, d, 0, j);
		return d;
	}
	
	public synchronized byte[]  packBytes(final byte[] src,int srcIdx, int length)
	{
		// Encode the source bytes
		final byte[] buffer = byteBuffer;
		int j = 0;
		while (length > 4)
		{
			byte ch = src[srcIdx++]; length--;
			// Look for repetion groups
			if (	src[srcIdx] == ch &&
					src[srcIdx + 1] == ch &&
					src[srcIdx + 2] == ch)
			{
				final int startIdx = srcIdx;
				srcIdx += 3;
				length -= 3;
				while (length != 0 && src[srcIdx] == ch)
				{
					srcIdx++;	
					length--;
				}
				int len = srcIdx - startIdx + 1;
				if (len <= 0xff)
				{
					// The byte form uses -3 for short runs, -1 for long runs and -2 as the escape.
					buffer[j++] = (byte)-3;
					buffer[j++] = ch;
					buffer[j++] = (byte)len;
				}
				else
				{
					buffer[j++] = (byte)-1;
					buffer[j++] = ch;
					buffer[j++] = (byte)(len >> 8);
					buffer[j++] = (byte)(len);
				}
			}
			else
			{
				if (	 ch == -3 ||
						 ch == -2 ||
						 ch == -1)
				{
					buffer[j++] = (byte)-2;
				}
				buffer[j++] = ch;
			}
		}
		while (length-- > 0)
		{
			final byte ch = src[srcIdx++];
			if (	ch == -3 ||
			 		ch == -2 ||
			 		ch == -1)
			{
				buffer[j++] = (byte)-2;
			}
			buffer[j++] = ch;
		}

		final byte[] dest = new byte[j];
		System.arraycopy(buffer, 0, dest, 0, j);
		return dest;
	}
	
	public synchronized byte[] unpackBytes(final byte[] src)
	{
		// Decode the string
		final byte[] buffer = byteBuffer;
		byte ch, c;
		int len;
		int i = 0, j = 0;
		int srclen = src.length;
		while (i < srclen)
		{
			ch = src[i++];
			if (ch == (byte)-2)
			{
				buffer[j++] = src[i++];
			}
			else if (ch == (byte)-3)
			{
				c = src[i++];
				// Receiving as a signed byte - maintains 0-255 range
				for (len = src[i++] & 0xff; len > 0; len--)
				{
					buffer[j++] = c;
				}
			}
			else if (ch == (byte)-1)
			{
				c = src[i++];
				// Both bytes are masked because Java bytes are signed. A run of 300 arrives as 1
				// and 44, which gives 256 + 44.
				for (len = (src[i++] & 0xff) << 8 | src[i++] & 0xff; len > 0; len--)
				{
					buffer[j++] = c;
				}
			}
			else
			{
				buffer[j++] = ch;
			}
		}
		final byte[] d = new byte[j];
		System.arraycopy(buffer, 0, d, 0, j);
		return d;
	}
}
