/*
 * Handles the home view's actions. One action shows a message box through the app session. The
 * other two each ask the client that triggered the action to open an external app store page in a
 * new window.
 */
package com.galvedor.carpooling.vs;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.WindowOptions;

@VS(ref="CarPooling:/vs/Home")
public class CarPooling {
	
	
	@OnVSAction(name="msgbox")
	public void onMessageBox(VSActionEvent evt){
		evt.getAppSessionGyro().messageBox(null, 1, "title", "message");
	}
	
	
	
	@OnVSAction(name="onOpenLinkPlayStore")
	public void onOpenLinkPlayStore(VSActionEvent evt){
		WindowOptions o=new WindowOptions(true);
		// This goes through the triggering client's session rather than the app session used for
		// the message box, so the window is requested on the client that fired the action.
		evt.getTriggerClientSessionGyro().triggerRemoteOpenWindow(null, "https://play.google.com/store/search?q=example%20developer&c=apps", o, null);
		
	}
	@OnVSAction(name="onOpenLinkAppleStore")
	public void onOpenLinkAppleStore(VSActionEvent evt){
		WindowOptions o=new WindowOptions(true);
		evt.getTriggerClientSessionGyro().triggerRemoteOpenWindow(null, "https://itunes.apple.com/us/developer/example-developer/id0000000000?mt=8", o, null);
		
	}
}
