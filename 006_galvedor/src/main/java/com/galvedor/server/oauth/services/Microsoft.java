/*
 * Lets a user sign in with a Microsoft account or a directory tenant over OAuth 2.0, then reads
 * the profile from Microsoft Graph into a UserProfileInfo. initialize validates the credentials
 * and settles the tenant once. Its creator then builds a new Microsoft for each session. The
 * scribejava service of that object uses the tenant's endpoints, wrapped in the nested Api so the
 * provider property can move them. The tenant is also kept in a field because the logout URL is
 * built from it.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.MicrosoftAzureActiveDirectory20Api;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.UserProfileInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Sign-in with a Microsoft account or a Microsoft Entra ID (Azure AD) tenant (OAuth 2.0, Microsoft Graph).
 */
public class Microsoft extends AbstractOAuthService {
	
	private static final String PROVIDER = AuthenticationProvider.Microsoft.providerName;
	private static final String COMMON_TENANT = "common";
	/**
	 * offline_access asks for a refresh token and User.Read allows the Graph profile read; scopes
	 * passed to initialize replace this whole list.
	 */
	private static final String DEFAULT_SCOPES = "openid profile email offline_access User.Read";
	/**
	 * The $select query limits the answer to the fields that getUserProfileInfo reads.
	 */
	private static final String PROFILE_URL = "https://graph.microsoft.com/v1.0/me"
			+ "?$select=id,displayName,givenName,surname,mail,userPrincipalName,mobilePhone,preferredLanguage,usageLocation,jobTitle";
	
	/**
	 * The endpoints of the tenant, moved by the "iizi.oauth.microsoft.url" property.
	 */
	private static class Api extends MicrosoftAzureActiveDirectory20Api {
		
		Api(String tenant) {
			super(tenant);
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
	 * @param tenant the directory (tenant) ID or domain, null or empty for "common" (any account)
	 * @param scopes the scopes to ask for, null or none for "openid profile email offline_access User.Read"
	 */
	public static IServiceCreator<Microsoft> initialize(String tenant, String clientID, String clientSecret, String... scopes) {
		validate(clientID, clientSecret, scopes);
		// A null or blank tenant such as "  " becomes "common"; otherwise surrounding spaces are
		// trimmed, so " contoso.com " becomes "contoso.com".
		String usedTenant = tenant == null || tenant.trim().isEmpty() ? COMMON_TENANT : tenant.trim();
		return session -> new Microsoft(session, usedTenant, clientID, clientSecret, scopes);
	}
	
	private final String tenant;
	
	/**
	 * The session must not be null, since its callback URL is read while building the service.
	 */
	protected Microsoft(OAuthSession session, String tenant, String clientID, String clientSecret, String[] scopes) {
		super(session, createServiceBuilder(clientID, clientSecret)
				.callback(session.getCallbackUrl())
				.defaultScope(scopes != null && scopes.length > 0 ? String.join(" ", scopes) : DEFAULT_SCOPES)
				.build(new Api(tenant)));
		this.tenant = tenant;
	}
	
	@Override
	public String getServiceName() {
		return "Microsoft";
	}
	
	@Override
	public String getLogoutURL() {
		return ServiceSupport.endpoint(PROVIDER, "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/logout");
	}
	
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		OAuthRequest request = new OAuthRequest(Verb.GET, ServiceSupport.endpoint(PROVIDER, PROFILE_URL));
		request.addHeader("Accept-Language", ACCEPT_LANGUAGE);
		service2.signRequest(getAccessToken2(), request);
		JSONObject json = ServiceSupport.readJSON(service2, request, getServiceName());
		
		String id = ServiceSupport.getString(json, "id");
		if (id == null)
			throw new IOException("No user ID in the profile of " + getServiceName());
		String email = ServiceSupport.getString(json, "mail");
		if (email == null && ServiceSupport.getString(json, "userPrincipalName") != null && json.getString("userPrincipalName").indexOf('@') > 0)
			email = json.getString("userPrincipalName");
		Locale locale = ServiceSupport.getLocale(json, "preferredLanguage");
		// usageLocation is preferred as the country; without it the region of preferredLanguage is
		// used, e.g. "de-CH" gives "CH".
		String country = ServiceSupport.getString(json, "usageLocation");
		
		return new UserProfileInfo(id, ServiceSupport.getString(json, "jobTitle"), ServiceSupport.getString(json, "displayName"),
				ServiceSupport.getString(json, "givenName"), null, ServiceSupport.getString(json, "surname"), email,
				ServiceSupport.getString(json, "mobilePhone"), country != null ? country : ServiceSupport.getCountry(locale),
				locale != null ? locale.getLanguage() : null, null);
	}
}
