package com.galvedor.server.gyro;

import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.vs.IVSComponent;

import java.util.ArrayList;

/**
 * The VirtualSpace focus history of an application session, with a position that moves back and forward through it
 * as a browser history does: a new entry drops the entries after the position.
 */
final class AppHistory implements IAppHistory {

    private static final class Entry implements IAppHistoryEntry {
        private final int index;
        private final IVSComponent focus;

        Entry(int index, IVSComponent focus) {
            this.index = index;
            this.focus = focus;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public IVSComponent getFocus() {
            return focus;
        }

        @Override
        public String toString() {
            return "AppHistoryEntry[" + index + ',' + (focus != null ? focus.getReferencePropName() : null) + ']';
        }
    }

    private final int maxEntries;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private int position = -1;
    private int nextIndex;

    AppHistory(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    /**
     * Adds an entry for a focus, unless the entry at the position has that focus.
     *
     * @return the entry at the position
     */
    synchronized IAppHistoryEntry add(IVSComponent focus) {
        // Focus is compared by identity. The same focus again adds no entry.
        if (position >= 0 && entries.get(position).focus == focus)
            return entries.get(position);
        // Drops the entries after the position, as a browser does after going back.
        while (entries.size() > position + 1)
            entries.remove(entries.size() - 1);
        // Indexes keep increasing and are never reused, even after old entries are dropped.
        Entry entry = new Entry(nextIndex++, focus);
        entries.add(entry);
        // Past maxEntries the oldest entry goes, and the position then points at the new last
        // entry.
        if (entries.size() > maxEntries)
            entries.remove(0);
        position = entries.size() - 1;
        return entry;
    }

    /**
     * Moves the position back (negative) or forward (positive).
     *
     * @return the entry at the new position, or <code>null</code> if there is none (the position is then unchanged)
     */
    synchronized IAppHistoryEntry move(int delta) {
        int newPosition = position + delta;
        // Out of range leaves the position unchanged.
        if (newPosition < 0 || newPosition >= entries.size())
            return null;
        position = newPosition;
        return entries.get(position);
    }
}
