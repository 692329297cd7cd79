/*
 * Keeps the ordered list of a host screen's fields plus a per-cell map from screen offset to the
 * field covering it, so a lookup by cell needs no search. add appends a field, completes its
 * offset or coordinates, links it from the previous field and marks its cells in the map. reset
 * rebuilds the map from the screen's current size and must run before fields for a resized screen
 * are added. Fields keep the order in which they were added, and previous/next navigation follows
 * that order, wrapping at both ends.
 */
package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;

/**
 * This class is used to hold the fields of a host screen.
 *
 * Fields with a length of zero are not added.
 */
public class HostFields {
    private HostScreen screen;
    /**
     * Length of cellFieldIndex, recomputed by reset.
     */
    private int cellCount; // width*height
    private int width;
    private int height;
    private final ArrayList<HostField> fields = new ArrayList<HostField>(128);
    /**
     * For each cell i, cellFieldIndex[i] is the 1-origin index
     * of the field spanning position i, or 0 if there is no field at position i
     */
    private int[] cellFieldIndex;

    public HostFields(HostScreen screen) {
        super();
        this.screen = screen;
        // Sizes the cell map from the screen before any field is added.
        reset();
    }

    /**
     * Drops all fields and allocates a zeroed map, so every cell reads as having no field until
     * add marks it; fields already handed out keep their nextField links.
     */
    void reset() {
        this.width = screen.getWidth();
        this.height = screen.getHeight();
        this.cellCount = width * height;
        this.cellFieldIndex = new int[cellCount];
        fields.clear();
    }

    void readFrom(ReadTransaction t) {
        // Zero-length fields are skipped by add, so getCount can end up lower than the count read
        // here.
        reset();
        int size = t.readUnsigned();
        fields.clear();
        for (int i = 0; i < size; i++) {
            HostField f = new HostField();
            f.readFrom(t);
            add(f);
        }
    }

    void writeTo(SendTransaction t) {
        // Writes the count and then each field in list order, the layout readFrom expects.
        t.appendUnsigned(fields.size());
        for (HostField hf : fields)
            hf.append(t);
    }

    public void add(HostField field) {
        // Zero-length fields are dropped before any linking, so they never appear in the chain or
        // the map.
        if (field.length == 0)
            return;
        int previousIndex = fields.size();
        if (previousIndex > 0) {
            HostField previousHf = fields.get(previousIndex - 1);
            // Chains the new field behind the last one; the new field's own nextField is left as
            // it was.
            previousHf.nextField = field;
        }
        field.screenWidth = width;
        // A position of -1 is derived from x and y, e.g. x 5, y 2 on an 80-wide screen gives 165;
        // otherwise a missing x of -1 is derived from position.
        if (field.position < 0)
            field.position = field.x + field.y * width;
        else if (field.x < 0) {
            field.x = field.position % width;
            field.y = field.position / width;
        }
        fields.add(field);
        // The map stores 1-origin indexes so that 0 can mean no field.
        int fieldIndex = previousIndex + 1;
        int pos = field.position;
        // Marks length cells from position, wrapping past the last cell to 0: position 1918 with
        // length 4 on 1920 cells marks 1918, 1919, 0 and 1. A later field overwrites cells an
        // earlier one marked, and position must lie inside the map or the first store throws.
        for (int i = field.length; i > 0; --i) {
            cellFieldIndex[pos] = fieldIndex;
            pos = (pos + 1) % cellCount;
        }
    }

    public int getCount() {
        return fields.size();
    }

    /**
     * Returns detached copies built from the last field backwards, so each copy's nextField can
     * point at the copy after it; the last copy's nextField is null and the chain does not wrap.
     */
    public HostField[] getAll() {
        int count = fields.size();
        HostField[] result = new HostField[count];
        HostField nextField = null;
        for (int i = count - 1; i >= 0; --i) {
            HostField from = fields.get(i);
            HostField to = new HostField();
            result[i] = to;
            to.type = from.type;
            to.justification = from.justification;
            to.isFieldExitRequired = from.isFieldExitRequired;
            to.isHidden = from.isHidden;
            to.isProtected = from.isProtected;
            to.isLowerTranslatedToUpper = from.isLowerTranslatedToUpper;
            to.x = from.x;
            to.y = from.y;
            to.position = from.position;
            to.length = from.length;
            to.screenWidth = from.screenWidth;
            to.nextField = nextField;
            nextField = to;
        }
        return result;
    }

    public HostField getFromIndex(int idx) {
        // idx is 0-origin here, unlike the 1-origin values in cellFieldIndex, and an out-of-range
        // value throws from ArrayList.
        return fields.get(idx);
    }

