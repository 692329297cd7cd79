/*
 * Renders each row of a nearby-users table as a list item with name, headline, profile image, how
 * long ago the user was seen and how far away they are. Column 0 holds the user id, column 1 the
 * distance and column 2 the time seen. Column 3 receives name and headline for searching. Users
 * already in the confirmed contacts table get a star image before the timestamp, action support
 * turned on and the arrow hidden. The app instance and the localized text formatter are cached
 * from the first row.
 */
package com.landelix.networkin.contentprovider;

import com.landelix.networkin.NetworkInApp;
import com.landelix.networkin.user.Contact;
import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.mlist.MLContentProvider;
import com.galvedor.prop.ui.mlist.MLItem;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.util.PrettyLocaledTexts;

public class NeighborsMLContentProvider extends MLContentProvider {
				
	/**
	 * Both fields are filled on the first call and reused for later rows; networkInApp being null
	 * marks that first call.
	 */
	private NetworkInApp networkInApp;
	private PrettyLocaledTexts pretty;
	
	public NeighborsMLContentProvider() {
		super(0);
	}
	
	protected boolean useVSConnection(int[] columnIndicies) {
		return true;
	}

	@Override
	protected MLItem createContentItem(VSRow vsRow) {
		if (networkInApp == null) {
			networkInApp = vsRow.getVirtualSpace().getRuntimeClassInstance(NetworkInApp.class);
			pretty = vsRow.getAppSessionGyro().getPrettyLocaledTexts();
		}
		
		MLSimple simple = (MLSimple) super.createContentItem(vsRow);
		
		// Columns 0 to 2 are read as longs: user id, distance, and the time seen in milliseconds.
		long contactUserUid = vsRow.getValue(0).toLong();
		long distance = vsRow.getValue(1).toLong();
		long timestamp = vsRow.getValue(2).toLong();
		// Seconds since the row's timestamp, e.g. a row stamped 120,000 ms earlier gives 120.
		long elapse = (System.currentTimeMillis() - timestamp) / 1000;
		
		String formattedName = "Name?";
		String headline = "n/a";
		AuthenticatedUser user = UserAuthentication.getInstance().getUser(contactUserUid);

		// An unknown id keeps the placeholders and switches to the undefined user, so the
		// profile-image call below still has a user.
		if (user != null) {
			// get user name
			formattedName = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.FORMATTED_NAME, "Name?");
			// the headline
			headline = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.HEADLINE, "n/a");
		} else
			user = AuthenticatedUser.getUndefinedUser();
		
		IImageTarget icon = null;
		try {
			// Failures are logged as SEVERE and the item shows no icon.
			icon = user.getProfileImage(48, 48, 100, true);
		} catch (Exception e) {
			ILog.SEVERE(this.getClass(), "Failed to get user profile image for user " +user.userName, e);
		}
		
		String littleStar="";
		
		/* Has the user already accepted this colleague? */
		Contact recentContact = networkInApp.helper.findContactInConfirmedTable(contactUserUid);
		// A non-null result means the user is already a confirmed contact.
		if (recentContact != null) {
			// The star image and a bullet separator are placed ahead of the duration in the
			// timestamp div.
			littleStar = "<span style=\"color:#28A2DC\"><IMG src=\"NetworkIn:/image/fontawesome-webfont/asterisk\"/></span>" +HTMLTags.BULLET_CHAR; 
					
			//enable action support for this item
			simple.setActionSupport(true);
			simple.setArrowDisplayed(false);
		}
		
		StringBuilder leadingTextString = new StringBuilder();
		leadingTextString.append(HTMLTags.ROOT_DIV);
		leadingTextString.append(HTMLTags.MAIN_TEXT_DIV);
		leadingTextString.append(HTMLUtilities.escapeTagValueString(formattedName));
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.HEADLINE_DIV);
		leadingTextString.append(HTMLUtilities.escapeTagValueString(headline));
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.TIMESTAMP_DIV);
		leadingTextString.append(littleStar);
		// Duration and distance texts are escaped; the bullet between them is appended as is.
		leadingTextString.append(HTMLUtilities.escapeTagValueString(pretty.decorateDuration(elapse, 10, 1, 1)));
		leadingTextString.append(HTMLTags.BULLET_CHAR);
		leadingTextString.append(HTMLUtilities.escapeTagValueString(pretty.decorateDistance(distance, 10, 0, 1)));
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		
		
		//create the HTML KString for the main text
		KString leadingKString = null;
		try {
			// On failure leadingKString stays null and is still passed to setLeadingText.
			leadingKString = KString.createKStringForEditor(leadingTextString.toString(), true);
		} catch (KStringException e) {
			ILog.SEVERE("Failed to create HTML KString");
		}
		
		try {
			// Name and headline joined by a space, e.g. "Name? n/a" for an unknown user, go into
			// column 3 for searching.
			vsRow.getField(3).set_String(formattedName + " " + headline);
		} catch (ValueConversionException e) {
			ILog.SEVERE(this.getClass(), "Failed to update the search vsfield in the table", e);
		}
		simple.setLeadingText(leadingKString);
		simple.setIcon(icon);
	
		return simple;
	}
	
}
