/*
 * Process-wide registry that routes OAuth provider callbacks back to pending authentication
 * sessions. registerSession stores a session under its OAuth 2.0 state or its OAuth 1.0a token,
 * then lets the caller's callback display the provider URL. processAuthenticationCallbackURL
 * recognises the callback path and removes the matching session by "state" or "oauth_token". It
 * lets that session process the query and answers with a self-closing page, or with 404 when no
 * session matches. The map is guarded by synchronizing on the map itself, and the current instance
 * is a static field replaced by each initialization.
 */
package com.galvedor.server.oauth;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.comm.oauth.IOAuthCallbackProvider;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.comm.session.SessionID;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

public class OAuthEngine {
	
	private static OAuthEngine currentInstance;
	
	/**
	 * This path is appended to the base URL, and callback requests are matched against it.
	 */
	private static String callbackPath = "/oauth_cb";

	public static OAuthEngine initializeNewInstance(String applicationBaseURL) {
		// Replaces any previous instance; sessions registered with the old one are no longer
		// reachable through getCurrentInstance.
		return currentInstance = new OAuthEngine(applicationBaseURL);
	}
	
	public static OAuthEngine getCurrentInstance() {
		OAuthEngine engine = currentInstance;
		if (engine == null)
			throw new IllegalStateException("Authentication Engine is not initialized");
		return engine;
	}
	
	//-------------------------------------------------------------
	//
	// Data
	//
	//-------------------------------------------------------------
	
	/**
	 * Pending authentication sessions by OAuth 2.0 state or OAuth 1.0a token.
	 */
	private HashMap<String, OAuthSession> sessionsByToken = new HashMap<>();
	
	/**
	 * The static OAuth Callback URL to use for all OAuth providers.
	 */
	final String callbackUrl;
	
	//-------------------------------------------------------------
	//
	// Constructor
	//
	//-------------------------------------------------------------
	
	private OAuthEngine(String applicationBaseURL) {
		if  (applicationBaseURL.endsWith("/"))
			applicationBaseURL = applicationBaseURL.substring(0, applicationBaseURL.length() - 1);
		
		callbackUrl = applicationBaseURL + callbackPath;

		currentInstance = this;
	}
	
	//-------------------------------------------------------------
	//
	// METHODS
	//
	//-------------------------------------------------------------
	
	String buildCallbackUrl(IAppSessionGyro appsg) {
		String callbackURL = callbackUrl;
		
		IClientSessionGyro[] css = appsg.getClientSessionGyros();
		// The client session's info is used only when there is exactly one client session;
		// otherwise the application session's info is used.
		SessionInfo si = css.length == 1 ? css[0].getClientSessionInfo() : appsg.getAppSessionInfo();
		String domain = si.getDomain();
		
		if (domain != null && !domain.isEmpty()) {
			boolean secured = si.isSecure();
			int port = si.getPort();
			String portSuffix = "";
			if (port != 0) {
				if (secured ? port != 443 : port != 80)
					portSuffix = ":" + port;
			}
			callbackURL = (secured ? "https://" : "http://") + domain + portSuffix + callbackPath;
		}
		
		SessionID sid = si.getSessionID();
		// Writes every built callback URL with the session details to standard error.
		System.err.println("Callback URL = " + callbackURL + " --> " + (sid != null ? sid.getFullLogInfo() : si.toString()));
		return callbackURL;
	}

	void registerSession(OAuthSession authenticationSession, String targetURL, IOAuthCallbackProvider callback) {
		if (authenticationSession.isOAuth2()) {
			synchronized (sessionsByToken) {
				String state = authenticationSession.getState();
				// On a duplicate key the first registered session stays in the map and the new one
				// is only logged.
				if (sessionsByToken.putIfAbsent(state, authenticationSession) != null)
					ILog.SEVERE(getClass(), "OAuth 2.0 session already exists in callbacks: state = " + state);
			}
		} else {
			synchronized (sessionsByToken) {
				String oauth1Token = authenticationSession.getOAuth1Token();
				if (sessionsByToken.putIfAbsent(oauth1Token, authenticationSession) != null)
					ILog.SEVERE(getClass(), "OAuth 1.0a session already exists in callbacks: oauth_token = " + oauth1Token);
			}
		}
		
		// The display call runs with the application session's thread assigned; the thread is only
		// unassigned when this call did the assigning.
		boolean assignedThread = false;
		try {
			AppSessionGyro asg = authenticationSession.getAppSessionGyro();
			if (asg != null)
				assignedThread = asg.getAppSessionInfo().assignThread();
			
			callback.display(authenticationSession.getService(), targetURL);
		} finally {
			if (assignedThread)
				SessionInfo.unassignThread();
		}
	}
	
