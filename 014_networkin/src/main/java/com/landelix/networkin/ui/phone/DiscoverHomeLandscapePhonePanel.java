package com.landelix.networkin.ui.phone;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;

/**
 * Discover home landscape panel
 * It just redirects to DiscoverHomePortraitPhonePanel's onUICreate method.
 *
 */
@UI(ref = "NetworkIn:/panel/Phone/landscape/DiscoverHomeLandscapePhonePanel")
public class DiscoverHomeLandscapePhonePanel extends DiscoverHomePortraitPhonePanel {

	/**
	 * Called once the UI component is created.
	 * It just redirects to the portrait method.
	 * @param event
	 */
	@OnUICreate(name = "")
	public void onUICreated(UICreateEvent event) {
		// Has a different name from the inherited onUICreate and delegates to it for the same
		// profile image setup.
		super.onUICreate(event);
	}
}
