/*
 * Keeps filtered copies of the history, confirmed-contact and neighbor tables in step with their
 * search fields, and shows or hides a per-view "woops" field when a table has no rows. Each search
 * handler rebuilds its filter table from the full table by a case-insensitive substring match on
 * one column. Each table-change handler checks its own table's row count, sets an empty-state
 * message and flips the woops field's visibility. A full table and its filter share one woops
 * field, so whichever of their handlers runs last decides its text and visibility.
 */
package com.landelix.networkin;

import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.Objects;

public class Search {
	
	final private Model model;
	
	Search(final Model model) {
		this.model = model;
	}

	/**
	 * Rebuilds the history filter by matching the search text against column 3 of every history
	 * row, keeping source order.
	 */
	void onHistorySearchVsFieldChange(final VSChangeEvent event) {
		// Both sides are lowercased so the match ignores case; a null search value becomes "", and
		// since indexOf("") is 0, every row is copied.
		final String searchInput = Objects.toString(model.history.search.get_String(), "").toLowerCase();
		final VSTable originalHistoryTable = model.history.history;
		final VSTable filterHistoryTable = model.history.historyfilter;
		
		// Clearing first makes each call a full rebuild, so repeated or shortened searches never
		// leave stale rows behind.
		filterHistoryTable.clear();
		for (final VSRow row : originalHistoryTable.getRows()) {
			final String searchColumn = row.getValue(3).toString().toLowerCase();
			// Substring match: input "ann" against column value "Joanne" lowercases to "joanne",
			// where indexOf gives 2, so the row is kept.
			if (searchColumn.indexOf(searchInput) >= 0) {
				filterHistoryTable.addRow(row.getValues());
			}
		}
	}

	/**
	 * Same rebuild as the history search, but the confirmed-contact table is matched on column 2,
	 * not column 3.
	 */
	void onConfirmedContactSearchVsFieldChange(final VSChangeEvent event) {
		final String searchInput = Objects.toString(model.connections.search.get_String(), "").toLowerCase();
		final VSTable originalConfirmedContactTable = model.connections.confirmed;
		final VSTable filterConfirmedContactTable = model.connections.confirmedfilter;
		
		filterConfirmedContactTable.clear();
		for (final VSRow row : originalConfirmedContactTable.getRows()) {
			final String searchColumn = row.getValue(2).toString().toLowerCase();
			if (searchColumn.indexOf(searchInput) >= 0) {
				filterConfirmedContactTable.addRow(row.getValues());
			}
		}
	}
	
	/**
	 * Same rebuild for the neighbor table, matched on column 3.
	 */
	void onNeighborsSearchVsFieldChange(final VSChangeEvent event) {
		final String searchInput = Objects.toString(model.discover.search.get_String(), "").toLowerCase();
		final VSTable originalNeighborsTable = model.discover.neighbors;
		final VSTable filterNeighborsTable = model.discover.neighborsFilter;
		
		filterNeighborsTable.clear();
		for (final VSRow row : originalNeighborsTable.getRows()) {
			final String searchColumn = row.getValue(3).toString().toLowerCase();
			if (searchColumn.indexOf(searchInput) >= 0) {
				filterNeighborsTable.addRow(row.getValues());
			}
		}
	}

	/**
	 * When the confirmed table becomes empty, fills the woops field with a link-style HTML message
	 * and shows it; when rows exist, only the visibility changes and the old text stays.
	 */
	void onConfirmedVsTableChange(final VSChangeEvent event) throws KStringException, ValueConversionException {
		final VSTable vsTable = model.connections.confirmed;
		final VSField vsField = model.connections.woops;
		
		final boolean isWoopsVisible = vsField.isVisible();
		final boolean isTableEmpty = vsTable.getRowCount() == 0;
		
		if (isTableEmpty) {
			final KString emptyConnections = new KString(
					KString.Type.HTML,
					"<A style=\"color:#fff;text-decoration:none\" type=\"vs\" ref=\"NetworkIn:/vs/NetworkIn/homeVsGroup/showDiscoverModeVsAction\">" +
					"<IZ type=\"tt\" ref=\"NetworkIn:/text/i18n/woopsConnectionLabelText\"></a>",
					true);
			vsField.set_KString(emptyConnections);
		}
		
		// Visibility is written only when it differs from the wanted state, so a repeated empty or
		// non-empty event leaves the field untouched.
		if (isWoopsVisible != isTableEmpty) {
			vsField.setVisible(isTableEmpty);
		}
	}
	
