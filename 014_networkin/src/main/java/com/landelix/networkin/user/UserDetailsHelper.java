/*
 * Looks up a user's named profile detail as a string, using keys built from PREFIX. The uid
 * overloads find the user through the UserAuthentication singleton and pass the lookup to the
 * AuthenticatedUser overloads. A missing detail falls back to a caller value or to the key itself.
 * An unknown uid returns a marker string instead.
 */
package com.landelix.networkin.user;

import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

public class UserDetailsHelper {
	
	/**
	 * Every key below starts with this prefix, so GENDER is "nin.gender".
	 */
	public static final String PREFIX							= "nin.";
	public static final String FORMATTED_NAME					= PREFIX+"formattedname";
	public static final String GENDER							= PREFIX+"gender";				
	public static final String HEADLINE							= PREFIX+"headline";
	public static final String SUMMARY							= PREFIX+"summary";
	public static final String COMPANY_NAME						= PREFIX+"companyname";
	public static final String WEBSITE							= PREFIX+"website";
	public static final String PHONE							= PREFIX+"phone";
	public static final String FAX								= PREFIX+"fax";
	public static final String POSTAL_ADDRESS					= PREFIX+"postaladdress";
	public static final String POSTAL_ADDRESS2					= PREFIX+"postaladdress2";
	public static final String CITY								= PREFIX+"city";
	public static final String POSTAL_CODE						= PREFIX+"postalcode";
	public static final String COUNTRY							= PREFIX+"country";
	public static final String NEIGHBORS_SEARCH_RADIUS  		= PREFIX+"neighbors.search.radius";
	public static final String NEIGHBORS_SEARCH_TIMEOUT 		= PREFIX+"neighbors.search.timeout";
	public static final String GEOLOCATION_INTERVAL				= PREFIX+"geolocation.interval";
	public static final String GEOLOCATION_BACKGROUND_PLUGIN 	= PREFIX+"geolocation.background.plugin";
	public static final String INVITATION_RESPONSE_TEXT			= PREFIX+"invitation.response.text";
	public static final String INVITATION_RESPONSE_OPTION		= PREFIX+"invitations.response.option";
	public static final String LINKEDIN_BYPASS_DAYS				= PREFIX+"linkedin.bypass.days";
	public static final String LINKEDIN_BYPASS_LASTLOGIN		= PREFIX+"linkedin.lastlogin";
	public static final String LINKEDIN_PROFILE_URL				= PREFIX+"linkedin.profile.url";
	
	
	/**
	 * Uses the key as its own fallback, so a missing GENDER comes back as "nin.gender".
	 */
	public static String getUserDetail( long uid, String detailName ) {
		return getUserDetail( uid, detailName, detailName );
	}
	
	
	public static String getUserDetail( long uid, String detailName, String notFoundValue) {
		String detail;
		AuthenticatedUser authUser = UserAuthentication.getInstance().getUser( uid );
		if(authUser!=null) { 
			detail = getUserDetail( authUser, detailName, notFoundValue );
		} else {
			// An unknown uid 42 yields "userNotFound[42]", not notFoundValue.
			detail = "userNotFound["+uid+"]";
		}
		return detail;
	}
	
	
	/**
	 * Acts like the three-argument form with detailName as the fallback.
	 */
	public static String getUserDetail( AuthenticatedUser user, String detailName ) {
		String detail;
		// If the user, its basic info or its details map is null, the NullPointerException is
		// caught and handled like a missing key.
		try {
			detail = user.getBasicUserInfo().getDetails().get(detailName);
			if(detail==null) {
				detail = detailName;
			}
		} catch (NullPointerException e) {
			detail = detailName;
		}
		return detail;
	}
	
	
	public static String getUserDetail( AuthenticatedUser user, String detailName, String notFoundValue ) {
		String detail;
		try {
			// A null for an absent key and a NullPointerException from any null link in this chain
			// both give notFoundValue.
			detail = user.getBasicUserInfo().getDetails().get(detailName);
			if(detail==null) {
				detail = notFoundValue;
			}
		} catch (NullPointerException e) {
			detail = notFoundValue;
		}
		return detail;
	}

	
}
