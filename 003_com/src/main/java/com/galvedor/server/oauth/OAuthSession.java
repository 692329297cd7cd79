package com.galvedor.server.oauth;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.IOAuthCallbackProvider;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.comm.oauth.IOAuthService;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

/**
 * One authentication of a user at an OAuth provider: shows the provider page, waits for its callback and keeps the
 * authorization code (OAuth 2.0) or verifier (OAuth 1.0a) that the service trades for an access token.
 */
public class OAuthSession {
	
	/**
	 * How long the user has to answer the provider page.
	 */
	private static final long AUTHENTICATION_TIMEOUT = 10 * 60_000;
	
	private final AppSessionGyro appSessionGyro;
	private final IOAuthCallbackProvider callbackProvider;
	
	/**
	 * The OAuth 2.0 "state" parameter that identifies this session in the callback.
	 */
	private final String state;
	
	private AbstractOAuthService service;
	private String oauth1Token;
	private String authenticationCode;
	private IOAuthListener.Code completionCode = IOAuthListener.Code.INCOMPLETE;
	private boolean registered;
	
	/**
	 * @param appSessionGyro the app session the user signs in for, null for none
	 * @param callbackProvider shows the provider page to the user
	 */
	public OAuthSession(AppSessionGyro appSessionGyro, IOAuthCallbackProvider callbackProvider) {
		this.appSessionGyro = appSessionGyro;
		this.callbackProvider = callbackProvider;
		// 24 random bytes give a 32-character URL-safe state without padding, usable in a query as
		// is.
		byte[] random = new byte[24];
		Utilities.getSecureRandom().nextBytes(random);
		state = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
	}
	
	public AppSessionGyro getAppSessionGyro() {
		return appSessionGyro;
	}
	
	/**
	 * The URL the provider redirects the user to once signed in, as seen by the client of the app session.
	 */
	public String getCallbackUrl() {
		OAuthEngine engine = OAuthEngine.getCurrentInstance();
		return appSessionGyro != null ? engine.buildCallbackUrl(appSessionGyro) : engine.callbackUrl;
	}
	
	IOAuthService getService() {
		return service;
	}
	
	boolean isOAuth2() {
		return service != null && service.service2 != null;
	}
	
	/**
	 * @return the key of this session in the callback: the OAuth 2.0 state, or the OAuth 1.0a request token
	 */
	String getState() {
		return isOAuth2() ? state : oauth1Token;
	}
	
	String getOAuth1Token() {
		return oauth1Token;
	}
	
	synchronized IOAuthListener.Code getCompletionCode() {
		return completionCode;
	}
	
	synchronized String getAuthenticationCode() {
		return authenticationCode;
	}
	
	/**
	 * Shows the provider page, blocks until the provider calls back, the session is disposed or the time is up, then
	 * reports the outcome.
	 */
	void authenticate(AbstractOAuthService service, IOAuthListener listener) throws IOException, InterruptedException, ExecutionException {
		// A session authenticates once; a second call fails rather than replacing the service.
		synchronized (this) {
			if (this.service != null)
				throw new IllegalStateException("Authentication already started with " + this.service.getServiceName());
			this.service = service;
		}
		
		OAuthEngine engine = OAuthEngine.getCurrentInstance();
		String targetURL = service.buildAuthorizationUrl();
		// OAuth 1.0a callbacks are matched by the request token, so it must be read from the
		// authorization URL before registering.
		if (!isOAuth2()) {
			int inq = targetURL.indexOf('?');
			oauth1Token = inq < 0 ? null : new ClientParams(null, targetURL.substring(inq + 1), false).getParameterValue("oauth_token");
			if (oauth1Token == null)
				throw new IOException("No oauth_token in the authorization URL of " + service.getServiceName());
		}
		
		IOAuthListener.Code code;
		try {
			// The flag is set before registering, so an end() during or after registerSession
			// unregisters the session.
			synchronized (this) {
				registered = true;
			}
			engine.registerSession(this, targetURL, callbackProvider);
			
			// wait may return early or spuriously, so the loop recomputes the time left. It stops
			// on any code other than INCOMPLETE and sets FAILED on time-out.
			long endTime = System.currentTimeMillis() + AUTHENTICATION_TIMEOUT;
			synchronized (this) {
				while (completionCode == IOAuthListener.Code.INCOMPLETE) {
					long left = endTime - System.currentTimeMillis();
					if (left <= 0) {
						ILog.WARNING(getClass(), "Authentication with " + service.getServiceName() + " timed out");
						completionCode = IOAuthListener.Code.FAILED;
						break;
					}
					wait(left);
				}
				code = completionCode;
			}
		} finally {
			// This always unregisters. A code already set is kept, and the listener is not called
			// when an exception leaves.
			end(IOAuthListener.Code.FAILED);
		}
		
		listener.onAuthenticationComplete(code);
	}
	
	/**
	 * The provider called back (the engine has already removed this session from its callbacks).
	 */
	void processCallback(ClientParams query, HttpServletRequest r) {
		boolean oauth2 = isOAuth2();
		// An empty code counts as missing.
		String code = query.getParameterValue(oauth2 ? "code" : "oauth_verifier");
		IOAuthListener.Code result = IOAuthListener.Code.SUCCESS;
		if (code == null || code.isEmpty()) {
			code = null;
			String error = query.getParameterValue(oauth2 ? "error" : "denied");
			// For OAuth 1.0a any "denied" parameter is a cancel. For OAuth 2.0, "access_denied" or
			// an error starting with "user_cancelled" is a cancel. Anything else is a failure.
			if (!oauth2 && error != null || "access_denied".equals(error) || error != null && error.startsWith("user_cancelled"))
				result = IOAuthListener.Code.USER_CANCEL;
			else
				result = IOAuthListener.Code.FAILED;
			String description = query.getParameterValue("error_description");
			ILog.WARNING(getClass(), "Authentication with " + (service != null ? service.getServiceName() : "?") + " not granted from "
					+ r.getRemoteAddr() + ": " + (error != null ? error : "no code") + (description != null ? " (" + description + ")" : ""));
		}
		
		synchronized (this) {
			// The engine has already removed the session, so end() must not unregister it again.
			// Only the first outcome counts, and a callback after a time-out or dispose is
			// ignored.
			registered = false;
			if (completionCode == IOAuthListener.Code.INCOMPLETE) {
				authenticationCode = code;
				completionCode = result;
				notifyAll();
			}
		}
	}
	
	void dispose() {
		end(IOAuthListener.Code.FAILED);
	}
	
	void disposeBlocked() {
		end(IOAuthListener.Code.BLOCKED);
	}
	
	void disposeUserCancel() {
		end(IOAuthListener.Code.USER_CANCEL);
	}
	
	/**
	 * Ends a pending authentication with the code and removes this session from the callbacks.
	 */
	private void end(IOAuthListener.Code code) {
		// The first code set wins. The engine is called outside the lock.
		boolean unregister;
		synchronized (this) {
			if (completionCode == IOAuthListener.Code.INCOMPLETE) {
				completionCode = code;
				notifyAll();
			}
			unregister = registered;
			registered = false;
		}
		if (unregister)
			OAuthEngine.getCurrentInstance().unregisterSession(this);
	}
}
