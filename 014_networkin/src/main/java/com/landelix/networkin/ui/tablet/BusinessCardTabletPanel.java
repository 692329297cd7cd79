/*
 * Tablet business-card panel that reuses the portrait phone panel's create and image handlers. It
 * rebinds them under the tablet UI reference.
 */
package com.landelix.networkin.ui.tablet;

import com.landelix.networkin.ui.phone.BusinessCardPortraitPhonePanel;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;

@UI(ref = "NetworkIn:/panel/Tablet/BusinessCardTabletPanel")
public class BusinessCardTabletPanel extends BusinessCardPortraitPhonePanel
{
	@Override
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event)
	{
		super.onUICreate(event);
	}

	/**
	 * On the tablet the profile image sits inside businessCardInfoContainer, so the click is bound
	 * to that nested path and then handed to the parent.
	 */
	@Override
	@OnUIAction(name = "$components/mainAbsoluteContainer/$components/businessCardInfoContainer/$components/profileImage")
	public void onImageAction(UIActionEvent event)
	{
		super.onImageAction(event);
	}
}
