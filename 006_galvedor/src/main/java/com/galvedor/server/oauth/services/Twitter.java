/*
 * Lets a user sign in with Twitter over OAuth 1.0a and reads the account from verify_credentials
 * into a UserProfileInfo. initialize validates the key and secret and returns a creator that
 * builds a new Twitter for each session. The nested Api routes the request token, access token and
 * authorization endpoints through ServiceSupport.endpoint. The profile request is signed with
 * service1 and getAccessToken1, not the OAuth 2.0 pair.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.TwitterApi;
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
 * Sign-in with Twitter (OAuth 1.0a, "Sign in with Twitter"). Its access tokens do not expire and have no scopes.
 */
public class Twitter extends AbstractOAuthService {
	
	private static final String PROVIDER = AuthenticationProvider.Twitter.providerName;
	private static final String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";
	/**
	 * include_email asks for the address that is read as "email" below; skip_status and
	 * include_entities=false leave the latest tweet and entity data out of the answer.
	 */
	private static final String PROFILE_URL = "https://api.twitter.com/1.1/account/verify_credentials.json?include_email=true&skip_status=true&include_entities=false";
	private static final String LOGOUT_URL = "https://twitter.com/logout";
	
	/**
	 * Twitter's endpoints, moved by the "iizi.oauth.twitter.url" property; the user signs in (authenticate) rather than
	 * authorizes the app each time.
	 */
	private static class Api extends TwitterApi {
		
		@Override
		public String getRequestTokenEndpoint() {
			return ServiceSupport.endpoint(PROVIDER, super.getRequestTokenEndpoint());
		}
		
		@Override
		public String getAccessTokenEndpoint() {
			return ServiceSupport.endpoint(PROVIDER, super.getAccessTokenEndpoint());
		}
		
		@Override
		public String getAuthorizationBaseUrl() {
			// Replaces the library's authorization base URL with the fixed authenticate URL, which
			// the provider property can also move.
			return ServiceSupport.endpoint(PROVIDER, AUTHENTICATE_URL);
		}
	}
	
	public static IServiceCreator<Twitter> initialize(String clientID, String clientSecret) {
		// Only the key and secret are validated, as no scopes are passed.
		validate(clientID, clientSecret);
		return session -> new Twitter(session, clientID, clientSecret);
	}
	
	/**
	 * The session must not be null, because its callback URL is read; no scope is set on the
	 * builder.
	 */
	protected Twitter(OAuthSession session, String clientID, String clientSecret) {
		super(session, createServiceBuilder(clientID, clientSecret)
				.callback(session.getCallbackUrl())
				.build(new Api()));
	}
	
	@Override
	public String getServiceName() {
		return "Twitter";
	}
	
	@Override
	public String getLogoutURL() {
		return ServiceSupport.endpoint(PROVIDER, LOGOUT_URL);
	}
	
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		OAuthRequest request = new OAuthRequest(Verb.GET, ServiceSupport.endpoint(PROVIDER, PROFILE_URL));
		request.addHeader("Accept-Language", ACCEPT_LANGUAGE);
		service1.signRequest(getAccessToken1(), request);
		JSONObject json = ServiceSupport.readJSON(service1, request, getServiceName());
		
		// The string form of the ID is read, so the ID never passes through a JSON number.
		String id = ServiceSupport.getString(json, "id_str");
		if (id == null)
			throw new IOException("No user ID in the profile of " + getServiceName());
		// The "_normal" picture is 48x48
		String picture = ServiceSupport.getString(json, "profile_image_url_https");
		ProfilePictureInfo[] pictures = picture != null ? new ProfilePictureInfo[] { new ProfilePictureInfo(picture, null, 48, 48) } : null;
		
		// Only a display name is read, so the given and family name fields stay null; "lang" is
		// passed as the language without being parsed into a locale.
		return new UserProfileInfo(id, null, ServiceSupport.getString(json, "name"), null, null, null, ServiceSupport.getString(json, "email"),
				null, null, ServiceSupport.getString(json, "lang"), pictures);
	}
}
