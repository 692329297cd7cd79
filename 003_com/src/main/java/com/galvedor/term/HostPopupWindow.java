/*
 * Finds rectangular popup frames on a host screen by walking its protected fields, and keeps the
 * resulting rectangles plus an optional current one. analyze takes each protected field wide
 * enough to be a top border as an anchor. It then steps down row by row, looking for a short
 * protected left edge and a protected field ending under the border's last column whose characters
 * agree, until an anchor-length bottom row closes the frame. Frames are stored as x, y, cx, cy in
 * a reused Rect array. readFrom and writeTo move the same list and current index through a
 * transaction, and HostScreen adds the current rectangle's x and y to its relative lookups.
 */
package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.Rect;
import com.galvedor.SendTransaction;

public class HostPopupWindow
{
	public static final int MINIMUM_WIDTH = 4;
	public static final int MINIMUM_HEIGHT = 3;

	private int count;
	/**
	 * Holds either -1 or an index below count, because every writer either goes through setCurrent
	 * or resets the value to -1.
	 */
	private int currentIndex = -1;
	private int rowLimit;
	private int screenWidth;
	private int screenHeight;
	private HostScreen screen;
	/**
	 * Capacity grows in steps of 16 with every slot pre-filled, so slots at and past count are
	 * spare Rects that analyze reuses.
	 */
	private Rect[] windows = new Rect[0];
	private FieldSpan anchorField = new FieldSpan();
	private FieldSpan endField = new FieldSpan();
	private FieldSpan scanField = new FieldSpan();
	private FieldSpan candidateField = new FieldSpan();
	private int rowCount;
	/**
	 * Is 1 when the top border is a protected field of width + 1 cells starting at column 0,
	 * otherwise 0; widths and right-edge offsets subtract it.
	 */
	private int wrapOffset;
	/**
	 * scanField sets this when a left-edge row is itself anchor-length; the next right-edge probe
	 * then accepts any field, and the row counts without a character match.
	 */
	private boolean extraPending;

	public HostPopupWindow(HostScreen screen)
	{
		this.screen = screen;
	}

	public int getCount()
	{
		return this.count;
	}

	public int getCurrentXOffset()
	{
		return this.currentIndex < 0 ? 0 : this.windows[this.currentIndex].x;
	}

	public int getCurrentYOffset()
	{
		return this.currentIndex < 0 ? 0 : this.windows[this.currentIndex].y;
	}

	public Rect getCurrent()
	{
		return this.currentIndex < 0 ? null : this.windows[this.currentIndex];
	}

	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	public void setCurrent(int index)
	{
		this.currentIndex = index >= 0 && index < this.count ? index : -1;
	}

	public Rect[] getPopupWindows()
	{
		if (this.count == 0)
			return new Rect[0];
		// Copies only the first count references; the Rect objects are the same instances that the
		// next analyze clears and overwrites.
		Rect[] popupWindows = new Rect[this.count];
		System.arraycopy(this.windows, 0, popupWindows, 0, this.count);
		return popupWindows;
	}

	public Rect getPopupWindow(int index)
	{
		return index >= this.count ? null : this.windows[index];
	}

	public boolean hasPopupWindows()
	{
		return this.count != 0;
	}

	public boolean hasCurrentPopupWindow()
	{
		return this.currentIndex >= 0;
	}

	void readFrom(ReadTransaction transaction)
	{
		int count = transaction.readUnsigned();
		int index = transaction.readSigned();
		this.windows = new Rect[0];
		this.count = 0;
		for (int i = 0; i < count; ++i)
		{
			Rect rect = new Rect(transaction.readByte(), transaction.readByte(), transaction.readByte(), transaction.readByte());
			this.ensureCapacity();
			this.windows[this.count] = rect;
			++this.count;
		}
		// The index is set after loading so it is checked against the new count; an index outside
		// the list becomes -1.
		this.setCurrent(index);
	}

