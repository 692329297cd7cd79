/*
 * Callbacks HostScreen sends to each registered listener on clear, cursor move, content change and
 * resize.
 */
package com.galvedor.term;

public interface HostScreenListener
{
	public void onScreenClear();

	public void onCursorChanged(int x, int y);

	public void onScreenChanged(int startPos, int endPos);

	public void onScreenSizeChanged(int width, int height);
}
