package com.galvedor.term.tn5250e;

import java.util.ArrayList;

/**
 * The 5250 format table: the input fields defined by the Start Field orders, kept in screen order.
 */
class FieldManager {

	private final ScreenBuffer screen;
	private final DataStream5250 dataStream;
	private final ArrayList<ScreenField> fields = new ArrayList<ScreenField>();

	FieldManager(ScreenBuffer screen, DataStream5250 dataStream) {
		this.screen	= screen;
		this.dataStream	= dataStream;
	}

	boolean hasFields() {
		return !fields.isEmpty();
	}

	void clearFields() {
		fields.clear();
	}

	ScreenField getField(int pos) {
		for (ScreenField field : fields)
			if (field.contains(pos))
				return field;
		return null;
	}

	/**
	 * Places the field attribute at pos; with a field format word the field that starts
	 * after it enters the format table (or updates the field already there).
	 * Returns the position of the first character of the field.
	 */
	int addField(boolean hasControlWord, int pos, int fa, int ffw, int [] fcws, int fcwCount, int length) {
		final int start = screen.putFieldStart(pos, fa | 0x20000000);

		if (hasControlWord) {
			int i = 0;
			// Finds where the field goes so that the list keeps screen order. A field with the
			// same start is updated rather than added twice.
			while (i < fields.size() && fields.get(i).isAfter(start))
				i++;

			if (i < fields.size() && fields.get(i).getPosition() == start)
				fields.get(i).update(fa, ffw, length);
			else
				fields.add(i, new ScreenField(screen, dataStream, start, fa, ffw, fcws, fcwCount, length));
		}
		return start;
	}

	/**
	 * Default cursor position: the first non-bypass field, or -1.
	 */
	int findInsertPosition() {
		for (ScreenField field : fields)
			if (!field.isBypass())
				return field.getPosition();
		return -1;
	}

	/**
	 * Moves the cursor to the next non-bypass field after pos, wrapping to the first one.
	 * With stop, the exit rules of the field at pos apply first and a failing field keeps the cursor.
	 */
	boolean nextField(int pos, boolean stop) {
		if (stop) {
			final ScreenField current = getField(pos);
			if (current != null && !current.exitField(false))
				return false;
		}

		ScreenField next = null;
		// One pass: the first non-bypass field that isBefore pos wins. Without one, it wraps to
		// the first non-bypass field.
		for (ScreenField field : fields) {
			if (field.isBypass())
				continue;
			if (field.isBefore(pos)) {
				next = field;
				break;
			}
			if (next == null)
				next = field;
		}

		if (next == null)
			return false;
		next.focus();
		return true;
	}

	/**
	 * Moves the cursor to the start of the field at pos or, when it is there already,
	 * to the previous non-bypass field, wrapping to the last one.
	 */
	boolean previousField(int pos) {
		final ScreenField current = getField(pos);
		// A cursor inside a field but not at its start goes to that start first.
		if (current != null && !current.isBypass() && current.getPosition() != pos) {
			current.focus();
			return true;
		}

		// Searching from the field start keeps the current field from being chosen unless it is
		// the only candidate.
		final int from = (current != null) ? current.getPosition() : pos;
		ScreenField previous = null;
		for (int i = fields.size(); --i >= 0;) {
			final ScreenField field = fields.get(i);
			if (field.isBypass())
				continue;
			if (field.isAfter(from)) {
				previous = field;
				break;
			}
			if (previous == null)
				previous = field;
		}

		if (previous == null)
			return false;
		previous.focus();
		return true;
	}

	/**
	 * Checks the exit rules of the field at the cursor and, for the Enter key, the entry rules of all fields.
	 */
	boolean canSend(boolean enterKey) {
		final ScreenField current = getField(screen.getCursor());
		if (current != null && !current.validateExit())
			return false;

		for (ScreenField field : fields)
			if (!field.validateEntry(enterKey))
				return false;
		return true;
	}

	/**
	 * Length of the field data sent to the host: all fields in full, or the modified
	 * fields only. Addressed fields are preceded by an SBA order and have their trailing nulls removed.
	 */
	int getDataLength(boolean modifiedOnly, boolean addressed) {
		int n = 0;
		for (ScreenField field : fields)
			if (!modifiedOnly || field.isModified())
				n += field.getTrimmedLength(addressed) + (addressed ? 3 : 0);
		return n;
	}

	int writeFields(byte [] out, int p, boolean modifiedOnly, boolean addressed) {
		for (ScreenField field : fields) {
			if (modifiedOnly && !field.isModified())
				continue;

			if (addressed) {
				out[p++] = 0x11; // SBA
				// Row and column are one-based in the SBA order.
				out[p++] = (byte)(field.getRow() + 1);
				out[p++] = (byte)(field.getColumn() + 1);
			}
			p = field.writeData(out, p, addressed);
		}
		return p;
	}

	void resetNonBypassMdt() {
		for (ScreenField field : fields)
			if (!field.isBypass())
				field.clearModified();
	}

	void resetAllMdt() {
		for (ScreenField field : fields)
			field.clearModified();
	}

	/**
	 * Nulls the non-bypass fields that have their MDT on.
	 */
	void nullFieldValues() {
		for (ScreenField field : fields)
			if (!field.isBypass() && field.isModified())
				field.erase();
	}

	void nullNonBypassFields() {
		for (ScreenField field : fields)
			if (!field.isBypass())
				field.erase();
	}

	/**
	 * Erase Input: nulls the modified input fields and puts the cursor in the first input field.
	 */
	boolean clearUnit() {
		nullFieldValues();

		final int pos = findInsertPosition();
		// False when there is no non-bypass field or setCursor refuses the position.
		return pos >= 0 && screen.setCursor(pos);
	}

	// ---- Save Screen / Restore Screen ----

	int getSavedLength() {
		return fields.size();
	}

	int getFieldDataSize() {
		// Each field is saved as a record of fixed length.
		return fields.size() * ScreenField.serializedLength();
	}

	int writeSavedFields(byte [] out, int p) {
		for (ScreenField field : fields)
			p = field.writeTo(out, p);
		return p;
	}

	int restoreFields(int count, byte [] in, int p) {
		// The table is replaced. count must be the number that getSavedLength gave when the data
		// was saved.
		fields.clear();
		for (int i=0;i<count;i++) {
			fields.add(new ScreenField(screen, dataStream, in, p));
			p += ScreenField.serializedLength();
		}
		return p;
	}
}
