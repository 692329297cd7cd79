package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.ReadTransaction;
import com.galvedor.Rect;
import com.galvedor.SendTransaction;

import java.util.concurrent.CopyOnWriteArrayList;

public class HostScreen
{
	public static final int ATTR_BOLD = 256;
	public static final int ATTR_BLINK = 512;
	public static final int ATTR_UNDERLINE = 1024;

	private int width = 80;
	private int height = 24;
	private char[] characters = new char[this.width * this.height];
	private int[] attributes = new int[this.width * this.height];
	private HostPopupWindow popupWindow;
	private HostFields fields;
	private Position cursor;

	private volatile long generation;
	private final CopyOnWriteArrayList<HostScreenListener> listeners = new CopyOnWriteArrayList<HostScreenListener>();

	public HostScreen()
	{
		this.cursor = new Position(0, 0);
		this.createComponents();
	}

	private void createComponents()
	{
		this.clearScreen(false);
		this.fields = new HostFields(this);
		this.popupWindow = new HostPopupWindow(this);
	}

	public void addListener(HostScreenListener listener)
	{
		if (listener != null)
			this.listeners.addIfAbsent(listener);
	}

	public void removeListener(HostScreenListener listener)
	{
		if (listener != null)
			this.listeners.remove(listener);
	}

	public long getGeneration()
	{
		return this.generation;
	}

	void incrementGeneration()
	{
		this.generation++;
	}

	public void clear()
	{
		this.clearScreen(true);
	}

	public void analyzePopupWindows()
	{
		this.popupWindow.analyze();
	}

	public int getPopupWindowCount()
	{
		return this.popupWindow.getCount();
	}

	public Rect[] getPopupWindows()
	{
		return this.popupWindow.getPopupWindows();
	}

	public Rect getPopupWindow(int index)
	{
		return this.popupWindow.getPopupWindow(index);
	}

	public int getCurrentPopupWindowXOffset()
	{
		return this.popupWindow.getCurrentXOffset();
	}

	public int getCurrentPopupWindowYOffset()
	{
		return this.popupWindow.getCurrentYOffset();
	}

	public Rect getCurrentPopupWindow()
	{
		return this.popupWindow.getCurrent();
	}

	public int getCurrentPopupWindowIndex()
	{
		return this.popupWindow.getCurrentIndex();
	}

	public void setCurrentPopupWindow(int index)
	{
		this.popupWindow.setCurrent(index);
	}

	public void append(SendTransaction transaction, boolean includeFields, boolean includePopupWindows)
	{
		int flags = (includeFields ? 1 : 0) | (includePopupWindows ? 2 : 0);
		transaction.appendByte(flags);
		if (includeFields)
			this.fields.writeTo(transaction);
		if (includePopupWindows)
			this.popupWindow.write(transaction);
	}

	public void initialize(ReadTransaction transaction)
	{
		int flags = transaction.readByte();
		if ((flags & 1) != 0)
			this.fields.readFrom(transaction);
		if ((flags & 2) != 0)
			this.popupWindow.read(transaction);
	}

	private void clearScreen(boolean notify)
	{
		int size = this.characters.length;
		for (int i = 0; i < size; ++i)
		{
			this.characters[i] = ' ';
			this.attributes[i] = 2;
		}
		this.generation++;
		if (notify)
			for (HostScreenListener listener : this.listeners)
				listener.onScreenClear();
	}

	public void setSize(int width, int height)
	{
		if (width == this.width && height == this.height)
			return;
		this.width = width;
		this.height = height;
		int size = width * height;
		this.characters = new char[size];
		this.attributes = new int[size];
		this.clearScreen(false);
		this.fields = new HostFields(this);
		this.popupWindow = new HostPopupWindow(this);
		this.generation++;
		for (HostScreenListener listener : this.listeners)
			listener.onScreenSizeChanged(width, height);
	}

	public void setCursor(int x, int y)
	{
		if (this.cursor.x == x && this.cursor.y == y)
			return;
		if (x < 0 || y < 0 || x >= this.width || y >= this.height)
			return;
		this.cursor.x = x;
		this.cursor.y = y;
		this.generation++;
		for (HostScreenListener listener : this.listeners)
			listener.onCursorChanged(x, y);
	}

