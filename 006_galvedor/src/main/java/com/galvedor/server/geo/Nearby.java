package com.galvedor.server.geo;

/**
 * A user found near another, with the distance between their latest locations.
 */
public class Nearby {

	private final UserLocationHistory userLocationHistory;
	/**
	 * In meters, rounded. findNearby sorts by it.
	 */
	private final long distance;

	Nearby(UserLocationHistory userLocationHistory, long distance) {
		this.userLocationHistory = userLocationHistory;
		this.distance = distance;
	}

	/**
	 * @return the latest location of the user found
	 */
	public UserLocationHistory getUserLocationHistory() {
		return userLocationHistory;
	}

	/**
	 * @return the distance in meters
	 */
	public long getDistance() {
		return distance;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[distance=" + distance + "m," + userLocationHistory + ']';
	}
}
