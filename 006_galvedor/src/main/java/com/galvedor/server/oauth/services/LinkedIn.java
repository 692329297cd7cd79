/*
 * Lets a user sign in through LinkedIn with OAuth 2.0 and turns its OpenID Connect user info into
 * a UserProfileInfo. initialize validates the credentials once and returns a creator that builds a
 * new LinkedIn for each session. The constructor sets up the scribejava service with the session's
 * callback and the scopes. The nested Api sends each endpoint through ServiceSupport.endpoint, so
 * the provider property can move them. getUserProfileInfo signs its request with the token from
 * getAccessToken2.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Sign-in with LinkedIn (OAuth 2.0, OpenID Connect user info).
 */
public class LinkedIn extends AbstractOAuthService {
	
	private static final String PROVIDER = AuthenticationProvider.LinkedIn.providerName;
	/**
	 * Used when initialize gets null or no scopes; given scopes replace this list rather than add
	 * to it, e.g. {"openid", "email"} becomes "openid email".
	 */
	private static final String DEFAULT_SCOPES = "openid profile email";
	private static final String USERINFO_URL = "https://api.linkedin.com/v2/userinfo";
	private static final String REVOKE_URL = "https://www.linkedin.com/oauth/v2/revoke";
	private static final String LOGOUT_URL = "https://www.linkedin.com/m/logout";
	
	/**
	 * LinkedIn's endpoints, moved by the "iizi.oauth.linkedin.url" property.
	 */
	private static class Api extends LinkedInApi20 {
		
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
			return ServiceSupport.endpoint(PROVIDER, REVOKE_URL);
		}
	}
	
	/**
	 * @param scopes the scopes to ask for, null or none for "openid profile email"
	 */
	public static IServiceCreator<LinkedIn> initialize(String clientID, String clientSecret, String... scopes) {
		validate(clientID, clientSecret, scopes);
		// The lambda captures the credentials and scopes, so every session gets its own service
		// built from the same configuration.
		return session -> new LinkedIn(session, clientID, clientSecret, scopes);
	}
	
	/**
	 * @param session the authentication session; null gives a service that cannot authenticate (for a subclass that
	 *            replaces the authentication)
	 */
	protected LinkedIn(OAuthSession session, String clientID, String clientSecret, String[] scopes) {
		// A null session is replaced by an empty one and gets no callback URL, so the superclass
		// is never given null.
		super(session != null ? session : new OAuthSession(null, null), createServiceBuilder(clientID, clientSecret)
				.callback(session != null ? session.getCallbackUrl() : null)
				.defaultScope(scopes != null && scopes.length > 0 ? String.join(" ", scopes) : DEFAULT_SCOPES)
				.build(new Api()));
	}
	
	@Override
	public String getServiceName() {
		return "LinkedIn";
	}
	
	@Override
	public String getLogoutURL() {
		return ServiceSupport.endpoint(PROVIDER, LOGOUT_URL);
	}
	
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		OAuthRequest request = new OAuthRequest(Verb.GET, ServiceSupport.endpoint(PROVIDER, USERINFO_URL));
		request.addHeader("Accept-Language", ACCEPT_LANGUAGE);
		service2.signRequest(getAccessToken2(), request);
		JSONObject json = ServiceSupport.readJSON(service2, request, getServiceName());
		
		String id = ServiceSupport.getString(json, "sub");
		if (id == null)
			throw new IOException("No user ID (sub) in the user info of " + getServiceName());
		// The email is kept when email_verified is true or absent, and dropped when it is false.
		String email = json.optBoolean("email_verified", true) ? ServiceSupport.getString(json, "email") : null;
		// The locale may be a tag such as "en_US" or an object with language and country, giving
		// country "US" and language "en" below.
		Locale locale = ServiceSupport.getLocale(json, "locale");
		String picture = ServiceSupport.getString(json, "picture");
		// The picture URL comes without dimensions, so its width and height are passed as 0.
		ProfilePictureInfo[] pictures = picture != null ? new ProfilePictureInfo[] { new ProfilePictureInfo(picture, null, 0, 0) } : null;
		
		return new UserProfileInfo(id, null, ServiceSupport.getString(json, "name"), ServiceSupport.getString(json, "given_name"), null,
				ServiceSupport.getString(json, "family_name"), email, null,
				ServiceSupport.getCountry(locale), locale != null ? locale.getLanguage() : null, pictures);
	}
}
