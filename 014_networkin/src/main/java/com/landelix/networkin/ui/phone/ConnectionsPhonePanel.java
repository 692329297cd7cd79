/*
 * Runs the phone connections list, which shows either the confirmed contacts table or a filter
 * copy of it. On creation the search field is hidden and the list is bound to the confirmed table.
 * Each search-button click flips the search field and label and rebinds the list. Opening search
 * refills the filter table with all confirmed rows before binding to it; closing search binds back
 * to the confirmed table.
 */
package com.landelix.networkin.ui.phone;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UIText;
import com.galvedor.prop.ui.mlist.MLGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.text.KStringException;

/**
 * Connections panel
 *
 */
@UI(ref = "NetworkIn:/panel/Phone/ConnectionsPhonePanel")
public class ConnectionsPhonePanel {

	/**
	 * Set in onUICreate and read by the click handler, so creation must run before any click.
	 */
	private NetworkInApp networkInApp;

	/**
	 * Called once the UI component is created.
	 * @param event
	 */
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event) throws PropException, KStringException {
		this.networkInApp = event.getVirtualSpace().getRuntimeClassInstance(NetworkInApp.class);
		final UILabel networknLabel = event.getFirstUIComponent("networknLabel", UILabel.class);
		final MLGroup mlGroup = event.getFirstUIComponent("connectionsListGroup", MLGroup.class);
		networknLabel.setVisible(true);
		this.networkInApp.model.connections.search.setVisible(false);
		// Calls the application's confirmed-table handler with no event before the list is bound
		// to that table.
		this.networkInApp.onConfirmedVsTableChange(null);
		// Removing and then re-adding the VSTABLE prop switches which table the list group shows,
		// addressed by its path.
		mlGroup.removeProp(Atom.VSTABLE);
		mlGroup.addProp(new VSTableReference(Atom.VSTABLE, "connectionsVsGroup/ConfirmedVsTable"));
	}

	/**
	 * Called once the search button is clicked.
	 * @param event
	 * @throws KStringException 
	 */
	@OnUIAction(name = "$components/topGridSearchContainer/$components/searchButton")
	public void onClickSearchButton(UIActionEvent event) throws PropException, KStringException {
		final UIText searchTextField = event.getFirstUIComponent("searchTextField", UIText.class);
		final UILabel networknLabel = event.getFirstUIComponent("networknLabel", UILabel.class);
		final MLGroup mlGroup = event.getFirstUIComponent("connectionsListGroup", MLGroup.class);
		// Creation leaves the label visible and the search field hidden, and each click flips
		// both, so one always shows while the other hides.
		final boolean setSearchTextFieldVisible = !searchTextField.isVisible();
		final boolean setNetworknLabelVisible = !networknLabel.isVisible();
		searchTextField.setVisible(setSearchTextFieldVisible);
		networknLabel.setVisible(setNetworknLabelVisible);
		if (setSearchTextFieldVisible) {
			// click to show search label - fill filter table with original table values
			searchTextField.setTextValue("");
			final VSTable originalConfirmedContactTable = networkInApp.model.connections.confirmed;
			final VSTable filterConfirmedContactTable = networkInApp.model.connections.confirmedfilter;
			// Clearing first stops rows from an earlier search from piling up when the confirmed
			// rows are copied in.
			filterConfirmedContactTable.clear();
			for (VSRow row : originalConfirmedContactTable.getRows()) {
				filterConfirmedContactTable.addRow(row.getValues());
			}
			// The filter handler runs after the copy so it sees the full row set.
			this.networkInApp.onConfirmedFilterVsTableChange(null);
			mlGroup.removeProp(Atom.VSTABLE);
			mlGroup.addProp(new VSTableReference(Atom.VSTABLE, "connectionsVsGroup/ConfirmedFilterVsTable"));
			searchTextField.requestFocus();
		} else {
			// click to hide search label - set original table values
			this.networkInApp.onConfirmedVsTableChange(null);
			mlGroup.removeProp(Atom.VSTABLE);
			mlGroup.addProp(new VSTableReference(Atom.VSTABLE, "connectionsVsGroup/ConfirmedVsTable"));
		}
	}

}
