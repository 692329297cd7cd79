package com.galvedor.server.oauth.services;

import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;

/**
 * Creates the service of a configured OAuth provider for one authentication.
 */
@FunctionalInterface
public interface IServiceCreator<T extends AbstractOAuthService> {
	
	/**
	 * Each call builds a new service bound to the given authentication session.
	 */
	T create(OAuthSession session);
}
