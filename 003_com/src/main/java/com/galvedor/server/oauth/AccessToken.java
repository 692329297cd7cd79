package com.galvedor.server.oauth;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;

/**
 * An access token of an OAuth 2.0 or OAuth 1.0a service with the time it expires.
 */
public class AccessToken {
	
	final OAuth2AccessToken oauth2AccessToken;
	final OAuth1AccessToken oauth1AccessToken;
	private final long expiresTime;
	
	AccessToken(OAuth2AccessToken token) {
		oauth2AccessToken = token;
		oauth1AccessToken = null;
		// expires_in is in seconds and optional; without it the token never expires. Example: 3600
		// gives now + 3,600,000 ms, and 1000L keeps the product in long.
		Integer expiresIn = token.getExpiresIn();
		expiresTime = expiresIn != null ? System.currentTimeMillis() + expiresIn * 1000L : Long.MAX_VALUE;
	}
	
	/**
	 * OAuth 1.0a access tokens do not expire.
	 * 
	 * @param requestToken the request token that was traded for the access token
	 */
	AccessToken(OAuth1AccessToken token, OAuth1RequestToken requestToken) {
		// A request token is required, although only the access token is kept.
		if (requestToken == null)
			throw new IllegalArgumentException("OAuth 1.0a access token without request token");
		oauth2AccessToken = null;
		oauth1AccessToken = token;
		expiresTime = Long.MAX_VALUE;
	}
	
	public String getAccessToken() {
		return oauth2AccessToken != null ? oauth2AccessToken.getAccessToken() : oauth1AccessToken.getToken();
	}
	
	public long getExpiresTime() {
		return expiresTime;
	}
	
	/**
	 * @param additionalTime the time in ms the token must still be valid for
	 */
	public boolean isValid(long additionalTime) {
		// Example: isValid(60_000) is false during the last minute before expiry.
		return System.currentTimeMillis() + additionalTime < expiresTime;
	}
	
	@Override
	public String toString() {
		String token = getAccessToken();
		// Only the first six characters are shown, and a token of six or fewer shows none.
		return (oauth2AccessToken != null ? "OAuth 2.0" : "OAuth 1.0a") + " token " + (token.length() > 6 ? token.substring(0, 6) + "..." : "...")
				+ (expiresTime != Long.MAX_VALUE ? ", expires in " + (expiresTime - System.currentTimeMillis()) / 1000 + " s" : "");
	}
}
