/*
 * Handles the menu button in the top bar of the users desktop panel by showing or hiding that
 * panel's left container.
 */
package com.galvedor.serveradmin.ui;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.prop.ui.UIContainer;

@UI(ref = "ServerAdmin:/panel/desktop/usersDesktop")
public class UsersDesktopUI
{
	@OnUIAction (name = "$components/top/$components/menu")
	public void menu(UIActionEvent event)
	{
		UIContainer left = event.getSource().getUIPanel().getFirstUIComponentNull("left", UIContainer.class);
		// Each click flips the state: a hidden left container is shown, a visible one is hidden.
		if (!left.isVisible()) left.setVisible(true);
		else
			left.setVisible(false);
	}
}
