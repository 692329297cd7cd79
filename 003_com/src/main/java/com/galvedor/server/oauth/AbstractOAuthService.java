/*
 * Base class for OAuth provider services that wraps either a ScribeJava OAuth 1.0a or an OAuth 2.0
 * service together with an OAuthSession. The constructor chosen sets exactly one of the two
 * services, and every method branches on which is present. buildAuthorizationUrl gives the
 * provider URL and doAuthenticate hands control to the session. Once the session reports SUCCESS,
 * getAccessToken trades the session's authentication code for a token, which it caches and
 * refreshes. The three dispose variants close the service and then run the matching session
 * disposal.
 */
package com.galvedor.server.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.comm.oauth.IOAuthService;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public abstract class AbstractOAuthService implements IOAuthService {
	protected static final String ACCEPT_LANGUAGE = "en-US";
	
	//---------------------------------------
	//
	// CONSTRUCTION
	//
	//---------------------------------------

	protected static void validate(String clientID, String clientSecret, String...scopes) {
		// A null clientID or clientSecret fails on isEmpty; a null scopes array is accepted, but
		// each scope element must be non-empty.
		if (clientID.isEmpty())
			throw new IllegalArgumentException("clientID is empty");
		if (clientSecret.isEmpty())
			throw new IllegalArgumentException("clientSecret is empty");
		if (scopes != null) {
			for (String s : scopes) {
				if (s.isEmpty())
					throw new IllegalArgumentException("scope parameter is empty");
			}
		}
	}
	
	protected static ServiceBuilder createServiceBuilder(String clientID, String clientSecret) {
		// getDebugOutputStream returns null in this class, so no debug stream is attached.
		final ServiceBuilder serviceBuilder = new ServiceBuilder(clientID).apiSecret(clientSecret);

		OutputStream debugStream = getDebugOutputStream();
		if (debugStream != null) {
			serviceBuilder.debugStream(debugStream);
		}
		
		return serviceBuilder;
	}
	
	protected static OutputStream getDebugOutputStream() {
		return null;
	}

	//---------------------------------------
	//
	// DATA
	//
	//---------------------------------------

	protected final OAuthSession session;
	/**
	 * Exactly one of service1 and service2 is non-null; the code tests service2 first to tell
	 * OAuth 2.0 from 1.0a.
	 */
	protected final OAuth10aService service1;
	protected final OAuth20Service service2;
	/**
	 * OAuth 1.0a only: fetched on the first buildAuthorizationUrl call and reused later to trade
	 * for the access token.
	 */
	private OAuth1RequestToken requestToken;
	protected AccessToken accessToken;
	/**
	 * Set by getAccessToken1 to the token string of the last OAuth 1.0a access token it returned.
	 */
	String oauth1Token;

	protected AbstractOAuthService(OAuthSession session, OAuth20Service serv) {
		this.session = Objects.requireNonNull(session);
		service1 = null;
		service2 = Objects.requireNonNull(serv);
	}

	protected AbstractOAuthService(OAuthSession session, OAuth10aService serv) {
		this.session = Objects.requireNonNull(session);
		service1 = Objects.requireNonNull(serv);
		service2 = null;
	}

	protected long getRequestAdditionalTime() {
		// Extra time given to AccessToken.isValid when deciding whether the cached token can still
		// be reused; subclasses can override it.
		return 20_000;
	}
	
	public abstract String getLogoutURL();
	
	@Override
	public void disposeBlocked() {
		// The service is closed first; an IOException from close is only logged, so session
		// disposal still runs. disposeUserCancel and dispose follow the same order.
		try {
			if (service2 != null) {
				service2.close();
			} else if (service1 != null) {
				service1.close();
			}
		} catch (IOException ex) {
			ILog.WARNING(getClass(), "Failed closeAsyncClient: " + ex);
		}
		
		session.disposeBlocked();
	}
	
	@Override
	public void disposeUserCancel() {
		try {
			if (service2 != null) {
				service2.close();
			} else if (service1 != null) {
				service1.close();
			}
		} catch (IOException ex) {
			ILog.WARNING(getClass(), "Failed closeAsyncClient: " + ex);
		}
		
		session.disposeUserCancel();
	}
	
	@Override
	public final void dispose() {
		try {
			if (service2 != null) {
				service2.close();
			} else if (service1 != null) {
				service1.close();
			}
		} catch (IOException ex) {
			ILog.WARNING(getClass(), "Failed closeAsyncClient: " + ex);
		}
		
		session.dispose();
	}
	
	final String buildAuthorizationUrl() throws IOException, InterruptedException, ExecutionException {
		if (service2 != null) {
			// For OAuth 2.0 the session state becomes the OAuth state parameter; OAuthEngine
			// registers the session under that value and matches it against the callback's
			// "state".
			return service2.getAuthorizationUrl(session.getState());
		} else if (accessToken != null) {
			// OAuth 1.0a only: a new authorization URL is refused once an access token is cached.
			throw new IllegalStateException("getClientAuthorizationUrl() illegal: access token already present");
		} else {
			OAuth1RequestToken requestToken = this.requestToken;
			if (requestToken == null)
				requestToken = this.requestToken = service1.getRequestToken();
			return service1.getAuthorizationUrl(requestToken);
		}
	}

	/**
	 * Lancement d'une authentification en mode client ou server. L'authentification va forcement bloquer un thread pour l'interaction avec le
	 * fournisseur.
	 * 
	 * @param reporter - callback de rapport au client demandeur d'authentification
	 */
	public void doAuthenticate(IOAuthListener reporter) throws IOException, InterruptedException, ExecutionException {
		session.authenticate(this, reporter);
	}

	/**
	 * Returns the cached access token while still valid, otherwise trades the authentication code for a new one.
	 */
	protected final AccessToken getAccessToken() throws IOException, InterruptedException, ExecutionException {
		IOAuthListener.Code code = session.getCompletionCode();
		// Precondition: the session must have completed with SUCCESS, otherwise no authentication
		// code exists to trade.
		if (code != IOAuthListener.Code.SUCCESS) {
			throw new IllegalStateException("Authentication not successful: completion code is " + code);
		}
		
		AccessToken accessToken = this.accessToken;
		if (accessToken != null) {
			// A valid cached token is returned as is. Otherwise an OAuth 2.0 token that has a
			// refresh token is refreshed. When refreshing fails, the cache is cleared and
			// execution falls through to a full trade with the authentication code. Without a
			// refresh token, or for 1.0a, it falls through directly.
			if (accessToken.isValid(getRequestAdditionalTime())) {
				ILog.FINE(getClass(), "Access Token was still valid: " + accessToken);
				return accessToken;
			} else {
				OAuth2AccessToken token2 = accessToken.oauth2AccessToken;
				if (service2 != null && token2 != null) {
					String refreshToken = token2.getRefreshToken();
					if (refreshToken != null) {
						ILog.FINE(getClass(), "Refreshing Access Token: " + accessToken);
						try {							
							return this.accessToken = new AccessToken(service2.refreshAccessToken(refreshToken));
						} catch (UnsupportedOperationException | InterruptedException | ExecutionException ex) {
							ILog.WARNING(getClass(), "Refreshing Access Token failed for " + getServiceName() + ": " + ex);
							accessToken = this.accessToken = null;
						}
					}
				}
			}
		}
		
		try {
			// OAuth 2.0 trades the code alone; OAuth 1.0a needs the stored request token plus the
			// code. Interrupted or failed requests are rethrown as IOException.
			if (service2 != null) {
				ILog.FINE(getClass(), "Trading the Request Token for an Access Token for OAuth 2.0 service \"" + getServiceName() + "\"");
				OAuth2AccessToken newToken2 = service2.getAccessToken(session.getAuthenticationCode());
				accessToken = this.accessToken = new AccessToken(newToken2);
			} else {
				ILog.FINE(getClass(), "Trading the Request Token for an Access Token for OAuth 1.0a service \"" + getServiceName() + "\"");
				OAuth1AccessToken newToken1 = service1.getAccessToken(requestToken, session.getAuthenticationCode());
				accessToken = this.accessToken = new AccessToken(newToken1, requestToken);
			}
		} catch (InterruptedException | ExecutionException ex) {
			ILog.WARNING(getClass(), "Requesting Access Token failed for \"" + getServiceName() + "\": " + ex);
			throw new IOException("Failed requesting new Access Token for service " + getServiceName(), ex);
		}

		ILog.FINE(getClass(), "Access token will expire " + Utilities.formatDate(accessToken.getExpiresTime()) + " for service \"" + getServiceName() + "\"");
		return accessToken;
	}
	
	public boolean invalidateAccessToken() throws ExecutionException, InterruptedException, IOException {
		AccessToken accessToken = this.accessToken;
		// The cache is cleared before revoking, so it stays empty even if revokeToken throws. Only
		// OAuth 2.0 tokens are revoked, and true means a revocation was sent.
		this.accessToken = null;
		if (accessToken != null && service2 != null) {
			ILog.FINE(getClass(), "Revoking AccessToken for service \"" + getServiceName() + ", token: " + accessToken);
			service2.revokeToken(accessToken.getAccessToken());
			
			return true;
		}
		return false;
	}
	
	public final OAuth2AccessToken getAccessToken2() throws IOException, InterruptedException, ExecutionException {
		if (service2 == null)
			throw new IllegalStateException("OAuth 2.0 Service is not initialized");
		// Goes through getAccessToken, so the same SUCCESS precondition, caching and refresh rules
		// apply.
		AccessToken accessToken = getAccessToken();
		return accessToken.oauth2AccessToken;
	}

	public final OAuth1AccessToken getAccessToken1() throws IOException, InterruptedException, ExecutionException {
		if (service1 == null)
			throw new IllegalStateException("OAuth 1.0a Service is not initialized");
		AccessToken accessToken = getAccessToken();
		OAuth1AccessToken token1 = accessToken.oauth1AccessToken;
		// Records the token string in oauth1Token on every successful call.
		oauth1Token = token1.getToken();
		return token1;
	}

	public abstract UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException;
}