	/**
	 * Shows the no-match message when the confirmed filter is empty; it shares its woops field
	 * with the full confirmed table's handler.
	 */
	void onConfirmedFilterVsTableChange(final VSChangeEvent event) throws KStringException, ValueConversionException {
		final VSTable vsTable = model.connections.confirmedfilter;
		final VSField vsField = model.connections.woops;
		
		final boolean isWoopsVisible = vsField.isVisible();
		final boolean isTableEmpty = vsTable.getRowCount() == 0;
		
		if (isTableEmpty) {
			final KString noMatch = new KString(
					KString.Type.HTML,
					"<IZ type=\"tt\" ref=\"NetworkIn:/text/i18n/woopsSearchLabelText\">",
					true);
			vsField.set_KString(noMatch);
		}
		
		if (isWoopsVisible != isTableEmpty) {
			vsField.setVisible(isTableEmpty);
		}

	}
	
	/**
	 * Same empty-state handling for the full history table, using a history-specific message.
	 */
	void onHistoryVsTableChange(final VSChangeEvent event) throws KStringException, ValueConversionException {
		final VSTable vsTable = model.history.history;
		final VSField vsField = model.history.woops;
		
		final boolean isWoopsVisible = vsField.isVisible();
		final boolean isTableEmpty = vsTable.getRowCount() == 0;
		
		if (isTableEmpty) {
			final KString emptyHistory = new KString(
					KString.Type.HTML,
					"<IZ type=\"tt\" ref=\"NetworkIn:/text/i18n/woopsHistoryLabelText\">",
					true);
			vsField.set_KString(emptyHistory);
		}
		
		if (isWoopsVisible != isTableEmpty) {
			vsField.setVisible(isTableEmpty);
		}
	}

	/**
	 * No-match message for an empty history filter; it uses the same woops field as the full
	 * history table.
	 */
	void onHistoryFilterVsTableChange(final VSChangeEvent event) throws KStringException, ValueConversionException {
		final VSTable vsTable = model.history.historyfilter;
		final VSField vsField = model.history.woops;
		
		final boolean isWoopsVisible = vsField.isVisible();
		final boolean isTableEmpty = vsTable.getRowCount() == 0;
		
		if (isTableEmpty) {
			final KString noMatch = new KString(
					KString.Type.HTML,
					"<IZ type=\"tt\" ref=\"NetworkIn:/text/i18n/woopsSearchLabelText\">",
					true);
			vsField.set_KString(noMatch);
		}
		
		if (isWoopsVisible != isTableEmpty) {
			vsField.setVisible(isTableEmpty);
		}
	}
	
	/**
	 * Empty-state handling for the full neighbor table, using a discover-specific message.
	 */
	void onNeighborsVsTableChange(final VSChangeEvent event) throws KStringException, ValueConversionException {
		final VSTable vsTable = model.discover.neighbors;
		final VSField vsField = model.discover.woops;
		
		final boolean isWoopsVisible = vsField.isVisible();
		final boolean isTableEmpty = vsTable.getRowCount() == 0;
		
		if (isTableEmpty) {
			final KString emptyNeighbors = new KString(
					KString.Type.HTML,
					"<IZ type=\"tt\" ref=\"NetworkIn:/text/i18n/woopsDiscoverLabelText\">",
					true);
			vsField.set_KString(emptyNeighbors);
		}
		
		if (isWoopsVisible != isTableEmpty) {
			vsField.setVisible(isTableEmpty);
		}
	}
	
	/**
	 * No-match message for an empty neighbor filter; it shares its woops field with the full
	 * neighbor table.
	 */
	void onNeighborsFilterVsTableChange(final VSChangeEvent event) throws KStringException, ValueConversionException {
		final VSTable vsTable = model.discover.neighborsFilter;
		final VSField vsField = model.discover.woops;
		
		final boolean isWoopsVisible = vsField.isVisible();
		final boolean isTableEmpty = vsTable.getRowCount() == 0;
		
		if (isTableEmpty) {
			final KString noMatch = new KString(
					KString.Type.HTML,
					"<IZ type=\"tt\" ref=\"NetworkIn:/text/i18n/woopsSearchLabelText\">",
					true);
			vsField.set_KString(noMatch);
		}
		
		if (isWoopsVisible != isTableEmpty) {
			vsField.setVisible(isTableEmpty);
		}
	}
}
