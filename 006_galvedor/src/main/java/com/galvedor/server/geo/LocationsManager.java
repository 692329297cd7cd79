/*
 * Keeps, per user ID, a bounded history of device locations and answers which other users were
 * recently near a user. Locations arrive two ways: addLocation, called with a user and a location,
 * and processLocationURL, which parses a POSTed JSON report and passes each location to
 * addLocation. A device is accepted by processLocationURL only after addLocation has linked its
 * UUID to a user, and the latest user to report a device owns it. Nearby searches compare the
 * latest entry of one history with the latest entry of every other history, using the haversine
 * distance.
 */
package com.galvedor.server.geo;

import com.galvedor.ILog;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.AuthenticatedUser;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps the location history of the users: the locations their sessions get from the devices, and the locations that
 * the devices report (e.g. from background tracking) to the URL "/locations". A report is a POST with the device UUID
 * in the header "X-iizi" (or the parameter "device") and a JSON body, one location or an array of them:
 * {"latitude":..,"longitude":..,"time":ms,"accuracy":..,"altitude":..,"altitudeAccuracy":..,"bearing":..,"speed":..}.
 * Only devices that a session of a user has already reported a location for are accepted.
 */
public class LocationsManager implements ILocationReceiver {

	/**
	 * Exact match only, so "/locations/" or "/locations?x" does not count as the locations URL.
	 */
	private static final String LOCATIONS_URL = "/locations";
	private static final String MAX_HISTORY_SETTING = "$maxLocationHistory";
	/**
	 * Used when the server settings have no "$maxLocationHistory"; a configured value of 0 or less
	 * is raised to 1 by addLocation.
	 */
	private static final int DEFAULT_MAX_HISTORY = 100;
	/**
	 * 1 << 20 = 1,048,576 characters, checked after each appended chunk, so a body can pass this
	 * by up to one 4096-character chunk before it is rejected.
	 */
	private static final int MAX_REPORT_LENGTH = 1 << 20;
	private static final double EARTH_RADIUS = 6_371_008.8; // mean radius in meters

	/**
	 * Shared by the two static synchronized methods, which both lock the class, so reads and
	 * replacements of it are consistent.
	 */
	private static LocationsManager instance;

	private final ServerShell serverShell;
	/**
	 * Keyed by AuthenticatedUser.getID(); a history is created on first request even before any
	 * location is added, and an empty one is skipped by findNearby.
	 */
	private final ConcurrentHashMap<Long, LocationHistory> histories = new ConcurrentHashMap<>();
	/**
	 * Device UUID to the user whose location for that device was added last; only devices found
	 * here are accepted by processLocationURL.
	 */
	private final ConcurrentHashMap<String, AuthenticatedUser> deviceUsers = new ConcurrentHashMap<>();

	private LocationsManager(ServerShell serverShell) {
		this.serverShell = serverShell;
	}

	/**
	 * Creates the instance of the server, or returns it if it exists.
	 */
	public static synchronized LocationsManager initializeInstance(ServerShell serverShell) {
		Objects.requireNonNull(serverShell, "serverShell is null");
		// A call with a different ServerShell replaces the instance, dropping all histories and
		// device links; a call with the same shell keeps the current one.
		if (instance == null || instance.serverShell != serverShell)
			instance = new LocationsManager(serverShell);
		return instance;
	}