	public void onHostScreenChange(HostSession session, int start, int end)
	{
		session.getCharactersAndAttributes(this.characters, this.attributes, start, end, '\0');
		this.generation++;
		for (HostScreenListener listener : this.listeners)
			listener.onScreenChanged(start, end);
	}

	public char[] getCharacters()
	{
		return this.characters;
	}

	public int[] getAttributes()
	{
		return this.attributes;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public HostFields getFields()
	{
		return this.fields;
	}

	public boolean isFieldFormatted()
	{
		if (this.fields == null)
			return false;
		return this.fields.getCount() > 0;
	}

	public HostField getFieldAbsolute(int offset)
	{
		return this.fields == null ? null : this.fields.get(offset);
	}

	public HostField getFieldAbsolute(int x, int y)
	{
		return this.fields == null ? null : this.fields.get(x, y);
	}

	public HostField getFieldRelative(int x, int y)
	{
		int xOffset = this.popupWindow.getCurrentXOffset();
		int yOffset = this.popupWindow.getCurrentYOffset();
		return this.fields == null ? null : this.fields.get(x + xOffset, y + yOffset);
	}

	public HostField getFirstFieldAbsolute(int direction)
	{
		return this.fields == null ? null : this.fields.getFirst(direction);
	}

	public HostField getFirstFieldAbsolute(int x, int y)
	{
		return this.fields == null ? null : this.fields.getFirst(x, y);
	}

	public HostField getFirstFieldRelative(int x, int y)
	{
		int xOffset = this.popupWindow.getCurrentXOffset();
		int yOffset = this.popupWindow.getCurrentYOffset();
		return this.fields == null ? null : this.fields.getFirst(x + xOffset, y + yOffset);
	}

	public char getCharAbsolute(int offset)
	{
		try
		{
			char ch = this.characters[offset];
			return ch == '\u0000' ? ' ' : ch;
		} catch (Throwable e)
		{
		}
		return ' ';
	}

	public char getCharAbsolute(int x, int y)
	{
		try
		{
			char ch = this.characters[x + y * this.width];
			return ch == '\u0000' ? ' ' : ch;
		} catch (Throwable e)
		{
		}
		return ' ';
	}

	public int getColorAbsolute(int offset)
	{
		try
		{
			return this.attributes[offset] & 255;
		} catch (Throwable e)
		{
		}
		return 7;
	}

	public int getColorAbsolute(int x, int y)
	{
		try
		{
			return this.attributes[x + y * this.width] & 255;
		} catch (Throwable e)
		{
		}
		return 7;
	}

	public int getColorRelative(int x, int y)
	{
		return this.getColorAbsolute(x + this.popupWindow.getCurrentXOffset(), y + this.popupWindow.getCurrentYOffset());
	}

	public String getStringAbsolute(int x, int y, int length)
	{
		try
		{
			int offset = x + this.width * y;
			int bufferSize = this.characters.length;
			char[] buffer = new char[length];
			for (int i = 0; i < length; ++i)
			{
				offset %= bufferSize;
				int color = this.attributes[offset] & 255;
				char ch = this.characters[offset];
				buffer[i] = (color & 15) == color >> 4 || ch == '\u0000' ? ' ' : ch;
				++offset;
			}
			return new String(buffer);
		} catch (Throwable e)
		{
		}
		return "";
	}

	public String getStringAbsolute(int x, int y, int length, boolean validate)
	{
		return validate ? this.getHiddenStringAbsolute(x, y, length) : this.getStringAbsolute(x, y, length);
	}

	public String getHiddenStringAbsolute(int x, int y, int length)
	{
		try
		{
			int offset = x + this.width * y;
			int bufferSize = this.characters.length;
			char[] buffer = new char[length];
			for (int i = 0; i < length; ++i)
			{
				offset %= bufferSize;
				char ch = this.characters[offset];
				buffer[i] = ch == '\u0000' ? ' ' : ch;
				++offset;
			}
			return new String(buffer);
		} catch (Throwable e)
		{
		}
		return "";
	}

	public String getStringRelative(int x, int y, int length)
	{
		return this.getStringAbsolute(x + this.popupWindow.getCurrentXOffset(), y + this.popupWindow.getCurrentYOffset(), length);
	}

	public String getStringRelative(int x, int y, int length, boolean validate)
	{
		return validate ? this.getHiddenStringRelative(x, y, length) : this.getStringRelative(x, y, length);
	}

	public String getHiddenStringRelative(int x, int y, int length)
	{
		return this.getHiddenStringAbsolute(x + this.popupWindow.getCurrentXOffset(), y + this.popupWindow.getCurrentYOffset(), length);
	}

	public boolean isEmpty()
	{
		try
		{
			int size = this.width * (this.height - 1);
			for (int i = 0; i < size; ++i)
			{
				char ch = this.characters[i];
				if (ch != ' ' && ch != '\u0000')
					return false;
			}
			return true;
		} catch (Throwable e)
		{
		}
		return true;
	}

	public Position getCursorAbsolute()
	{
		return new Position(this.cursor);
	}

	public Position getCursorRelative()
	{
		Position pos = new Position(this.cursor);
		pos.x -= this.popupWindow.getCurrentXOffset();
		pos.y -= this.popupWindow.getCurrentYOffset();
		return pos;
	}

	public void appendScreen(SendTransaction transaction)
	{
		if (transaction == null)
			return;
		transaction.appendByte(15);
		transaction.appendByte(this.width);
		transaction.appendByte(this.height);
		transaction.appendByte(this.cursor.x);
		transaction.appendByte(this.cursor.y);
		transaction.appendString(new String(this.characters));
		byte[] attrs = new byte[this.characters.length];
		for (int i = attrs.length - 1; i >= 0; --i)
		{
			int attr = this.attributes[i];
			attrs[i] = (byte) ((attr >> 3 & 128) | attr & 127);
		}
		transaction.append(attrs);
	}

	public char mapBoxChar(char ch, int offset)
	{
		switch (ch)
		{
			case '─':
				ch = '-';
				break;
			case '┐':
			case '┘':
			case '┌':
			case '└':
				ch = '+';
				break;
			case '│':
				ch = '|';
				break;
			case '├':
			case '┤':
			case '┬':
			case '┴':
			case '┼':
				ch = '+';
				break;
			case '↑':
				ch = '^';
				break;
			case '→':
				ch = '>';
				break;
			case '↓':
				ch = 'v';
				break;
			case '←':
				ch = '<';
				break;
			case '╱':
				ch = '-';
				break;
			case '╲':
			{
				int mod = offset % this.width;
				if (mod > 0 && this.getCharAbsolute(offset - 1) == '\u2571' || mod < this.width - 1 && this.getCharAbsolute(offset + 1) == '\u2571')
				{
					ch = '+';
					break;
				}
				ch = '|';
			}
		}
		return ch;
	}

	public String getScreenChars()
	{
		int offset = this.height * this.width;
		char[] buffer = this.getStringAbsolute(0, 0, offset).toCharArray();
		for (int i = offset - 1; i >= 0; --i)
		{
			char ch = buffer[i];
			if (ch == '\u0000')
				ch = ' ';
			buffer[i] = this.mapBoxChar(ch, i);
		}
		return new String(buffer);
	}

	public int getLengthExclusive(int x1, int y1, int x2, int y2)
	{
		return this.getLengthExclusive(x1 + y1 * this.width, x2 + y2 * this.width);
	}

	public int getLengthExclusive(int start, int end)
	{
		return end >= start ? end - start : end + this.height * this.width - start;
	}

	public int getLengthInclusive(int x1, int y1, int x2, int y2)
	{
		return this.getLengthInclusive(x1 + y1 * this.width, x2 + y2 * this.width);
	}

	public int getLengthInclusive(int start, int end)
	{
		return end >= start ? end - start + 1 : end + 1 + this.height * this.width - start;
	}

	public int getPosition(int x, int y)
	{
		return x + y * this.width;
	}
}
