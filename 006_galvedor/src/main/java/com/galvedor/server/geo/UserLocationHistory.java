package com.galvedor.server.geo;

import com.galvedor.geo.DeviceLocation;
import com.galvedor.server.user.AuthenticatedUser;

/**
 * One entry of the location history: a location of a device of a user, as the server received it.
 */
public class UserLocationHistory {

	public final AuthenticatedUser user;
	public final DeviceLocation location;

	/** The server time the location was received, in milliseconds. */
	final long received;

	/**
	 * received is the server time, and findNearby compares the maximum age against it, not against
	 * the device time of the location.
	 */
	UserLocationHistory(AuthenticatedUser user, DeviceLocation location, long received) {
		this.user = user;
		this.location = location;
		this.received = received;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[user=" + user.userName + ",location=" + location + ']';
	}
}
