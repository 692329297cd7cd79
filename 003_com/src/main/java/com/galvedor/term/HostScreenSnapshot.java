package com.galvedor.term;

import com.galvedor.Position;

/**
 * A point-in-time copy of a HostScreen. The character and attribute arrays are cloned, so later
 * changes to the screen's buffers do not show here. The arrays can still be written through these
 * public fields.
 */
public class HostScreenSnapshot {

	/**
	 * Copies each HostField value so that the snapshot holds no reference to the live field
	 * objects.
	 */
	public static class HostFieldInfo {

		/**
	     * Position in the host screen buffer.
	     */
		public final int position;

		/**
	     * Length of the host field.
	     */
		public final int length;

		/**
	     * X position of field for the row.
	     * 
	     */
		public final int x;

		/**
	     * Y or row of the field.
	     * 
	     */
		public final int y;

		/**
	     * Field type.
	     */
		public final int type;

		/**
	     * Justification of field.
	     */
		public final int justification;

		/**
	     * Host field is protected.
	     */
		public final boolean isProtected;

		/**
	     * Host field is hidden.
	     */
		public final boolean isHidden;

		/**
	     * Field exit required.
	     */
		public final boolean isFieldExitRequired;

		/**
	     * Auto translates the field to upper case on data entry.
	     */
		public final boolean isLowerTranslatedToUpper;

		HostFieldInfo(HostField field) {
			position = field.position;
			length = field.length;
			x = field.x;
			y = field.y;
			type = field.type;
			justification = field.justification;
			isProtected = field.isProtected;
			isHidden = field.isHidden;
			isFieldExitRequired = field.isFieldExitRequired;
			isLowerTranslatedToUpper = field.isLowerTranslatedToUpper;
		}
	}

	public final int width;

	public final int height;

	public final char[] chars;

	public final int[] attrs;

	public final int cursorX;

	public final int cursorY;

	public final HostFieldInfo[] fields;

	public final long generation;

	HostScreenSnapshot(HostScreen screen) {
		this.width = screen.getWidth();
		this.height = screen.getHeight();
		this.chars = screen.getCharacters().clone();
		this.attrs = screen.getAttributes().clone();
		Position pos = screen.getCursorAbsolute();
		cursorX = pos.x;
		cursorY = pos.y;
		HostFields hostFields = screen.getFields();
		int count = hostFields.getCount();
		HostFieldInfo[] infos = new HostFieldInfo[count];
		// Fields keep the index order of HostFields; a count of zero gives an empty array, never
		// null.
		for (int i = 0; i < count; ++i) {
			infos[i] = new HostFieldInfo(hostFields.getFromIndex(i));
		}
		this.fields = infos;
		generation = screen.getGeneration();
	}
}
