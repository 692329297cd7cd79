package com.galvedor.geo;

/**
 * A position on the earth: degrees of longitude and latitude, altitude in meters (NaN if unknown).
 */
public interface ILongitudeLatitudeAltitude {

    public double getLongitude();

    public double getLatitude();

    /**
     * Test unknown with Double.isNaN; a comparison with == to NaN is always false.
     */
    public double getAltitude();
}
