/*
 * Builds a ScribeJava OAuth 2.0 service for Google and reads the OpenID Connect user info into a
 * UserProfileInfo. initialize checks the credentials once and returns a creator that builds one
 * service per OAuthSession. The authorization, token, revoke, user info and logout endpoints all
 * pass through ServiceSupport.endpoint. Authorization URLs ask for offline access unless the
 * caller sets access_type.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Sign-in with Google (OAuth 2.0, OpenID Connect user info).
 */
public class Google extends AbstractOAuthService {
	
	private static final String PROVIDER = AuthenticationProvider.Google.providerName;
	private static final String DEFAULT_SCOPES = "openid email profile";
	private static final String USERINFO_URL = "https://openidconnect.googleapis.com/v1/userinfo";
	private static final String LOGOUT_URL = "https://accounts.google.com/Logout";
	
	/**
	 * Google's endpoints, moved by the "iizi.oauth.google.url" property; asks for offline access to get a refresh token.
	 */
	private static class Api extends GoogleApi20 {
		
		@Override
		public String getAccessTokenEndpoint() {
			return ServiceSupport.endpoint(PROVIDER, super.getAccessTokenEndpoint());
		}
		
		@Override
		protected String getAuthorizationBaseUrl() {
			return ServiceSupport.endpoint(PROVIDER, super.getAuthorizationBaseUrl());
		}
		
		@Override
		public String getRevokeTokenEndpoint() {
			return ServiceSupport.endpoint(PROVIDER, super.getRevokeTokenEndpoint());
		}
		
		@Override
		public String getAuthorizationUrl(String responseType, String apiKey, String callback, String scope, String state, Map<String, String> additionalParams) {
			// Copies the caller's extra parameters so their map is left unchanged, and putIfAbsent
			// keeps any access_type the caller already chose.
			Map<String, String> params = additionalParams != null ? new HashMap<>(additionalParams) : new HashMap<>();
			params.putIfAbsent("access_type", "offline");
			return super.getAuthorizationUrl(responseType, apiKey, callback, scope, state, params);
		}
	}
	
	/**
	 * @param scopes the scopes to ask for, null or none for "openid email profile"
	 */
	public static IServiceCreator<Google> initialize(String clientID, String clientSecret, String... scopes) {
		validate(clientID, clientSecret, scopes);
		return session -> new Google(session, clientID, clientSecret, scopes);
	}
	
	protected Google(OAuthSession session, String clientID, String clientSecret, String[] scopes) {
		// Google separates scopes with spaces: {"openid", "email"} becomes "openid email", while
		// null or an empty array falls back to the defaults.
		super(session, createServiceBuilder(clientID, clientSecret)
				.callback(session.getCallbackUrl())
				.defaultScope(scopes != null && scopes.length > 0 ? String.join(" ", scopes) : DEFAULT_SCOPES)
				.build(new Api()));
	}
	
	@Override
	public String getServiceName() {
		return "Google";
	}
	
	@Override
	public String getLogoutURL() {
		return ServiceSupport.endpoint(PROVIDER, LOGOUT_URL);
	}
	
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		OAuthRequest request = new OAuthRequest(Verb.GET, ServiceSupport.endpoint(PROVIDER, USERINFO_URL));
		request.addHeader("Accept-Language", ACCEPT_LANGUAGE);
		// Signs the request with the session's access token before it is sent.
		service2.signRequest(getAccessToken2(), request);
		JSONObject json = ServiceSupport.readJSON(service2, request, getServiceName());
		
		// The subject claim is the user ID; without it the call fails with an IOException instead
		// of returning a profile with no identity.
		String id = ServiceSupport.getString(json, "sub");
		if (id == null)
			throw new IOException("No user ID (sub) in the user info of " + getServiceName());
		// Only a verified address identifies the user
		String email = json.optBoolean("email_verified") ? ServiceSupport.getString(json, "email") : null;
		// Parsed once and used twice: the language is null when no locale is found, and the
		// country comes from ServiceSupport.getCountry.
		Locale locale = ServiceSupport.getLocale(json, "locale");
		String picture = ServiceSupport.getString(json, "picture");
		// Google gives only a URL, so the picture is recorded with width and height 0.
		ProfilePictureInfo[] pictures = picture != null ? new ProfilePictureInfo[] { new ProfilePictureInfo(picture, null, 0, 0) } : null;
		
		// Absent claims come through as null; the remaining null arguments are not provided by the
		// user info.
		return new UserProfileInfo(id, null, ServiceSupport.getString(json, "name"), ServiceSupport.getString(json, "given_name"), null,
				ServiceSupport.getString(json, "family_name"), email, null, ServiceSupport.getCountry(locale),
				locale != null ? locale.getLanguage() : null, pictures);
	}
}
