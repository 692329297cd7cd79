/*
 * Builds a list item for each row of an activity history. Each item shows a localized message
 * looked up by key, with the user's escaped name put in for the {$} placeholder, followed by how
 * long ago the event happened. Rows supply the user id in column 0, the message key in column 1
 * and the event time in column 2; column 3 receives the finished message. When the user exists,
 * the item also gets their profile image and a listener that fills business-card fields for that
 * user. The app and the session gyro are cached from the first row.
 */
package com.landelix.networkin.contentprovider;

import com.landelix.networkin.NetworkInApp;
import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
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

public class HistoryMLContentProvider  extends MLContentProvider {
	
	/**
	 * Set together with the other two fields on the first row and reused afterwards.
	 */
	private VirtualSpace virtualSpace;
	private NetworkInApp networkInApp;
	private IAppSessionGyro iAppSessionGyro;
	
	public HistoryMLContentProvider() {
		super(0);
	}
	
	protected boolean useVSConnection(int[] columnIndicies) {
		return true;
	}

	@Override
	protected MLItem createContentItem(VSRow vsRow) {		

		if (networkInApp == null) {
			virtualSpace = vsRow.getVirtualSpace();
			networkInApp = NetworkInApp.from(virtualSpace);
			iAppSessionGyro = virtualSpace.getAppSessionGyro();
		}
		
		MLSimple simple = (MLSimple) super.createContentItem(vsRow);
		
		// get the message text for the key from the table
		TextTable textTable = (TextTable) vsRow.getVirtualSpace().getPropFromReference("NetworkIn:/text/i18n");
		// Column 1 is a text ID resolved in the session's language from the table at
		// NetworkIn:/text/i18n; its raw HTML is later inserted into the item markup without
		// escaping.
		KString kMessage = textTable.getTextID(vsRow.getValue(1).toString(), iAppSessionGyro.getLanguageCode());
		String messageStr = kMessage.getRawHTMLString();
		
		// add a timestamp
		long millis = System.currentTimeMillis();
		// Column 2 is the event time; dividing the millisecond difference by 1000 gives seconds,
		// e.g. 90,000 ms ago becomes 90.
		long elapse = (millis - vsRow.getValue(2).toLong())/1000;
		String timeStampText = HTMLUtilities.escapeTagValueString(iAppSessionGyro.getPrettyLocaledTexts().decorateDuration(elapse, 10, 1, 1));
		
		IImageTarget img =null;
		
		// placeholder substitution {$} with user name
		Long userUid = vsRow.getValue(0).toLong();
		if (userUid != null) {
			AuthenticatedUser user = UserAuthentication.getInstance().getUser(userUid);
			// Used as the substitution when no user matches, so "{$}" is still replaced.
			String userName = "Name?";
			
			if (user != null){
				userName = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.FORMATTED_NAME);
				// The listener hands this user to networkInApp.discover's
				// fillBusinessCardVsFieldsAndFocus whenever the item fires it.
				simple.addListener(item -> networkInApp.discover.fillBusinessCardVsFieldsAndFocus(user));
				
				// load the profile photo
				try {
					// Any exception here is logged as a warning and leaves the item without an
					// icon.
					img = user.getProfileImage(48, 48, 100, true);
					simple.setIcon(img);
				} catch (Exception e) {
					ILog.WARNING(this.getClass(), "Failed getting profile image for user " + user.userName, e);
				}
			}
			
			// String.replace swaps every literal "{$}" (no regex), and the name is escaped because
			// the message is HTML.
			messageStr = messageStr.replace("{$}", HTMLUtilities.escapeTagValueString(userName));
		}
					
		StringBuilder leadingTextString = new StringBuilder();
		leadingTextString.append(HTMLTags.ROOT_DIV);
		leadingTextString.append(HTMLTags.MAIN_TEXT_DIV);
		// messageStr is not escaped again here, since it already holds HTML from the text table.
		leadingTextString.append(messageStr);
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.TIMESTAMP_DIV);
		leadingTextString.append(timeStampText);
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		leadingTextString.append(HTMLTags.CLOSE_DIV);
		

		KString leadingKString = null;
		// Column 3 stores the message with the name filled in, tags included.
		try {
			//set the search field, maybe for later search
			vsRow.getField(3).set_String(messageStr);
		} catch (ValueConversionException e1) {
			ILog.SEVERE(this.getClass(), "Failed to update the search vsfield in the table", e1);
		}
		//create the HTML KString for the main text
		try {
			// If the HTML KString cannot be built, the same markup is wrapped as plain text so the
			// item still gets a leading text.
			leadingKString = new KString(KString.Type.HTML, leadingTextString.toString(), false);
		} catch (KStringException e) {
			leadingKString = KString.newPlainKString(leadingTextString.toString());
		}
		simple.setLeadingText(leadingKString);
		
		return simple;
	}
}