	void writeTo(SendTransaction transaction)
	{
		transaction.appendUnsigned(this.count);
		transaction.appendSigned(this.currentIndex);
		for (int i = 0; i < this.count; ++i)
		{
			Rect r = this.windows[i];
			transaction.appendByte(r.x);
			transaction.appendByte(r.y);
			transaction.appendByte(r.cx);
			transaction.appendByte(r.cy);
		}
	}

	public void analyze()
	{
		this.analyze(4, 3);
	}

	// Detects popup windows framed by protected fields on the screen.
	public void analyze(int seedWidth, int seedHeight)
	{
		boolean scan;
		this.currentIndex = -1;
		this.rowCount = 0;
		this.wrapOffset = 0;
		this.extraPending = false;
		this.rowLimit = seedHeight;
		this.screenWidth = this.screen.getWidth();
		this.screenHeight = this.screen.getHeight();
		for (int i = this.count; --i >= 0;)
			this.windows[i].clear();
		this.count = 0;
		nextAnchor: while (this.nextProtectedField())
		{
			scan = true;
			// A top border that is narrower than seedWidth, once the wrap cell is removed, cannot
			// start a frame.
			if (this.anchorField.length - this.wrapOffset < seedWidth)
				continue;
			this.rowCount = 0;
			boolean restart;
			do
			{
				restart = false;
				if (this.findNextField(scan))
				{
					// charsMatch reads the scanField and endField just set by the two finds, so
					// this order is required; the left and right border cells must share a
					// character.
					if (this.findRightField(scan) && this.charsMatch())
					{
						++this.rowCount;
						while (true)
						{
							scanRows:
							{
								if (this.scanField(this.scanField, true))
								{
									boolean matched = this.scanField(this.endField, false);
									if (this.extraPending)
									{
										++this.rowCount;
										this.extraPending = false;
									} else
									{
										if (!matched || !this.charsMatch())
											continue nextAnchor;
										++this.rowCount;
									}
									if (this.wrapOffset != 0 && this.endField.length >= this.anchorField.length)
										break scanRows;
								}
								// scanField sets length to 0 when the row below has no left edge,
								// so the row loop stops there.
								if (this.scanField.length != 0)
									continue;
							}
							// Rejects frames with too few inner rows: without wrap, at least
							// seedHeight - 2 are needed, and with wrap, seedHeight - 1; for the
							// default seed of 3 that is 1 and 2 rows.
							if (this.rowCount < seedHeight - 1 && (this.rowCount != seedHeight - 2 || this.wrapOffset != 0))
								break;
							boolean add = false;
							if (this.wrapOffset == 0)
							{
								// Each anchor-length protected field directly below closes a frame
								// from the anchor down to it, e.g. an anchor on row 2 with 3 inner
								// rows gives cy 5; scanning then steps past it, so stacked border
								// rows each add a taller window.
								while (this.matchNextField())
								{
									if (this.rowCount >= seedHeight - 2)
									{
										add = true;
										this.ensureCapacity();
										this.windows[this.count].x = this.anchorField.field.x;
										this.windows[this.count].y = this.anchorField.field.y;
										this.windows[this.count].cx = this.anchorField.length;
										this.windows[this.count].cy = this.rowCount + 2;
										++this.count;
									}
									this.scanField.start += this.screenWidth;
									++this.rowCount;
								}
								// After a bottom row, the do loop restarts with scan false to look
								// for more frame rows below it, still anchored at the same top
								// border; rowCount is not reset, so later windows are taller.
								if (add)
								{
									this.scanField.length = 1;
									scan = false;
									restart = true;
									break;
								}
							} else
							{
								add = true;
							}
							if (add)
							{
								this.ensureCapacity();
								this.windows[this.count].x = this.anchorField.field.x;
								this.windows[this.count].y = this.anchorField.field.y;
								// The width drops the wrap cell, e.g. an 81-cell wrapping border
								// on an 80-column screen yields cx 80.
								this.windows[this.count].cx = this.anchorField.length - this.wrapOffset;
								this.windows[this.count].cy = this.rowCount + 2;
								++this.count;
							}
							break;
						}
					}
				} else if (scan && this.matchAnchorField())
				{
					this.scanField.length = 1;
					this.scanField.start = this.candidateField.start;
					scan = false;
					++this.rowCount;
					restart = true;
				}
			} while (restart);
		}
		// Clearing anchorField.field makes the next analyze start again from the first field,
		// because nextProtectedField continues from it whenever it is set.
		this.anchorField.reset();
		this.candidateField.reset();
		this.scanField.reset();
		this.endField.reset();
	}

