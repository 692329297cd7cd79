/*
 * Tablet discover home panel whose create handler only forwards to the portrait phone panel.
 */
package com.landelix.networkin.ui.tablet;

import com.landelix.networkin.ui.phone.DiscoverHomePortraitPhonePanel;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;

@UI(ref = "NetworkIn:/panel/Tablet/DiscoverHomeTabletPanel")
public class DiscoverHomeTabletPanel extends DiscoverHomePortraitPhonePanel
{
	/**
	 * Named onUICreated and not an override; it calls the inherited onUICreate.
	 */
	@OnUICreate(name = "")
	public void onUICreated(UICreateEvent event)
	{
		super.onUICreate(event);
	}
}
