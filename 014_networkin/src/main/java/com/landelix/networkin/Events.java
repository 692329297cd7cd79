/*
 * Provides VS action handlers that open or invite two fixed accounts, looked up by username. The
 * show handlers fill the card and move focus to it through Discover. The invite handlers fill the
 * card without moving focus, then call Invitation.inviteContactVsAction with a null event.
 */
package com.landelix.networkin;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

public class Events {

	private final Invitation invitation;
	private final Discover discover;

	public Events(Model model, Invitation invitation, Discover discover) {
		this.invitation = invitation;
		this.discover = discover;
	}

	void showChristopherNormelinProfileVsAction(VSActionEvent event) {
		AuthenticatedUser cm = findUser("user.alpha@mail.example");
		if (cm != null) discover.fillBusinessCardVsFieldsAndFocus(cm);
	}

	void inviteChristopherNormelinVsAction(VSActionEvent event) throws ValueConversionException {
		AuthenticatedUser cm = findUser("user.alpha@mail.example");
		if (cm != null) {
			// The fill must come first, because it sets businesscard.invitedUid, the card field
			// the invitation step runs after.
			discover.fillBusinessCardVsFields(cm);
			invitation.inviteContactVsAction(null);
		}
	}

	void showFredericMartinsProfileVsAction(VSActionEvent event) {
		AuthenticatedUser fm = findUser("user.beta@mail.example");
		if (fm != null) discover.fillBusinessCardVsFieldsAndFocus(fm);
	}

	void inviteFredericMartinsVsAction(VSActionEvent event) throws ValueConversionException {
		AuthenticatedUser fm = findUser("user.beta@mail.example");
		if (fm != null) {
			discover.fillBusinessCardVsFields(fm);
			invitation.inviteContactVsAction(null);
		}
	}

	/**
	 * An unknown username is logged and null is returned, so every caller does nothing.
	 */
	private AuthenticatedUser findUser(String username) {
		UserAuthentication userAuthentication = UserAuthentication.getInstance();
		AuthenticatedUser user = null;
		user = userAuthentication.getUser(username);
		if (user == null) {
			ILog.INFO(getClass(), username + " not found");
		}
		return user;
	}
}
