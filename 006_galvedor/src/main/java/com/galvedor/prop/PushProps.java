package com.galvedor.prop;

/**
 * Push notification settings of a module project.
 */
public class PushProps extends PropCnr {

	public static final Atom ATOM = Atom.PUSH;

	private static final String PUBLIC_VAPID_KEY = "publicVAPIDKey", PRIVATE_VAPID_KEY = "privateVAPIDKey";

	public PushProps() {
		super();
	}

	public PushProps(Atom name) {
		super(name);
	}

	/**
	 * Returns the public VAPID key (Base64 URL encoded) that browsers use to subscribe to push messages.
	 * @return the key, or null if not configured
	 */
	public String getPublicVAPIDKey() {
		String key = getString(PUBLIC_VAPID_KEY);
		// Blank or whitespace-only values count as not configured, and surrounding whitespace such
		// as a trailing newline is trimmed from a configured key.
		return key == null || key.trim().isEmpty() ? null : key.trim();
	}

	/**
	 * Returns the private VAPID key (Base64 URL encoded) that the server signs its push messages with.
	 * @return the key, or null if not configured
	 */
	public String getPrivateVAPIDKey() {
		String key = getString(PRIVATE_VAPID_KEY);
		// Same rule as the public key: blank means null, otherwise trimmed.
		return key == null || key.trim().isEmpty() ? null : key.trim();
	}
}
