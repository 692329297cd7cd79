package com.galvedor.geo;

import com.galvedor.HostNameOrAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * The region location of a host, set when the lookup of its address ends.
 */
public class HostNameRegionLocation {

    private final InetAddress address;
    /**
     * Not checked: zero or a negative value makes getRegionLocation give the timeout result at
     * once unless a location is already set.
     */
    private final long timeoutMillis;

    private RegionLocation regionLocation;

    public HostNameRegionLocation(InetAddress address, long timeoutMillis) {
        this.address = Objects.requireNonNull(address, "address is null");
        this.timeoutMillis = timeoutMillis;
    }

    public HostNameRegionLocation(String hostName, long timeoutMillis) throws UnknownHostException {
        // Resolves the name here, blocking for the lookup; a name that cannot be resolved throws.
        this(InetAddress.getByName(hostName), timeoutMillis);
    }

    public HostNameRegionLocation(HostNameOrAddress address, long timeoutMillis) {
        this(address.getAddress(), timeoutMillis);
    }

    public InetAddress getAddress() {
        return address;
    }

    /**
     * notifyAll wakes every thread waiting in getRegionLocation, not just one.
     */
    synchronized void setRegionLocation(RegionLocation regionLocation) {
        this.regionLocation = regionLocation;
        notifyAll();
    }

    /**
     * Waits for the end of the lookup, at most the timeout of the service.
     *
     * @return the region location, or one with an error if the lookup did not end in time
     */
    public synchronized RegionLocation getRegionLocation() throws InterruptedException {
        // The deadline is fixed once, so spurious wake-ups do not stretch the wait; each wait uses
        // only the time left.
        final long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while( regionLocation == null && (left = end - System.currentTimeMillis()) > 0 ) {
            wait(left);
        }
        // The timeout result is made anew on each call and never stored, so a later call can still
        // see the real location.
        return regionLocation != null ? regionLocation : new RegionLocation(address.getHostAddress(), "Timed out after " + timeoutMillis + "ms");
    }

    @Override
    public synchronized String toString() {
        return getClass().getName() + "[address=" + address + ",location=" + regionLocation + ']';
    }
}
