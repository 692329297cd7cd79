package com.landelix.networkin.ui.phone;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIImage;

/**
 * Discover home panel.
 *
 */
@UI(ref = "NetworkIn:/panel/Phone/portrait/DiscoverHomePortraitPhonePanel")
public class DiscoverHomePortraitPhonePanel {

	/**
	 * Called once the UI component is created.
	 * Sets the profile image, if there is one.
	 * @param event
	 */
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event) {
		final NetworkInApp networkInApp = event.getVirtualSpace().getRuntimeClassInstance(NetworkInApp.class);
		final UIImage uiImage = event.getFirstUIComponent("profileImage", UIImage.class);
		// Shows the user's own profile image, not the business card image shown by the other
		// panels.
		final IImageTarget image = networkInApp.helper.getProfileImage();
		// Without an image the layout's default image stays.
		if (image != null) {
			uiImage.setImage(image);
		}
	}
}
