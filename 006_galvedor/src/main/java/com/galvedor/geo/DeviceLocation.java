/*
 * Pairs a device UUID with a geographic location as an immutable value, and the constructor
 * rejects null for either field. Equality and hashing use both fields, so instances work as keys
 * in hash-based collections.
 */
package com.galvedor.geo;

import com.galvedor.prop.GeoLocation;

import java.util.Objects;

public class DeviceLocation  {
    
    private final GeoLocation location;
    private final String deviceUUID; 
    
    public DeviceLocation(String deviceUUID, GeoLocation location) {
        
        // Both checks run before any field is used, which lets equals and hashCode dereference the
        // fields without null checks.
        this.deviceUUID = Objects.requireNonNull(deviceUUID, "device is null");
        this.location = Objects.requireNonNull(location, "location is null");
    }
    
    public GeoLocation getLocation() {
        return location; 
    }
    
    public String getDeviceUUID() {
        return deviceUUID; 
    }
    
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof DeviceLocation loc) {
            return loc.deviceUUID.equals(deviceUUID) && loc.location.equals(location);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // Combines the two hashes as uuid*31 + location, matching the two fields compared in
        // equals.
        return (deviceUUID.hashCode() * 31) + location.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getName() + "[device=" + deviceUUID + "," + "location=" + location + "]";
    }
}
