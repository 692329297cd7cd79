/*
 * Holds one immutable position or error report: coordinates, accuracy, heading, speed and an error
 * code and message. Two timestamps are kept: the time the object was built and the time passed in
 * by the caller. The shorter constructors feed the full one with NaN for unknown values. equals,
 * hashCode and toString cover every field the full constructor sets, except that toString leaves
 * out altitude.
 */
package com.galvedor.prop;

import com.galvedor.geo.ILongitudeLatitudeAltitude;

import java.util.Date;
import java.util.Objects;

/**
 * Container for a location value received from the device.
 */
public class GeoLocation implements ILongitudeLatitudeAltitude {

	public final boolean isAvailable;
	public final int errorCode;
	public final String errorMessage;
	/**
	 * Always the local time at construction, whatever timestamp was passed in. Because equals
	 * compares it, two reports with identical data built at different milliseconds are unequal.
	 */
	public final long timestamp;
	public final double longitude;
	public final double latitude;
	public final double altitude;
	public final double accuracy;
	public final double altitudeAccuracy;
	public final double heading;
	public final double speed;
	/**
	 * Receives the timestamp constructor argument.
	 */
	public final long timestampDevice;

	public GeoLocation(double latitude, double longitude) {
		// Passes the current time as the device timestamp, reports zero accuracy and leaves
		// altitude, altitude accuracy, heading and speed as NaN.
		this(true, 0, null, System.currentTimeMillis(), latitude, longitude, Double.NaN, 0D, Double.NaN, Double.NaN, Double.NaN);
	}

	public GeoLocation(long timestamp, double latitude, double longitude, double altitude, double accuracy, double speed) {
		this(true, 0, null, timestamp, latitude, longitude, altitude, accuracy, Double.NaN, Double.NaN, speed);
	}

	public GeoLocation(boolean isAvailable, int errorCode, String errorMessage, long timestamp, double latitude, double longitude, double altitude, double accuracy,
	double altitudeAccuracy, double heading, double speed) {
		this.timestamp = System.currentTimeMillis();
		this.isAvailable = isAvailable;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.timestampDevice = timestamp;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.altitudeAccuracy = altitudeAccuracy;
		this.heading = heading;
		this.speed = speed;
	}

	@Override public double getLongitude() { return longitude; }
	@Override public double getLatitude() { return latitude; }
	@Override public double getAltitude() { return altitude; }

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof GeoLocation)) {
			return false;
		}
		GeoLocation that = (GeoLocation)o;
		// Doubles are compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0. This
		// matches the boxed Double hashing that Objects.hash uses in hashCode.
		return this.timestamp == that.timestamp &&
				this.isAvailable == that.isAvailable &&
				this.errorCode == that.errorCode &&
				Objects.equals(this.errorMessage, that.errorMessage) &&
				this.timestampDevice == that.timestampDevice &&
				Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(that.latitude) &&
				Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(that.longitude) &&
				Double.doubleToLongBits(this.altitude) == Double.doubleToLongBits(that.altitude) &&
				Double.doubleToLongBits(this.accuracy) == Double.doubleToLongBits(that.accuracy) &&
				Double.doubleToLongBits(this.altitudeAccuracy) == Double.doubleToLongBits(that.altitudeAccuracy) &&
				Double.doubleToLongBits(this.heading) == Double.doubleToLongBits(that.heading) &&
				Double.doubleToLongBits(this.speed) == Double.doubleToLongBits(that.speed);
	}

	@Override public int hashCode() {
		return Objects.hash(accuracy, altitude, altitudeAccuracy, errorCode, errorMessage, heading, isAvailable, latitude, longitude, speed, timestamp, timestampDevice);
	}

	@Override public String toString() {
		String r = GeoLocation.class.getName() + "[";
		r += "isAvailable="+ isAvailable;
		r += ",timestamp="+ new Date(timestamp);
		// Code -1 adds nothing, codes 1 to 3 get their label and any other value is marked
		// UNKNOWN.
		switch (errorCode) {
			case 0:
				r += ",errorCode=0 (OK)";
				break;
			case 1:
				r += ",errorCode=1 (PERMISSION_DENIED)";
				break;
			case 2:
				r += ",errorCode=2 (UNAVAILABLE)";
				break;
			case 3:
				r += ",errorCode=3 (TIMEOUT)";
				break;
			case -1:
				break;
			default:
				r += ",errorCode="+ errorCode+ " (UNKNOWN)";
				break;
		}
		if (errorMessage != null) {
			r += ",errorMessage="+ errorMessage;
		}
		// Any negative device time is printed as -1 (NOT_AVAILABLE), not as its actual value.
		if (timestampDevice < 0) {
			r += ",timestampDevice=-1 (NOT_AVAILABLE)";
		} else {
			r += ",timestampDevice="+ timestampDevice+ " ("+ new Date(timestampDevice)+ ")";
		}
		r += ",latitude="+ (Double.isNaN(latitude) ? "n/a" : latitude);
		r += ",longitude="+ (Double.isNaN(longitude) ? "n/a" : longitude);
		r += ",accuracy="+ (Double.isNaN(accuracy) ? "n/a" : accuracy);
		r += ",altitudeAccuracy="+ (Double.isNaN(altitudeAccuracy) ? "n/a" : altitudeAccuracy);
		r += ",heading="+ (Double.isNaN(heading) ? "n/a" : heading);
		r += ",speed="+ (Double.isNaN(speed) ? "n/a" : speed);
		r += "]";
		return r;
	}
}
