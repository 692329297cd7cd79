/*
 * Turns each row of a confirmed-connections table into a list item. The item shows the contact's
 * name and headline, how long ago their latest location was recorded, and a 48x48 profile image.
 * The list framework calls createContentItem once per row. On the first call the provider caches
 * the app and the session gyro from that row's virtual space, and later rows reuse them. Column 0
 * holds the contact's user id, and column 2 receives a name-plus-headline string built here.
 */
package com.landelix.networkin.contentprovider;

import com.landelix.networkin.NetworkInApp;
import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.mlist.MLContentProvider;
import com.galvedor.prop.ui.mlist.MLItem;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.IOException;

public class ConfirmedConnectionsMLContentProvider extends MLContentProvider {
	
	/**
	 * Both cached fields are filled on the first row; the null check on networkInApp marks that
	 * first call.
	 */
	private NetworkInApp networkInApp;
	private IAppSessionGyro iAppSessionGyro;
	
	public ConfirmedConnectionsMLContentProvider() {
		super(0);
	}
	
	/**
	 * Answers true whatever column indices are passed.
	 */
	protected boolean useVSConnection(int[] columnIndicies) {
		return true;
	}

	@Override
	protected MLItem createContentItem(VSRow vsRow) {		
		// Later rows reuse the values cached here without reading their own virtual space.
		if (networkInApp == null) {
			VirtualSpace vs = vsRow.getVirtualSpace();
			networkInApp = NetworkInApp.from(vs);
			iAppSessionGyro = vs.getAppSessionGyro();
		}
		
		// The cast relies on the base class building an MLSimple for this provider.
		MLSimple simple = (MLSimple) super.createContentItem(vsRow);
		
		// These fallback texts stay in place when no user is found for the row's id.
		String formattedName = "Name?";
		String headline = "n/a";
		RuntimeImageDefinition icon = null;
		DeviceLocation location = null;
		
		// Column 0 is read as the contact's user id; an unknown id yields a null user below.
		long contactUid = vsRow.getValue(0).toLong();
		AuthenticatedUser user = UserAuthentication.getInstance().getUser(contactUid);
		
		// A missing user is replaced by the undefined user, so the profile-image call further down
		// still has an object; location stays null and no timestamp is shown.
		if (user != null) {

			//get the most recent location
			location = user.getLocationHistory().getLatestLocation();
			
			// get user name
			formattedName = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.FORMATTED_NAME, "Name?");
			
			// the headline
			headline = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.HEADLINE, "n/a");

		} else
			user = AuthenticatedUser.getUndefinedUser();

		// add a timestamp
		String timeStampText = "";
		if (location != null) {
			long timestamp = location.getLocation().timestamp;
			// Elapsed seconds since the location fix, e.g. a fix at 1,000,000 ms read at 1,065,000
			// ms gives 65.
			long elapse = (System.currentTimeMillis() - timestamp) / 1000;
			// The duration text is escaped because it is inserted straight into the HTML below.
			timeStampText = HTMLUtilities.escapeTagValueString(iAppSessionGyro.getPrettyLocaledTexts().decorateDuration(elapse, 10, 1, 1));
		}
			
		StringBuilder leadingTextString = new StringBuilder();
		// Name and headline are escaped before going into the nested divs; timeStampText was
		// escaped already.
		leadingTextString.append(HTMLTags.ROOT_DIV);
		leadingTextString.append(HTMLTags.MAIN_TEXT_DIV);
		leadingTextString.append(HTMLUtilities.escapeTagValueString(formattedName));
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.HEADLINE_DIV);
		leadingTextString.append(HTMLUtilities.escapeTagValueString(headline));
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.TIMESTAMP_DIV);
		leadingTextString.append(timeStampText);
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		
		try {
			// An IOException only logs a warning and leaves icon null.
			icon = user.getProfileImage(48, 48, 100, true);
		} catch (IOException e) {
			ILog.WARNING(this.getClass(), "Failed getting profile picture for " +user.userName, e);
		}
		
		//create the HTML KString for the main text
		KString leadingKString = null;
		try {
			// On failure the error is logged and leadingKString stays null when passed to
			// setLeadingText.
			leadingKString = KString.createKStringForEditor(leadingTextString.toString(), true);
		} catch (KStringException e) {
			ILog.SEVERE("Failed to create HTML KString");
		}
		
		try {
			// Column 2 receives name and headline joined by a space, e.g. "Name? n/a" for an
			// unknown user; a conversion failure is only printed.
			vsRow.getField(2).set_String(formattedName + " " + headline);
		} catch (ValueConversionException e) {
			e.printStackTrace();
		}
		simple.setLeadingText(leadingKString);
		simple.setIcon(icon);
		
		return simple;
	}

}
