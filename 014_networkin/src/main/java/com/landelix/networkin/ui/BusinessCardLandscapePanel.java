package com.landelix.networkin.ui;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIImage;

/**
 * Business card landscape panel.
 *
 */
@UI(ref = "NetworkIn:/panel/Phone/landscape/BusinessCardLandscapePhonePanel")
public class BusinessCardLandscapePanel {

	/**
	 * The main application instance.
	 */
	private NetworkInApp networkInApp;

	/**
	 * Called once the UI component is created.
	 * @param event
	 */
	@OnUICreate(name = "")
	public void onUICreated(UICreateEvent event) {
		// Kept in a field because onImageAction reads it, so creation must run before any click.
		this.networkInApp = event.getVirtualSpace().getRuntimeClassInstance(NetworkInApp.class);
		final UIImage uiImage = event.getFirstUIComponent("profileImage", UIImage.class);
		final IImageTarget image = networkInApp.helper.getBusinessCardProfileImage();
		// Without a business card image the component keeps the layout's default image.
		if (image != null) {
			uiImage.setImage(image);
		}
	}

	/**
	 * Called once the profile image is clicked; opens the LinkedIn profile URL.
	 * @param event
	 */
	@OnUIAction(name = "$components/leftAbsoluteContainer/$components/profileImage")
	public void onImageAction(UIActionEvent event) {
		final String linkedInProfileUrl = networkInApp.model.businesscard.linkedinurl.get_String();
		// The URL is read at click time, so later changes to the business card are picked up.
		event.getClientSessionGyro().triggerRemoteOpenWindow("_system", linkedInProfileUrl);
	}
	
}
