package com.galvedor.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Modified {@link PrintStream} that gives access to the underlying output stream
 * so that it can be changed.
 *
 */
public class PrintStream2 extends PrintStream
{
	/**
	 * Encoded once with the platform default charset, the same one writeString uses.
	 */
	private static final byte[] lineSeparatorBytes = System.getProperty("line.separator").getBytes();
	private boolean closed;

	public PrintStream2(OutputStream out)
	{
		super(out);
	}

	// Makes the otherwise inaccessible field available for manipulation.
	public void setNewOutput(OutputStream newOutput)
	{
		// Writes only check for a non-null out, so a stream set here after close() is written to
		// again. close() itself still runs only once.
		this.out = newOutput;
	}

	// Ensure that the print stream is open
	protected void ensureOpen() throws IOException
	{
		// A closed stream is one whose out is null; the closed flag only keeps close() from
		// repeating.
		if (out == null)
			throw new IOException("Stream closed");
	}

	/**
	 * Flushes the underlying output stream. Errors are ignored.
	 *
	 */
	public void flush()
	{
		// Failures, including a closed stream, are dropped without being recorded anywhere.
		synchronized (this)
		{
			try
			{
				ensureOpen();
				out.flush();
			}
			catch (IOException x)
			{
			}
		}
	}

	/**
	 * Closes the underlying output stream once. Errors are ignored.
	 *
	 */
	@SuppressWarnings("all")
	public void close()
	{
		synchronized (this)
		{
			if (!closed)
			{
				closed = true;
				try
				{
					out.close();
				}
				catch (IOException x)
				{
				}
				// After this, every write and flush fails in ensureOpen and is silently ignored.
				out = null;
			}
		}
	}

	/**
	 * Write the specified byte to the underlying stream.
	 *
	 * <p>
	 * Note that the byte is written as given; to write a character that will be
	 * translated according to the platform's default character encoding, use
	 * the <code>print(char)</code> or <code>println(char)</code> methods.
	 *
	 * @param b
	 *            The byte to be written
	 *
	 *
	 */
	public void write(int b)
	{
		try
		{
			synchronized (this)
			{
				ensureOpen();
				out.write(b);
			}
		}
		catch (InterruptedIOException x)
		{
			// The exception is swallowed, so the interrupt status is set again to keep the
			// interrupt visible to the caller.
			Thread.currentThread().interrupt();
		}
		catch (IOException x)
		{
		}
	}

	/**
	 * Write <code>len</code> bytes from the specified byte array starting at
	 * <code>off</code> to the underlying stream.
	 *
	 * <p>
	 * Note that the bytes will be written as given; to write characters that
	 * will be translated according to the platform's default character
	 * encoding, use the <code>print(char)</code> or <code>println(char)</code>
	 * methods.
	 *
	 * @param buf
	 *            A byte array
	 * @param off
	 *            Offset from which to start taking bytes
	 * @param len
	 *            Number of bytes to write
	 *
	 *
	 */
	public void write(byte buf[], int off, int len)
	{
		try
		{
			synchronized (this)
			{
				ensureOpen();
				out.write(buf, off, len);
			}
		}
		catch (InterruptedIOException x)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException x)
		{
		}
	}

	private void writeString(String s)
	{
		try
		{
			synchronized (this)
			{
				ensureOpen();
				// Uses the platform default charset.
				out.write(s.getBytes());
			}
		}
		catch (InterruptedIOException x)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException x)
		{
		}
	}

	private void writeLineSeparator()
	{
		try
		{
			synchronized (this)
			{
				ensureOpen();
				out.write(lineSeparatorBytes);
			}
		}
		catch (InterruptedIOException x)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException x)
		{
		}
	}

	public void print(boolean b)
	{
		writeString(String.valueOf(b));
	}

	public void print(char c)
	{
		writeString(String.valueOf(c));
	}

	public void print(int i)
	{
		writeString(String.valueOf(i));
	}

	public void print(long l)
	{
		writeString(String.valueOf(l));
	}

	public void print(float f)
	{
		writeString(String.valueOf(f));
	}

	public void print(double d)
	{
		writeString(String.valueOf(d));
	}

	public void print(char s[])
	{
		writeString(new String(s));
	}

	public void print(String s)
	{
		// Prints the text "null" for a null string, as PrintStream does.
		if (s == null)
			s = "null";
		writeString(s);
	}

	public void print(Object obj)
	{
		writeString(String.valueOf(obj));
	}

	public void println()
	{
		writeLineSeparator();
	}

	public void println(boolean x)
	{
		// Holding the monitor across both writes keeps the value and its line break together
		// against other threads; the inner locks are reentrant.
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(char x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(int x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(long x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(float x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(double x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(char x[])
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(String x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}

	public void println(Object x)
	{
		synchronized (this)
		{
			print(x);
			writeLineSeparator();
		}
	}
}
