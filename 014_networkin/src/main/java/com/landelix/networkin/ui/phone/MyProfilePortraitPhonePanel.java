/*
 * Shows the user's profile image, saves the phone number when the panel closes, and opens the
 * profile link when the image is clicked. onUICreate stores the shared NetworkInApp that
 * onImageAction later reads. onUIDestroy fetches the app from its own event instead of using that
 * field.
 */
package com.landelix.networkin.ui.phone;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIImage;

@UI(ref = "NetworkIn:/panel/Phone/portrait/MyProfilePortraitPhonePanel")
public class MyProfilePortraitPhonePanel
{
	/**
	 * Set in onUICreate; onImageAction depends on it, so a click must come after creation.
	 */
	private NetworkInApp networkInApp;


	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event)
	{
		this.networkInApp = event.getVirtualSpace().getRuntimeClassInstance( NetworkInApp.class );

		UIImage profileImage = event.getFirstUIComponent("profileImage", UIImage.class);
		IImageTarget image = this.networkInApp.helper.getProfileImage();
		// When the helper has no image, the component keeps whatever image the layout already
		// gives it.
		if(image != null)
		{
			profileImage.setImage(image);
		}
	}


	@OnUIDestroy(name = "")
	public void onUIDestroy(UIDestroyEvent uiDestroyEvent)
	{
		// Looked up again from the destroy event rather than taken from the stored field.
		NetworkInApp networkInApp = uiDestroyEvent.getVirtualSpace().getRuntimeClassInstance( NetworkInApp.class );
		networkInApp.settings.savePhoneNumberInDatabase();
	}


	@OnUIAction(name = "$components/mainAbsoluteContainer/$components/profileImage")

	public void onImageAction(final UIActionEvent event)
	{
		// The URL is read when the click happens, so later changes to the profile model are picked
		// up.
		final String linkedInProfileUrl = this.networkInApp.model.profile.linkedinurl.get_String();

		// Passes "_system" as the window target together with the profile URL to the client
		// session.
		event.getClientSessionGyro().triggerRemoteOpenWindow("_system", linkedInProfileUrl);
	}
}
