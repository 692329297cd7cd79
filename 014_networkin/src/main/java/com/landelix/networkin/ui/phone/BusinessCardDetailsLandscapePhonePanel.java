package com.landelix.networkin.ui.phone;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;

/**
 * Business card details landscape panel
 * It just redirects to BusinessCardDetailsPortraitPhonePanel's methods.
 *
 */
@UI(ref = "NetworkIn:/panel/Phone/landscape/BusinessCardDetailsLandscapePhonePanel")
public class BusinessCardDetailsLandscapePhonePanel extends BusinessCardDetailsPortraitPhonePanel {

	/**
	 * Called once the UI component is created.
	 * It just redirects to the portrait method.
	 * @param event
	 */
	@OnUICreate(name = "")
	@Override
	public void onUICreate(UICreateEvent event) {
		// Overridden only to carry the landscape @OnUICreate binding; the setup is the portrait
		// panel's.
		super.onUICreate(event);
	}
	
	/**
	 * Called once the profile image is clicked.
	 * It just redirects to the portrait method.
	 * @param event
	 */
	@OnUIAction(name = "$components/mainAbsoluteContainer/$components/profileImage")
	@Override
	public void onImageAction(UIActionEvent event) {
		// Overridden so the landscape layout gets its own @OnUIAction binding, with the same
		// component path as portrait.
		super.onImageAction(event);
	}
}
