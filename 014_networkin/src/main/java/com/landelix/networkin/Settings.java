/*
 * Saves the signed-in user's phone number and settings as key/value user details, and turns the
 * integer values of settings controls into readable text for the readout fields. Both save methods
 * do nothing when no user is authenticated. They log a database failure and swallow it rather than
 * rethrowing. The change handlers read the integer from the field that fired the event and write
 * only display text, never to storage.
 */
package com.landelix.networkin;

import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Settings {
	final private Helper helper;
	final private Model model;
	
	Settings(final Model model, final Helper helper) {
		this.model = model;
		this.helper = helper;
	}	
	
	/**
	 * Sends a one-entry details map holding only the phone key, so it does not resend the other
	 * settings.
	 */
	public void savePhoneNumberInDatabase() {
		if (model.authenticatedUser == null)
			return; // nobody has signed in
		final String phone = model.profile.phone.get_String();
		final Map<String, String> details = new HashMap<String, String>();
		details.put(UserDetailsHelper.PHONE, phone);
		// A SQLException is logged at severe level and then dropped, so callers get no sign that
		// the save failed.
		try {
			model.authenticatedUser.getBasicUserInfo().updateUserDetails(details);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Error while updating user details", e);
		}
	}

	/**
	 * Copies seven settings fields as strings into one details map and writes them in a single
	 * update call.
	 */
	public void saveSettingsInDatabase() {
		if (model.authenticatedUser == null)
			return; // nobody has signed in
		final Model.Settings s = model.settings;

		final String linkedInByPassDays = s.bypassdays.get_String();
		final String inviteResponseOptions = s.responseoption.get_String();
		final String inviteTextInput = s.responsetext.get_String();
		final String neighborsSearchRadius = s.searchradius.get_String();
		final String neighborsSearchTimeout = s.searchtimeout.get_String();
		final String geolocationInterval = s.interval.get_String();
		final String geolocationPluginEnabled = s.backgroundplugin.get_String();
		
		final Map<String, String> details = new HashMap<String, String>();
		// This key is a literal string, while the other six come from UserDetailsHelper constants.
		details.put("nin.linkedin.bypass.days", linkedInByPassDays);
		details.put(UserDetailsHelper.INVITATION_RESPONSE_OPTION, inviteResponseOptions);
		details.put(UserDetailsHelper.INVITATION_RESPONSE_TEXT, inviteTextInput);
		details.put(UserDetailsHelper.NEIGHBORS_SEARCH_RADIUS, neighborsSearchRadius);
		details.put(UserDetailsHelper.NEIGHBORS_SEARCH_TIMEOUT, neighborsSearchTimeout);
		details.put(UserDetailsHelper.GEOLOCATION_INTERVAL, geolocationInterval);
		details.put(UserDetailsHelper.GEOLOCATION_BACKGROUND_PLUGIN, geolocationPluginEnabled);
		try {
			model.authenticatedUser.getBasicUserInfo().updateUserDetails(details);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Error while updating user details", e);
		}
		// The geolocation service is restarted even when the update above failed and was only
		// logged.
		helper.startGeolocationService();
	}

	/**
	 * Maps the interval in milliseconds to readout text, for example 300000 becomes "5 minutes";
	 * any unlisted value, such as 60000, falls to the default.
	 */
	void settingsUpdateIntervalChange(final VSChangeEvent event) throws ValueConversionException {

		final int intervalInMilliseconds = ((VSField) event.getSource()).get_Integer();
		final String minuteReadOut;
		
		switch(intervalInMilliseconds) {
		case 30000:
			minuteReadOut = "30 seconds";
			break;
		case 300000:
			minuteReadOut = "5 minutes";
			break;
		case 600000:
			minuteReadOut = "10 minutes";
			break;
		default:
			minuteReadOut = "1 minute";
		}

		model.settings.readOutInterval.set_String(minuteReadOut);
	}
	
	/**
	 * Maps the radius in meters to readout text, for example 50000 becomes "50 km around you";
	 * unlisted values such as 1000 give the default.
	 */
	void settingsChangeRangeInMeters(final VSChangeEvent event) throws ValueConversionException {
		final int rangeInMeters = ((VSField) event.getSource()).get_Integer();
		final String textOutput;
		
		switch(rangeInMeters) {
			case 500:
				textOutput = "500 meters around you";
				break;
			case 50000:
				textOutput = "50 km around you";
				break;
			case 500000:
				textOutput = "500 km around you";
				break;
			case 1000000:
				textOutput = "1000 km around you";
				break;
			case 3000000:
				textOutput = "3000 km around you";
				break;
			case 6000000:
				textOutput = "6000 km around you";
				break;
			case 12000000:
				textOutput = "Worldwide";
				break;
			default:
				textOutput = "1 km around you";
				break;
		}
		model.settings.readOutSearchRadius.set_String(textOutput);
	}
	
	/**
	 * Sets the response text for the chosen invitation option; option 0 gives the automatic-accept
	 * wording, and option 2 and any unlisted option give the plain accept wording.
	 */
	void inviteResponseOptionChange(final VSChangeEvent event) throws ValueConversionException {
		final int responseOption = ((VSField)event.getSource()).get_Integer();
		final VSField responseTextInputVSField = model.settings.responsetext;
		final String textMessageResponse;
		switch (responseOption) {
		case 0:
			textMessageResponse = " has automatically accepted your invitation. You can now see his profile in the Connections page.";
			break;
		// Option 1 enables the text field and returns early, so the text already in the field
		// stays as it is.
		case 1:
			responseTextInputVSField.setEnabled(true);
			return;
		case 2:
			textMessageResponse = " has accepted your invitation. You can now see his profile in the Connections page.";
			break;
		default:
				textMessageResponse = " has accepted your invitation. You can now see his profile in the Connections page.";
		}
		// Every option that falls through the switch also enables the field before overwriting its
		// text.
		responseTextInputVSField.setEnabled(true);
		responseTextInputVSField.set_String(textMessageResponse);
	}
	
	/**
	 * Maps the maximum search time in milliseconds to readout text, for example 86400000 becomes
	 * "day"; unlisted values such as 1800000 give the default.
	 */
	void settingsChangeMaxSearchTime(final VSChangeEvent event) throws ValueConversionException {
		final int maxSearchTime = ((VSField) event.getSource()).get_Integer();
		final String textOutput;
		switch(maxSearchTime){
		case 600000:
			textOutput = "10 minutes";
			break;
		case 3600000:
			textOutput = "hour";
			break;
		case 7200000:
			textOutput = "2 hours";
			break;
		case 14400000:
			textOutput = "4 hours";
			break;
		case 28800000:
			textOutput = "8 hours";
			break;
		case 86400000:
			textOutput = "day";
			break;
		case 604800000:
			textOutput = "week";
			break;
		default:
			textOutput = "30 minutes";
		}
		model.settings.readOutSearchTimeout.set_String(textOutput);
	}
}
