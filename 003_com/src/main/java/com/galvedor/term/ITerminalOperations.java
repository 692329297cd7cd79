package com.galvedor.term;

/**
 * Codes of the terminal operations.
 * 
 */
public interface ITerminalOperations {
	/** Append command. */
	public static final int APPEND = 4;

	/** Continue paste command. */
	public static final int CONTINUE_PASTE = 6;

	/** Copy command. */
	public static final int COPY = 3;

	/** Cut command. */
	public static final int CUT = 2;

	/** Paste command. */
	public static final int PASTE = 5;

	/**
	 * Used to remove a mark on a screen that was previously set.
	 */
	public static final int REMOVE_MARK = 9;

	/** Selects all text on screen. */
	public static final int SELECT_ALL = 7;

	/**
	 * Used to set a mark on a screen.
	 */
	public static final int SET_MARK = 8;

	/** Undo command. */
	public static final int UNDO = 1;
}
