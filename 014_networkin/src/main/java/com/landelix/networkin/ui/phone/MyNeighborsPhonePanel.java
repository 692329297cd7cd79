/*
 * Runs a neighbours list panel that shows either the full neighbours table or a filtered copy of
 * it. onUICreate looks up the shared NetworkInApp, shows the label, hides the discover search
 * model and binds the list group to NeighborsVsTable. Each search-button click flips the search
 * field and the label. Opening the search fills neighborsFilter from neighbors and rebinds the
 * list to it; closing the search rebinds the list to the full table. Both fields are set only in
 * onUICreate, so creation must run before any click.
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

@UI(ref = "NetworkIn:/panel/Phone/MyNeighborsPhonePanel")
public class MyNeighborsPhonePanel
{
	/**
	 * Per-session application instance, fetched from the virtual space on create and reused by the
	 * search handler.
	 */
	private NetworkInApp networkInApp;
	/**
	 * Label toggled opposite to the search field; cached here because the click handler does not
	 * look it up again.
	 */
	private UILabel networknLabel;
	/**
	 * List group whose VSTABLE prop is swapped between the full and the filtered neighbours table.
	 */
	private MLGroup mlGroup;

	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event) throws PropException, KStringException
	{
		this.networkInApp = event.getVirtualSpace().getRuntimeClassInstance( NetworkInApp.class );

		UILabel networknLabel = event.getFirstUIComponent( "networknLabel", UILabel.class );
		this.networknLabel = networknLabel;

		this.networkInApp.model.discover.search.setVisible(false);

		// Called with a null argument before the list is bound to the full neighbours table.
		this.networkInApp.onNeighborsVsTableChange(null);
		networknLabel.setVisible(true);

		MLGroup mlGroup = event.getFirstUIComponent( "neighborsGroup", MLGroup.class );
		this.mlGroup = mlGroup;

		// The existing reference is removed first so that the new one replaces it rather than
		// sitting beside it.
		mlGroup.removeProp(Atom.VSTABLE);
		VSTableReference vsTableReference = new VSTableReference(Atom.VSTABLE, "discoverModeVsGroup/NeighborsVsTable");
		mlGroup.addProp(vsTableReference);
	}

	@OnUIAction(name = "$components/topGridSearchContainer/$components/searchButton")

	public void onClickSearchButton(UIActionEvent event) throws PropException, KStringException
	{
		UIText searchTextField = event.getFirstUIComponent("searchTextField", UIText.class);
		// Both new states are read before either is set, and each flips on its own: a hidden field
		// with a visible label becomes a shown field with a hidden label.
		boolean setSearchTextFieldVisible = !searchTextField.isVisible();
		boolean setNetworknLabelVisible = !this.networknLabel.isVisible();
		searchTextField.setVisible(setSearchTextFieldVisible);
		this.networknLabel.setVisible(setNetworknLabelVisible);

		if (setSearchTextFieldVisible)
		{
			// Opening the search always starts from an empty query.
			searchTextField.setTextValue("");

			VSTable originalNeighborsTable = this.networkInApp.model.discover.neighbors;
			VSTable filterNeighborsTable = this.networkInApp.model.discover.neighborsFilter;

			// Emptied first so that repeated openings rebuild the copy instead of adding to it; an
			// empty neighbors table leaves the filter table empty.
			filterNeighborsTable.clear();

			for ( VSRow row : originalNeighborsTable.getRows())
			{
				filterNeighborsTable.addRow(row.getValues());
			}

			this.networkInApp.onNeighborsFilterVsTableChange(null);

			this.mlGroup.removeProp(Atom.VSTABLE);
			VSTableReference vsTableReference = new VSTableReference(Atom.VSTABLE, "discoverModeVsGroup/NeighborsFilterVsTable");
			this.mlGroup.addProp(vsTableReference);

			// Focus is requested only after the list has been rebound to the filter table.
			searchTextField.requestFocus();
		}
		else
		{
			// Closing the search discards the filtered view and points the list back at the full
			// neighbours table.
			this.networkInApp.onNeighborsVsTableChange(null);

			this.mlGroup.removeProp(Atom.VSTABLE);
			VSTableReference vsTableReference = new VSTableReference(Atom.VSTABLE, "discoverModeVsGroup/NeighborsVsTable");
			this.mlGroup.addProp(vsTableReference);
		}

	}
}
