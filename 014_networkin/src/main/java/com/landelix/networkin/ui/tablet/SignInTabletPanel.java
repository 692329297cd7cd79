/*
 * Tablet sign-in panel whose create handler forwards to the phone panel's focus-and-user log
 * entry.
 */
package com.landelix.networkin.ui.tablet;

import com.landelix.networkin.ui.phone.SignInPhonePanel;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;

@UI(ref = "NetworkIn:/panel/Tablet/SignInTabletPanel")
public class SignInTabletPanel extends SignInPhonePanel
{
	@Override
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event)
	{
		super.onUICreate(event);
	}
}
