package com.galvedor.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Packet transforms of the transaction protocol: a keyless scrambling of every packet on the wire, and deflate
 * compression marked by bit 0x80 of the first byte.
 */
public class DataPacket
{
	/**
	 * Both ends must use the same table, since it is the whole of the scrambling.
	 */
	private static final byte[] MASK =
	{
		(byte)0x5A, (byte)0xC3, (byte)0x17, (byte)0x9E, (byte)0x64, (byte)0x2B, (byte)0xF1, (byte)0x38,
		(byte)0xA7, (byte)0x0D, (byte)0x86, (byte)0x4F, (byte)0xD2, (byte)0x71, (byte)0x1C, (byte)0xE9
	};

	private static byte[] scramble(byte[] data, int offset, int length)
	{
		byte[] result = new byte[length];
		for(int i = 0; i < length; i++)
			result[i] = (byte)(data[offset + i] ^ MASK[i & 15] ^ (i >>> 4));
		return result;
	}

	/**
	 * @return the first length bytes of data, scrambled
	 */
	public byte[] encrypt(byte[] data, int length)
	{
		return scramble(data, 0, length);
	}

	/**
	 * Reverses {@link #encrypt(byte[], int)}.
	 */
	public byte[] decrypt(byte[] data, int offset, int length)
	{
		return scramble(data, offset, length);
	}

	/**
	 * @return 0x80 followed by the deflated first length bytes of data, or null when that is not smaller
	 */
	public static byte[] compress(byte[] data, int length)
	{
		// Fewer than 2 bytes cannot get smaller once the marker byte is added.
		if(length < 2)
			return null;
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try
		{
			deflater.setInput(data, 0, length);
			deflater.finish();
			// The output is capped at length bytes, marker included. Needing more means
			// compression does not pay, and null is returned.
			byte[] out = new byte[length];
			out[0] = (byte)0x80;
			int size = 1;
			while(!deflater.finished())
			{
				if(size >= length)
					return null;
				size += deflater.deflate(out, size, length - size);
			}
			byte[] result = new byte[size];
			System.arraycopy(out, 0, result, 0, size);
			return result;
		}
		finally
		{
			// Frees the deflater's native memory, also on the early null returns.
			deflater.end();
		}
	}

	/**
	 * Reverses {@link #compress(byte[], int)}.
	 */
	public static byte[] decompress(byte[] data) throws IOException
	{
		// Only the marker bit is checked; the other bits of the first byte are ignored.
		if(data.length == 0 || (data[0] & 0x80) == 0)
			throw new IOException("Data packet is not compressed");
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(data, 1, data.length - 1);
			// The initial capacity is only a guess of four times the input; the stream grows as
			// needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
			byte[] buffer = new byte[8192];
			while(!inflater.finished())
			{
				int n = inflater.inflate(buffer);
				// With no output while the input is used up or a dictionary is needed, the stream
				// cannot finish. Without this check the loop would spin forever.
				if(n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Truncated compressed data packet");
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
		catch(DataFormatException e)
		{
			throw new IOException("Invalid compressed data packet: " + e.getMessage(), e);
		}
		finally
		{
			inflater.end();
		}
	}
}
