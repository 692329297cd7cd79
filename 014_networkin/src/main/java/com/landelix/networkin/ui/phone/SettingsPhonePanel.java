/*
 * Locks the screen to portrait while the settings panel is open. When the panel closes it releases
 * the lock and saves the settings through the shared NetworkInApp.
 */
package com.landelix.networkin.ui.phone;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.gyro.ScreenOrientation;

@UI(ref = "NetworkIn:/panel/Phone/SettingsPhonePanel")
public class SettingsPhonePanel
{
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event)
	{
		// Portrait is forced on create and stays in force until onUIDestroy releases it.
		ScreenOrientation lockPortrait = ScreenOrientation.portrait;
		event.getClientSessionGyro().setScreenOrientation(lockPortrait);
	}


	@OnUIDestroy(name = "")
	public void onUIDestroy(UIDestroyEvent uiDestroyEvent)
	{
		NetworkInApp networkInApp = uiDestroyEvent.getVirtualSpace().getRuntimeClassInstance( NetworkInApp.class );
		// The orientation lock is released before the settings are saved.
		uiDestroyEvent.getClientSessionGyro().unlockScreenOrientation();
		networkInApp.settings.saveSettingsInDatabase();
	}
}