    public HostField get(int x, int y) {
        // There is no column check, so an x past the row end addresses a cell on the next row.
        return get(x + y * width);
    }

    public HostField get(int position) {
        // Returns null both for offsets outside the map and for cells that no field covers.
        if (position < 0 || position >= cellFieldIndex.length)
            return null;
        int idx = cellFieldIndex[position];
        if (idx <= 0)
            return null;
        return fields.get(idx - 1);
    }

    public HostField getFirst(int x, int y) {
        return getFirst(x + y * width);
    }

    /**
     * Get the field covering the given position, or else the first field covering
     * a cell after it. The search does not wrap to position 0.
     *
     * @param position the 0-origin address of the first cell
     * @return the field found, or null if there is none
     */
    public HostField getFirst(int position) {
        if (position < 0 || position >= cellFieldIndex.length)
            return null;
        for (int p = position; p < cellCount; p++) {
            int idx = cellFieldIndex[p];
            if (idx > 0)
                return fields.get(idx - 1);
        }
        return null;
    }

    /**
     * Get first unprotected(allow input) fields.
     *
     * @return {@code HostField} that the is not protected.
     */
    public HostField getFirstUnprotected() {
        return getFirst(true);
    }

    /**
     * Get first field whether protected or not.
     *
     * @param unprotected true only returns HostField that is unprotected.
     * @return HostField if found/
     */
    public HostField getFirst(boolean unprotected) {
        // Searches in insertion order, not screen order; with unprotected false the first field is
        // returned whatever its protection.
        for (HostField f : fields) {
            if ((f.isProtected) && unprotected)
                continue;
            return f;
        }
        return null;
    }

    public HostField getPreviousUnprotected(int x, int y) {
        return getPrevious(x, y, true);
    }

    public HostField getPrevious(int x, int y, boolean unprotected) {
        int position = x + y * width;
        if (position < 0 || position >= cellFieldIndex.length)
            return null;
        int p = position;
        // Scans forward, wrapping, to the field covering the cursor or else the nearest one after
        // it.
        do {
            int idx = cellFieldIndex[p];
            if (idx > 0) {
                HostField f = fields.get(--idx);
                // If that field is ineligible, or the cursor is at or before its start, the answer
                // is the nearest eligible field earlier in the list, wrapping to the end; if the
                // cursor is past the start inside the field, the field itself is returned. With A
                // at 10 and B at 100, each 5 long: cursor 102 gives B, cursor 100 gives A, and
                // cursor 50 finds B and so gives A.
                if ((f.isProtected && unprotected)
                        || (f.x == x && f.y == y)
                        || f.position >= position) {
                    int count = fields.size();
                    for (int i = (idx - 1 + count) % count; i != idx; i = (i - 1 + count) % count) {
                        HostField prev = fields.get(i);
                        if (prev.isProtected && unprotected)
                            continue;
                        return prev;
                    }
                    // Reached only when no other field qualifies, which includes a single field,
                    // where the loop runs zero times: f is returned if eligible, otherwise null.
                    if (f.isProtected && unprotected)
                        return null;
                    return f;
                }
                return f;
            }
            p = (p + 1) % cellCount;
        } while (p != position);
        // Reached when no cell carries a field.
        return null;
    }

    public HostField getNextUnprotected(int x, int y) {
        return getNext(x, y, true);
    }

    public HostField getNext(int x, int y, boolean unprotected) {
        int position = x + y * width;
        if (position < 0 || position >= cellFieldIndex.length)
            return null;
        int p = position;
        // Scans backward, wrapping, to the field covering the cursor or else the nearest one
        // before it.
        do {
            int idx = cellFieldIndex[p];
            if (idx > 0) {
                int count = fields.size();
                // idx is 1-origin, so idx % count is the 0-origin index of the following field,
                // wrapping to 0 after the last; the post-decrement then turns idx into the found
                // field's own index, where the loop stops. With A then B, a cursor in B yields A,
                // and a cursor at 50 finds A by the backward scan and yields B.
                for (int i = idx-- % count; i != idx; i = (i + 1) % count) {
                    HostField f = fields.get(i);
                    if (f.isProtected && unprotected)
                        continue;
                    return f;
                }
                // No other field is eligible, so fall back to the found field itself if it is
                // eligible.
                HostField f = fields.get(idx);
                if (f.isProtected && unprotected)
                    return null;
                return f;
            }
            p = (p - 1 + cellCount) % cellCount;
        } while (p != position);
        return null;
    }
}
