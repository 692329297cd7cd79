/*
 * Landscape variant of the profile panel that reuses all of the portrait panel's behaviour, with
 * each handler re-declared under this panel's own UI reference.
 */
package com.landelix.networkin.ui.phone;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;

@UI(ref = "NetworkIn:/panel/Phone/landscape/MyProfileLandscapePhonePanel")
public class MyProfileLandscapePhonePanel extends MyProfilePortraitPhonePanel
{
	/**
	 * Re-annotated so the framework binds creation for this landscape reference; the parent loads
	 * the profile image.
	 */
	@Override
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event)
	{
		super.onUICreate(event);
	}


	/**
	 * Forwarding keeps the parent's save of the phone number when this panel closes.
	 */
	@Override
	@OnUIDestroy(name = "")
	public void onUIDestroy(UIDestroyEvent event)
	{
		super.onUIDestroy(event);
	}


	/**
	 * The image-click path matches the portrait layout, so the parent's link-opening logic applies
	 * unchanged.
	 */
	@Override
	@OnUIAction(name = "$components/mainAbsoluteContainer/$components/profileImage")
	public void onImageAction(UIActionEvent event)
	{
		super.onImageAction(event);
	}
}