	public static synchronized LocationsManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("LocationsManager is not initialized");
		return instance;
	}

	public static boolean isLocationsURL(String target) {
		return LOCATIONS_URL.equals(target);
	}

	/**
	 * @return the location history of the user, empty if no location of the user is known
	 */
	public LocationHistory getLocationHistory(AuthenticatedUser user) {
		return histories.computeIfAbsent(user.getID(), id -> new LocationHistory(this, id));
	}

	/**
	 * Adds a location of a device of the user to the user's history.
	 */
	public void addLocation(AuthenticatedUser user, DeviceLocation location) {
		Objects.requireNonNull(user, "user is null");
		Objects.requireNonNull(location, "location is null");
		if (user.getBasicUserInfo() == null)
			throw new IllegalArgumentException("The user is undefined");
		deviceUsers.put(location.getDeviceUUID(), user);
		// The limit is read on every add, so a changed setting applies from the next location on
		// and trims the history down to it.
		int maxSize = Math.max(1, serverShell.getServerSettings().getInt(MAX_HISTORY_SETTING, DEFAULT_MAX_HISTORY));
		getLocationHistory(user).add(new UserLocationHistory(user, location, System.currentTimeMillis()), maxSize);
	}

	List<Nearby> findNearby(LocationHistory history, long distanceInMeters, long maxAgeMillis) {
		ArrayList<Nearby> list = new ArrayList<>();
		UserLocationHistory own = history.getLatest();
		// An unknown or unavailable own location gives an empty list rather than a failure.
		if (own == null || !isValid(own.location.getLocation()))
			return list;
		GeoLocation from = own.location.getLocation();
		// Age is measured by the server receive time, not by the "time" field of the report. For
		// example, with now 1,000,000 and maxAgeMillis 60,000, entries received before 940,000 are
		// skipped.
		long oldest = System.currentTimeMillis() - maxAgeMillis;
		for (LocationHistory other : histories.values()) {
			if (other.userID == history.userID)
				continue;
			UserLocationHistory latest = other.getLatest();
			if (latest == null || latest.received < oldest || !isValid(latest.location.getLocation()))
				continue;
			double distance = getDistance(from, latest.location.getLocation());
			if (distance <= distanceInMeters)
				list.add(new Nearby(latest, Math.round(distance)));
		}
		// Distances are rounded before sorting, so users within the same whole meter keep the
		// order of the history map.
		list.sort(Comparator.comparingLong(Nearby::getDistance));
		return list;
	}

	private static boolean isValid(GeoLocation location) {
		// Latitude or longitude of NaN would make the haversine result NaN, which fails every
		// distance comparison.
		return location.isAvailable && !Double.isNaN(location.latitude) && !Double.isNaN(location.longitude);
	}

	/**
	 * @return the great-circle distance in meters (haversine formula)
	 */
	private static double getDistance(GeoLocation a, GeoLocation b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		// Math.min(1, h) keeps rounding from pushing h above 1, where asin would give NaN (near
		// antipodal points). Example: two points on one meridian one degree apart give h ≈
		// 7.615e-5, sqrt ≈ 0.0087266, and 2 × 6,371,008.8 × 0.0087266 ≈ 111,195 meters.
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	@Override
	public void processLocationURL(HttpServletRequest request) throws IOException {
		String device = request.getHeader("X-iizi");
		// A blank header counts as absent, so the "device" parameter is tried next.
		if (device == null || device.isBlank())
			device = request.getParameter("device");
		if (device == null || device.isBlank())
			throw new IOException("Location report without device");
		// Trimmed only after the blank checks, so the lookup uses the UUID without surrounding
		// spaces.
		device = device.trim();
		AuthenticatedUser user = deviceUsers.get(device);
		if (user == null)
			throw new IOException("Location report of unknown device " + device);

		StringBuilder body = new StringBuilder();
		try (BufferedReader reader = request.getReader()) {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) >= 0) {
				body.append(buf, 0, n);
				if (body.length() > MAX_REPORT_LENGTH)
					throw new IOException("Location report of device " + device + " is too long");
			}
		}
		try {
			Object value = new JSONTokener(body.toString()).nextValue();
			// Each array element is added in turn; if a later element is invalid, the elements
			// before it stay added and the whole report still fails.
			if (value instanceof JSONArray array) {
				for (int i = 0; i < array.length(); i++)
					addLocation(user, new DeviceLocation(device, toLocation(array.getJSONObject(i))));
			}
			else if (value instanceof JSONObject json)
				addLocation(user, new DeviceLocation(device, toLocation(json)));
			else
				throw new IOException("Location report of device " + device + " is not a JSON object or array");
		}
		catch (JSONException e) {
			// JSON errors, including the range check in toLocation, become IOException; the
			// IOException for a non-object, non-array value is not caught here and passes through
			// unchanged.
			throw new IOException("Invalid location report of device " + device + ": " + e.getMessage(), e);
		}
		ILog.INFO(getClass(), "Received locations of device " + device + " of user " + user.userName);
	}

	private static GeoLocation toLocation(JSONObject json) {
		double latitude = json.getDouble("latitude");
		double longitude = json.getDouble("longitude");
		// Written as a negated range test so that NaN, which fails both comparisons, is also
		// rejected.
		if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180))
			throw new JSONException("Invalid position " + latitude + ',' + longitude);
		// "bearing" wins over "heading"; if neither is present, the heading is NaN, as are the
		// other missing optional values, while a missing "time" becomes the current server time.
		double heading = json.optDouble("bearing", json.optDouble("heading", Double.NaN));
		return new GeoLocation(true, 0, null, json.optLong("time", System.currentTimeMillis()), latitude, longitude,
				json.optDouble("altitude", Double.NaN), json.optDouble("accuracy", Double.NaN), json.optDouble("altitudeAccuracy", Double.NaN),
				heading, json.optDouble("speed", Double.NaN));
	}
}
