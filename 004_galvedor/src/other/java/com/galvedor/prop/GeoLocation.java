/*
 * Holds one immutable position fix: availability, an error code and message, a device timestamp
 * and optional measurements, where NaN marks a measurement as missing. The two short constructors
 * fill in defaults and pass everything to the full constructor. Getters expose the three
 * coordinates required by ILongitudeLatitudeAltitude. Equality and hashing compare every field,
 * including a stamp taken when the object is built.
 */
package com.galvedor.prop;

import com.galvedor.geo.ILongitudeLatitudeAltitude;

import java.util.Date;
import java.util.Objects;

public class GeoLocation implements ILongitudeLatitudeAltitude {

	public final boolean isAvailable;
	public final int errorCode;
	public final String errorMessage;
	/**
	 * Taken from System.nanoTime() at construction, not from the device; equals and hashCode
	 * include it, so two instances built separately with identical values are equal only if these
	 * readings match.
	 */
	public final long timestamp = System.nanoTime();
	public final long timestampDevice;
	public final double latitude;
	public final double longitude;
	public final double altitude;
	public final double accuracy;
	public final double altitudeAccuracy;
	public final double heading;
	public final double speed;

	public GeoLocation(double latitude, double longitude) {
		// The device timestamp becomes the current wall-clock milliseconds; altitude,
		// altitudeAccuracy, heading and speed are NaN (unknown) while accuracy is 0, and the fix
		// is marked available with error code 0.
		this(true, 0, null, System.currentTimeMillis(), latitude, longitude, Double.NaN, 0D, Double.NaN, Double.NaN, Double.NaN);
	}
	
	public GeoLocation(long timestamp, double latitude, double longitude, double altitude, double accuracy, double speed) {
		// Marks the fix as available with error code 0 and no message; altitudeAccuracy and
		// heading are NaN because this constructor takes no value for them.
		this(true, 0, null, timestamp, latitude, longitude, altitude, accuracy, Double.NaN, Double.NaN, speed);
	}

	public GeoLocation(boolean isAvailable, int errorCode, String errorMessage, //
			long timestampDevice, double latitude, double longitude, double altitude, double accuracy, // 
			double altitudeAccuracy, double heading, double speed) {
		super();
		this.isAvailable = isAvailable;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.timestampDevice = timestampDevice;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.altitudeAccuracy = altitudeAccuracy;
		this.heading = heading;
		this.speed = speed;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getAltitude() {
		return altitude;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof GeoLocation)) return false;
		GeoLocation o = (GeoLocation)obj;
		// doubleToLongBits compares bit patterns, so a NaN field matches a NaN field (plain ==
		// would not) and 0.0 differs from -0.0; this agrees with hashCode, which hashes the boxed
		// Doubles by the same bits.
		return timestamp == o.timestamp && // 
				isAvailable == o.isAvailable && // 
				errorCode == o.errorCode && // 
				Objects.equals(errorMessage, o.errorMessage) && // 
				timestampDevice == o.timestampDevice && // 
				Double.doubleToLongBits(latitude) == Double.doubleToLongBits(o.latitude) && // 
				Double.doubleToLongBits(longitude) == Double.doubleToLongBits(o.longitude) && // 
				Double.doubleToLongBits(altitude) == Double.doubleToLongBits(o.altitude) && // 
				Double.doubleToLongBits(accuracy) == Double.doubleToLongBits(o.accuracy) && //
				Double.doubleToLongBits(altitudeAccuracy) == Double.doubleToLongBits(o.altitudeAccuracy) && //
				Double.doubleToLongBits(heading) == Double.doubleToLongBits(o.heading) && // 
				Double.doubleToLongBits(speed) == Double.doubleToLongBits(o.speed);
	}


	@Override
	public int hashCode() {
		return Objects.hash(accuracy, altitude, altitudeAccuracy, errorCode, errorMessage, //
				heading, isAvailable, latitude, longitude, speed, timestamp, timestampDevice);
	}

	@Override
	public String toString() {
		String ret = GeoLocation.class.getName() + "[isAvailable=" + isAvailable + ",timestamp=" + new Date(timestamp);

		// Codes 0 to 3 get a label, -1 adds nothing at all, and any other value, e.g. 7, prints as
		// "errorCode=7 (UNKNOWN)".
		switch(errorCode) {
			case 0:
				ret += ",errorCode=0 (OK)";
				break;
			case 1:
				ret += ",errorCode=1 (PERMISSION_DENIED)";
				break;
			case 2:
				ret += ",errorCode=2 (UNAVAILABLE)";
				break;
			case 3:
				ret += ",errorCode=3 (TIMEOUT)";
				break;
			default:
				if(errorCode != -1) ret += ",errorCode=" + errorCode + " (UNKNOWN)";
				break;
		}
		if(errorMessage != null) ret += ",errorMessage=" + errorMessage;
		// Any negative device timestamp is shown as -1 (NOT_AVAILABLE), whatever its actual value.
		ret += timestampDevice < 0 ? ",timestampDevice=-1 (NOT_AVAILABLE)" : //
				",timestampDevice=" + timestampDevice + " (" + new Date(timestampDevice) + ")"; //
		// NaN marks an absent measurement and prints as "n/a" instead of the number.
		ret += ",latitude=" + (Double.isNaN(latitude) ? "n/a" : latitude);
		ret += ",longitude=" + (Double.isNaN(longitude) ? "n/a" : longitude);
		ret += ",accuracy=" + (Double.isNaN(accuracy) ? "n/a" : accuracy);
		ret += ",altitudeAccuracy=" + (Double.isNaN(altitudeAccuracy) ? "n/a" : altitudeAccuracy);
		ret += ",heading=" + (Double.isNaN(heading) ? "n/a" : heading);
		ret += ",speed=" + (Double.isNaN(speed) ? "n/a" : speed);
		return ret + "]";
	}

}