	void unregisterSession(OAuthSession authenticationSession) {
		synchronized (sessionsByToken) {
			String state = authenticationSession.getState();
			// A missing entry is normal after a callback removed it; it is only logged when the
			// completion code is SUCCESS or INCOMPLETE.
			if (sessionsByToken.remove(state) == null) {
				IOAuthListener.Code code = authenticationSession.getCompletionCode();
				if (code == IOAuthListener.Code.SUCCESS || code == IOAuthListener.Code.INCOMPLETE)
					ILog.WARNING(getClass(), "Authentication session has already been removed from callbacks: state = " + state);
			}
		}
	}
	
	//-------------------------------------------------------------
	//
	// LE RATTRAPAGE DES CALLBACKS "AUTHENTICATION"
	//
	//-------------------------------------------------------------	
	
	public static boolean isAuthenticationCallbackURL(String targetURL) {
		// The query part is ignored and the path must match exactly: "/oauth_cb?state=x" matches,
		// while "/oauth_cb/" does not.
		int inq = targetURL.indexOf('?');
		if (inq < 0)
			return targetURL.equals(callbackPath);
		
		return targetURL.substring(0, inq).equals(callbackPath);
	}
	
	public boolean processAuthenticationCallbackURL(String targetURL, HttpServletRequest r, HttpServletResponse rp) throws IOException {
		
		if (!isAuthenticationCallbackURL(targetURL))
			return false;
		
		String oauthVersion = "<unknown>";
		OAuthSession session = null;
		// Parses the raw query string of the callback request.
		ClientParams query = new ClientParams(null, r.getQueryString(), false);
		
		// ------------------------------------------------
		//
		// OAuth 2.0
		//
		// ------------------------------------------------

		String state = query.getParameterValue("state");
		// A "state" parameter marks OAuth 2.0 and takes precedence; "oauth_token" is only checked
		// when "state" is absent.
		if (state != null) {
			oauthVersion = "OAuth 2.0";
			synchronized (sessionsByToken) {
				// Removal makes each callback one-shot: a repeated callback with the same state
				// finds no session and gets a 404.
				session = sessionsByToken.remove(state);
			}
		}
		
		// ------------------------------------------------
		//
		// OAuth 1.0a
		//
		// ------------------------------------------------

		else {
			String oauth_token = query.getParameterValue("oauth_token");
			if (oauth_token != null) {
				oauthVersion = "OAuth 1.0x";
				synchronized (sessionsByToken) {
					session = sessionsByToken.remove(oauth_token);
				}
			}
		}
		
		// ------------------------------------------------
		//
		// CALLBACK: AUTHENTICATION
		//
		// ------------------------------------------------
		
		if (session != null) {
			// The session processes the callback under its application session's thread
			// assignment, as in registerSession.
			boolean assignedThread = false;
			try {
				AppSessionGyro appSessionGyro = session.getAppSessionGyro();
				if (appSessionGyro != null)
					assignedThread = appSessionGyro.getAppSessionInfo().assignThread();
				
				session.processCallback(query, r);
			} finally {
				if (assignedThread)
					SessionInfo.unassignThread();
			}
			
			// The page left in the provider window: it closes itself
			boolean success = session.getCompletionCode() == IOAuthListener.Code.SUCCESS;
			rp.setContentType("text/html; charset=UTF-8");
			rp.getWriter().print("<!DOCTYPE html><html><body onload=\"window.close()\"><p>" + (success ? "Signed in" : "Not signed in")
					+ ": you may close this window.</p></body></html>");
			return true;
		}
		
		// NOT FOUND

		String msg = "Authentication (" + oauthVersion  + ") failed looking up session instance: query = " + r.getQueryString();
		ILog.SEVERE(getClass(), msg);
		rp.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
		return true;
	}
}
