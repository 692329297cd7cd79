package com.galvedor.geo;

/**
 * The region of an IP address as a region location service found it, or the error of the lookup.
 */
public class RegionLocation {

    public final String hostAddress;
    public final String countryCode;
    public final String country;
    public final String region;
    public final String city;
    public final double latitude;
    public final double longitude;
    public final String error;

    /**
     * A found region; countryCode null when the service knows nothing of the address.
     */
    public RegionLocation(String hostAddress, String countryCode, String country, String region, String city, double latitude, double longitude) {
        this.hostAddress = hostAddress;
        this.countryCode = countryCode;
        this.country = country;
        this.region = region;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        // A null error marks a finished lookup, even when countryCode is null.
        this.error = null;
    }

    /**
     * A failed lookup.
     */
    public RegionLocation(String hostAddress, String error) {
        this.hostAddress = hostAddress;
        this.countryCode = null;
        this.country = null;
        this.region = null;
        this.city = null;
        // NaN rather than 0, so a failed lookup never looks like a position at latitude 0,
        // longitude 0.
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        // A null error is replaced so that hasError still reports the failure.
        this.error = error != null ? error : "failed";
    }

    /**
     * True when the region of the address is known.
     */
    public boolean isValid() {
        // A found region with a null countryCode is neither valid nor an error: the address is
        // just unknown.
        return error == null && countryCode != null;
    }

    public boolean hasError() {
        return error != null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + hostAddress + (error != null ? ",error=" + error
               : ",country=" + countryCode + ' ' + country + ",region=" + region + ",city=" + city + ",latitude=" + latitude + ",longitude=" + longitude) + ']';
    }
}
