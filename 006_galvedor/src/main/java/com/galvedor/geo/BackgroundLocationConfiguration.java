package com.galvedor.geo;

/**
 * Settings of the location tracking that a device runs in the background.
 */
public class BackgroundLocationConfiguration {

    /** Accuracy wanted, in meters. */
    public final int desiredAccuracy;
    /** Distance in meters the device must move before it is no longer stationary. */
    public final int stationaryRadius;
    /** Distance in meters the device must move before a new location is sent. */
    public final int distanceFilter;
    /** Interval between locations, in milliseconds. */
    public final long interval;
    public final boolean stopOnTerminate;
    public final boolean debug;

    /**
     * Not set by the constructor, so it is false (foreground only) until setBackgroundMode is
     * called.
     */
    private boolean backgroundMode;

    public BackgroundLocationConfiguration(int desiredAccuracy, int stationaryRadius, int distanceFilter, long interval, boolean stopOnTerminate, boolean debug) {
        // Zero is allowed for every distance; only negative values are refused.
        if( desiredAccuracy < 0 || stationaryRadius < 0 || distanceFilter < 0 ) {
            throw new IllegalArgumentException("Negative distance");
        }
        // Zero is refused as well, not only negative intervals.
        if( interval <= 0 ) {
            throw new IllegalArgumentException("Interval must be positive: " + interval);
        }
        this.desiredAccuracy = desiredAccuracy;
        this.stationaryRadius = stationaryRadius;
        this.distanceFilter = distanceFilter;
        this.interval = interval;
        this.stopOnTerminate = stopOnTerminate;
        this.debug = debug;
    }

    /**
     * True to keep tracking while the app is in the background (needs the background plug-in), false for foreground only.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[desiredAccuracy=" + desiredAccuracy + ",stationaryRadius=" + stationaryRadius + ",distanceFilter=" + distanceFilter
               + ",interval=" + interval + ",stopOnTerminate=" + stopOnTerminate + ",debug=" + debug + ",backgroundMode=" + backgroundMode + ']';
    }
}
