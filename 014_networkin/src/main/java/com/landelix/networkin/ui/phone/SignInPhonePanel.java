/*
 * Logs, at info level, the name of the prop that currently has focus and the user's formatted name
 * each time the sign-in panel is created. It changes no state.
 */
package com.landelix.networkin.ui.phone;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.ILog;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.vs.IVSComponent;

@UI(ref = "NetworkIn:/panel/Phone/SignInPhonePanel")
public class SignInPhonePanel
{
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event)
	{
		NetworkInApp app = event.getVirtualSpace().getRuntimeClassInstance( NetworkInApp.class );
		// Reads the raw model value and converts it with toString for the log text.
		String formattedname = app.model.profile.formattedname.getRawValue().toString();

		IVSComponent vsComp = event.getAppSessionGyro().getCurrentFocus();
		// With no focused component the reference stays null, and StringBuilder writes it as the
		// text "null".
		String reference = vsComp != null ? vsComp.getReferencePropName() : null;
		StringBuilder sb = new StringBuilder( "----- SIGN IN PANEL OnUICreate. Focus reference prop name: ").append( reference ).append( " | User: " ).append( formattedname ).append( " -----" );
		ILog.INFO( this.getClass(), sb.toString() );
	}
}