	public void deleteAllPopupWindows()
	{
		for (int i = 0; i < this.count; ++i)
			this.windows[i].clear();
		this.count = 0;
		this.currentIndex = -1;
	}

	private void ensureCapacity()
	{
		int current = this.windows.length;
		// Grows by 16 and fills the new slots with fresh Rects, so callers can assign x, y, cx, cy
		// directly; on an empty array the first call gives 16 slots.
		if (this.count >= current)
		{
			Rect[] expanded = new Rect[current + 16];
			System.arraycopy(this.windows, 0, expanded, 0, current);
			for (int i = current + 16 - 1; i >= current; --i)
				expanded[i] = new Rect();
			this.windows = expanded;
		}
	}

	private boolean nextProtectedField()
	{
		HostField next = this.anchorField.field != null ? this.anchorField.field.getNextField() : this.screen.getFirstFieldAbsolute(0, 0);
		while (next != null)
		{
			// Stops at the first field below row screenHeight - rowLimit, e.g. past row 21 on a
			// 24-row screen with rowLimit 3.
			if (next.y > this.screenHeight - this.rowLimit)
				break;
			// A border must either fit on its row or be a field of width + 1 cells starting at
			// column 0, which is the case flagged by wrapOffset.
			if (next.isProtected && (next.x + next.length <= this.screenWidth || next.x == 0 && next.length == this.screenWidth + 1))
			{
				this.anchorField.field = next;
				this.anchorField.start = next.getPos();
				this.anchorField.length = next.length;
				this.wrapOffset = next.length == this.screenWidth + 1 ? 1 : 0;
				return true;
			}
			next = next.getNextField();
		}
		return false;
	}

	private boolean findNextField(boolean fromAnchor)
	{
		int offset = (fromAnchor ? this.anchorField.start : this.scanField.start) + this.screenWidth;
		if (offset >= this.screenWidth * (this.screenHeight - 1))
			return false;
		HostField field = this.screen.getFieldAbsolute(offset);
		if (field == null)
			return false;
		if (this.wrapOffset != 0)
		{
			this.scanField.field = field;
			this.scanField.start = offset;
			this.scanField.length = 1;
			return true;
		}
		if (offset == field.getPos() && field.length < this.anchorField.length - 1 && field.isProtected)
		{
			this.scanField.field = field;
			this.scanField.start = offset;
			this.scanField.length = field.length;
			return true;
		}
		return false;
	}

	private boolean findRightField(boolean fromAnchor)
	{
		// Offset is the cell one row below the top border's last column, e.g. anchor start 160,
		// length 20 and width 80 give 259; rows at or past the screen's last row are never probed.
		int offset = (fromAnchor ? this.anchorField.start : this.scanField.start - this.screenWidth) + (this.anchorField.length - this.wrapOffset - 1 + this.screenWidth);
		if (offset >= this.screenWidth * (this.screenHeight - 1))
			return false;
		HostField field = this.screen.getFieldAbsolute(offset);
		if (field == null)
			return false;
		int start = field.getPos();
		// The field must end in that column, or one cell further when wrapping, and start fewer
		// than length - 2 cells back, which keeps it clear of the left edge.
		if (start + field.length - 1 == offset + this.wrapOffset && offset - start < this.anchorField.length - this.wrapOffset - 2 && field.isProtected)
		{
			this.endField.field = field;
			this.endField.start = start;
			this.endField.length = field.length;
			return true;
		}
		return false;
	}

