package com.galvedor.server.geo;

import com.galvedor.geo.DeviceLocation;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The locations that the devices of one user reported, the oldest first, at most the setting "$maxLocationHistory".
 */
public class LocationHistory {

	private final LocationsManager manager;
	final long userID;
	private final ArrayDeque<UserLocationHistory> entries = new ArrayDeque<>();

	LocationHistory(LocationsManager manager, long userID) {
		this.manager = manager;
		this.userID = userID;
	}

	/**
	 * Drops the oldest entries until at most maxSize remain. A maxSize below 1 would drop the new
	 * entry too, so addLocation always passes at least 1.
	 */
	synchronized void add(UserLocationHistory entry, int maxSize) {
		entries.addLast(entry);
		while (entries.size() > maxSize)
			entries.removeFirst();
	}

	/**
	 * Synchronized with add because an ArrayDeque is not thread-safe.
	 */
	synchronized UserLocationHistory getLatest() {
		return entries.peekLast();
	}

	/**
	 * @return the latest location, null if none is known
	 */
	public DeviceLocation getLatestLocation() {
		UserLocationHistory latest = getLatest();
		return latest != null ? latest.location : null;
	}

	/**
	 * Finds the other users whose latest location is near the latest location of this user.
	 *
	 * @param distanceInMeters the greatest distance
	 * @param maxAgeMillis the greatest age of the locations of the other users
	 * @return the users found, the nearest first; empty if the location of this user is not known
	 */
	public List<Nearby> findNearbyUsers(long distanceInMeters, long maxAgeMillis) {
		return manager.findNearby(this, distanceInMeters, maxAgeMillis);
	}
}
