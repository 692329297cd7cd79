/*
 * Tablet connections panel that delegates creation and the search-button toggle to the phone
 * panel's logic.
 */
package com.landelix.networkin.ui.tablet;

import com.landelix.networkin.ui.phone.ConnectionsPhonePanel;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.PropException;
import com.galvedor.text.KStringException;

@UI(ref = "NetworkIn:/panel/Tablet/ConnectionsTabletPanel")
public class ConnectionsTabletPanel extends ConnectionsPhonePanel
{
	@OnUICreate(name = "")
	public void onUICreated(UICreateEvent event) throws PropException, KStringException
	{
		super.onUICreate(event);
	}

	/**
	 * Bound to the same search-button path as the phone layout and passed straight through.
	 */
	@Override
	@OnUIAction(name = "$components/topGridSearchContainer/$components/searchButton")
	public void onClickSearchButton(UIActionEvent event) throws PropException, KStringException
	{
		super.onClickSearchButton(event);
	}
}