	private boolean scanField(FieldSpan span, boolean scan)
	{
		int offset = span.start + this.screenWidth + (scan ? 0 : span.length - this.wrapOffset - 1);
		if (offset >= this.screenWidth * (this.screenHeight - 1))
		{
			span.length = 0;
			return false;
		}
		HostField field = this.screen.getFieldAbsolute(offset);
		if (field == null)
		{
			span.length = 0;
			return false;
		}
		if (scan)
		{
			if (this.wrapOffset != 0)
			{
				span.field = field;
				span.start = offset;
				span.length = 1;
				return true;
			}
			if (offset == field.getPos() && field.length < this.anchorField.length - 1 && field.isProtected)
			{
				span.field = field;
				span.start = offset;
				span.length = field.length;
				return true;
			}
			// A field as long as the top border is taken as an inner row, flagged by extraPending,
			// only while rowCount + 1 < rowLimit - 1.
			if (offset == field.getPos() && field.length == this.anchorField.length && field.isProtected && this.rowCount + 1 < this.rowLimit - 1)
			{
				span.field = field;
				span.start = offset;
				span.length = field.length;
				this.extraPending = true;
				return true;
			}
		} else
		{
			if (this.extraPending)
			{
				span.field = field;
				span.start = offset;
				span.length = 1;
				return true;
			}
			int start = field.getPos();
			if ((start + field.length - 1 == offset + this.wrapOffset || this.wrapOffset != 0 && start + field.length - 1 == offset + this.anchorField.length - this.wrapOffset) && offset - start < this.anchorField.length - this.wrapOffset - 2 && field.isProtected)
			{
				span.field = field;
				span.start = start;
				span.length = field.length;
				return true;
			}
		}
		span.length = 0;
		return false;
	}

	private boolean charsMatch()
	{
		int sourceStart = this.scanField.start;
		// Without a long wrapping right edge, targetEnd is the right edge's last cell less the
		// wrap cell, e.g. start 130 and length 3 with no wrap give 132.
		int targetEnd = this.wrapOffset != 0 && this.endField.length >= this.anchorField.length ? this.endField.start + this.endField.length - this.anchorField.length : this.endField.start + this.endField.length - (1 + this.wrapOffset);
		// Compares the first two left-edge characters with the cells at targetEnd and targetEnd -
		// 1, stopping early at a cell that is the same position; one equal pair is enough.
		for (int offset = 0; offset < 2; ++offset)
		{
			int sourcePos = sourceStart + offset;
			char ch = this.screen.getCharAbsolute(sourcePos);
			for (int near = 0; near < 2; ++near)
			{
				int candidate = targetEnd - near;
				if (sourcePos == candidate)
					break;
				if (ch == this.screen.getCharAbsolute(candidate))
					return true;
			}
		}
		return false;
	}

	private boolean matchAnchorField()
	{
		int offset = this.anchorField.start + this.screenWidth;
		HostField field = this.screen.getFieldAbsolute(offset);
		if (field == null)
			return false;
		if (offset == field.getPos() && field.length == this.anchorField.length && field.isProtected)
		{
			this.candidateField.field = field;
			this.candidateField.start = offset;
			this.candidateField.length = field.length;
			return true;
		}
		return false;
	}

	private boolean matchNextField()
	{
		int offset = this.scanField.start + this.screenWidth;
		HostField field = this.screen.getFieldAbsolute(offset);
		if (field == null)
			return false;
		if (offset == field.getPos() && field.length == this.anchorField.length && field.isProtected)
		{
			this.candidateField.field = field;
			this.candidateField.start = offset;
			this.candidateField.length = field.length;
			return true;
		}
		return false;
	}

	private static class FieldSpan
	{
		private int start;
		private int length;
		private HostField field;

		private void reset()
		{
			this.start = 0;
			this.length = 0;
			this.field = null;
		}
	}
}
