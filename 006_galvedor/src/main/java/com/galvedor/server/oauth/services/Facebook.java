/*
 * Builds a ScribeJava OAuth 2.0 service for Facebook and reads the signed-in user's Graph profile
 * into a UserProfileInfo. initialize checks the credentials once and returns a creator that builds
 * one service per OAuthSession. Every endpoint, the logout URL included, goes through
 * ServiceSupport.endpoint so the property can move it.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Sign-in with Facebook (OAuth 2.0, Graph API). Facebook gives long-lived tokens that cannot be refreshed.
 */
public class Facebook extends AbstractOAuthService {
	
	private static final String PROVIDER = AuthenticationProvider.Facebook.providerName;
	/**
	 * Used both by the Api and in the profile URL, so token requests and profile reads stay on the
	 * same Graph API version.
	 */
	private static final String API_VERSION = "19.0";
	private static final String DEFAULT_SCOPES = "public_profile,email";
	/**
	 * Names the profile fields to return and asks for a 256 by 256 picture.
	 */
	private static final String PROFILE_URL = "https://graph.facebook.com/v" + API_VERSION
			+ "/me?fields=id,name,first_name,middle_name,last_name,email,picture.width(256).height(256)";
	private static final String LOGOUT_URL = "https://www.facebook.com/logout.php";
	
	/**
	 * Facebook's endpoints, moved by the "iizi.oauth.facebook.url" property.
	 */
	private static class Api extends FacebookApi {
		
		Api() {
			super(API_VERSION);
		}
		
		@Override
		public String getAccessTokenEndpoint() {
			return ServiceSupport.endpoint(PROVIDER, super.getAccessTokenEndpoint());
		}
		
		@Override
		protected String getAuthorizationBaseUrl() {
			return ServiceSupport.endpoint(PROVIDER, super.getAuthorizationBaseUrl());
		}
	}
	
	/**
	 * @param scopes the permissions to ask for, null or none for "public_profile,email"
	 */
	public static IServiceCreator<Facebook> initialize(String clientID, String clientSecret, String... scopes) {
		validate(clientID, clientSecret, scopes);
		return session -> new Facebook(session, clientID, clientSecret, scopes);
	}
	
	protected Facebook(OAuthSession session, String clientID, String clientSecret, String[] scopes) {
		// Facebook separates scopes with commas: {"email", "user_friends"} becomes
		// "email,user_friends", while null or an empty array falls back to the defaults.
		super(session, createServiceBuilder(clientID, clientSecret)
				.callback(session.getCallbackUrl())
				.defaultScope(scopes != null && scopes.length > 0 ? String.join(",", scopes) : DEFAULT_SCOPES)
				.build(new Api()));
	}
	
	@Override
	public String getServiceName() {
		return "Facebook";
	}
	
	@Override
	public String getLogoutURL() {
		return ServiceSupport.endpoint(PROVIDER, LOGOUT_URL);
	}
	
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		OAuthRequest request = new OAuthRequest(Verb.GET, ServiceSupport.endpoint(PROVIDER, PROFILE_URL));
		request.addHeader("Accept-Language", ACCEPT_LANGUAGE);
		// Signs the request with the session's access token before it is sent.
		service2.signRequest(getAccessToken2(), request);
		JSONObject json = ServiceSupport.readJSON(service2, request, getServiceName());
		
		String id = ServiceSupport.getString(json, "id");
		// Without the id the profile cannot identify the user, so the call fails rather than
		// returning partial data.
		if (id == null)
			throw new IOException("No user ID in the profile of " + getServiceName());
		ProfilePictureInfo[] pictures = null;
		JSONObject picture = json.optJSONObject("picture");
		JSONObject data = picture != null ? picture.optJSONObject("data") : null;
		// Only a real photo with a URL is kept: a silhouette placeholder or missing picture data
		// leaves pictures null, and an absent width or height reads as 0.
		if (data != null && !data.optBoolean("is_silhouette") && ServiceSupport.getString(data, "url") != null)
			pictures = new ProfilePictureInfo[] { new ProfilePictureInfo(data.getString("url"), null, data.optInt("width"), data.optInt("height")) };
		
		// Fields missing from the JSON are passed as null; the other null arguments are not filled
		// by this service.
		return new UserProfileInfo(id, null, ServiceSupport.getString(json, "name"), ServiceSupport.getString(json, "first_name"),
				ServiceSupport.getString(json, "middle_name"), ServiceSupport.getString(json, "last_name"), ServiceSupport.getString(json, "email"),
				null, null, null, pictures);
	}
}
